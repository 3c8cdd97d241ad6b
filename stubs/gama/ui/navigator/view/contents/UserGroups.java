// Stand-in for the host platform: the navigator's user groups, folders of the workspace that
// hold projects, with the checks of a group path and of a project name inside one.
package gama.ui.navigator.view.contents;

import gama.dev.DEBUG;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

public final class UserGroups {

	/** Null when the group path can be used, otherwise the reason it cannot. */
	public static String validate(final String group) {
		if (group == null || group.isEmpty()) return null;
		if (group.startsWith("/") || group.startsWith("\\") || group.matches("^[A-Za-z]:.*"))
			return "The group must be a path relative to the workspace: " + group;
		for (final var segment : group.split("[/\\\\]")) {
			if (segment.equals("..") || segment.equals("."))
				return "The group cannot contain '" + segment + "'";
			if (segment.isBlank() || segment.matches(".*[:*?\"<>|\\p{Cntrl}].*"))
				return "Invalid group folder name: '" + segment + "'";
		}
		return null;
	}

	/** Null when a project of this name can be created in the group, otherwise the reason. */
	public static String checkProjectName(final String name, final String group, final IProject replaced) {
		final var workspace = ResourcesPlugin.getWorkspace();
		final var status = workspace.validateName(name == null ? "" : name.trim(), IResource.PROJECT);
		if (!status.isOK()) return status.getMessage();
		final var project = workspace.getRoot().getProject(name.trim());
		if (project.exists() && !project.equals(replaced)) return "A project named '" + name.trim() + "' already exists";
		final Path folder = workspace.getRoot().getLocation().toFile().toPath().resolve(group == null ? "" : group)
				.resolve(name.trim()).normalize();
		final boolean replacedHere = replaced != null && replaced.getLocation() != null
				&& folder.equals(replaced.getLocation().toFile().toPath().normalize());
		if (Files.exists(folder) && !replacedHere) return "The destination folder already exists: " + folder;
		return null;
	}

	/** Refreshes the workspace from the disk, then the Project Explorer. */
	public static void refreshNavigator() {
		try {
			ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (final CoreException e) {
			DEBUG.ERR("Unable to refresh the workspace", e);
		}
		if (!PlatformUI.isWorkbenchRunning()) return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			for (final var window : PlatformUI.getWorkbench().getWorkbenchWindows())
				for (final var page : window.getPages())
					if (page.findView("org.eclipse.ui.navigator.ProjectExplorer") instanceof CommonNavigator navigator)
						navigator.getCommonViewer().refresh();
		});
	}

	private UserGroups() {}
}
