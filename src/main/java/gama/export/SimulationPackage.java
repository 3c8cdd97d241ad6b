/*
 * Reads and writes the package.properties description of a playable model. read takes it straight
 * from the .gamx ZIP. describe builds the launcher keys that the exporter stores, and list reads
 * back numbered keys such as experiment.0 and experiment.1. Extracted loads the same file from an
 * extracted folder and turns its keys into a launcher configuration, experiment keys and plugin
 * paths.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

/** A playable model package: its package.properties, read from the .gamx or from its extracted folder. */
public final class SimulationPackage {

	/**
	 * This is both the entry name at the root of the ZIP and the file name at the root of the
	 * extracted folder, so writer and readers must agree on it.
	 */
	static final String PROPERTIES = "package.properties";

	/** Reads the description of a .gamx without extracting it. */
	static Properties read(final Path gamx) throws IOException {
		try (var zip = new ZipFile(gamx.toFile())) {
			final var entry = zip.getEntry(PROPERTIES);
			// A ZIP without this entry is refused before anything is extracted.
			if (entry == null) throw new IOException("Not a playable model: " + gamx.getFileName() + " has no " + PROPERTIES);
			final var properties = new Properties();
			try (var input = zip.getInputStream(entry)) {
				properties.load(input);
			}
			return properties;
		}
	}

	/** The launcher's keys of package.properties: its texts, the startup experiment, the image's entry and the experiments. */
	static Properties describe(final LauncherConfiguration launcher, final String startup, final String image,
			final List<String> experiments) {
		final var properties = new Properties();
		properties.setProperty("title", launcher.title());
		properties.setProperty("description", launcher.description());
		properties.setProperty("showHome", String.valueOf(launcher.showHome()));
		properties.setProperty("startupExperiment", startup);
		properties.setProperty("image", image);
		// The keys are numbered from 0 with no gap, which list needs in order to read every one
		// back.
		for (var i = 0; i < experiments.size(); i++) properties.setProperty("experiment." + i, experiments.get(i));
		return properties;
	}

	/** The values of the numbered keys prefix.0, prefix.1, ... */
	static List<String> list(final Properties properties, final String prefix) {
		final var values = new ArrayList<String>();
		// The loop stops at the first missing index. With only experiment.0 and experiment.2
		// present, the result holds one value; with no such key, it is empty.
		for (var i = 0; properties.containsKey(prefix + "." + i); i++) values.add(properties.getProperty(prefix + "." + i));
		return values;
	}

	/** An extracted package: the folder that holds package.properties, the image, workspace/ and plugins/. */
	public record Extracted(Path root, Properties properties) {

		public static Extracted open(final Path folder) throws IOException {
			final var file = folder.resolve(PROPERTIES);
			if (!Files.isRegularFile(file)) throw new IOException("No playable model in " + folder);
			final var properties = new Properties();
			try (var input = Files.newInputStream(file)) {
				properties.load(input);
			}
			// The root is kept absolute and normalized, so paths resolved from it, such as the
			// model path that StartupModelHelper.launch checks with startsWith, compare in the
			// same form.
			return new Extracted(folder.toAbsolutePath().normalize(), properties);
		}

		public LauncherConfiguration configuration() {
			// The image key is relative to the root. When it is empty, the image stays empty
			// instead of resolving to the root folder itself.
			final var image = properties.getProperty("image", "");
			// Missing keys give empty texts and showHome true. parseBoolean reads any text other
			// than "true" (in any case) as false.
			return new LauncherConfiguration(properties.getProperty("title", ""), properties.getProperty("description", ""),
					Boolean.parseBoolean(properties.getProperty("showHome", "true")),
					properties.getProperty("startupExperiment", ""), image.isEmpty() ? "" : root.resolve(image).toString());
		}

		/** The experiment keys, such as name@project/models/a.gaml, in order. */
		public List<String> experiments() { return list(properties, "experiment"); }

		/** The embedded plugin jars. */
		public List<Path> plugins() throws IOException {
			final var plugins = new ArrayList<Path>();
			for (final var entry : list(properties, "plugin")) plugins.add(Archives.inside(root, entry));
			return plugins;
		}
	}

	private SimulationPackage() {}
}
