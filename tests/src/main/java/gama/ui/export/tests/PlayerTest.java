/*
 * Runs the exported-package player end to end inside the live workbench. One test opens a package
 * built by ModelExportTest.exportPackage in a second process and checks its command line and
 * extracted content. Others drive the launcher Home view with SWT events, cover the start without
 * Home, and check that climbing archive entries are refused. Widgets are found by walking a
 * shell's control tree with find, not by reference. Experiments and workspace projects left by a
 * test are removed by clean before the next one.
 */
package gama.ui.export.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.api.GAMA;
import gama.export.SimulationPackageOpening;
import gama.ui.application.workbench.PerspectiveHelper;
import gama.ui.export.commands.OpenHome;
import gama.ui.export.launcher.LauncherHomePerspective;
import gama.ui.export.launcher.LauncherHomeView;
import gama.ui.export.launcher.SimulationWorkbenchAdvisor;
import gama.ui.shared.utils.LaunchPresentation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlayerTest {

	@AfterEach
	void clean() throws Exception {
		// Runs after every test, failing or not, so an experiment or project from one test never
		// reaches the next.
		GAMA.closeAllExperiments(false, false);
		Fixtures.deleteProjects();
	}

	@Test
	void playsPackageInSecondProcess() throws Exception {
		// The package opens against the active window's shell, so a workbench window must already
		// be up; TestRunner runs the tests only from postStartup.
		final var shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		final var launch = SimulationPackageOpening.open(shell, ModelExportTest.exportPackage(true, List.of()));
		try {
			// Waits on the launch before any check; awaitStartup throws an IOException when the
			// process exits early, as the last test shows with exit status 3.
			SimulationPackageOpening.awaitStartup(launch);
			assertTrue(launch.process().isAlive());
			assertTrue(Files.isRegularFile(launch.contentRoot().resolve("workspace/demo/models/a.gaml")));
			// the player product, whose splash handler presents the package, on a splash bitmap
			final var arguments = List.of(launch.process().info().arguments().orElseThrow());
			// An option's value is the argument right after it, hence indexOf + 1; a missing
			// option gives -1 + 1 = 0, so the first argument is compared and the assertion fails
			// rather than throwing.
			assertEquals("gama.ui.export.product", arguments.get(arguments.indexOf("-product") + 1));
			assertTrue(Files.isRegularFile(Path.of(arguments.get(arguments.indexOf("-showsplash") + 1))));
			assertFalse(arguments.contains("-nosplash"));
		} finally {
			// Descendants are destroyed first, since destroying the parent process alone leaves
			// its children running after the test.
			launch.process().descendants().forEach(ProcessHandle::destroy);
			launch.process().destroy();
		}
	}

	/**
	 * Depth-first search returning the first control of the given type in child order, or null
	 * when there is none; a nested composite is searched fully before its later siblings.
	 */
	private static <T extends Control> T find(final Composite parent, final Class<T> type) {
		for (final var child : parent.getChildren()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Composite composite && find(composite, type) != null) return find(composite, type);
		}
		return null;
	}

	@Test
	void launchesChosenExperimentFromHomeAndReturns() throws Exception {
		Fixtures.player(ModelExportTest.exportPackage(true, List.of()));
		// This id is the perspective that OpenHome must return to later in the test, as checked
		// after the experiment closes.
		PerspectiveHelper.setHomePerspectiveId(LauncherHomePerspective.ID);
		final var page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		final var view = page.showView(LauncherHomeView.ID);
		final var parent = view.getSite().getShell();
		// The first Combo and first Button in tree order are taken as the Home's experiment
		// chooser and launch button, so an earlier Combo or Button in the shell would make this
		// test pick the wrong widget.
		final var combo = find((Composite) parent, Combo.class);
		// Index 1 is the second experiment, expected to be named "second one"; SWT's select sends
		// no Selection event, so listeners are notified by hand.
		combo.select(1);
		combo.notifyListeners(SWT.Selection, null);
		find((Composite) parent, Button.class).notifyListeners(SWT.Selection, null);
		assertEquals("second one", GAMA.getExperiment().getName());
		assertEquals(PerspectiveHelper.SIMULATION_PERSPECTIVE, page.getPerspective().getId());
		// The handler runs with no ExecutionEvent; closing the experiment and switching back are
		// not immediate, hence the wait that follows.
		new OpenHome().execute(null);
		Fixtures.waitFor(() -> GAMA.getExperiment() == null && LauncherHomePerspective.ID.equals(page.getPerspective().getId()));
		// the theme styles the Home again as it shows again: its texts keep the panel's colours
		Fixtures.waitFor(() -> !parent.getDisplay().readAndDispatch());
		final var panel = find((Composite) parent, LaunchPresentation.class);
		// Only Labels and Combos are compared against the panel's own background and foreground.
		for (final var child : panel.getChildren()) if (child instanceof Label || child instanceof Combo) {
			assertEquals(panel.getBackground(), child.getBackground());
			assertEquals(panel.getForeground(), child.getForeground());
		}
	}

	@Test
	void launchesDefaultExperimentWhenHomeIsHiddenThenBuildsHome() throws Exception {
		Fixtures.player(ModelExportTest.exportPackage(false, List.of()));
		PerspectiveHelper.setHomePerspectiveId(LauncherHomePerspective.ID);
		final var page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Hides a Home view left open by an earlier test, so this start really happens without
		// Home.
		if (page.findView(LauncherHomeView.ID) != null) page.hideView(page.findView(LauncherHomeView.ID));
		// the Home, deferred while the start without Home lasts, is built on the return after it
		PerspectiveHelper.openModelingPerspective(true, false);
		final var shell = page.getWorkbenchWindow().getShell();
		// No Combo in the shell proves the Home has not been built yet.
		assertNull(find(shell, Combo.class));
		// postStartup is called directly; with Home hidden it starts the default experiment,
		// awaited below.
		new SimulationWorkbenchAdvisor().postStartup();
		Fixtures.waitFor(() -> GAMA.getExperiment() != null);
		assertEquals("second one", GAMA.getExperiment().getName());
		new OpenHome().execute(null);
		// The Home's Combo appears only after the return, confirming the deferred build.
		Fixtures.waitFor(() -> find(shell, Combo.class) != null);
	}

	@Test
	void refusesClimbingEntriesAndReportsEarlyExit() throws Exception {
		// The package holds a properties entry and an empty entry whose name climbs two folders
		// up.
		final var gamx = Files.createTempFile("evil", ".gamx");
		try (var zip = new ZipOutputStream(Files.newOutputStream(gamx))) {
			zip.putNextEntry(new ZipEntry("package.properties"));
			zip.putNextEntry(new ZipEntry("../../evil.txt"));
		}
		final var shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// open must refuse the package with an IOException whose message names the climbing entry.
		assertTrue(assertThrows(IOException.class, () -> SimulationPackageOpening.open(shell, gamx)).getMessage().contains("evil"));
		// A Launch whose process exits at once with status 3 checks that awaitStartup ends its
		// error message with the exit code.
		final var dead = new SimulationPackageOpening.Launch(new ProcessBuilder("sh", "-c", "exit 3").start(), gamx.getParent());
		assertTrue(assertThrows(IOException.class, () -> SimulationPackageOpening.awaitStartup(dead)).getMessage().endsWith("3"));
		// The refused entry left no file above the temp file's folder.
		assertFalse(Files.exists(gamx.getParent().getParent().resolve("evil.txt")));
	}
}
