/*
 * These are the shared fixtures of the export tests. They create the demo project from two fixed
 * model sources and write workspace files, creating missing folders on the way, and they delete
 * every project between tests. They also install throwaway OSGi model plugins, read ZIP archives
 * back, and extract a .gamx as the player would, initializing StartupModelHelper on the result.
 * waitFor pumps the SWT event loop until a condition holds or ten seconds pass.
 */
package gama.ui.export.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.export.SimulationLaunchContext;
import gama.export.SimulationPackage;
import gama.ui.export.launcher.StartupModelHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** Workspace projects, model plugins and archive readers that the tests share. */
final class Fixtures {

	/**
	 * a.gaml imports b.gaml, reads a data file relative to its own folder and declares two
	 * experiments, one of whose names contains a space; its doc comment and model name become the
	 * package's default description and title.
	 */
	static final String A = "/** Traffic model\n * A model of cars. */\nmodel traffic\nimport \"b.gaml\"\n"
			+ "global { file data <- csv_file(\"../includes/data.csv\"); }\nexperiment main {}\nexperiment \"second one\" {}\n";
	/**
	 * The quoted file name sits inside a line comment, and the missing-file question in
	 * ModelExportTest is expected never to list it.
	 */
	static final String B = "model b\n// \"not.used\" in a comment\nexperiment other {}\n";

	/** A project with models/a.gaml (two experiments, imports b.gaml, reads ../includes/data.csv), models/b.gaml and includes/data.csv. */
	static IProject project(final String name) throws CoreException {
		final var project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Any project of the same name is deleted with its content first, so that each test starts
		// from the same three files.
		if (project.exists()) project.delete(true, true, null);
		project.create(null);
		project.open(null);
		write(project.getFile("models/a.gaml"), A);
		write(project.getFile("models/b.gaml"), B);
		write(project.getFile("includes/data.csv"), "x,y\n1,2\n");
		return project;
	}

	static IFile write(final IFile file, final String text) throws CoreException {
		// The parent folders are created first, because IFolder.create fails when the parent
		// folder does not exist.
		if (file.getParent() instanceof IFolder folder && !folder.exists()) create(folder);
		final var input = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		// An existing file is overwritten with force set and no local history, so the same call
		// serves both to create a file and to change one.
		if (file.exists()) file.setContents(input, true, false, null);
		else file.create(input, true, null);
		return file;
	}

	private static void create(final IFolder folder) throws CoreException {
		// Recurses up to the first existing ancestor, then creates the folders on the way back
		// down, from the outermost to the innermost.
		if (folder.getParent() instanceof IFolder parent && !parent.exists()) create(parent);
		folder.create(true, true, null);
	}

	static void deleteProjects() throws CoreException {
		// Deleting with content removes the files from disk as well; the refresh then brings the
		// workspace root back in line with the disk.
		for (final var project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) project.delete(true, true, null);
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * Installs, outside the install's plugins folder, a model plugin whose GAML keyword is the
	 * given word: a single jar, or a folder when jar is false.
	 */
	static Bundle plugin(final String name, final String keyword, final boolean jar) throws Exception {
		final var manifest = new Manifest();
		final var attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", name);
		// The version matches the _1.2.3 suffix of the jar name, which ModelExportTest expects to
		// find under plugins/ in the package.
		attributes.putValue("Bundle-Version", "1.2.3");
		attributes.putValue("GAML-Keywords", keyword);
		final var folder = Files.createTempDirectory("plugin");
		final Path location;
		if (jar) {
			location = folder.resolve(name + "_1.2.3.jar");
			// The jar holds nothing but its manifest, which is enough for a bundle that only
			// declares a keyword.
			try (var output = new JarOutputStream(Files.newOutputStream(location), manifest)) {}
		} else {
			location = folder;
			Files.createDirectories(folder.resolve("META-INF"));
			try (var output = Files.newOutputStream(folder.resolve("META-INF/MANIFEST.MF"))) {
				manifest.write(output);
			}
		}
		final var context = FrameworkUtil.getBundle(Platform.class).getBundleContext();
		// Any bundle left with this symbolic name from an earlier run is uninstalled first, so
		// that the new install does not collide with it.
		for (final var bundle : context.getBundles()) if (name.equals(bundle.getSymbolicName())) bundle.uninstall();
		// The reference: scheme makes the framework use the jar or folder where it lies, without
		// copying it; the caller must uninstall the returned bundle.
		return context.installBundle("reference:" + location.toUri());
	}

	static List<String> entries(final Path zip) throws IOException {
		try (var file = new ZipFile(zip.toFile())) {
			final var names = new ArrayList<String>();
			// The names are kept in the order in which the archive lists them.
			file.stream().forEach(entry -> names.add(entry.getName()));
			return names;
		}
	}

	static String read(final Path zip, final String entry) throws IOException {
		try (var file = new ZipFile(zip.toFile())) {
			return new String(file.getInputStream(file.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Extracts a package as the player finds it, and records it in the player's state. */
	static Path player(final Path gamx) throws Exception {
		final var folder = Files.createTempDirectory("content");
		try (var zip = new ZipFile(gamx.toFile())) {
			// Every entry's parent folder is created before the copy, so archives that lack
			// separate directory entries still extract.
			for (final var entry : zip.stream().toList()) {
				Files.createDirectories(folder.resolve(entry.getName()).getParent());
				Files.copy(zip.getInputStream(entry), folder.resolve(entry.getName()));
			}
		}
		// After this call the shared helper works on this new folder, so the folder returned is
		// where the tests must write.
		StartupModelHelper.getInstance().initialize(
				SimulationLaunchContext.fromPackage(SimulationPackage.Extracted.open(folder)));
		return folder;
	}

	/** Runs the event loop until the condition holds, for ten seconds at most. */
	static void waitFor(final BooleanSupplier condition) {
		final var display = Display.getCurrent();
		final long end = System.currentTimeMillis() + 10_000;
		// Stops as soon as the condition holds or 10,000 ms have passed, while dispatching UI
		// events in between; the final assertion fails the test on a timeout.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) display.timerExec(50, () -> {});
		assertTrue(condition.getAsBoolean());
	}

	private Fixtures() {}
}
