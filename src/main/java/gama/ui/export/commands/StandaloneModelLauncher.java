/*
 * Opens playable model files by running the OpenSimulationPackage handler directly. It builds an
 * ExecutionEvent that carries the file's OS path as the path parameter, together with the active
 * window's current evaluation state. A handler failure becomes an IllegalStateException that names
 * the file.
 */
package gama.ui.export.commands;

import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

public final class StandaloneModelLauncher implements IEditorLauncher {

	@Override
	public void open(final IPath file) {
		var window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		var command = window.getService(ICommandService.class).getCommand(OpenSimulationPackage.COMMAND);
		var handlers = window.getService(IHandlerService.class);
		try {
			new OpenSimulationPackage().execute(new ExecutionEvent(command,
					Map.of(OpenSimulationPackage.PATH_PARAMETER, file.toOSString()), null,
					handlers.getCurrentState()));
		} catch (ExecutionException e) {
			throw new IllegalStateException("Unable to open playable model " + file, e);
		}
	}

}
