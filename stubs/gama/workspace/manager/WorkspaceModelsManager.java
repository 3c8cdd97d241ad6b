// Stand-in for the host platform: the manager of the workspace's model projects, reduced to
// the mark of the built-in library projects.
package gama.workspace.manager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.osgi.framework.Bundle;

public final class WorkspaceModelsManager {

	public static final QualifiedName BUILTIN_PROPERTY = new QualifiedName("gama.builtin", "gama.builtin");

	public static final WorkspaceModelsManager instance = new WorkspaceModelsManager();

	/** Marks the project as built in when a plugin provides it, as a user project otherwise. */
	public void setValuesProjectDescription(final IProject project, final Bundle plugin) throws CoreException {
		project.setPersistentProperty(BUILTIN_PROPERTY, plugin == null ? null : plugin.getSymbolicName());
	}

	private WorkspaceModelsManager() {}
}
