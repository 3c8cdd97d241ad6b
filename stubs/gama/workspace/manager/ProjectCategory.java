// Stand-in for the host platform: the user group of a project, the folder that holds it.
package gama.workspace.manager;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public final class ProjectCategory {

	/** The parent folder of a project location, relative to the workspace root; empty at the root or outside. */
	public static IPath groupOf(final IPath location) {
		final var root = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		if (location == null || !root.isPrefixOf(location)) return IPath.EMPTY;
		return location.makeRelativeTo(root).removeLastSegments(1);
	}

	private ProjectCategory() {}
}
