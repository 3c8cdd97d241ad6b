/*
 * Opens a playable model package (.gamx) and watches its startup. The path comes from a command
 * parameter, from the selected file under the "gama.ui.export.playSelection" command, or from a
 * file chooser. SimulationPackageOpening.open starts the launch. A virtual thread then waits for
 * startup and, if it fails, posts an error dialog back to the display.
 */
package gama.ui.export.commands;

import gama.dev.DEBUG;
import gama.export.SimulationPackageOpening;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public final class OpenSimulationPackage extends AbstractHandler {

	public static final String COMMAND = "gama.ui.export.openPackage";

	public static final String PATH_PARAMETER = "gama.ui.export.packagePath";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final Shell shell = HandlerUtil.getActiveShellChecked(event);
		String selectedPath = event.getParameter(PATH_PARAMETER);
		// The selection is consulted only for the play-selection command. A null adaptation or a
		// file without a local location leaves the path null, so the chooser opens.
		if (selectedPath == null && "gama.ui.export.playSelection".equals(event.getCommand().getId())
				&& HandlerUtil.getCurrentSelection(event) instanceof final IStructuredSelection selection) {
			final IFile file = Adapters.adapt(selection.getFirstElement(), IFile.class);
			if (file != null && file.getLocation() != null)
				selectedPath = file.getLocation().toOSString();
		}
		if (selectedPath == null) {
			final FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			dialog.setText("Play model");
			dialog.setFilterExtensions(new String[] { "*.gamx" });
			selectedPath = dialog.open();
			if (selectedPath == null) return null;
		}
		try {
			final SimulationPackageOpening.Launch launch = SimulationPackageOpening.open(shell, Path.of(selectedPath));
			// A null launch means nothing was started, so there is nothing to monitor.
			if (launch == null) return null;
			final Display display = shell.getDisplay();
			// Waiting for startup off the calling thread keeps the UI responsive; the display is
			// captured now for reporting failures later.
			Thread.ofVirtual().name("gama-package-startup").start(() -> observeStartup(launch, display));
		} catch (final InterruptedException e) {
			// The interrupt flag is restored, and no error dialog is shown.
			Thread.currentThread().interrupt();
		} catch (IOException | RuntimeException e) {
			reportFailure(e);
		}
		return null;
	}

	private static void observeStartup(final SimulationPackageOpening.Launch launch, final Display display) {
		try {
			SimulationPackageOpening.awaitStartup(launch);
		} catch (final IOException e) {
			notifyFailure(display, e.getMessage());
		} catch (final InterruptedException e) {
			// The interrupt flag is restored; only a log entry records the interruption, with no
			// dialog.
			Thread.currentThread().interrupt();
			DEBUG.ERR("Playable model startup monitoring was interrupted", e);
		}
	}

	private static void notifyFailure(final Display display, final String message) {
		DEBUG.ERR(message);
		// The display is checked both before and inside asyncExec, because it may be disposed
		// between scheduling and running.
		if (!display.isDisposed()) {
			display.asyncExec(() -> {
				if (!display.isDisposed()) {
					MessageDialog.openError(display.getActiveShell(), "Playable model startup", message);
				}
			});
		}
	}

	private static void reportFailure(final Throwable error) {
		DEBUG.ERR("Unable to open the playable model", error);
		MessageDialog.openError(Display.getDefault().getActiveShell(), "Unable to open playable model",
				error.getMessage());
	}
}
