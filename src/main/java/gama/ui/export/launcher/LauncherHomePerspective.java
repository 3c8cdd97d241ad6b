package gama.ui.export.launcher;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** Perspective showing only the launcher Home view. */
public final class LauncherHomePerspective implements IPerspectiveFactory {

	/** Eclipse identifier of the launcher perspective. */
	public static final String ID = "gama.ui.export.perspectives.Home";

	@Override
	public void createInitialLayout (final IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		// A ratio of 1 gives the view the whole page, and locking it prevents the home from being
		// closed or moved away.
		layout.addStandaloneView(LauncherHomeView.ID, false, IPageLayout.LEFT, 1, layout.getEditorArea());
		layout.getViewLayout(LauncherHomeView.ID).setCloseable(false);
		layout.getViewLayout(LauncherHomeView.ID).setMoveable(false);
	}
}
