// Stand-in for the host platform: its debug log, written to the standard error stream.
package gama.dev;

public final class DEBUG {

	public static void ERR(final String message) {
		System.err.println(message);
	}

	public static void ERR(final String message, final Throwable error) {
		ERR(message);
		if (error != null) { error.printStackTrace(); }
	}

	private DEBUG() {}
}
