/*
 * Fills the player's splash shell with a LaunchPresentation of the package title, description,
 * image and experiments, taken from StartupModelHelper, so that helper must have been initialized
 * before install is called.
 */
package gama.export;

import gama.ui.export.launcher.StartupModelHelper;
import gama.ui.shared.utils.LaunchPresentation;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/** Presents the playable model (title, description and image) on the player's splash screen. */
public final class StartupSplash {

	public static void install(final Shell splash) {
		splash.setLayout(new FillLayout());
		new LaunchPresentation(splash, StartupModelHelper.getInstance().getPresentation(), null, true, null, null);
		splash.layout(true, true);
	}

	private StartupSplash() {}
}
