/*
 * Handles plugins on import. missing filters an archive's requirements against the running
 * platform. prepare copies each included jar from the extracted archive into a staging folder,
 * after checking the symbolic name in its manifest. The returned Prepared copies the staged jars
 * into dropins and deletes the staging folder on close, so the jars stay available after the
 * extracted archive is closed.
 */
package gama.export;

import gama.export.ProjectArchive.Requirement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.Platform;

/** The model plugins that an archive needs, and their installation into the install's dropins folder. */
public final class ProjectPlugins {

	/** Plugin jars staged for installation; close() removes what is left of them. */
	public static final class Prepared implements AutoCloseable {

		private final Path staging;
		private final List<Path> jars;

		private Prepared(final Path staging, final List<Path> jars) {
			this.staging = staging;
			this.jars = jars;
		}

		/** Copies the jars into dropins/, and returns true when one was installed. */
		public boolean publish() throws IOException {
			// createDirectories creates dropins when it is absent and returns its path.
			final var dropins = Files.createDirectories(ProjectArchive.install().resolve("dropins"));
			var installed = false;
			for (final var jar : jars) {
				final var target = dropins.resolve(jar.getFileName().toString());
				// An existing file with the same name is left alone and not counted, so a second
				// publish of the same jars installs nothing.
				if (Files.exists(target)) continue;
				Files.copy(jar, target);
				installed = true;
			}
			return installed;
		}

		@Override
		public void close() throws IOException {
			// staging is null for the empty Prepared that prepare returns when nothing is
			// required.
			if (staging != null) ProjectArchive.delete(staging);
		}
	}

	/** The symbolic name that the jar's manifest gives, null when it is not a plugin. */
	static String symbolicName(final Path jar) throws IOException {
		try (var file = new JarFile(jar.toFile())) {
			final var name = file.getManifest() == null ? null
					: file.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			// Attributes may follow the name after a semicolon: x.y;singleton:=true gives x.y.
			return name == null ? null : name.split(";")[0].strip();
		}
	}

	static boolean installed(final Requirement requirement) {
		// Platform.getBundles gives null when no bundle has the id. With no version, any bundle
		// with the id suffices; otherwise the version strings must be equal, so 1.0.0 does not
		// satisfy 1.0.
		final var bundles = Platform.getBundles(requirement.id(), null);
		return bundles != null && (requirement.version().isEmpty()
				|| Arrays.stream(bundles).anyMatch(bundle -> bundle.getVersion().toString().equals(requirement.version())));
	}

	/** The requirements whose plugin is not installed. */
	public static List<Requirement> missing(final ProjectArchive.Info info) {
		return info.requirements().stream().filter(requirement -> !installed(requirement)).toList();
	}

	/** Stages the included jars of the requirements, each checked to be the plugin it claims to be. */
	public static Prepared prepare(final ProjectArchive.Extracted extracted, final List<Requirement> requirements)
			throws IOException {
		// With nothing to stage, close does nothing and publish installs nothing.
		if (requirements.isEmpty()) return new Prepared(null, List.of());
		final var staging = Files.createTempDirectory("gama-plugins");
		final var jars = new ArrayList<Path>();
		try {
			for (final var requirement : requirements) {
				// Artifact paths come from the archive, so each is checked with inside against the
				// extraction folder before it is opened.
				final var source = Archives.inside(extracted.root(), requirement.artifact());
				if (!requirement.id().equals(symbolicName(source)))
					throw new IOException(requirement.artifact() + " is not the plugin " + requirement.id());
				// The copy keeps the jar's file name; two requirements with the same file name
				// make Files.copy throw FileAlreadyExistsException, and the staging folder is then
				// deleted.
				jars.add(Files.copy(source, staging.resolve(source.getFileName().toString())));
			}
			return new Prepared(staging, jars);
		} catch (IOException | RuntimeException e) {
			ProjectArchive.delete(staging);
			throw e;
		}
	}

	private ProjectPlugins() {}
}
