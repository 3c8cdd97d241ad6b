/*
 * Builds the player's launch context from an extracted package. Each plugin jar the package lists
 * is installed and started in the running OSGi framework, unless a bundle with the same symbolic
 * name is already present. The record then carries the package's root, its launcher configuration
 * and its experiment keys.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/** What the player runs: the content folder, the launcher configuration and the experiment keys. */
public record SimulationLaunchContext(Path contentRoot, LauncherConfiguration configuration, List<String> experiments) {

	/**
	 * The context of an extracted package, once its embedded plugins are installed into this
	 * runtime; a plugin already installed under the same name is left as it is.
	 */
	public static SimulationLaunchContext fromPackage(final SimulationPackage.Extracted extracted) throws IOException {
		// This one bundle context serves both to see which bundles are already installed and to
		// install the new ones.
		final var context = FrameworkUtil.getBundle(SimulationLaunchContext.class).getBundleContext();
		for (final var plugin : extracted.plugins()) {
			final var name = ProjectPlugins.symbolicName(plugin);
			// A jar without a symbolic name stops the whole launch, so no later plugin is
			// installed; plugins installed before it stay installed.
			if (name == null) throw new IOException("Not a plugin: " + plugin.getFileName());
			// Only symbolic names are compared, not versions, so an installed bundle of another
			// version is kept and the package's jar is skipped.
			if (Arrays.stream(context.getBundles()).anyMatch(bundle -> name.equals(bundle.getSymbolicName()))) continue;
			try {
				// The jar is installed from its file URI and started at once; a BundleException
				// from either step becomes an IOException that names the plugin.
				context.installBundle(plugin.toUri().toString()).start();
			} catch (final BundleException e) {
				throw new IOException("Unable to install plugin " + name + ": " + e.getMessage(), e);
			}
		}
		return new SimulationLaunchContext(extracted.root(), extracted.configuration(), extracted.experiments());
	}
}
