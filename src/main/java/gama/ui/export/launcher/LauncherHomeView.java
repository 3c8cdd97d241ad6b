/*
 * Builds the player's home screen: a scrollable, centered LaunchPresentation of the startup model,
 * where the user picks an experiment and launches it. The home is built right away in
 * createPartControl, or later when the view becomes visible or gains focus. In every case it is
 * built only while StartupModelHelper reports the home as visible at startup. The content == null
 * checks keep it from being built twice. The launch callback stores the presentation's state and
 * bounds on the shell before starting the experiment.
 */
package gama.ui.export.launcher;

import gama.api.GAMA;
import gama.dev.DEBUG;
import gama.ui.shared.resources.GamaColors;
import gama.ui.shared.utils.LaunchPresentation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

/** Home screen of the simulation player, presenting the model and launching the selected experiment. */
public final class LauncherHomeView extends ViewPart {

	/** Eclipse identifier of the launcher view. */
	public static final String ID = "gama.ui.export.views.Home";

	/** Content of the scrollable home screen, null until created. */
	private Composite content;

	/** Parent workbench composite. */
	private Composite parent;

	/** Presentation panel of the playable model. */
	private LaunchPresentation presentation;

	/** Initially selected and restored experiment. */
	private String selectedExperiment;

	/** Creates the home lazily when the view becomes visible. */
	private IPartListener2 visibilityListener;

	@Override
	public void createPartControl (final Composite parent) {
		this.parent = parent;
		// Builds now if the home is visible at startup; otherwise defers building to a part
		// listener.
		if (StartupModelHelper.getInstance().isHomeVisibleAtStartup()) {
			createHome();
		} else {
			visibilityListener = new IPartListener2() {
				@Override
				public void partVisible (final IWorkbenchPartReference reference) {
					// Reacts only to this view's id, and only while nothing is built yet; the
					// listener stays registered until dispose.
					if (ID.equals(reference.getId()) && StartupModelHelper.getInstance().isHomeVisibleAtStartup()
							&& content == null) {
						createHome();
					}
				}
			};
			getSite().getPage().addPartListener(visibilityListener);
		}
	}

	/** Builds the scrollable home screen. */
	private void createHome () {
		final var helper = StartupModelHelper.getInstance();
		final var configuration = helper.getConfiguration();
		// A blank startup experiment falls back to the first selection; getFirst throws if the
		// selection list is empty.
		selectedExperiment = configuration.startupExperiment().isBlank()
				? helper.getSelections().getFirst()
				: configuration.startupExperiment();
		final var scrollContainer = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		GamaColors.setBackground(LaunchPresentation.backgroundColor(), scrollContainer);
		scrollContainer.setForeground(LaunchPresentation.foregroundColor(scrollContainer.getBackground()));
		scrollContainer.setExpandHorizontal(true);
		scrollContainer.setExpandVertical(true);
		// INHERIT_FORCE makes child widgets draw the parent's background instead of their own.
		scrollContainer.setBackgroundMode(SWT.INHERIT_FORCE);
		scrollContainer.setLayout(new GridLayout());
		content = new Composite(scrollContainer, SWT.NONE);
		content.setBackgroundMode(SWT.INHERIT_FORCE);
		LaunchPresentation.installBackground(content);
		final var layout = new GridLayout();
		layout.marginWidth = 40;
		layout.marginHeight = 32;
		content.setLayout(layout);
		scrollContainer.setContent(content);
		// The selection callback keeps selectedExperiment current, so the launch callback always
		// uses the user's latest pick.
		presentation = new LaunchPresentation(content, helper.getPresentation(), selectedExperiment, false,
				experiment -> selectedExperiment = experiment, () -> {
					final var shell = parent.getShell();
					// Converts the presentation's top-left corner from display to shell
					// coordinates, so the stored rectangle is relative to the shell.
					final var origin = shell.toControl(presentation.toDisplay(0, 0));
					final var size = presentation.getSize();
					// Stored before launching, under the same key the workbench advisor uses with
					// null bounds; here the real bounds are recorded.
					shell.setData(LaunchPresentation.SHELL_DATA_KEY, new LaunchPresentation.State(
							helper.getPresentation(), selectedExperiment,
							new Rectangle(origin.x, origin.y, size.x, size.y)));
					// A failed launch is logged and shown in an error dialog instead of
					// propagating out of the UI callback.
					try {
						helper.launch(selectedExperiment);
					} catch (final RuntimeException exception) {
						DEBUG.ERR("Unable to launch the selected experiment", exception);
						GAMA.getGui().getDialogFactory()
								.error("Unable to launch the experiment: " + exception.getMessage());
					}
				});
		presentation.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		scrollContainer.addListener(SWT.Resize, event -> {
			// Lays content out at least 300 pixels wide. With a 200-pixel client area it measures
			// at 300, so a horizontal scrollbar appears instead of squeezing the content; the
			// height follows from wrapping at that width.
			final var width = Math.max(300, scrollContainer.getClientArea().width);
			scrollContainer.setMinSize(content.computeSize(width, SWT.DEFAULT));
		});
		// Initial minimum size, measured at 600 pixels wide, used until the first resize event.
		scrollContainer.setMinSize(content.computeSize(600, SWT.DEFAULT));
		// Relayouts all descendants so widgets created after the part was shown appear.
		parent.layout(true, true);
	}

	@Override
	public void setFocus () {
		// Fallback for when neither startup nor the visibility listener has built the home yet.
		if (content == null && StartupModelHelper.getInstance().isHomeVisibleAtStartup()) {
			createHome();
		}
		if (presentation != null) { presentation.setFocus(); }
	}

	@Override
	public void dispose () {
		// The listener exists only when building was deferred, so it is removed only then.
		if (visibilityListener != null) { getSite().getPage().removePartListener(visibilityListener); }
		super.dispose();
	}
}
