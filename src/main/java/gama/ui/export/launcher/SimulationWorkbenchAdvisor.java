/*
 * Adapts the GAMA workbench advisor to the player. It disables copying built-in models,
 * command-line models and the startup console. It also forces the Home perspective in every
 * window, removes the M1+N shortcut and some menus, and hides trim while Home is shown. Windows
 * open full screen with a title taken from the presentation. Before shutdown it pauses the
 * experiment, flushes buffers and may save artifacts, restoring the running state if shutdown is
 * aborted. After shutdown it discards artifacts and releases the original inputs.
 */
package gama.ui.export.launcher;

import gama.api.GAMA;
import gama.api.utils.files.BufferingUtils;
import gama.dev.DEBUG;
import gama.ui.application.workbench.ApplicationWorkbenchAdvisor;
import gama.ui.application.workbench.ApplicationWorkbenchWindowAdvisor;
import gama.ui.application.workbench.PerspectiveHelper;
import gama.ui.export.commands.SaveSimulationsArtifacts;
import gama.ui.shared.utils.LaunchPresentation;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.jface.bindings.Binding;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.keys.BindingService;
import org.eclipse.ui.keys.IBindingService;

/** Workbench advisor of the simulation player. */
public final class SimulationWorkbenchAdvisor extends ApplicationWorkbenchAdvisor {

	@Override
	protected boolean checkCopyOfBuiltInModels () { return false; }

	@Override
	protected boolean shouldOpenCommandLineModels () { return false; }

	@Override
	protected void showInteractiveConsoleAtStartup () {}

	@Override
	protected void openStartupModel () {
		// Runs first and throws IllegalStateException if the Home perspective, an active page or
		// the Home view is unavailable.
		configureLauncherUI();
		// In packaged mode, writes a player.ready marker file in the content root; a failed write
		// is reported, but startup continues.
		if (System.getProperty("gama.package.content") != null) {
			try {
				Files.writeString(StartupModelHelper.getInstance().getContentRoot()
						.resolve("player.ready"), "Simulation player workbench started\n");
			} catch (final IOException exception) {
				DEBUG.ERR("Unable to record simulation player startup", exception);
				GAMA.getGui().getDialogFactory().error("Unable to record player startup: " + exception.getMessage());
			}
		}
		// With the home disabled, the default experiment is launched asynchronously, after the
		// pending UI work has run.
		if (!StartupModelHelper.getInstance().getConfiguration().showHome()) {
			Display.getDefault().asyncExec(() -> StartupModelHelper.getInstance().launchDefaultExperiment());
		}
	}

	@Override
	public String getInitialWindowPerspectiveId () {
		return LauncherHomePerspective.ID;
	}

	@Override
	public ApplicationWorkbenchWindowAdvisor createWorkbenchWindowAdvisor (final IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(this, configurer) {
			@Override
			protected boolean useIDEWindowSetup () { return false; }

			@Override
			public void preWindowOpen () {
				super.preWindowOpen();
				configurer.setTitle(
						StartupModelHelper.getInstance().getPresentation().title() + " (powered by GAMA)");
			}

			@Override
			public void postWindowOpen () {
				super.postWindowOpen();
				// Trim and full-screen control need the internal WorkbenchWindow type; other
				// window types are left as they are.
				if (configurer.getWindow() instanceof final WorkbenchWindow workbenchWindow) {
					configureHomeTrim(workbenchWindow, true);
					workbenchWindow.getShell().setFullScreen(true);
				}
			}
		};
	}

	/** Hides the cool bar, search field and top trim while the Home perspective is shown. */
	private static void configureHomeTrim (final WorkbenchWindow window, final boolean home) {
		// The cool bar shows only outside Home and when keepControls is not FALSE, so a null value
		// counts as keeping controls.
		window.setCoolBarVisible(!home && !Boolean.FALSE.equals(PerspectiveHelper.keepControls()));
		// Only the top-trim element with id SearchField is toggled; other trim children keep their
		// visibility.
		for (final MTrimElement element : window.getTopTrim().getChildren()) {
			if ("SearchField".equals(element.getElementId())) {
				element.setVisible(!home);
			}
		}
		window.getTopTrim().setVisible(!home);
	}

