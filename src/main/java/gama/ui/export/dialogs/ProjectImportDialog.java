/*
 * Shows an archive's description and lets the user pick an optional navigator group and a
 * destination name for each project it contains. It also offers to install missing plugins when
 * the archive can supply some. createDialogArea builds the widgets and fills the group combo from
 * the groups of existing workspace projects. okPressed validates the group, then walks
 * info.projects() in order, resolving each name collision by replacing or renaming, and stores the
 * results. The group, choices and installPlugins getters are meant to be read after OK. Until
 * okPressed runs to its end, choices stays an empty list and installPlugins false.
 */
package gama.ui.export.dialogs;

import gama.export.ProjectArchive;
import gama.export.ProjectPlugins;
import gama.ui.export.ProjectArchiveImport;
import gama.ui.navigator.view.contents.UserGroups;
import gama.workspace.manager.ProjectCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Chooses how the projects of an archive should be imported. */
public final class ProjectImportDialog extends TitleAreaDialog {

	/** Analyzed archive manifest. */
	private final ProjectArchive.Info info;

	/** Suggested selected category. */
	private final String suggestedGroup;

	/** Selected navigator group. */
	private Combo group;

	/** Optional request to install included plugins. */
	private Button install;

	/** Selected category path. */
	private String selectedGroup;

	/** Whether included missing plugins should be installed. */
	private boolean installPlugins;

	/** Chosen name and replacement strategy for each project. */
	private List<ProjectArchiveImport.Choice> choices = List.of();

