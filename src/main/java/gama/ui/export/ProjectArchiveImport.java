/*
 * Imports the projects of an extracted archive into the workspace in two phases. First, run checks
 * every choice before anything changes on disk: the source exists, the name is unique, the replace
 * rules hold and the destination lies inside the workspace. It then rewrites each extracted copy's
 * .project file, and its model files when a name changes. Next, for each choice it backs up and
 * unregisters any project being replaced, copies the extracted tree into the group folder, and
 * creates and opens the project. A failure undoes the finished steps in reverse and rethrows,
 * while success returns the backup paths.
 */
package gama.ui.export;

import gama.export.GamlExportPaths;
import gama.export.ProjectArchive;
import gama.export.ProjectArchiveExporter;
import gama.ui.navigator.view.contents.UserGroups;
import gama.workspace.manager.WorkspaceModelsManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/** Imports the projects of a package made by {@link ProjectArchiveExporter}. */
public final class ProjectArchiveImport {

	/**
	 * Maps an extracted project key (source) to the workspace name it receives; replace permits
	 * overwriting an existing project of that name.
	 */
	public record Choice(String source, String name, boolean replace) {}

	/** Import one extracted archive and return the backups of the projects it replaced. */
	public static List<Path> run(final ProjectArchive.Extracted extracted, final List<Choice> choices,
			final String group, final IProgressMonitor monitor) throws IOException, CoreException {
		final var groupError = UserGroups.validate(group);
		if (groupError != null)
			throw new IOException(groupError);
		final var root = ResourcesPlugin.getWorkspace().getRoot();
		// The real path resolves symbolic links, so the later startsWith checks compare real
		// locations.
		final var workspace = root.getLocation().toFile().toPath().toRealPath();
		final var names = new HashSet<String>();
		final var destinations = new LinkedHashMap<Choice, Path>();
		// The names set rejects two choices that map to one workspace name, and a failure here
		// happens before any file is touched.
		for (final var choice : choices)
			if (!extracted.projects().containsKey(choice.source()) || !names.add(choice.name()))
				throw new IOException("Invalid or repeated project selection");
			else {
				final var existing = root.getProject(choice.name());
				if (choice.replace() && existing.exists()) {
					// The properties of a closed project cannot be read, so only an open one shows the mark.
					if (existing.isOpen() && existing.getPersistentProperty(WorkspaceModelsManager.BUILTIN_PROPERTY) != null)
						throw new IOException(
								"Built-in library projects cannot be replaced; rename the imported project.");
					if (existing.getLocation() == null)
						throw new IOException("Existing project has no local location");
					final var location = existing.getLocation().toFile().toPath();
					// Replacing moves the old folder into a backup, so a project whose real folder
					// is outside the workspace, or whose location is itself a symbolic link, is
					// refused.
					if (!location.toRealPath().startsWith(workspace) || Files.isSymbolicLink(location))
						throw new IOException(
								"An external project cannot be replaced. Rename and import a workspace copy.");
				} else if (existing.exists())
					throw new IOException("Project already exists: " + choice.name());
				final var nameError =
						UserGroups.checkProjectName(choice.name(), group, choice.replace() ? existing : null);
				if (nameError != null)
					throw new IOException(nameError);
				// Normalizing collapses ".." segments: group "g" and name "../../x" give
				// workspace/g/../../x, which normalizes to a sibling of the workspace and is
				// rejected below.
				final var target = workspace.resolve(group).resolve(choice.name()).normalize();
				if (!target.startsWith(workspace) || target.equals(workspace))
					throw new IOException("Invalid project destination");
				// An existing folder at the target is accepted only when it is the folder of the
				// project being replaced, which gets moved away before copying.
				if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
						&& (!existing.exists() || !target.equals(existing.getLocation().toFile().toPath()
								.toAbsolutePath().normalize())))
					throw new IOException("Destination already exists: " + target);
				// The nearest existing ancestor is checked by its real path, so a group folder
				// that links outside the workspace is caught even before the project folder
				// exists.
				var checked = target.getParent();
				while (!Files.exists(checked))
					checked = checked.getParent();
				if (!checked.toRealPath().startsWith(workspace))
					throw new IOException("The destination group links outside the workspace");
				destinations.put(choice, target);
			}

