/*
 * Starts the simulation player in one of two modes, chosen by the gama.package.content system
 * property. In packaged mode it opens the extracted package at that path; otherwise the core
 * startup model preference must be enabled. In both modes, a false result from
 * StartupModelHelper.initialize returns EXIT_OK to end the application, while null lets startup
 * continue.
 */
package gama.ui.export.launcher;

import gama.api.additions.GamaBundleLoader;
import gama.api.utils.prefs.GamaPreferences;
import gama.export.SimulationLaunchContext;
import gama.export.SimulationPackage;
import gama.ui.application.Application;
import gama.ui.application.workbench.ApplicationWorkbenchAdvisor;
import gama.ui.application.workbench.PerspectiveHelper;

import java.io.IOException;
import java.nio.file.Path;

/** Entry point of the simulation player application. */
public final class SimulationApplication extends Application {

	@Override
	protected Object checkWorkspace () throws Exception {
		// Packaged mode skips the workspace check entirely.
		return System.getProperty("gama.package.content") == null ? super.checkWorkspace() : null;
	}

	@Override
	protected Object initializeWorkspace () throws Exception {
		// Set first, so the home perspective id applies in either mode.
		PerspectiveHelper.setHomePerspectiveId(LauncherHomePerspective.ID);
		final var contentLocation = System.getProperty("gama.package.content");
		if (contentLocation != null) {
			// Stops before opening the package if GAMA language contributions failed to load.
			if (GamaBundleLoader.ERRORED) {
				throw new IOException(
						"GAMA language contributions could not be initialized for this playable model");
			}
			final var package_ = SimulationPackage.Extracted.open(Path.of(contentLocation));
			return StartupModelHelper.getInstance()
					.initialize(SimulationLaunchContext.fromPackage(package_)) ? null : EXIT_OK;
		}
		if (!GamaPreferences.Interface.CORE_STARTUP_MODEL.getValue()) {
			throw new IllegalStateException("The playable model requires a startup model");
		}
		return StartupModelHelper.getInstance().initialize() ? null : EXIT_OK;
	}

	@Override
	protected ApplicationWorkbenchAdvisor createWorkbenchAdvisor () {
		return new SimulationWorkbenchAdvisor();
	}
}
