// Stand-in for the host platform: switches between the home (modelling) perspective and a
// stand-in experiment perspective that shows the running experiment's name and model.
package gama.ui.application.workbench;

import gama.api.GAMA;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.ViewPart;

public final class PerspectiveHelper {

	public static final String SIMULATION_PERSPECTIVE = "gama.perspectives.simulation";

	private static String homePerspective = "org.eclipse.ui.resourcePerspective";

	public static void setHomePerspectiveId(final String id) { homePerspective = id; }

	public static String getHomePerspectiveId() { return homePerspective; }

	/** Null: the host leaves the tool bars as the user set them. */
	public static Boolean keepControls() { return null; }

	public static boolean openModelingPerspective(final boolean immediately, final boolean withAutoSave) {
		return openPerspective(homePerspective);
	}

	public static boolean openSimulationPerspective() {
		return openPerspective(SIMULATION_PERSPECTIVE);
	}

	private static boolean openPerspective(final String id) {
		final var workbench = PlatformUI.getWorkbench();
		final var window = workbench.getActiveWorkbenchWindow() != null ? workbench.getActiveWorkbenchWindow()
				: workbench.getWorkbenchWindows()[0];
		try {
			workbench.showPerspective(id, window);
			return true;
		} catch (final WorkbenchException e) {
			return false;
		}
	}

	/** The stand-in experiment perspective: one view. */
	public static final class SimulationPerspective implements IPerspectiveFactory {

		@Override
		public void createInitialLayout(final IPageLayout layout) {
			layout.setEditorAreaVisible(false);
			layout.addStandaloneView(ExperimentView.ID, true, IPageLayout.LEFT, 1, layout.getEditorArea());
		}
	}

	/** Shows the experiment that runs. */
	public static final class ExperimentView extends ViewPart {

		public static final String ID = "gama.views.experiment";

		private Label label;

		@Override
		public void createPartControl(final Composite parent) {
			parent.setLayout(new GridLayout());
			label = new Label(parent, SWT.WRAP);
			setFocus();
		}

		/** The view stays open between experiments: it shows the one that runs each time it comes up. */
		@Override
		public void setFocus() {
			final var experiment = GAMA.getExperiment();
			label.setText(experiment == null ? "No experiment is running"
					: "Experiment " + experiment.getName() + " is running\nModel: " + experiment.getModelPath());
			label.getParent().layout();
			label.setFocus();
		}
	}

	private PerspectiveHelper() {}
}
