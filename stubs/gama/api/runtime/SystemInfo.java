// Stand-in for the host platform: operating system queries, answered by Eclipse's Platform.
package gama.api.runtime;

import org.eclipse.core.runtime.Platform;

public final class SystemInfo {

	public static boolean isMac() { return Platform.OS_MACOSX.equals(Platform.getOS()); }

	public static boolean isWindows() { return Platform.OS_WIN32.equals(Platform.getOS()); }

	private SystemInfo() {}
}
