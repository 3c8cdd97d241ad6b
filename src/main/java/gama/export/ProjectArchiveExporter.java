/*
 * Exports take two calls. plan refreshes the project, gathers warnings about linked resources that
 * are missing or lie outside it, and picks the plugins its models use that did not come with the
 * install. export then writes the properties entry, the project's files under its name and,
 * optionally, those plugins' jars through Archives.writeZip. The keys written here are the ones
 * that ProjectArchive.inspect reads back.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;

/** Writes a project as a .gamp archive, which {@link ProjectArchive} reads back. */
public final class ProjectArchiveExporter {

	/** What an export of the project involves: the extra model plugins it needs, and what to warn about. */
	public record Plan(IProject project, List<String> warnings, List<Bundle> plugins) {

		public boolean hasExtraPlugins() { return !plugins.isEmpty(); }
	}

	public static Plan plan(final IProject project, final IProgressMonitor monitor) throws CoreException, IOException {
		// The refresh makes the visits below see files changed on disk.
		project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		final var warnings = new ArrayList<String>();
		project.accept(resource -> {
			Archives.checkCanceled(monitor);
			// Only linked resources are checked; returning true still descends into ordinary
			// folders and into linked ones.
			if (!resource.isLinked()) return true;
			final var location = resource.getLocation();
			// A link with no location or a missing target gets one warning; a link whose target is
			// not under the project's location, compared segment by segment, gets the other.
			if (location == null || !location.toFile().exists())
				warnings.add("The target of the linked resource " + resource.getProjectRelativePath() + " is missing: "
						+ resource.getRawLocation());
			else if (!project.getLocation().isPrefixOf(location))
				warnings.add("The linked resource " + resource.getProjectRelativePath() + " lies outside the project ("
						+ location + "): resolve links to include its contents");
			return true;
		});
		// Plugins that came with the install are left out, since any install already has them.
		final var plugins = ExportModels.neededPlugins(project).stream().filter(bundle -> !ExportModels.standard(bundle))
				.toList();
		return new Plan(project, warnings, plugins);
	}

	/**
	 * Writes the archive. With resolveLinks, linked resources are copied as ordinary ones and their
	 * definitions leave .project; without it only the definitions travel. With includePlugins, the
	 * extra plugins' jars go under plugins/. A cancelled or failed export leaves no file.
	 */
	public static void export(final Plan plan, final boolean resolveLinks, final boolean includePlugins,
			final Path output, final IProgressMonitor monitor) throws IOException, CoreException {
		final var project = plan.project();
		final var name = project.getName();
		final var properties = new Properties();
		properties.setProperty("projects", name);
		final var comment = project.getDescription().getComment();
		properties.setProperty("description", comment == null || comment.isBlank() ? "Project " + name : comment);
		final var files = new ArrayList<IFile>();
		project.accept(resource -> {
			// Returning false skips a linked resource and, for a folder, everything below it:
			// always without resolveLinks, and with it when the target is missing.
			if (resource.isLinked() && (!resolveLinks || resource.getLocation() == null || !resource.getLocation().toFile().exists()))
				return false;
			if (resource instanceof IFile file) files.add(file);
			return true;
		});
		monitor.beginTask("Exporting " + name, files.size() + plan.plugins().size());
		final var jars = new ArrayList<Path>();
		for (var i = 0; i < plan.plugins().size(); i++) {
			final var bundle = plan.plugins().get(i);
			final var file = ExportModels.file(bundle);
			// A jar travels only when plugins are included and the plugin is a single jar file;
			// other plugins are recorded with an empty artifact, which the import dialog shows as
			// not included.
			final var jar = includePlugins && file != null && ExportModels.singleJar(file);
			if (jar) jars.add(file);
			// Every planned plugin is recorded as plugin.N, numbered from 0 without gaps, since
			// ProjectArchive.inspect stops at the first missing number.
			properties.setProperty("plugin." + i + ".id", bundle.getSymbolicName());
			properties.setProperty("plugin." + i + ".version", bundle.getVersion().toString());
			properties.setProperty("plugin." + i + ".artifact", jar ? "plugins/" + file.getFileName() : "");
		}
		// One temporary file holds the rewritten .project; the finally removes it whether the
		// export succeeds or not.
		final var description = Files.createTempFile("gama-project", ".project");
		try {
			Archives.writeZip(output, zip -> {
				zip.putNextEntry(new ZipEntry(ProjectArchive.PROPERTIES));
				properties.store(zip, "Project archive");
				for (final var file : files) {
					var source = file.getLocation().toFile().toPath();
					// Only the project's own .project, directly under the project, is rewritten,
					// and only when links are resolved, since their contents then travel as
					// ordinary files.
					if (resolveLinks && file.getParent() == project && ".project".equals(file.getName())) {
						final var document = ProjectArchive.description(Files.newInputStream(source));
						// The NodeList from getElementsByTagName is live, so removing item 0
						// shrinks it and the loop stops when no linkedResources element is left.
						final var links = document.getElementsByTagName("linkedResources");
						while (links.getLength() > 0) links.item(0).getParentNode().removeChild(links.item(0));
						writeDescription(document, description);
						source = description;
					}
					// Entries are the project name plus the project-relative path, such as
					// p/models/a.gaml, which matches the folder that inspect gives each project.
					Archives.add(zip, name + "/" + file.getProjectRelativePath(), source, monitor);
				}
				// The included jars follow the project files, under the names recorded in the
				// artifacts.
				for (final var jar : jars) Archives.add(zip, "plugins/" + jar.getFileName(), jar, monitor);
			});
		} finally {
			Files.deleteIfExists(description);
			monitor.done();
		}
	}

	/** Writes a .project file. */
	public static void writeDescription(final Document document, final Path file) throws IOException {
		try {
			final var transformer = TransformerFactory.newInstance().newTransformer();
			// The DOM is written as UTF-8 straight to the file, replacing what it held.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(file.toFile()));
		} catch (final TransformerException e) {
			throw new IOException("Unable to write " + file + ": " + e.getMessage(), e);
		}
	}

	private ProjectArchiveExporter() {}
}
