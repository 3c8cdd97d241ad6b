// Stand-in for the host platform: its colour helpers.
package gama.ui.shared.resources;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

public final class GamaColors {

	public static void setBackground(final Color color, final Control... controls) {
		for (final var control : controls) control.setBackground(color);
	}

	private GamaColors() {}
}
