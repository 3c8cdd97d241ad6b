/*
 * Displays the metadata description of an exported model or project archive in a read-only,
 * wrapping, scrolling text. Any other metadata, or none, gets a fixed message. The Defaults and
 * Apply buttons are removed because nothing on the page can be edited.
 */
package gama.ui.export.dialogs;

import gama.export.ExportedModelInfo;
import gama.export.ProjectArchiveInfo;
import gama.workspace.metadata.FileMetaDataProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Properties tab for exported model and project archives.
 */
public final class ExportedModelPropertyPage extends PropertyPage {

	@Override
	protected Control createContents(final Composite parent) {
		noDefaultAndApplyButton();
		var container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout());
		var text = new Text(container, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		var file = Adapters.adapt(getElement(), IFile.class);
		var metadata = FileMetaDataProvider.getInstance().getMetaData(file, false, true);
		// The null case is required because a pattern switch on a null value otherwise throws
		// NullPointerException. Missing metadata and unknown metadata types share the fallback
		// text.
		text.setText(switch (metadata) {
			case ExportedModelInfo exported -> exported.getDescription();
			case ProjectArchiveInfo archive -> archive.getDescription();
			case null, default -> "Unable to read archive information.";
		});
		return container;
	}
}
