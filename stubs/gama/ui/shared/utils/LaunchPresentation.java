// Stand-in for the host platform: the panel that presents a playable model (title,
// description, image, choice of experiment and a Launch button) on the Home screen and splash.
package gama.ui.shared.utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class LaunchPresentation extends Composite {

	/** Key of the {@link State} stored on the window's shell. */
	public static final String SHELL_DATA_KEY = "gama.launch.presentation";

	/** What is presented: experiments are keys such as {@code name@project/models/a.gaml}. */
	public record Presentation(String title, String description, String image, List<String> experiments) {}

	/** The presentation, the chosen experiment and where the panel stood. */
	public record State(Presentation presentation, String experiment, Rectangle bounds) {}

	public static Color backgroundColor() { return new Color(30, 36, 44); }

	public static Color foregroundColor(final Color background) {
		final int luminance = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000;
		return luminance < 128 ? new Color(240, 240, 240) : new Color(20, 20, 20);
	}

	public static void installBackground(final Composite composite) {
		composite.setBackground(backgroundColor());
		composite.setForeground(foregroundColor(composite.getBackground()));
	}

	private Image image;

	/**
	 * @param splash only the title, description and image, without choice nor button
	 */
	public LaunchPresentation(final Composite parent, final Presentation presentation, final String selected,
			final boolean splash, final Consumer<String> onSelect, final Runnable onLaunch) {
		super(parent, SWT.NONE);
		installBackground(this);
		setLayout(new GridLayout(2, false));
		final var title = new Label(this, SWT.WRAP);
		title.setText(presentation.title());
		final var font = new Font(getDisplay(), "Sans", 24, SWT.BOLD);
		title.setFont(font);
		addDisposeListener(event -> font.dispose());
		title.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		if (presentation.image() != null && !presentation.image().isBlank()) {
			final var data = new ImageData(presentation.image());
			final double scale = Math.min(1, 280d / Math.max(data.width, data.height));
			image = new Image(getDisplay(), data.scaledTo(Math.max(1, (int) (data.width * scale)),
					Math.max(1, (int) (data.height * scale))));
			new Label(this, SWT.NONE).setImage(image);
			addDisposeListener(event -> image.dispose());
		}
		final var description = new Label(this, SWT.WRAP);
		description.setText(presentation.description());
		final var descriptionData = new GridData(SWT.FILL, SWT.TOP, true, false, image == null ? 2 : 1, 1);
		descriptionData.widthHint = 420;
		description.setLayoutData(descriptionData);
		if (!splash) {
			final var choice = new Combo(this, SWT.READ_ONLY);
			for (final var experiment : presentation.experiments()) choice.add(label(experiment));
			choice.select(Math.max(0, presentation.experiments().indexOf(selected)));
			choice.addListener(SWT.Selection, event -> onSelect.accept(presentation.experiments().get(choice.getSelectionIndex())));
			final var launch = new Button(this, SWT.PUSH);
			launch.setText("Launch");
			launch.addListener(SWT.Selection, event -> onLaunch.run());
		}
		// set after the theme has styled the labels and the choice, so that they stay readable on the
		// background; as inline style, which the theme applies after its rules each time it styles them again
		getDisplay().asyncExec(() -> {
			if (isDisposed()) return;
			final var style = "background-color: " + hex(getBackground()) + "; color: " + hex(getForeground());
			for (final var child : getChildren()) if (child instanceof Label || child instanceof Combo) {
				child.setBackground(getBackground());
				child.setForeground(getForeground());
				child.setData("style", style);
			}
		});
	}

	private static String hex(final Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/** "name (a.gaml)" for "name@project/models/a.gaml". */
	private static String label(final String key) {
		final int at = key.indexOf('@');
		return at < 0 ? key : key.substring(0, at) + " (" + key.substring(key.lastIndexOf('/') + 1) + ")";
	}

	@Override
	public boolean setFocus() {
		return getChildren().length > 0 && getChildren()[getChildren().length - 1].setFocus();
	}

}
