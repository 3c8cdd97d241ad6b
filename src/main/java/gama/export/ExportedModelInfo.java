/*
 * Wraps the properties that SimulationPackage.read takes from a playable package and renders them
 * as the text of its Properties page; a missing key shows as empty.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/** The details of a playable model package, as its Properties page shows them. */
public record ExportedModelInfo(Properties properties) {

	public static ExportedModelInfo read(final Path gamx) throws IOException {
		return new ExportedModelInfo(SimulationPackage.read(gamx));
	}

	public String getDescription() {
		final var plugins = SimulationPackage.list(properties, "plugin");
		// Experiments and plugins each take one indented line; an empty plugin list reads none.
		return "Title: " + properties.getProperty("title", "") + "\nDescription: " + properties.getProperty("description", "")
				+ "\nId: " + properties.getProperty("id", "") + "\nVersion: " + properties.getProperty("version", "")
				+ "\nExperiments:\n  " + String.join("\n  ", SimulationPackage.list(properties, "experiment"))
				+ "\nEmbedded plugins: " + (plugins.isEmpty() ? "none" : "\n  " + String.join("\n  ", plugins));
	}
}
