/*
 * Returns to the home view by opening the modeling perspective when no experiment runs, otherwise
 * by closing every experiment on a separate named thread.
 */
package gama.ui.export.commands;

import gama.api.GAMA;
import gama.ui.application.workbench.PerspectiveHelper;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public final class OpenHome extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) {
		if (GAMA.getExperiment() == null) {
			PerspectiveHelper.openModelingPerspective(true, false);
		} else {
			new Thread(() -> GAMA.closeAllExperiments(true, false), "Return to launcher home").start();
		}
		return null;
	}
}