	/** @param shell parent shell
	 * @param info archive analysis result
	 * @param suggestedGroup initially proposed category */
	public ProjectImportDialog (final Shell shell, final ProjectArchive.Info info, final String suggestedGroup) {
		super(shell);
		this.info = info;
		this.suggestedGroup = suggestedGroup;
		// Adds SWT.RESIZE so the user can enlarge the dialog; the description text grabs the extra
		// space.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea (final Composite parent) {
		setTitle("Import GAMA project");
		setMessage("Import a workspace copy. Existing projects are never overwritten without confirmation.");
		final var area = (Composite) super.createDialogArea(parent);
		final var container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Read-only, wrapping, scrollable text that shows the archive description.
		final var text = new Text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		// Spans both grid columns and fills spare space; the hints below only set its preferred
		// size of 530 by 210 pixels.
		final var descriptionData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		descriptionData.widthHint = 530;
		descriptionData.heightHint = 210;
		text.setLayoutData(descriptionData);
		text.setText(info.description());
		new Label(container, SWT.NONE).setText("Navigator group (optional):");
		group = new Combo(container, SWT.DROP_DOWN);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A TreeSet keeps the offered groups sorted and free of duplicates. The empty string added
		// first sorts ahead of every path and stands for "no group".
		final var groups = new TreeSet<String>();
		groups.add("");
		for (final var existing : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			final var path = ProjectCategory.groupOf(existing.getLocation());
			// Offers only non-empty groups that pass the same UserGroups.validate check okPressed
			// applies, where null means valid.
			if (!path.isEmpty() && UserGroups.validate(path.toPortableString()) == null) {
				groups.add(path.toPortableString());
			}
		}
		group.setItems(groups.toArray(String[]::new));
		// A DROP_DOWN combo accepts free text, so the suggested group is shown even when it is not
		// among the items.
		group.setText(suggestedGroup);
		final var missing = ProjectPlugins.missing(info);
		// The checkbox exists only when at least one missing requirement has a non-empty artifact;
		// otherwise install stays null, which okPressed handles.
		if (missing.stream().anyMatch(requirement -> !requirement.artifact().isEmpty())) {
			install = new Button(container, SWT.CHECK);
			install.setText("Install included missing plugins (requires restart)");
			install.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			final var warning = new Label(container, SWT.WRAP);
			warning.setText("Plugins execute Java code with your permissions. Install only archives from trusted authors.\n"
					+ "If installation is declined, projects are imported but may not compile.");
			warning.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
		// Replaces the earlier header message with a warning whenever anything is missing, even
		// requirements the archive cannot supply.
		if (!missing.isEmpty()) {
			setMessage("Some required plugins are not installed. Review the requirements below.", IMessageProvider.WARNING);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar (final Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Import", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed () {
		// The trimmed text is stored before validation, so group() can return a rejected value if
		// the user later cancels.
		selectedGroup = group.getText().trim();
		final var groupError = UserGroups.validate(selectedGroup);
		// On an invalid group the error is shown and the dialog stays open.
		if (groupError != null) {
			setErrorMessage(groupError);
			return;
		}
		final var selectedChoices = new ArrayList<ProjectArchiveImport.Choice>();
		// Destination names already chosen in this import, so two archive projects cannot map to
		// the same name.
		final var used = new HashSet<String>();
		for (final var name : info.projects()) {
			var actual = name;
			boolean replace = false;
			var project = ResourcesPlugin.getWorkspace().getRoot().getProject(actual);
			var collision = UserGroups.checkProjectName(actual, selectedGroup, null);
			if (project.exists() || collision != null || used.contains(actual)) {
				// open() returns the index of the pressed button; Cancel is index 0 and the
				// default.
				final int choice = new MessageDialog(getShell(), "Project already exists", null,
						"A project or destination named '" + actual + "' already exists.\n"
								+ (project.exists() ? "Replacing it keeps a backup of the original project."
										: "Choose another name to preserve existing files."),
						MessageDialog.QUESTION,
						project.exists() ? new String[] { "Cancel", "Replace existing model", "Rename and import" }
								: new String[] { "Cancel", "Rename and import" },
						0).open();
				// Index 0 (Cancel) or a negative code (dialog closed) aborts the whole import, not
				// just this project.
				if (choice < 1) {
					cancelPressed();
					return;
				}
				// Index 1 means Replace only in the three-button form. When no project exists, the
				// form has two buttons and index 1 is Rename.
				if (choice == 1 && project.exists()) {
					replace = true;
				} else {
					// Proposes name plus "-2", so "model" becomes "model-2". The validator rejects
					// names already used in this import and otherwise defers to
					// UserGroups.checkProjectName; InputDialog disables OK while it returns a
					// message.
					final var dialog = new InputDialog(getShell(), "Rename and import", "Name of the imported project:",
							actual + "-2",
							value -> used.contains(value.trim()) ? "This name is already in this import"
									: UserGroups.checkProjectName(value, selectedGroup, null));
					if (dialog.open() != Window.OK) {
						cancelPressed();
						return;
					}
					// Trimmed so the stored name matches what the validator checked.
					actual = dialog.getValue().trim();
				}
			}
			// Rechecks the final name: renamed names again, replaced ones with the existing
			// project passed in. used.add returns false when the name was already taken in this
			// import.
			collision = UserGroups.checkProjectName(actual, selectedGroup, replace ? project : null);
			if (collision != null || !used.add(actual)) {
				// Aborts without storing anything; the next OK restarts the loop and asks about
				// every collision again.
				setErrorMessage(collision == null ? "Duplicate project name" : collision);
				return;
			}
			selectedChoices.add(new ProjectArchiveImport.Choice(name, actual, replace));
		}
		// Stores an unmodifiable copy, so callers cannot change the result list.
		choices = List.copyOf(selectedChoices);
		// A null install means the checkbox was never shown, so nothing is installed.
		installPlugins = install != null && install.getSelection();
		super.okPressed();
	}

	/** @return selected category path, possibly empty */
	public String group () { return selectedGroup; }

	/** @return source and destination names for each included project */
	public List<ProjectArchiveImport.Choice> choices () {
		return choices;
	}

	/** @return whether included missing plugins should be installed */
	public boolean installPlugins () {
		return installPlugins;
	}
}
