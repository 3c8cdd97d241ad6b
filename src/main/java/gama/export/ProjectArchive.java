/*
 * Reads both kinds of project archive into one Info. A .gamp names its projects and required
 * plugins in a properties entry, while in a plain ZIP each .project file gives a project's name
 * and, by its folder, that project's place. inspect checks every entry path before reading
 * anything. extract inspects, unpacks into a fresh temporary folder and returns an Extracted that
 * owns the folder and deletes it on close. The XML helpers are shared with ProjectArchiveExporter.
 */
package gama.export;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Reads project archives: .gamp files written by {@link ProjectArchiveExporter}, and plain ZIPs of projects. */
public final class ProjectArchive {

	/**
	 * The entry that ProjectArchiveExporter writes and inspect looks for.
	 */
	static final String PROPERTIES = "META-INF/gama-project.properties";

	/** A model plugin that the projects need; artifact is the jar's entry, empty when it is not included. */
	public record Requirement(String id, String version, String artifact) {}

	/** What an archive holds; folders maps each project name to its folder in the archive. */
	public record Info(String text, List<String> projects, List<Requirement> requirements, Map<String, String> folders) {

		/** The archive's description, its projects and each required plugin, as the import dialog shows them. */
		public String description() {
			// A blank text leaves only the project line; otherwise a blank line separates the two.
			final var result = new StringBuilder(text.isBlank() ? "" : text + "\n\n");
			result.append("Projects: ").append(String.join(", ", projects));
			if (!requirements.isEmpty()) result.append("\n\nRequired plugins:");
			// Whether a plugin is installed is asked of the running platform each time the
			// description is built.
			for (final var requirement : requirements)
				result.append("\n- ").append(requirement.id()).append(' ').append(requirement.version())
						.append(ProjectPlugins.installed(requirement) ? ": installed" : ": not installed")
						.append(requirement.artifact().isEmpty() ? ", not included" : ", included");
			return result.toString();
		}
	}

	/** An archive extracted into a temporary folder, deleted on close. */
	public record Extracted(Info info, Path root, Map<String, Path> projects) implements AutoCloseable {

		/**
		 * Deletes the whole temporary folder, including the project folders in projects, so their
		 * contents must be used before closing.
		 */
		@Override
		public void close() throws IOException { delete(root); }
	}

	public static Info inspect(final Path archive) throws IOException {
		try (var zip = new ZipFile(archive.toFile())) {
			final var folders = new LinkedHashMap<String, String>();
			final var requirements = new ArrayList<Requirement>();
			// Checking every entry name with inside makes an archive with a climbing or absolute
			// entry fail here, before extract writes anything; the returned paths are not used.
			for (final var entry : zip.stream().toList()) Archives.inside(Path.of("/archive"), entry.getName());
			final var manifest = zip.getEntry(PROPERTIES);
			var text = "";
			if (manifest != null) {
				final var properties = new Properties();
				try (var input = zip.getInputStream(manifest)) {
					properties.load(input);
				}
				text = properties.getProperty("description", "");
				// Each project's folder in the archive is its own name, since the exporter stores
				// files under name/; names are stripped and blank ones, such as one after a
				// trailing comma, are skipped.
				for (final var name : properties.getProperty("projects", "").split(","))
					if (!name.isBlank()) folders.put(name.strip(), name.strip());
				// Requirements are numbered from 0 and read until the first missing plugin.N.id,
				// so a gap in the numbering ends the list.
				for (var i = 0; properties.containsKey("plugin." + i + ".id"); i++)
					requirements.add(new Requirement(properties.getProperty("plugin." + i + ".id"),
							properties.getProperty("plugin." + i + ".version", ""),
							properties.getProperty("plugin." + i + ".artifact", "")));
			} else for (final var entry : zip.stream().toList()) {
				// Without the properties entry, each .project file, at the root or at any depth,
				// marks a project.
				final var name = entry.getName();
				if (!entry.isDirectory() && (name.equals(".project") || name.endsWith("/.project")))
					try (var input = zip.getInputStream(entry)) {
						// The folder is the entry path without .project: p/ for p/.project, empty
						// at the root. A later .project with the same name replaces the folder but
						// keeps the first position.
						folders.put(projectName(description(input)), name.substring(0, name.length() - ".project".length()));
					}
			}
			if (folders.isEmpty()) throw new IOException("The archive holds no project: " + archive.getFileName());
			// The parts are copied into unmodifiable collections.
			return new Info(text, List.copyOf(folders.keySet()), List.copyOf(requirements), Map.copyOf(folders));
		}
	}

	/** Extracts the archive; cancelled is asked before each entry, and a cancel throws InterruptedIOException. */
	public static Extracted extract(final Path archive, final BooleanSupplier cancelled) throws IOException {
		final var info = inspect(archive);
		// Each call gets a fresh folder, so extracts never collide; on failure the folder is
		// deleted before the exception propagates, and on success the Extracted owns it.
		final var root = Files.createTempDirectory("gama-project-import");
		try {
			Archives.extract(archive, root, cancelled);
			final var projects = new LinkedHashMap<String, Path>();
			// An empty folder, from a .project at the archive's root, resolves to root itself.
			for (final var project : info.projects()) projects.put(project, root.resolve(info.folders().get(project)));
			return new Extracted(info, root, projects);
		} catch (IOException | RuntimeException e) {
			delete(root);
			throw e;
		}
	}

	/** Deletes a file or folder tree. */
	public static void delete(final Path path) throws IOException { Archives.delete(path); }

	/** Reads a .project file, and closes the stream. */
	public static Document description(final InputStream input) throws IOException {
		// try (input) closes the caller's stream even when parsing fails.
		try (input) {
			final var factory = DocumentBuilderFactory.newInstance();
			// A parser that does not support one of these features throws
			// ParserConfigurationException, and a .project holding a DOCTYPE gives a SAXException;
			// both are reported as an invalid description.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(input);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid project description: " + e.getMessage(), e);
		}
	}

	/** The name of the project that a .project file describes. */
	public static String projectName(final Document description) throws IOException {
		// Only the root element's direct children are searched, so a name nested deeper, such as
		// the one inside a buildCommand, is not taken.
		final var children = description.getDocumentElement().getChildNodes();
		for (var i = 0; i < children.getLength(); i++)
			if ("name".equals(children.item(i).getNodeName())) return children.item(i).getTextContent().strip();
		throw new IOException("The project description has no name");
	}

	/** The install folder, which holds plugins/ and dropins/. */
	public static Path install() { return Path.of(Platform.getInstallLocation().getURL().getPath()); }

	private ProjectArchive() {}
}
