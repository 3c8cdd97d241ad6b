/*
 * Handles the model export command. It collects model files from the active editor or from a
 * single navigator selection, lets ExportModels discover the models and experiments they reach,
 * and shows an ExportModelDialog. Plugin dependencies are resolved in a cancellable progress
 * dialog before the export dialog opens, so that dialog can show either the dependencies or the
 * error. The chosen format then writes either a simulation package through
 * SimulationPackageExporter or a zip through GamaZipBuilder, each in its own progress dialog, and
 * the user can then open the output directory. Failures go to reportFailure, and cancellation ends
 * silently.
 */
package gama.ui.export.commands;

import gama.api.GAMA;
import gama.api.utils.prefs.GamaPreferences;
import gama.dev.DEBUG;
import gama.export.ExportModels;
import gama.export.GamaZipBuilder;
import gama.export.SimulationPackageExporter;
import gama.export.SimulationPackageExporter.Dependency;
import gama.ui.export.dialogs.ExportModelDialog;
import gama.ui.export.dialogs.ExportModelDialog.Format;
import gama.ui.export.dialogs.ExportSuccessDialog;
import gama.ui.navigator.view.contents.WrappedExperimentContent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public final class ExportSimulation extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		try {
			final List<IFile> selectedFiles;
			// When invoked as the editor command, the editor's file is saved first. If it is still
			// dirty afterwards, for example because the save did not complete, the export stops
			// without a message.
			if (event.getCommand().getId().equals("gama.ui.export.model")) {
				final IEditorPart editor = HandlerUtil.getActiveEditorChecked(event);
				if (!(editor.getEditorInput() instanceof IFileEditorInput fileInput)) return null;
				editor.doSave(null);
				if (editor.isDirty()) return null;
				selectedFiles = List.of(fileInput.getFile());
			} else if (HandlerUtil.getCurrentSelection(event) instanceof IStructuredSelection selection
					&& selection.size() == 1) {
				// Only a selection of exactly one element is accepted. A file exports itself,
				// while a folder or project exports every model file that ExportModels.modelFiles
				// finds under it.
				final IResource selected = selectedResource(selection.getFirstElement());
				if (selected instanceof IFile file) {
					selectedFiles = List.of(file);
				} else if (selected instanceof IContainer container) {
					selectedFiles = ExportModels.modelFiles(container);
				} else throw new ExecutionException("The selection does not contain a model to export");
			} else throw new ExecutionException("Select one model, experiment, folder or project to export");

			// This step runs only when the save preference is on, and it asks the user only when
			// EDITOR_SAVE_ASK is set. If the user refuses or cancels the save, the export is
			// abandoned.
			if (GamaPreferences.Modeling.EDITOR_SAVE.getValue()
					&& !window.getActivePage()
							.saveAllEditors(GamaPreferences.Modeling.EDITOR_SAVE_ASK.getValue()))
				return null;

			// The callback receives the list of missing data files and returns the user's answer
			// from proceedWithMissingFiles as the decision to continue without them.
			final var models = ExportModels.discover(selectedFiles, missingFiles -> proceedWithMissingFiles(
					window.getShell(), missingFiles));
			// With more than one root, labels are qualified by model. The same labels are matched
			// again at the selection filter and at the startup lookup, so label() must get the
			// same multiModel flag in each place.
			final boolean multiModel = models.roots().size() > 1;
			final var experiments = models.experiments();
			final String[] displayed =
					experiments.stream().map(e -> e.label(multiModel)).toArray(String[]::new);
			// Sorted full workspace paths of the roots, one per line, shown in the dialog as the
			// export source.
			final String sourcePath = models.roots().stream().map(p -> p.getFullPath().toString())
					.sorted().collect(Collectors.joining("\n"));
			final var dialog = new ExportModelDialog(displayed, models.defaultTitle(),
					models.defaultDescription(), Format.PACKAGE, sourcePath);
			// The worker lambda cannot return values, so these references carry the dependency
			// list or the IOException back to this thread.
			final AtomicReference<List<Dependency>> dependencies = new AtomicReference<>();
			final AtomicReference<IOException> dependencyError = new AtomicReference<>();
			new ProgressMonitorDialog(window.getShell()).run(true, true, monitor -> {
				monitor.beginTask("Discovering simulation plugin dependencies", IProgressMonitor.UNKNOWN);
				try {
					dependencies.set(SimulationPackageExporter.dependencies(models, monitor));
				} catch (final IOException e) {
					dependencyError.set(e);
				} finally {
					monitor.done();
				}
			});
			// A dependency failure does not block the export; the dialog displays its message
			// instead of a dependency list.
			if (dependencyError.get() == null) {
				dialog.setDependencies(dependencies.get());
			} else {
				DEBUG.ERR("Unable to resolve playable model dependencies", dependencyError.get());
				dialog.setDependencyError(dependencyError.get().getMessage());
			}
			if (dialog.open() != Window.OK) return null;

			// Selections are mapped back by label, so the resulting order follows the discovered
			// experiments, not the order in the dialog.
			final var choices = experiments.stream()
					.filter(experiment -> Arrays.asList(dialog.getSelectedExperiments())
							.contains(experiment.label(multiModel)))
					.toList();
			// This exception reaches the outer catch, so the user sees "Unable to export the
			// simulation: Select at least one experiment to export".
			if (choices.isEmpty()) throw new IOException("Select at least one experiment to export");
			final Path target = Path.of(dialog.getOutputPath(), dialog.getOutputFileName());

			if (dialog.getFormat() == Format.PACKAGE) {
				// The startup experiment is written as name@path without the leading slash. For
				// example, experiment "main" in "/proj/models/a.gaml" gives
				// "main@proj/models/a.gaml". The value is empty when the chosen startup experiment
				// is not among the exported ones.
				final String startup =
						choices.stream().filter(choice -> choice.label(multiModel).equals(dialog.getStartupExperiment()))
						.map(choice -> choice.name() + "@" + choice.modelPath().replaceFirst("^/", ""))
						.findFirst().orElse("");
				final var launcher = dialog.getLauncherConfiguration(models.defaultTitle(), startup);
				new ProgressMonitorDialog(window.getShell()).run(true, true,
						monitor -> {
							try {
								SimulationPackageExporter.export(models, choices, launcher,
										dialog.getPackageId(), dialog.getPackageVersion(),
										dialog.getEmbeddedPlugins(), target, monitor);
							} catch (final IOException | CoreException e) {
								// Checked exceptions are wrapped so the runnable may throw them;
								// the handler's InvocationTargetException catch unwraps them.
								throw new InvocationTargetException(e);
							}
						});
			} else {
				// The whole-export form is used only when several roots are present and more than
				// one experiment is chosen. In that case no default model is set, and each
				// choice's launcher selection is joined with "#".
				final boolean exportAll = multiModel && choices.size() > 1;
				final String defaultModel = exportAll ? "" : choices.getFirst().modelPath();
				final String selectedExperiments = choices.stream()
						.map(choice -> choice.launcherSelection(exportAll))
						.collect(Collectors.joining("#"));
				final var builder = new GamaZipBuilder(models.plugins(), models.projects(), defaultModel,
						selectedExperiments, models.dataFiles(), dialog.getIncludeJdk(), dialog.getOneFile());
				final String startupSelection =
						choices.stream().filter(choice -> choice.label(multiModel).equals(dialog.getStartupExperiment()))
						.map(choice -> choice.launcherSelection(exportAll)).findFirst().orElse("");
				// The launcher is named after the file when exactly one file was selected, and
				// otherwise after the project of the first file.
				builder.setLauncherConfiguration(dialog.getLauncherConfiguration(selectedFiles.size() == 1
						? selectedFiles.getFirst().getName() : selectedFiles.getFirst().getProject().getName(),
						startupSelection));
				new ProgressMonitorDialog(window.getShell()).run(true, true,
						monitor -> {
							try {
								builder.zip(target.toString(), monitor);
							} catch (final IOException e) {
								throw new InvocationTargetException(e);
							}
						});
			}
			// An error is shown only when the user asked to open the directory and launching it
			// failed; the export itself has already completed.
			if (ExportSuccessDialog.show(window.getShell(), target,
					dialog.getFormat() == Format.PACKAGE)
					&& !Program.launch(target.toAbsolutePath().getParent().toString())) {
				DEBUG.ERR("Unable to open export directory: " + target.toAbsolutePath().getParent());
				GAMA.getGui().getDialogFactory().error("The export succeeded, but its directory could not be opened: "
						+ target.toAbsolutePath().getParent());
			}
		} catch (final InterruptedException | OperationCanceledException e) {
			// Cancelled by the user: nothing to report.
		} catch (final InvocationTargetException e) {
			// A cancellation raised inside the worker arrives wrapped, so only real failures are
			// reported.
			if (!(e.getCause() instanceof OperationCanceledException)) {
				reportFailure(e.getCause());
			}
		} catch (IOException | CoreException | RuntimeException | LinkageError e) {
			reportFailure(e);
		}
		return null;
	}

	/**
	 * An experiment node resolves to its model file; anything else is adapted to IResource. A null
	 * result falls through to the "does not contain a model" exception.
	 */
	private static IResource selectedResource(final Object element) {
		if (element instanceof final WrappedExperimentContent experiment)
			return experiment.getFile().getResource();
		return Adapters.adapt(element, IResource.class);
	}

	/**
	 * Button 1, Cancel, is the default. Only pressing "Export anyway" (index 0) returns true, and
	 * any other way of closing the dialog counts as a refusal.
	 */
	private static boolean proceedWithMissingFiles(final Shell shell, final List<String> files) {
		final String details = String.join("\n", files)
				+ "\n\nThese files may only be needed in parts of the model that are never executed. "
				+ "Do you want to export anyway, without them?";
		return new MessageDialog(shell, "Missing data files", null, details, MessageDialog.WARNING, 1,
				"Export anyway", IDialogConstants.CANCEL_LABEL).open() == 0;
	}

	private static void reportFailure(final Throwable e) {
		DEBUG.ERR("Unable to export the simulation", e);
		// A null message falls back to toString(). Messages that already begin with "Unable to
		// find " are shown unchanged instead of being given the generic prefix.
		final String message = e.getMessage() == null ? e.toString() : e.getMessage();
		GAMA.getGui().getDialogFactory().error(message.startsWith("Unable to find ") ? message :
			"Unable to export the simulation: " + message);
	}
}