	/** Switches every window to the Home perspective, removes the M1+N binding and hides the file, edit and search menus. */
	@SuppressWarnings ("restriction")
	private void configureLauncherUI () {
		final var workbench = PlatformUI.getWorkbench();
		final var launcherPerspective = workbench.getPerspectiveRegistry()
				.findPerspectiveWithId(LauncherHomePerspective.ID);
		if (launcherPerspective == null) {
			throw new IllegalStateException("The simulation player Home perspective is not installed");
		}
		// Rewrites the binding table without any binding triggered exactly by M1+N, the platform's
		// primary modifier plus N. This works only when the service is the internal
		// BindingService.
		if (workbench.getService(IBindingService.class) instanceof final BindingService bindingService) {
			try {
				final var launcherShortcutSequence = KeySequence.getInstance("M1+N");
				bindingService.getBindingManager().setBindings(Arrays.stream(bindingService.getBindings())
						.filter(binding -> !launcherShortcutSequence.equals(binding.getTriggerSequence()))
						.toArray(Binding[]::new));
			} catch (final ParseException exception) {
				// Thrown only if the constant key sequence cannot be parsed.
				throw new IllegalStateException("Invalid launcher key binding", exception);
			}
		}
		for (final var window : workbench.getWorkbenchWindows()) {
			final var page = window.getActivePage();
			if (page == null) {
				throw new IllegalStateException("The simulation player has no active workbench page");
			}
			// Switches when there is no perspective or a different one is active.
			if (page.getPerspective() == null || !LauncherHomePerspective.ID.equals(page.getPerspective().getId())) {
				page.setPerspective(launcherPerspective);
			}
			try {
				page.showView(LauncherHomeView.ID);
			} catch (final PartInitException exception) {
				throw new IllegalStateException("Unable to open the simulation player Home screen", exception);
			}
			page.setEditorAreaVisible(false);
			final var helper = StartupModelHelper.getInstance();
			// Same fallback as LauncherHomeView: a blank startup experiment means the first
			// selection.
			final var experiment = helper.getConfiguration().startupExperiment().isBlank()
					? helper.getSelections().getFirst()
					: helper.getConfiguration().startupExperiment();
			// Bounds are null here; the Home view's launch callback stores the real bounds later.
			window.getShell().setData(LaunchPresentation.SHELL_DATA_KEY,
					new LaunchPresentation.State(helper.getPresentation(), experiment, null));
			window.getShell().setText(helper.getPresentation().title() + " (powered by GAMA)");
			if (window instanceof final WorkbenchWindow internal) {
				configureHomeTrim(internal, true);
				// Reapplies trim on every perspective change, hiding it again and restoring the
				// title whenever Home comes back.
				window.addPerspectiveListener(new PerspectiveAdapter() {
					@Override
					public void perspectiveActivated (final IWorkbenchPage page, final IPerspectiveDescriptor perspective) {
						final var home = LauncherHomePerspective.ID.equals(perspective.getId());
						configureHomeTrim(internal, home);
						if (home) {
							window.getShell().setText(helper.getPresentation().title() + " (powered by GAMA)");
						}
					}
				});
				final var menu = internal.getMenuBarManager();
				for (final var item : menu.getItems()) {
					if ("file".equals(item.getId()) || "edit".equals(item.getId())
							|| "org.eclipse.search.menu".equals(item.getId())) {
						item.setVisible(false);
					}
				}
				// update(true) forces the menu bar to be rebuilt so the hidden items disappear.
				menu.update(true);
			}
		}
	}

	@Override
	public boolean preShutdown () {
		try {
			// Captured before pausing, so exactly the controllers that were running can be
			// restarted if shutdown is aborted.
			final var runningControllers = GAMA.getControllers().stream()
					.filter(controller -> !controller.isPaused()).toList();
			final var experiment = GAMA.getExperiment();
			var completed = false;
			try {
				if (experiment != null) {
					// If the pause is refused, shutdown is vetoed; the finally block still resumes
					// outputs and controllers.
					if (!GAMA.pauseFrontmostExperiment(true)) { return false; }
					experiment.pauseAllOutputs();
				}
				BufferingUtils.getInstance().flushAllBuffers();
				if (StartupModelHelper.getInstance().areThereAnyArtifactsToSave()) {
					// Answering No continues shutdown without saving. Answering Yes vetoes
					// shutdown unless the save command returns TRUE.
					if (GAMA.getGui().getDialogFactory().question("Save experiment data",
							"The experiment has produced some data files. Do you want to save them before closing?\n\n"
									+ "New or modified files will be saved in a ZIP archive. This does not save a resumable "
									+ "simulation state.\n\nGenerated files will be deleted and original inputs restored "
									+ "when closing, whether or not you save a ZIP archive.")
							&& !Boolean.TRUE.equals(new SaveSimulationsArtifacts().execute(null))) { return false; }
				}
				// Set only after every step succeeds; in any other case the finally block restores
				// the running state.
				completed = true;
			} finally {
				if (!completed) {
					if (experiment != null) { experiment.resumeAllOutputs(); }
					runningControllers.forEach(controller -> controller.processStart(true));
				}
			}
		} catch (final Exception exception) {
			// Any exception also vetoes shutdown, after the running state has been restored.
			DEBUG.ERR("Unable to prepare the playable model for shutdown", exception);
			GAMA.getGui().getDialogFactory().error("Unable to prepare shutdown: " + exception.getMessage());
			return false;
		}
		// Delegated only once all preparation has succeeded.
		return super.preShutdown();
	}

	@Override
	public void postShutdown () {
		super.postShutdown();
		try {
			// Flushes again, then discards generated artifacts and releases the original inputs,
			// in that order.
			BufferingUtils.getInstance().flushAllBuffers();
			final var helper = StartupModelHelper.getInstance();
			helper.discardSimulationArtifacts();
			helper.releaseOriginalInputs();
		} catch (final IOException | RuntimeException exception) {
			DEBUG.ERR("Unable to clean up experiment data", exception);
			// Opens the error with a plain MessageDialog and a null parent shell, unlike the GAMA
			// dialog factory used elsewhere.
			MessageDialog.openError(null, "Experiment data cleanup", "Unable to clean up experiment data: " + exception.getMessage());
		}
	}

	@Override
	protected void disconnectFromWorkspace () {}
}
