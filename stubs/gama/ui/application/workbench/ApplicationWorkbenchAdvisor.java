// Stand-in for the host platform: its workbench advisor, reduced to the hooks that a
// subclass may override, called in the host's order after startup and at shutdown.
package gama.ui.application.workbench;

import gama.dev.DEBUG;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	/** Whether the built-in model library is copied to the workspace; it has none here. */
	protected boolean checkCopyOfBuiltInModels() { return true; }

	protected boolean shouldOpenCommandLineModels() { return true; }

	protected void showInteractiveConsoleAtStartup() {}

	protected void openStartupModel() {}

	@Override
	public void initialize(final IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		configurer.setSaveAndRestore(false);
	}

	@Override
	public String getInitialWindowPerspectiveId() { return PerspectiveHelper.getHomePerspectiveId(); }

	@Override
	public ApplicationWorkbenchWindowAdvisor createWorkbenchWindowAdvisor(final IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(this, configurer);
	}

	@Override
	public void postStartup() {
		super.postStartup();
		showInteractiveConsoleAtStartup();
		openStartupModel();
	}

	@Override
	public void postShutdown() {
		super.postShutdown();
		disconnectFromWorkspace();
	}

	/** Saves the workspace before the application ends. */
	protected void disconnectFromWorkspace() {
		try {
			ResourcesPlugin.getWorkspace().save(true, null);
		} catch (final CoreException e) {
			DEBUG.ERR("Unable to save the workspace", e);
		}
	}
}
