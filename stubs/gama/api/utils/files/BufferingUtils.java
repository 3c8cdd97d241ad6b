// Stand-in for the host platform: the buffers of files written by simulations. The stand-in
// experiments write no buffered files, so there is never anything to flush.
package gama.api.utils.files;

public final class BufferingUtils {

	private static final BufferingUtils INSTANCE = new BufferingUtils();

	public static BufferingUtils getInstance() { return INSTANCE; }

	public void flushAllBuffers() {}

	private BufferingUtils() {}
}
