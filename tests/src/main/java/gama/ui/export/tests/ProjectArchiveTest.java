/*
 * Exercises the project archive round trip. export plans a workspace project and writes a .gamp
 * archive into the test's temp folder. importArchive replays the import sequence of inspect,
 * extract, plugin preparation, ProjectArchiveImport.run and publish. The tests cover resolved and
 * kept links, extra plugins installed into dropins, cancellation and rollback, renaming with
 * reference rewriting, replacement with backups, checks on names and groups, and plain ZIPs of
 * projects. JUnit creates a new instance for each test, so each test gets its own temp folder,
 * while Fixtures.deleteProjects clears the workspace afterwards.
 */
package gama.ui.export.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.export.ProjectArchive;
import gama.export.ProjectArchiveExporter;
import gama.export.ProjectPlugins;
import gama.ui.export.ProjectArchiveImport;
import gama.ui.export.ProjectArchiveImport.Choice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProjectArchiveTest {

	/**
	 * The field initializer can throw IOException, which is why the constructor declares it.
	 */
	private final Path folder = Files.createTempDirectory("archives");
	private final IProgressMonitor monitor = new NullProgressMonitor();

	ProjectArchiveTest() throws IOException {}

	@AfterEach
	void clean() throws Exception { Fixtures.deleteProjects(); }

	/**
	 * Plans the project and writes the archive as folder/<name>.gamp; export("demo", ...) writes
	 * folder/demo.gamp.
	 */
	private Path export(final String name, final boolean resolveLinks, final boolean includePlugins) throws Exception {
		final var project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		final var plan = ProjectArchiveExporter.plan(project, monitor);
		final var archive = folder.resolve(name + ".gamp");
		ProjectArchiveExporter.export(plan, resolveLinks, includePlugins, archive, monitor);
		return archive;
	}

	/** As ImportProject.open does once the dialog is closed. */
	private static List<Path> importArchive(final Path archive, final List<Choice> choices, final String group,
			final IProgressMonitor monitor) throws Exception {
		// Inspecting first allows the assertion below that extraction yields the same info that
		// inspection reads.
		final var info = ProjectArchive.inspect(archive);
		// Extraction polls the monitor's cancel flag; both resources close in reverse order once
		// run and publish are done or have thrown.
		try (var extracted = ProjectArchive.extract(archive, monitor::isCanceled)) {
			assertEquals(info, extracted.info());
			// Only missing requirements that carry an artifact in the archive are prepared; one
			// with an empty artifact has nothing in the archive to install.
			try (var prepared = ProjectPlugins.prepare(extracted, ProjectPlugins.missing(extracted.info()).stream()
					.filter(requirement -> !requirement.artifact().isEmpty()).toList())) {
				final var backups = ProjectArchiveImport.run(extracted, choices, group, monitor);
				// publish comes only after run returns, so an import that throws never publishes
				// the prepared plugins.
				prepared.publish();
				// The result lists the backup folders of replaced projects and is empty when
				// nothing was replaced.
				return backups;
			}
		}
	}

	@Test
	void exportsAndImportsProjectWithResolvedLinks() throws Exception {
		final var project = Fixtures.project("demo");
		final var outside = Files.writeString(folder.resolve("linked.txt"), "linked data");
		project.getFile("includes/linked.txt").createLink(IPath.fromOSString(outside.toString()), 0, null);
		// The plan warns about the linked file by its project-relative path.
		assertTrue(ProjectArchiveExporter.plan(project, monitor).warnings().getFirst().contains("includes/linked.txt"));
		final var archive = export("demo", true, false);
		assertTrue(Fixtures.entries(archive).containsAll(List.of("META-INF/gama-project.properties", "demo/.project",
				"demo/models/a.gaml", "demo/models/b.gaml", "demo/includes/data.csv", "demo/includes/linked.txt")));
		// With links resolved, the exported .project drops its linkedResources section and the
		// linked content is stored as an ordinary entry.
		assertFalse(Fixtures.read(archive, "demo/.project").contains("linkedResources"));
		project.delete(true, true, null);

		// The project was deleted just above and the choice does not replace, so the import
		// returns no backup.
		assertEquals(List.of(), importArchive(archive, List.of(new Choice("demo", "demo", false)), "", monitor));
		final var imported = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		assertTrue(imported.isOpen());
		assertEquals("linked data", Files.readString(imported.getFile("includes/linked.txt").getLocation().toFile().toPath()));
		// The imported file holds the linked content but is no longer a link.
		assertFalse(imported.getFile("includes/linked.txt").isLinked());
	}

	@Test
	void keepsOnlyLinkDefinitionsWithoutResolving() throws Exception {
		final var project = Fixtures.project("demo");
		project.getFile("includes/linked.txt").createLink(IPath.fromOSString(Files.writeString(folder.resolve("l.txt"), "l").toString()), 0, null);
		final var archive = export("demo", false, false);
		// Without resolving, the link survives only as a definition in .project and its target
		// file is not archived.
		assertFalse(Fixtures.entries(archive).contains("demo/includes/linked.txt"));
		assertTrue(Fixtures.read(archive, "demo/.project").contains("linkedResources"));
	}

	@Test
	void includesExtraPluginsOnRequestAndInstallsThemIntoDropins() throws Exception {
		// Model c below uses archive_test_skill from this installed plugin, which makes the plan
		// report an extra plugin.
		final var plugin = Fixtures.plugin("test.archive.plugin", "archive_test_skill", true);
		final var project = Fixtures.project("demo");
		Fixtures.write(project.getFile("models/c.gaml"), "model c\nspecies car skills: [archive_test_skill] {}\n");
		assertTrue(ProjectArchiveExporter.plan(project, monitor).hasExtraPlugins());
		final var without = export("demo", false, false);
		// Exporting without plugins still records the requirement, but with an empty artifact.
		assertTrue(ProjectArchive.inspect(without).requirements().getFirst().artifact().isEmpty());
		final var archive = export("demo", false, true);
		assertTrue(Fixtures.entries(archive).contains("plugins/test.archive.plugin_1.2.3.jar"));
		final var requirement = ProjectArchive.inspect(archive).requirements().getFirst();
		assertEquals("plugins/test.archive.plugin_1.2.3.jar", requirement.artifact());
		// Uninstalling makes the requirement missing again, so the import has to install the jar
		// from the archive.
		plugin.uninstall();
		project.delete(true, true, null);
		assertEquals(List.of(requirement), ProjectPlugins.missing(ProjectArchive.inspect(archive)));
		final var dropped = Path.of(Platform.getInstallLocation().getURL().getPath(), "dropins", "test.archive.plugin_1.2.3.jar");
		try {
			importArchive(archive, List.of(new Choice("demo", "demo", false)), "", monitor);
			assertTrue(Files.isRegularFile(dropped));
		} finally {
			// Removes the jar even when the import fails, so later tests and runs start without it
			// in dropins.
			Files.deleteIfExists(dropped);
		}
	}

	@Test
	void cancelledExportLeavesExistingArchiveUntouched() throws Exception {
		Fixtures.project("demo");
		final var archive = Files.writeString(folder.resolve("demo.gamp"), "previous");
		final var plan = ProjectArchiveExporter.plan(ResourcesPlugin.getWorkspace().getRoot().getProject("demo"), monitor);
		// Cancelled before it starts, export must throw, leave demo.gamp's content as it was, and
		// write no other file: the folder still lists only the original archive.
		final var cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		assertThrows(OperationCanceledException.class, () -> ProjectArchiveExporter.export(plan, true, false, archive, cancelled));
		assertEquals("previous", Files.readString(archive));
		assertEquals(List.of(archive), Files.list(folder).toList());
	}

	@Test
	void renamesAndRewritesReferences() throws Exception {
		final var project = Fixtures.project("demo");
		// The model refers to the project by an absolute path, a relative path and a platform URI,
		// all containing "/demo/", plus "/other/x", which names no project of the archive.
		final var model = "model c\nfile f <- file(\"/demo/includes/data.csv\");\nfile g <- file(\"../../demo/includes/data.csv\");\n"
				+ "file h <- file(\"platform:/resource/demo/x.csv\"); string s <- \"/other/x\";";
		Fixtures.write(project.getFile("models/c.gaml"), model);
		final var archive = export("demo", false, false);
		importArchive(archive, List.of(new Choice("demo", "demo2", false)), "", monitor);
		final var renamed = ResourcesPlugin.getWorkspace().getRoot().getProject("demo2");
		// The expected text swaps every "/demo/" for "/demo2/": "/demo/includes/data.csv" becomes
		// "/demo2/includes/data.csv", while "/other/x" is left as it was.
		assertEquals(model.replace("/demo/", "/demo2/"), Files.readString(renamed.getFile("models/c.gaml").getLocation().toFile().toPath()));
		assertTrue(Files.readString(renamed.getFile(".project").getLocation().toFile().toPath()).contains("<name>demo2</name>"));
	}

	@Test
	void replacesKeepingBackup() throws Exception {
		final var project = Fixtures.project("demo");
		final var archive = export("demo", false, false);
		Fixtures.write(project.getFile("models/a.gaml"), "changed");
		// A true replace flag keeps the old project as a backup, which still holds the changed
		// a.gaml.
		final var backups = importArchive(archive, List.of(new Choice("demo", "demo", true)), "", monitor);
		assertEquals("changed", Files.readString(backups.getFirst().resolve("models/a.gaml")));
		// The replaced project is back to the archived content, Fixtures.A.
		assertEquals(Fixtures.A, Files.readString(project.getFile("models/a.gaml").getLocation().toFile().toPath()));
		// a closed project is replaced too
		project.close(null);
		// Replacing the closed project yields one backup and leaves the project open.
		assertEquals(1, importArchive(archive, List.of(new Choice("demo", "demo", true)), "", monitor).size());
		assertTrue(project.isOpen());
	}

	@Test
	void checksGroupAndNames() throws Exception {
		Fixtures.project("demo");
		final var archive = export("demo", false, false);
		final var root = ResourcesPlugin.getWorkspace().getRoot();
		// A group climbing out of the workspace is refused.
		assertThrows(IOException.class, () -> importArchive(archive, List.of(new Choice("demo", "x", false)), "../out", monitor));
		// Importing onto the existing "demo" without the replace flag is refused.
		assertThrows(IOException.class, () -> importArchive(archive, List.of(new Choice("demo", "demo", false)), "", monitor));
		// Two choices targeting the same name are refused.
		assertThrows(IOException.class, () -> importArchive(archive,
				List.of(new Choice("demo", "twice", false), new Choice("demo", "twice", false)), "", monitor));
		// None of the refused imports left a project behind.
		assertFalse(root.getProject("x").exists() || root.getProject("twice").exists());
		importArchive(archive, List.of(new Choice("demo", "week", false)), "course/week1", monitor);
		// The group becomes a folder path under the workspace root, so project "week" lives in
		// course/week1/week.
		assertEquals(root.getLocation().append("course/week1/week"), root.getProject("week").getLocation());
	}

	/** A plain ZIP of two projects, each named by its .project. */
	private Path plainZip() throws IOException {
		// The folder names differ from the project names, so inspect must read names from each
		// .project rather than from the folders.
		final var zip = folder.resolve("plain.zip");
		try (var output = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (final var name : List.of("alpha", "beta")) {
				output.putNextEntry(new ZipEntry("folder-" + name + "/.project"));
				output.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><projectDescription><name>" + name
						+ "</name><comment></comment><projects></projects></projectDescription>").getBytes(StandardCharsets.UTF_8));
				output.putNextEntry(new ZipEntry("folder-" + name + "/models/m.gaml"));
				output.write(("model " + name).getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	@Test
	void importsPlainZipAndRollsBackOnFailure() throws Exception {
		final var zip = plainZip();
		assertEquals(List.of("alpha", "beta"), ProjectArchive.inspect(zip).projects());
		final var root = ResourcesPlugin.getWorkspace().getRoot();
		final var alpha = Fixtures.project("alpha");
		// cancelled once the first project is in place: the second fails, and everything is undone
		final var failing = new NullProgressMonitor() {
			@Override
			public void worked(final int work) { setCanceled(true); }
		};
		// alpha is replaced first and beta is new; the cancellation fails the import midway.
		assertThrows(OperationCanceledException.class, () -> importArchive(zip,
				List.of(new Choice("alpha", "alpha", true), new Choice("beta", "beta", false)), "", failing));
		// The rollback restores the original alpha, with its a.gaml from Fixtures, and leaves
		// neither a beta project nor a beta folder.
		assertTrue(alpha.isOpen() && alpha.getFile("models/a.gaml").exists());
		assertFalse(root.getProject("beta").exists() || Files.exists(root.getLocation().append("beta").toFile().toPath()));
		// After the rollback the same archive imports fully, here with alpha renamed to alpha2 so
		// no replacement is needed.
		importArchive(zip, List.of(new Choice("alpha", "alpha2", false), new Choice("beta", "beta", false)), "", monitor);
		assertEquals("model beta", Files.readString(root.getProject("beta").getFile("models/m.gaml").getLocation().toFile().toPath()));
		assertTrue(root.getProject("alpha2").isOpen());
	}
}
