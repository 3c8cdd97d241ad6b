// Stand-in for the host platform: its application, which checks and prepares the workspace,
// then runs the workbench with the advisor that createWorkbenchAdvisor gives.
package gama.ui.application;

import gama.ui.application.workbench.ApplicationWorkbenchAdvisor;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;

public class Application implements IApplication {

	/** Null when the workspace can be used, otherwise the exit code. */
	protected Object checkWorkspace() throws Exception {
		return Platform.getInstanceLocation() != null && Platform.getInstanceLocation().isSet() ? null : EXIT_OK;
	}

	/** Null to go on with the workbench, otherwise the exit code. */
	protected Object initializeWorkspace() throws Exception { return null; }

	protected ApplicationWorkbenchAdvisor createWorkbenchAdvisor() { return new ApplicationWorkbenchAdvisor(); }

	@Override
	public Object start(final IApplicationContext context) throws Exception {
		final var display = PlatformUI.createDisplay();
		try {
			var result = checkWorkspace();
			if (result == null) result = initializeWorkspace();
			if (result != null) return result;
			return PlatformUI.createAndRunWorkbench(display, createWorkbenchAdvisor()) == PlatformUI.RETURN_RESTART
					? EXIT_RESTART : EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) return;
		final var workbench = PlatformUI.getWorkbench();
		workbench.getDisplay().syncExec(() -> {
			if (!workbench.getDisplay().isDisposed()) workbench.close();
		});
	}
}
