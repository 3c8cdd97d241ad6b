// Stand-in for the host platform: the loader of language bundles, which has nothing to load here.
package gama.api.additions;

public final class GamaBundleLoader {

	/** True when a language bundle failed to load; no bundle is loaded by this stand-in. */
	public static boolean ERRORED = false;

	private GamaBundleLoader() {}
}
