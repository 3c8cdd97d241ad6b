/*
 * Collects the options and destination for exporting a project as a .gamp archive. The dialog
 * shows a summary, a linked-resources check box, and a plugins check box only when the plan has
 * extra plugins. It also lists any plan warnings, one per line. Its OK button opens a save file
 * chooser, and the choices are copied into fields only once a destination is accepted. Callers
 * read them through the accessors after the dialog has closed.
 */
package gama.ui.export.dialogs;

import gama.export.ProjectArchiveExporter;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * User project archive destination and option selection.
 */
public final class ProjectExportDialog extends Dialog {

	private final ProjectArchiveExporter.Plan plan;
	private Button links;
	private Button plugins;
	/**
	 * These stay null and false unless okPressed accepts a destination, so callers reading them
	 * after a cancel get those values.
	 */
	private Path output;
	private boolean resolveLinks;
	private boolean includePlugins;

	/**
	 * Creates project export.
	 *
	 * @param parentShell parent shell
	 * @param plan project export plan
	 */
	public ProjectExportDialog(final Shell parentShell, final ProjectArchiveExporter.Plan plan) {
		super(parentShell);
		this.plan = plan;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Export GAMA project");
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		var area = (Composite) super.createDialogArea(parent);
		var content = new Composite(area, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		content.setLayout(new GridLayout(1, false));

		var summary = new Label(content, SWT.WRAP);
		summary.setText("Export " + plan.project().getName() + " as a self-contained .gamp archive that can be shared.");
		var summaryData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		summaryData.widthHint = convertWidthInCharsToPixels(60);
		summary.setLayoutData(summaryData);

		new Label(content, SWT.SEPARATOR | SWT.HORIZONTAL)
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		links = new Button(content, SWT.CHECK);
		links.setText("Resolve and export linked resources");
		links.setToolTipText("Include linked files and folders as ordinary project resources. Otherwise only their link definitions are kept.");
		links.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The plugin check box exists only for plans with extra plugins; otherwise plugins stays
		// null, which okPressed allows for.
		if (plan.hasExtraPlugins()) {
			plugins = new Button(content, SWT.CHECK);
			plugins.setText("Export required GAMA plugins");
			plugins.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		if (!plan.warnings().isEmpty()) {
			var warning = new Label(content, SWT.WRAP);
			warning.setText(String.join("\n", plan.warnings()));
			var warningData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			warningData.widthHint = convertWidthInCharsToPixels(60);
			warning.setLayoutData(warningData);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// The OK button opens the file chooser through okPressed instead of closing at once.
		createButton(parent, IDialogConstants.OK_ID, "Choose destination...", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		var dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText("Export GAMA project");
		dialog.setFilterExtensions(new String[] { "*.gamp" });
		dialog.setFilterNames(new String[] { "GAMA project (*.gamp)" });
		dialog.setFilterPath(System.getProperty("user.home"));
		dialog.setFileName(plan.project().getName() + ".gamp");
		dialog.setOverwrite(true);
		var selected = dialog.open();
		// Cancelling the chooser returns without closing, so this dialog stays open for another
		// try.
		if (selected == null) return;
		try {
			var request = selected;
			// The extension test ignores case: "demo" becomes "demo.gamp", while "Demo.GAMP" stays
			// as typed.
			if (!request.toLowerCase(Locale.ROOT).endsWith(".gamp")) request += ".gamp";
			// Relative input resolves against the working directory and dot segments collapse, so
			// "out/../demo.gamp" becomes demo.gamp in that directory.
			output = Path.of(request).toAbsolutePath().normalize();
			// The file dialog only confirmed overwriting the name as typed, not the one with the added extension
			if (!selected.equals(request) && Files.exists(output) && !MessageDialog.openQuestion(getShell(),
					"Replace archive?", "Replace the existing archive?\n" + output)) {
				return;
			}
			// The check box states are copied before super.okPressed, which closes the dialog and
			// disposes its widgets.
			resolveLinks = links.getSelection();
			includePlugins = plugins != null && plugins.getSelection();
			super.okPressed();
		} catch (final InvalidPathException e) {
			MessageDialog.openError(getShell(), "Invalid archive destination", e.getMessage());
		}
	}

	/** @return the selected archive path */
	public Path output() { return output; }

	/** @return whether linked resources will be resolved */
	public boolean resolveLinks() { return resolveLinks; }

	/** @return whether required non-standard plugins will be included */
	public boolean includePlugins() { return includePlugins; }

}
