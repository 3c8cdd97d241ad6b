// Stand-in for the host platform: an experiment shown by the navigator under its model file.
package gama.ui.navigator.view.contents;

import org.eclipse.core.resources.IFile;

public final class WrappedExperimentContent {

	/** The navigator's element for a model file. */
	public record WrappedFile(IFile getResource) {}

	private final WrappedFile file;

	public WrappedExperimentContent(final IFile model) { this.file = new WrappedFile(model); }

	public WrappedFile getFile() { return file; }
}
