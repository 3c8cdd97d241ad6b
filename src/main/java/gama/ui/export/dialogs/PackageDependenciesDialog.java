/*
 * Lists a package's extra plugin dependencies in a check-box table, one row per Dependency,
 * showing its id, version and provider. Each row's check mirrors whether the dependency is
 * included automatically. Rows are grayed, and the selection listener puts any toggled check back,
 * so the table is for reading only. A wrapping label under the table starts with a general note.
 * It then shows the reason and file of whichever row was last selected.
 */
package gama.ui.export.dialogs;

import gama.export.SimulationPackageExporter.Dependency;

import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows the extra plugins of a package and whether each one is included automatically.
 */
public final class PackageDependenciesDialog extends TitleAreaDialog {

	private final List<Dependency> dependencies;

	private Table table;
	private Label detail;

	/** Creates a new dependency review dialog. */
	public PackageDependenciesDialog(final Shell parent, final List<Dependency> dependencies) {
		super(parent);
		// The list is a snapshot of the caller's list, so later changes to it do not alter the
		// rows. List.copyOf rejects a null list or null elements.
		this.dependencies = List.copyOf(dependencies);
		setHelpAvailable(false);
	}

	@Override
	public void create() {
		super.create();
		setTitle("Additional plugins");
		setMessage("These extra Java plugins are included automatically. Unsupported plugins prevent playable model export.");
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		var area = (Composite) super.createDialogArea(parent);
		var content = new Composite(area, SWT.NONE);
		content.setLayout(new GridLayout());
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		table = new Table(content, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		var tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.widthHint = 700;
		tableData.heightHint = 280;
		table.setLayoutData(tableData);
		for (var title : List.of("Plugin", "Exact version", "Provided by")) {
			var column = new TableColumn(table, SWT.LEFT);
			column.setText(title);
			// Plugin gets 350 pixels and each of the other two columns gets 165, 680 in all,
			// within the 700-pixel width hint.
			column.setWidth(title.equals("Plugin") ? 350 : 165);
		}

		for (var dependency : dependencies) {
			var item = new TableItem(table, SWT.NONE);
			item.setData(dependency);
			item.setChecked(dependency.automatic());
			item.setGrayed(true);
			// Provided by follows the check state first. An automatic dependency reads "Playable
			// model (automatic)" even if it is also standard. Otherwise a standard one gives
			// "Standard GAMA" and anything else "Unsupported extra".
			item.setText(new String[] { dependency.id(), dependency.version(),
					item.getChecked() ? "Playable model (automatic)"
							: dependency.standard() ? "Standard GAMA" : "Unsupported extra" });
		}

		detail = new Label(content, SWT.WRAP);
		detail.setText("Unsupported extra dependencies prevent playable model export; build/install Java plugin JARs or use application export. A playable model cannot replace an already installed plugin, even at the same version.");
		var detailData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		detailData.widthHint = 700;
		detailData.heightHint = 65;
		detail.setLayoutData(detailData);

		// Check states are read-only: selecting a row restores its state and shows its details
		table.addListener(SWT.Selection, event -> {
			if (event.item instanceof TableItem selected) {
				var dependency = (Dependency) selected.getData();
				selected.setChecked(dependency.automatic());
				detail.setText(dependency.reason() + (dependency.file() == null ? "" : "\n" + dependency.file()));
			}
		});
		return area;
	}

	@Override
	protected boolean isResizable() { return true; }
}
