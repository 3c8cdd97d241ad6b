/*
 * Handles the command with the COMMAND id by opening the project import wizard in a dialog on the
 * active window. The wizard is seeded with the current selection when it is structured, or an
 * empty selection otherwise, and null is returned once the dialog closes.
 */
package gama.ui.export.commands;

import gama.ui.navigator.wizards.ImportProjectWizard;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/** Opens the GAMA project import wizard. */
public final class ChooseProjectImportHandler extends AbstractHandler {

	public static final String COMMAND = "gama.ui.export.chooseProjectImport";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final var window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		final var selection = HandlerUtil.getCurrentSelection(event);
		final var wizard = new ImportProjectWizard();
		wizard.init(window.getWorkbench(), selection instanceof IStructuredSelection selected ? selected
				: StructuredSelection.EMPTY);
		new WizardDialog(window.getShell(), wizard).open();
		return null;
	}

}
