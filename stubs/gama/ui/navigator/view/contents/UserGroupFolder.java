// Stand-in for the host platform: a user group folder shown by the navigator.
package gama.ui.navigator.view.contents;

import org.eclipse.core.runtime.IPath;

public final class UserGroupFolder {

	private final IPath relativePath;

	public UserGroupFolder(final IPath relativePath) { this.relativePath = relativePath; }

	/** The folder's path relative to the workspace root. */
	public IPath getRelativePath() { return relativePath; }
}
