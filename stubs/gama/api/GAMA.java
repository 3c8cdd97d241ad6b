// Stand-in for the host platform: its dialogs, and a running experiment reduced to a name, a
// model and one controller, shown in a stand-in experiment perspective.
package gama.api;

import gama.ui.application.workbench.PerspectiveHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public final class GAMA {

	public static final class DialogFactory {

		public void error(final String message) {
			Display.getDefault().syncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(), "Error", message));
		}

		public boolean question(final String title, final String message) {
			final var answer = new AtomicBoolean();
			Display.getDefault().syncExec(() -> answer.set(MessageDialog.openQuestion(Display.getDefault().getActiveShell(), title, message)));
			return answer.get();
		}
	}

	public static final class Gui {

		private final DialogFactory dialogs = new DialogFactory();

		public DialogFactory getDialogFactory() { return dialogs; }
	}

	public static final class Controller {

		private volatile boolean paused;

		public boolean isPaused() { return paused; }

		/**
		 * andWait is ignored in this stub, and starting only clears the paused flag, so no
		 * simulation runs, whereas the host's controller starts the experiment's simulation.
		 */
		public void processStart(final boolean andWait) { paused = false; }
	}

	/** An experiment: its name, its model file and whether its outputs are paused. */
	public static final class Experiment {

		private final String name;
		private final String model;
		private volatile boolean outputsPaused;

		Experiment(final String name, final String model) {
			this.name = name;
			this.model = model;
		}

		public String getName() { return name; }

		public String getModelPath() { return model; }

		public void pauseAllOutputs() { outputsPaused = true; }

		public void resumeAllOutputs() { outputsPaused = false; }
	}

	private static final Gui GUI = new Gui();
	private static volatile Experiment experiment;
	private static volatile List<Controller> controllers = List.of();

	public static Gui getGui() { return GUI; }

	public static Experiment getExperiment() { return experiment; }

	public static List<Controller> getControllers() { return controllers; }

	/** Runs the experiment of the model file and shows it in the experiment perspective. */
	public static void runGuiExperiment(final String name, final String modelPath) {
		experiment = new Experiment(name, modelPath);
		controllers = List.of(new Controller());
		Display.getDefault().syncExec(PerspectiveHelper::openSimulationPerspective);
	}

	public static boolean pauseFrontmostExperiment(final boolean andWait) {
		// andWait is ignored in this stub: pausing only sets each controller's flag and never
		// waits.
		controllers.forEach(controller -> controller.paused = true);
		return experiment != null;
	}

	public static void closeAllExperiments(final boolean andOpenModelingPerspective, final boolean immediately) {
		experiment = null;
		controllers = List.of();
		if (andOpenModelingPerspective)
			Display.getDefault().syncExec(() -> PerspectiveHelper.openModelingPerspective(true, immediately));
	}

	private GAMA() {}
}
