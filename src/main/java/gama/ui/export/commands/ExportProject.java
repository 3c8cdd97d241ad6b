/*
 * Exports one selected project. execute requires exactly one selected element and adapts it to a
 * resource, then export saves dirty editors, computes a plan under a busy cursor, shows the
 * options dialog and runs the export in a cancellable progress dialog. Cancelling at any stage
 * returns false without a message, while other failures are logged and shown in an error dialog.
 */
package gama.ui.export.commands;

import gama.dev.DEBUG;
import gama.export.ProjectArchiveExporter;
import gama.ui.export.dialogs.ProjectExportDialog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/** Exports the selected GAMA project into a portable archive. */
public final class ExportProject extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		if (!(HandlerUtil.getCurrentSelection(event) instanceof IStructuredSelection selection)
				|| selection.size() != 1)
			throw new ExecutionException("Select one project to export");
		final var resource = Adapters.adapt(selection.getFirstElement(), IResource.class);
		if (resource == null)
			throw new ExecutionException("Select a GAMA project to export");
		// Taking getProject of the resource means a file or folder selected inside a project
		// exports its whole project.
		export(HandlerUtil.getActiveWorkbenchWindowChecked(event), resource.getProject());
		return null;
	}

	public static boolean export(final IWorkbenchWindow window, final IProject project) {
		// Passing true asks the user about dirty editors, and a cancelled save stops the export so
		// it only sees saved content.
		if (!window.getActivePage().saveAllEditors(true))
			return false;
		try {
			final var planned = new AtomicReference<ProjectArchiveExporter.Plan>();
			// The plan is computed off the UI thread and handed back through the AtomicReference;
			// checked exceptions are wrapped because the runnable may only throw
			// InvocationTargetException or InterruptedException.
			window.getWorkbench().getProgressService().busyCursorWhile(monitor -> {
				try {
					planned.set(ProjectArchiveExporter.plan(project, monitor));
				} catch (CoreException | IOException e) {
					throw new InvocationTargetException(e);
				}
			});

			final var dialog = new ProjectExportDialog(window.getShell(), planned.get());
			if (dialog.open() != Window.OK)
				return false;

			new ProgressMonitorDialog(window.getShell())
					.run(true, true, monitor -> {
						try {
							ProjectArchiveExporter.export(planned.get(), dialog.resolveLinks(),
									dialog.includePlugins(), dialog.output(), monitor);
						} catch (IOException | CoreException e) {
							throw new InvocationTargetException(e);
						}
					});
			return true;
		} catch (final InterruptedException | OperationCanceledException e) {
			return false;
		} catch (final InvocationTargetException e) {
			// Cancellation can arrive wrapped, as an OperationCanceledException or as an
			// InterruptedIOException from interrupted I/O, and both count as a plain cancel.
			if (e.getCause() instanceof OperationCanceledException
					|| e.getCause() instanceof InterruptedIOException)
				return false;
			DEBUG.ERR("Unable to export GAMA project", e.getCause());
			MessageDialog.openError(window.getShell(), "Unable to export project", e.getCause().getMessage());
			return false;
		} catch (final RuntimeException e) {
			DEBUG.ERR("Unable to export GAMA project", e);
			MessageDialog.openError(window.getShell(), "Unable to export project", e.getMessage());
			return false;
		}
	}
}
