// Stand-in for the host platform: its window advisor, showing the menu bar, tool bar and,
// with the IDE window setup, the status line.
package gama.ui.application.workbench;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(final ApplicationWorkbenchAdvisor advisor,
			final IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	protected boolean useIDEWindowSetup() { return true; }

	@Override
	public void preWindowOpen() {
		final var configurer = getWindowConfigurer();
		configurer.setShowMenuBar(true);
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(useIDEWindowSetup());
		configurer.setShowPerspectiveBar(useIDEWindowSetup());
	}
}
