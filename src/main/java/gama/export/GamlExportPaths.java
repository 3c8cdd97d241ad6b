/*
 * Rewrites the project names in quoted paths of model text in one regular-expression pass, leaving
 * all other text as it is.
 */
package gama.export;

import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Rewrites the project names that paths in model text name. */
public final class GamlExportPaths {

	/**
	 * Maps the project named by each path literal through renames: /Old/..., platform:/resource/Old/...
	 * and relative paths that climb out of the project (../ as many times as the file, at
	 * relativePath in project oldName, lies deep) and then name a project. Other text stays as it is.
	 */
	public static String renameProjects(final String source, final String oldName, final Path relativePath,
			final Map<String, String> renames) {
		// For a file at models/a.gaml, its two name elements give ../../, which climbs from its
		// folder through the project to the workspace root.
		final var climb = Pattern.quote("../".repeat(relativePath.getNameCount()));
		// Group 1 is the opening quote, group 2 the prefix and group 3 the first segment, which
		// must be followed by a slash or a quote: with Old renamed New, "/Old/data.csv" becomes
		// "/New/data.csv", while "/Older/x" is left alone.
		final var pattern = Pattern.compile("([\"'])(/|platform:/resource/|" + climb + ")([^/\"'\\\\]+)(?=[/\"'])");
		final Matcher matcher = pattern.matcher(source);
		final var result = new StringBuilder();
		while (matcher.find()) {
			// A name missing from renames is written back unchanged.
			final var renamed = renames.getOrDefault(matcher.group(3), matcher.group(3));
			matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + renamed));
		}
		return matcher.appendTail(result).toString();
	}

	private GamlExportPaths() {}
}