		// Every source maps to its new name, so references between imported projects are renamed
		// consistently in each rewritten project.
		final var renames = new LinkedHashMap<String, String>();
		for (final var choice : choices)
			renames.put(choice.source(), choice.name());
		for (final var choice : choices)
			rewrite(extracted.projects().get(choice.source()), choice.name(), renames);

		// Records one project's progress so the rollback undoes only the steps that actually
		// happened; each flag is set right after its step succeeds.
		class Imported {

			final IProject project;
			final Path target;
			final Path previous;
			final Path backup;
			final IProjectDescription oldDescription;
			final boolean wasOpen;
			boolean unregistered;
			boolean moved;
			boolean created;

			Imported(final IProject project, final Path target) throws CoreException {
				this.project = project;
				this.target = target;
				this.wasOpen = project.isOpen();
				// A closed project's description is read from its .project file.
				this.oldDescription = !project.exists() ? null : wasOpen ? project.getDescription()
						: ResourcesPlugin.getWorkspace().loadProjectDescription(project.getLocation().append(".project"));
				// The backup keeps the old folder name inside a fresh random directory, so
				// repeated imports never collide.
				this.previous = oldDescription == null ? null : project.getLocation().toFile().toPath();
				this.backup = oldDescription == null ? null
						: workspace.resolve(".metadata/gama-project-backups")
								.resolve(UUID.randomUUID().toString())
								.resolve(previous.getFileName());
			}
		}
		final var imported = new ArrayList<Imported>();
		final var backups = new ArrayList<Path>();
		monitor.beginTask("Importing GAMA projects", choices.size());
		try {
			for (final var operation : destinations.entrySet()) {
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				final var choice = operation.getKey();
				final var target = operation.getValue();
				final var project = root.getProject(choice.name());
				final var operationResult = new Imported(project, target);
				imported.add(operationResult);
				if (operationResult.oldDescription != null) {
					Files.createDirectories(operationResult.backup.getParent());
					project.close(monitor);
					// Deleting with deleteContent false only unregisters the project, leaving its
					// folder for the move into the backup.
					project.delete(false, true, monitor);
					operationResult.unregistered = true;
					// ATOMIC_MOVE makes the move all or nothing; it throws instead of falling back
					// to a copy.
					Files.move(operationResult.previous, operationResult.backup, StandardCopyOption.ATOMIC_MOVE);
					operationResult.moved = true;
					backups.add(operationResult.backup);
				}
				Files.createDirectories(target.getParent());
				// createDirectory fails if the folder already exists, so a folder that appeared
				// after validation is never merged into.
				Files.createDirectory(target);
				operationResult.created = true;
				copyTree(extracted.projects().get(choice.source()), target, monitor);

				final var description = ResourcesPlugin.getWorkspace().loadProjectDescription(
						org.eclipse.core.runtime.Path.fromOSString(target.resolve(".project").toString()));
				description.setName(choice.name());
				// A null location means the default workspace location, which applies only when
				// the target is exactly workspace/name.
				description.setLocation(target.equals(workspace.resolve(choice.name())) ? null
						: org.eclipse.core.runtime.Path.fromOSString(target.toString()));
				project.create(description, monitor);
				project.open(monitor);
				WorkspaceModelsManager.instance.setValuesProjectDescription(project, null);
				monitor.worked(1);
			}
		} catch (IOException | CoreException | RuntimeException e) {
			// Projects are undone newest first, and a restore failure is attached to the original
			// exception so the remaining projects are still rolled back.
			for (final var operationResult : imported.reversed()) {
				try {
					if (operationResult.created && operationResult.project.exists())
						operationResult.project.delete(false, true, null);
					if (operationResult.created)
						ProjectArchive.delete(operationResult.target);
					if (operationResult.moved)
						Files.move(operationResult.backup, operationResult.previous, StandardCopyOption.ATOMIC_MOVE);
					if (operationResult.oldDescription != null) {
						if (operationResult.unregistered)
							operationResult.project.create(operationResult.oldDescription, null);
						if (operationResult.wasOpen && !operationResult.project.isOpen())
							operationResult.project.open(null);
					}
				} catch (IOException | CoreException restoreError) {
					e.addSuppressed(restoreError);
				}
			}
			throw e;
		} finally {
			monitor.done();
		}
		// Backups stay on disk after a successful import; the caller receives an unmodifiable list
		// of their paths.
		return List.copyOf(backups);
	}

	/**
	 * Files.walk yields each directory before its contents, so parents exist before files are
	 * copied, and Files.copy without options fails on an existing file.
	 */
	private static void copyTree(final Path source, final Path target, final IProgressMonitor monitor)
			throws IOException {
		try (final var files = Files.walk(source)) {
			for (final var file : files.toList()) {
				if (monitor.isCanceled())
					throw new OperationCanceledException();
				// Resolving the relative part as a string lets source and target belong to
				// different file systems.
				final var output = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(output);
				} else
					Files.copy(file, output);
			}
		}
	}

	/**
	 * Sets the project's own name and maps each referenced project through renames; with {A→B}, a
	 * reference to A becomes B and a reference to C stays C.
	 */
	private static void rewrite(final Path directory, final String name, final Map<String, String> renames)
			throws IOException {
		final var description = directory.resolve(".project");
		final var document = ProjectArchive.description(Files.newInputStream(description));
		final var oldName = ProjectArchive.projectName(document);
		final var children = document.getDocumentElement().getChildNodes();
		for (var i = 0; i < children.getLength(); i++) {
			final var node = children.item(i);
			if ("name".equals(node.getNodeName()))
				node.setTextContent(name);
			if ("projects".equals(node.getNodeName())) {
				final var referenced = node.getChildNodes();
				for (var j = 0; j < referenced.getLength(); j++)
					if ("project".equals(referenced.item(j).getNodeName()))
						referenced.item(j).setTextContent(renames.getOrDefault(
								referenced.item(j).getTextContent(), referenced.item(j).getTextContent()));
			}
		}
		ProjectArchiveExporter.writeDescription(document, description);
		// Model files are scanned only when at least one project gets a new name; if every entry
		// maps to itself, they are left untouched.
		try (final var files = Files.walk(directory)) {
			for (final var file : files.filter(Files::isRegularFile).toList())
				if ((file.toString().endsWith(".gaml") || file.toString().endsWith(".experiment"))
						&& !renames.entrySet().stream().allMatch(entry -> entry.getKey().equals(entry.getValue()))) {
					final var charset = modelCharset(directory, file);
					final var source = Files.readString(file, charset);
					final var updated = GamlExportPaths.renameProjects(source, oldName,
							directory.relativize(file), renames);
					// Files are written only when they change, and in the same charset they were
					// read with.
					if (!updated.equals(source))
						Files.writeString(file, updated, charset);
				}
		}
	}

	/**
	 * Follows the Eclipse resource preference keys: the model's own path, then each parent folder,
	 * then the project entry, and finally the platform default.
	 */
	private static Charset modelCharset(final Path project, final Path model) throws IOException {
		final var properties = new Properties();
		final var settings = project.resolve(".settings/org.eclipse.core.resources.prefs");
		if (Files.exists(settings))
			try (final var input = Files.newInputStream(settings)) {
				properties.load(input);
			}
		var relative = project.relativize(model);
		String encoding = null;
		while (relative != null && encoding == null) {
			// Backslashes are replaced so that Windows paths match the slash-separated keys, as in
			// "encoding//models/a.gaml".
			final var path = relative.toString().replace('\\', '/');
			encoding = properties.getProperty("encoding//" + path, properties.getProperty("encoding/" + path));
			relative = relative.getParent();
		}
		if (encoding == null)
			encoding = properties.getProperty("encoding/<project>", ResourcesPlugin.getEncoding());
		try {
			return Charset.forName(encoding);
		} catch (final IllegalArgumentException e) {
			// Charset.forName signals bad or unknown names with IllegalArgumentException
			// subclasses, which are reported here as an IOException.
			throw new IOException("Unsupported model encoding: " + encoding, e);
		}
	}

	private ProjectArchiveImport() {}
}
