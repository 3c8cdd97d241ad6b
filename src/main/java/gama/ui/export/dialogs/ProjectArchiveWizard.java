/*
 * Runs a one-page export wizard in which the user picks a single accessible workspace project from
 * a read-only combo. The combo is preselected from the project of the first selected resource.
 * Finishing looks the project up by the combo's name and returns whatever ExportProject.export
 * returns. The nested Export class is the public concrete type, since this class's constructor is
 * protected.
 */
package gama.ui.export.dialogs;

import gama.ui.export.commands.ExportProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ProjectArchiveWizard extends Wizard implements IExportWizard {

	/** Concrete contribution entrypoint for the export wizard. */
	public static final class Export extends ProjectArchiveWizard {}

	private IWorkbench workbench;
	private IProject selected;
	private Combo projects;

	protected ProjectArchiveWizard() { setWindowTitle("Export GAMA project"); }

	@Override
	public void init(final IWorkbench workbench, final IStructuredSelection selection) {
		this.workbench = workbench;
		var selectedResource = Adapters.adapt(selection.getFirstElement(), IResource.class);
		// Any selected resource, whether file or folder, stands for its enclosing project. A
		// selection that does not adapt to a resource leaves selected null.
		if (selectedResource != null) { selected = selectedResource.getProject(); }
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("projectArchive") {
			@Override
			public void createControl(final Composite parent) {
				setTitle("Export GAMA project");
				setDescription("Choose the whole project to save. No file selection is needed.");
				var content = new Composite(parent, SWT.NONE);
				content.setLayout(new GridLayout(2, false));
				projects = new Combo(content, SWT.READ_ONLY);
				for (var project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
					if (project.isAccessible()) { projects.add(project.getName()); }
				}
				// On a read-only combo, setText only selects an existing item. A selected project
				// that is not accessible therefore leaves no selection, and the next line falls
				// back to the first project.
				if (selected != null) { projects.setText(selected.getName()); }
				if (projects.getSelectionIndex() < 0 && projects.getItemCount() > 0) { projects.select(0); }
				// With no accessible projects nothing is selected and the page never completes, so
				// Finish stays disabled.
				setPageComplete(projects.getSelectionIndex() >= 0);
				setControl(content);
			}
		});
	}

	@Override
	public boolean performFinish() {
		return ExportProject.export(workbench.getActiveWorkbenchWindow(),
				ResourcesPlugin.getWorkspace().getRoot().getProject(projects.getText()));
	}
}
