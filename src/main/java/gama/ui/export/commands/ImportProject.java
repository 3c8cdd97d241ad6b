/*
 * Imports a GAMA project archive (.gamp or .zip) into the workspace. execute takes the archive
 * from a command parameter, from a single selected file with one of those extensions, or from a
 * file chooser. It takes the target group from a parameter or a selected group folder, and every
 * route ends in open. open inspects the archive and confirms choices through ProjectImportDialog.
 * A worker then extracts the archive, checks it is unchanged, prepares missing plugins, imports
 * the projects as one workspace operation and publishes the plugins. importCommitted separates a
 * failed import from a completed import whose finishing steps failed.
 */
package gama.ui.export.commands;

import gama.dev.DEBUG;
import gama.export.ProjectArchive;
import gama.export.ProjectPlugins;
import gama.ui.export.ProjectArchiveImport;
import gama.ui.export.dialogs.ProjectImportDialog;
import gama.ui.navigator.view.contents.UserGroupFolder;
import gama.ui.navigator.view.contents.UserGroups;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public final class ImportProject extends AbstractHandler {

	public static final String COMMAND = "gama.ui.export.importProject";
	public static final String PATH_PARAMETER = "gama.ui.export.projectPath";
	public static final String GROUP_PARAMETER = "gama.ui.export.projectGroup";

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final var window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		// A command parameter takes priority. The selection is used only when it holds exactly one
		// file with a local location and a gamp or zip extension, compared without regard to case.
		String selected = event.getParameter(PATH_PARAMETER);
		if (selected == null && HandlerUtil.getCurrentSelection(event) instanceof final IStructuredSelection projectSelection
				&& projectSelection.size() == 1) {
			final IFile file = Adapters.adapt(projectSelection.getFirstElement(), IFile.class);
			if (file != null && file.getLocation() != null
					&& ("gamp".equalsIgnoreCase(file.getFileExtension())
							|| "zip".equalsIgnoreCase(file.getFileExtension()))) {
				selected = file.getLocation().toOSString();
			}
		}
		String parentGroup = event.getParameter(GROUP_PARAMETER);
		// The group comes from the first selected element when it is a group folder; a missing
		// group becomes "" before open is called.
		if (parentGroup == null && HandlerUtil.getCurrentSelection(event) instanceof final IStructuredSelection treeSelection
				&& treeSelection.getFirstElement() instanceof final UserGroupFolder group) {
			parentGroup = group.getRelativePath().toPortableString();
		}
		// With no archive path the chooser takes over. Its result is ignored here, and the handler
		// always returns null on this branch.
		if (selected == null) {
			openFromChooser(window.getShell(), parentGroup);
			return null;
		}
		return open(Path.of(selected), parentGroup == null ? "" : parentGroup);
	}

	/**
	 * Returns false when the chooser is cancelled or the path is invalid; otherwise it returns
	 * open's result.
	 */
	public static boolean openFromChooser(final Shell shell, final String parentGroup) {
		final FileDialog chooser = new FileDialog(shell, SWT.OPEN);
		chooser.setText("Import GAMA project (.gamp or .zip)");
		chooser.setFilterExtensions(new String[] { "*.gamp;*.zip", "*.*" });
		chooser.setFilterNames(new String[] { "GAMA projects and ZIP archives", "All files" });
		final String selected = chooser.open();
		if (selected == null) return false;
		try {
			return open(Path.of(selected), parentGroup == null ? "" : parentGroup);
		} catch (final InvalidPathException e) {
			report(e, false);
			return false;
		}
	}

	/**
	 * Returns true when the import finished, or when the projects were committed before a later
	 * failure. It returns false on cancellation or on any failure before the commit.
	 */
	public static boolean open(final Path archive, final String parentGroup) {
		final var window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		final AtomicBoolean importCommitted = new AtomicBoolean();
		try {
			final var info = ProjectArchive.inspect(archive);
			final var dialog = new ProjectImportDialog(window.getShell(), info, parentGroup);
			if (dialog.open() != Window.OK) return false;
			// Open editors are saved, with a prompt, before the workspace is touched; a refusal
			// aborts the import and returns false.
			if (!window.getActivePage().saveAllEditors(true)) return false;
			final AtomicBoolean pluginsInstalled = new AtomicBoolean();
			final AtomicReference<IOException> pluginError = new AtomicReference<>();
			// This starts as an empty list, so the backup check after the worker can run without a
			// null check.
			final AtomicReference<List<Path>> backups = new AtomicReference<>(List.of());
			new ProgressMonitorDialog(window.getShell()).run(true, true, monitor -> {
				// Extraction polls monitor cancellation, and the try-with-resources block closes
				// the extraction even when a later step throws.
				try (var extracted = ProjectArchive.extract(archive, monitor::isCanceled)) {
					// Comparing against the info the dialog was built from detects an archive
					// modified between inspection and extraction.
					if (!extracted.info().equals(info))
						throw new IOException("The archive changed while it was being imported. Open it again.");
					final var requirements = ProjectPlugins.missing(extracted.info());
					// Only requirements that have a non-empty artifact are prepared, and only when
					// the user chose to install plugins; otherwise nothing is prepared.
					try (var prepared = ProjectPlugins.prepare(extracted, dialog.installPlugins()
							? requirements.stream().filter(requirement -> !requirement.artifact().isEmpty()).toList()
							: List.of())) {
						// The import runs as a single workspace operation, and its returned backup
						// paths are stored for the information dialog.
						ResourcesOperation.run(() -> backups.set(
								ProjectArchiveImport.run(extracted, dialog.choices(), dialog.group(), monitor)), monitor);
						// From this point, failures are reported as incomplete finalisation and
						// open returns true.
						importCommitted.set(true);
						try {
							// The boolean from publish decides whether the restart prompt is
							// offered later.
							pluginsInstalled.set(prepared.publish());
						} catch (final IOException e) {
							// The projects are already imported; a plugin failure is only reported as a warning.
							DEBUG.ERR("Projects imported, but plugin installation failed", e);
							pluginError.set(e);
						}
					}
				} catch (final IOException | CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			// Show the imported projects in the navigator.
			UserGroups.refreshNavigator();
			// A plugin failure after a successful import is shown only as a warning.
			if (pluginError.get() != null) {
				MessageDialog.openWarning(window.getShell(), "Projects imported; plugins not installed",
						"The projects were imported successfully, but their plugins could not be installed:\n"
								+ pluginError.get().getMessage()
								+ "\nInstall the required plugins before running the models.");
			}
			if (!backups.get().isEmpty())
				MessageDialog.openInformation(window.getShell(), "Project imported",
						"Original project backups were retained at:\n"
								+ String.join("\n", backups.get().stream().map(Path::toString).toList()));
			if (pluginsInstalled.get() && MessageDialog.openQuestion(window.getShell(), "Restart GAMA",
					"The included plugins were installed in GAMA's Dropins folder.\n"
							+ "Restart GAMA now to activate them?"))
				PlatformUI.getWorkbench().restart();
			return true;
		} catch (final InterruptedException | OperationCanceledException e) {
			return false;
		} catch (final InvocationTargetException e) {
			// Cancellation or an interrupted I/O before commit returns false silently; after
			// commit the same causes are reported as errors.
			if (!importCommitted.get() && (e.getCause() instanceof OperationCanceledException
					|| e.getCause() instanceof InterruptedIOException))
				return false;
			report(e.getCause(), importCommitted.get());
			return importCommitted.get();
		} catch (IOException | RuntimeException e) {
			report(e, importCommitted.get());
			return importCommitted.get();
		}
	}

	/**
	 * Both the dialog title and the extra explanation depend on whether the projects were already
	 * committed.
	 */
	private static void report(final Throwable error, final boolean projectsCommitted) {
		final String title = projectsCommitted ? "Projects imported; finalisation incomplete" : "Unable to import project";
		DEBUG.ERR(title, error);
		// Refresh so that any projects already imported are shown.
		UserGroups.refreshNavigator();
		final String details = projectsCommitted
				? "The projects are imported, but plugin provisioning or temporary-file cleanup failed.\n"
					+ "Review installed plugins and restart GAMA if needed.\n\n" : "";
		MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title,
				details + error.getMessage());
	}

	/** Runs an operation as a workspace operation and rethrows the IOException it raised. */
	private static final class ResourcesOperation {

		@FunctionalInterface
		interface Operation {
			void run() throws IOException, CoreException;
		}

		/**
		 * IWorkspaceRunnable can throw only CoreException, so an IOException from the operation is
		 * stored and rethrown once the workspace run returns.
		 */
		static void run(final Operation operation, final IProgressMonitor monitor)
				throws CoreException, IOException {
			var failure = new AtomicReference<IOException>();
			// The whole workspace root is locked, and AVOID_UPDATE delays resource change
			// notifications until the operation finishes.
			ResourcesPlugin.getWorkspace().run(workspaceMonitor -> {
				try {
					operation.run();
				} catch (final IOException e) {
					failure.set(e);
				}
			}, ResourcesPlugin.getWorkspace().getRoot(), IWorkspace.AVOID_UPDATE, monitor);
			if (failure.get() != null) throw failure.get();
		}
	}
}
