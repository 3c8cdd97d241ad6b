package gama.ui.export.commands;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

/** Opens a selected {@code .gamp} or {@code .zip} through GAMA's project import. */
public final class ProjectArchiveLauncher implements IEditorLauncher {

	@Override
	public void open(final IPath file) {
		// Imports with no parent group; the result of the import is ignored.
		ImportProject.open(file.toFile().toPath(), "");
	}

}
