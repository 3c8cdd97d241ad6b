/*
 * Shows a confirmation after export that gives the absolute path of the playable model or
 * application. It offers Close, Open directory and a "Do not show again" check box backed by a
 * hidden boolean preference. show returns true only when the preference is still on and the user
 * picked Open directory. Ticking the box and closing turns the preference off for later calls.
 */
package gama.ui.export.dialogs;

import gama.api.utils.prefs.GamaPreferences;
import gama.api.utils.prefs.Pref;

import java.nio.file.Path;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Completion dialog including a permanent confirmation preference. */
public final class ExportSuccessDialog extends Dialog {
	/**
	 * The preference defaults to true. Once the check box stores false, show returns false without
	 * building the dialog.
	 */
	private static final Pref<Boolean> SHOW_CONFIRMATION = GamaPreferences
			.create("pref_show_model_export_confirmation", "Show model export confirmation", true, 3, false)
			.hidden();

	private final Path output;
	private final boolean playable;
	private Button doNotShowAgain;

	private ExportSuccessDialog(final Shell shell, final Path output, final boolean playable) {
		super(shell);
		this.output = output;
		this.playable = playable;
	}

	/** Displays the dialog unless the preference has already been disabled. */
	public static boolean show(final Shell shell, final Path output, final boolean playable) {
		return SHOW_CONFIRMATION.getValue()
				&& new ExportSuccessDialog(shell, output, playable).open() == IDialogConstants.CLIENT_ID;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText("Export successful");
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		var area = (Composite) super.createDialogArea(parent);
		var label = new Label(area, SWT.WRAP);
		label.setText((playable ? "Playable model exported to " : "Standalone application exported to ")
				+ output.toAbsolutePath());
		var data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = convertWidthInCharsToPixels(65);
		label.setLayoutData(data);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		// JFace's createButton adds a grid column for each button it creates. The check box is
		// created directly, so it needs the extra column added here. Unequal column widths let its
		// column take the spare space and keep the buttons to the right.
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		var layout = (GridLayout) parent.getLayout();
		layout.makeColumnsEqualWidth = false;
		layout.numColumns++;

		doNotShowAgain = new Button(parent, SWT.CHECK);
		doNotShowAgain.setText("Do not show again");
		doNotShowAgain.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		createButton(parent, IDialogConstants.OK_ID, "Close", true);
		createButton(parent, IDialogConstants.CLIENT_ID, "Open directory", false);
	}

	@Override
	protected void buttonPressed(final int buttonId) {
		// Dialog.buttonPressed only reacts to the OK and Cancel ids. The Open directory id is
		// therefore set as the return code by hand, and open() then hands it to show.
		if (buttonId == IDialogConstants.CLIENT_ID) {
			setReturnCode(buttonId);
			close();
		} else super.buttonPressed(buttonId);
	}

	@Override
	public boolean close() {
		// close runs for every way of closing, including Close and Open directory. The null and
		// disposed checks cover a close without a live check box.
		if (doNotShowAgain != null && !doNotShowAgain.isDisposed() && doNotShowAgain.getSelection()) {
			SHOW_CONFIRMATION.set(false);
			SHOW_CONFIRMATION.save();
		}
		return super.close();
	}
}
