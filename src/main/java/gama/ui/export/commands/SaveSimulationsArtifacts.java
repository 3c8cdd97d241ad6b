/*
 * Handles the command that saves the current experiment's data as a ZIP archive chosen by the
 * user. The actual write is done by StartupModelHelper behind a cancellable progress dialog. The
 * result is true when there is nothing to save or the save completes. It is false when the file
 * dialog or the progress is cancelled, or when anything fails. Failures other than cancellation go
 * through reportFailure, which logs them and shows an error.
 */
package gama.ui.export.commands;

import gama.api.GAMA;
import gama.dev.DEBUG;
import gama.ui.export.launcher.StartupModelHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Locale;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class SaveSimulationsArtifacts extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) {
		var helper = StartupModelHelper.getInstance();
		try {
			// With nothing to save, no dialog is shown and the command still counts as done.
			if (!helper.areThereAnyArtifactsToSave()) return true;
			// Right after the closing question no shell is active yet, so the window's shell stands in.
			var shell = Display.getDefault().getActiveShell() != null ? Display.getDefault().getActiveShell()
					: PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			var dialog = new FileDialog(shell, SWT.SAVE);
			dialog.setText("Save experiment data as ZIP");
			dialog.setFilterExtensions(new String[] { "*.zip" });
			dialog.setFilterNames(new String[] { "ZIP archive (*.zip)" });
			dialog.setFilterPath(System.getProperty("user.home"));
			// Characters that file names cannot hold become underscores. For example, a title
			// "Fire: v2" gives "Fire_ v2", and the proposed name is "Fire_ v2-data-" followed by
			// the ISO yyyy-MM-dd date and ".zip".
			var name = helper.getPresentation().title().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").strip();
			if (name.isBlank()) name = "Experiment";
			dialog.setFileName(name + "-data-" + LocalDate.now() + ".zip");
			dialog.setOverwrite(true);
			var selected = dialog.open();
			if (selected == null) return false;
			var output = Path.of(selected);
			// The test is case-insensitive on the last path element, so "DATA.ZIP" passes. No
			// extension is added here; the IOException falls to the catch below and is reported.
			if (!output.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
				throw new IOException("Choose a filename with the .zip extension.");
			// The save is forked and cancelable, so it runs off the UI thread. The runnable cannot
			// throw IOException, so that exception is wrapped here and unwrapped again in the
			// InvocationTargetException catch.
			new ProgressMonitorDialog(shell).run(true, true, monitor -> {
				try {
					helper.saveSimulationArtifacts(output, monitor);
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		} catch (InterruptedException | OperationCanceledException e) {
			// The progress dialog reports its Cancel as an InterruptedException; the UI thread was not interrupted.
			return false;
		} catch (InvocationTargetException e) {
			// A cancel raised inside the save arrives wrapped, so it is filtered out here and is
			// not reported as an error.
			if (!(e.getCause() instanceof OperationCanceledException)) reportFailure(e.getCause());
			return false;
		} catch (IOException | RuntimeException e) {
			reportFailure(e);
			return false;
		}
	}

	private static void reportFailure(final Throwable error) {
		DEBUG.ERR("Unable to save experiment data", error);
		GAMA.getGui().getDialogFactory().error("Unable to save experiment data: " + error.getMessage());
	}

}
