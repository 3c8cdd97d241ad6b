/*
 * These tests drive the player's handling of simulation artifacts and the metadata of exported
 * files. Each test extracts a package that ModelExportTest exports, through Fixtures.player, which
 * also initializes the shared StartupModelHelper on that folder. played then imitates a run by
 * adding a result file and overwriting an input. The GUI tests schedule timers on the current
 * Display before the blocking call, so that dialogs are answered while their modal loop runs.
 * Fixtures.deleteProjects runs after every test so that no workspace project carries over to the
 * next one.
 */
package gama.ui.export.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.api.GAMA;
import gama.export.ExportedModelInfo;
import gama.export.ProjectArchiveExporter;
import gama.export.ProjectArchiveInfo;
import gama.ui.export.commands.SaveSimulationsArtifacts;
import gama.ui.export.launcher.SimulationWorkbenchAdvisor;
import gama.ui.export.launcher.StartupModelHelper;
import gama.workspace.metadata.FileMetaDataProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArtifactsTest {

	/**
	 * Shared by all tests; each Fixtures.player call re-initializes it on a new content folder, so
	 * its state follows the latest extraction.
	 */
	private final StartupModelHelper helper = StartupModelHelper.getInstance();

	@AfterEach
	void clean() throws Exception { Fixtures.deleteProjects(); }

	/** The player's content folder after an experiment added a file and changed an input. */
	private Path played() throws Exception {
		// The package holds data.csv as "x,y\n1,2\n", which Fixtures.project wrote before the
		// export; the content written below differs from it, so the file counts as changed, while
		// results/out.csv is wholly new.
		final var content = Fixtures.player(ModelExportTest.exportPackage(true, List.of()));
		Files.createDirectories(content.resolve("workspace/demo/results"));
		Files.writeString(content.resolve("workspace/demo/results/out.csv"), "step\n1\n");
		Files.writeString(content.resolve("workspace/demo/includes/data.csv"), "x,y\n3,4\n5,6\n");
		Files.writeString(content.resolve("player.ready"), "");
		return content;
	}

	@Test
	void savesAddedAndChangedFiles() throws Exception {
		played();
		// Only the ZIP's path is chosen here; the folder is new and empty, so the entries read
		// back can only come from this save.
		final var zip = Files.createTempDirectory("saved").resolve("data.zip");
		helper.saveSimulationArtifacts(zip, new NullProgressMonitor());
		// Sorted because the entry order of the archive is not part of what is checked; a.gaml,
		// b.gaml, package.properties and player.ready are expected to be left out because they are
		// unchanged or outside workspace/.
		assertEquals(List.of("workspace/demo/includes/data.csv", "workspace/demo/results/out.csv"),
				Fixtures.entries(zip).stream().sorted().toList());
		assertEquals("x,y\n3,4\n5,6\n", Fixtures.read(zip, "workspace/demo/includes/data.csv"));
	}

	@Test
	void restoresInputsAtShutdown() throws Exception {
		final var content = played();
		// Shutdown is expected to delete the added result and to put back the packaged input,
		// which is "x,y\n1,2\n" and not the "x,y\n3,4\n5,6\n" that played wrote.
		new SimulationWorkbenchAdvisor().postShutdown();
		assertFalse(Files.exists(content.resolve("workspace/demo/results/out.csv")));
		assertEquals("x,y\n1,2\n", Files.readString(content.resolve("workspace/demo/includes/data.csv")));
	}

	/** Closing with data: Yes to the question, then Cancel in the file chooser keeps the player running. */
	@Test
	void refusedSaveVetoesShutdown() throws Exception {
		played();
		GAMA.runGuiExperiment("main", "a.gaml");
		final var display = Display.getCurrent();
		// At 1500 ms, Yes is pressed in every open shell that has it; 2500 ms later Escape is
		// posted, because the file chooser is reached through key events rather than through SWT
		// buttons.
		display.timerExec(1500, () -> {
			for (final var shell : display.getShells()) press(shell, "Yes");
			display.timerExec(2500, () -> post(display, SWT.ESC));
		});
		try {
			// preShutdown blocks in the question and the chooser until the timers above answer
			// them; false means shutdown is vetoed, and the experiment must still be running with
			// its data still unsaved.
			assertFalse(new SimulationWorkbenchAdvisor().preShutdown());
			assertFalse(GAMA.getControllers().getFirst().isPaused());
			assertTrue(helper.areThereAnyArtifactsToSave());
		} finally {
			// Closes the experiment started above even when an assertion fails, so that the next
			// test does not find a running controller.
			GAMA.closeAllExperiments(false, false);
		}
	}

	/**
	 * Posts a key down and then a key up with the same code through Display.post, as
	 * operating-system input that also reaches native dialogs.
	 */
	private static void post(final Display display, final int keyCode) {
		for (final int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			final var key = new Event();
			key.type = type;
			key.keyCode = keyCode;
			display.post(key);
		}
	}

	/**
	 * Searches every nested composite and fires Selection on each button whose text matches once
	 * mnemonic ampersands are removed, so "&Yes" matches "Yes"; notifyListeners runs the listeners
	 * directly, without a real click.
	 */
	private static void press(final Composite parent, final String text) {
		for (final var child : parent.getChildren())
			if (child instanceof Button button && text.equals(button.getText().replace("&", "")))
				button.notifyListeners(SWT.Selection, new Event());
			else if (child instanceof Composite composite) press(composite, text);
	}

	@Test
	void savesNothingWhenNothingChangedAndNothingWhenCancelled() throws Exception {
		Fixtures.player(ModelExportTest.exportPackage(true, List.of()));
		// A package that has just been extracted has nothing to save, and the command is then
		// expected to return true without opening any dialog.
		assertFalse(helper.areThereAnyArtifactsToSave());
		assertEquals(true, new SaveSimulationsArtifacts().execute(null));
		played();
		final var folder = Files.createTempDirectory("saved");
		final var cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		// A monitor that is already cancelled must make the save throw, and the folder must stay
		// empty, so that no partial ZIP is left behind.
		assertThrows(OperationCanceledException.class, () -> helper.saveSimulationArtifacts(folder.resolve("data.zip"), cancelled));
		assertEquals(List.of(), Files.list(folder).toList());
		// Cancel in the progress dialog, while the first of two large files is being saved
		final var content = played();
		// A fixed seed makes the content repeatable; random bytes hardly compress, so two files of
		// 40 << 20 = 41,943,040 bytes take long enough to write for Cancel to arrive during the
		// save.
		final var random = new Random(1);
		for (final var name : List.of("big1.bin", "big2.bin")) {
			final var bytes = new byte[40 << 20];
			random.nextBytes(bytes);
			Files.write(content.resolve("workspace/demo/results").resolve(name), bytes);
		}
		final var home = System.getProperty("user.home");
		// user.home is pointed at the empty folder for the length of the command and is restored
		// in finally; the ZIP is expected to appear there, and the polling below watches that
		// folder.
		System.setProperty("user.home", folder.toString());
		final var display = Display.getCurrent();
		// A one-element array lets the runnable reschedule itself every 50 ms, since a lambda
		// cannot refer to the variable it initializes.
		final Runnable[] cancel = { null };
		cancel[0] = () -> {
			// once the ZIP is being written, so the progress dialog runs the save
			if (folder.toFile().list().length > 0) for (final var shell : display.getShells()) press(shell, "Cancel");
			display.timerExec(50, cancel[0]);
		};
		display.timerExec(1500, () -> {
			// Enter accepts the file chooser at 1500 ms, and polling for the progress dialog's
			// Cancel button starts right after.
			post(display, SWT.CR);
			display.timerExec(50, cancel[0]);
		});
		try {
			assertEquals(false, new SaveSimulationsArtifacts().execute(null));
		} finally {
			// A time of -1 removes the pending poll, so that it does not keep running into later
			// tests.
			display.timerExec(-1, cancel[0]);
			System.setProperty("user.home", home);
		}
		// Thread.interrupted also clears the flag; cancelling must not leave the UI thread
		// interrupted, and the partial ZIP must have been removed.
		assertFalse(Thread.interrupted());
		assertEquals(List.of(), Files.list(folder).toList());
	}

	@Test
	void showsPackageAndArchiveDetails() throws Exception {
		final var gamx = ModelExportTest.exportPackage(true, List.of());
		final var project = Fixtures.project("demo");
		final var folder = project.getLocation().toFile().toPath();
		Files.copy(gamx, folder.resolve("traffic.gamx"));
		ProjectArchiveExporter.export(ProjectArchiveExporter.plan(project, null), false, false, folder.resolve("demo.gamp"),
				new NullProgressMonitor());
		// Has a .zip extension but no ZIP content, so reading it fails and the provider is
		// expected to return null instead of throwing.
		Files.writeString(folder.resolve("broken.zip"), "not a zip");
		// The files were written through java.nio, so the workspace is refreshed for the IFile
		// handles below to match them.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		final var provider = FileMetaDataProvider.getInstance();
		final var exported = (ExportedModelInfo) provider.getMetaData(project.getFile("traffic.gamx"), false, true);
		assertTrue(exported.getDescription().contains("Title: traffic"), exported.getDescription());
		assertTrue(exported.getDescription().contains("main@demo/models/a.gaml"));
		final var archive = (ProjectArchiveInfo) provider.getMetaData(project.getFile("demo.gamp"), false, true);
		// Expected as the project name, a blank line, then the list of projects in the archive.
		assertEquals("Project demo\n\nProjects: demo", archive.getDescription());
		assertNull(provider.getMetaData(project.getFile("broken.zip"), false, true));
	}
}
