package gama.ui.export.launcher;

import gama.export.StartupSplash;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.splash.AbstractSplashHandler;

/** Installs the player presentation on the startup splash shell. */
public final class PlayerSplashHandler extends AbstractSplashHandler {

	@Override
	public void init (final Shell splash) {
		// The base init runs first so the splash shell is set up before the presentation is
		// installed on it.
		super.init(splash);
		StartupSplash.install(splash);
	}
}
