/*
 * Finds what a set of GAML models needs by scanning their text with regular expressions rather
 * than a parser. code blanks out comments so that only live text is searched. discover walks the
 * imports breadth-first from the root models, taking experiments from the roots only, data files
 * from quoted file-like literals, and plugins whose GAML-Keywords header names a word found in the
 * code. The first root also gives the default title, from its model declaration, and the default
 * description, from its leading comment. The remaining helpers locate plugin files and tell
 * whether a plugin came with the install.
 */
package gama.export;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.OperationCanceledException;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Reads models the way the exports need them: their experiments, the models they import, the
 * data files they name and the model plugins whose keywords they use.
 */
public final class ExportModels {

	/** An experiment declared by a model. */
	public record Experiment(String name, IFile model) {

		/** The name, followed by the model's name when several models are exported. */
		public String label(final boolean qualified) {
			// For the experiment main in /p/models/a.gaml, a qualified label is main (a).
			return qualified ? name + " (" + model.getFullPath().removeFileExtension().lastSegment() + ")" : name;
		}

		/** The model's full workspace path, such as /project/models/a.gaml. */
		public String modelPath() { return model.getFullPath().toString(); }

		/** The name alone for the default model; name@project/models/a.gaml when every model is exported. */
		public String launcherSelection(final boolean all) {
			// substring(1) drops the leading slash: main in /p/models/a.gaml gives
			// main@p/models/a.gaml.
			return all ? name + "@" + modelPath().substring(1) : name;
		}
	}

	/** What the given models need: roots are the given models, models adds the ones they import. */
	public record Models(List<IFile> roots, List<IFile> models, List<Experiment> experiments, String defaultTitle,
			String defaultDescription, List<Bundle> plugins, List<IProject> projects, List<IFile> dataFiles) {}

	private static final Pattern CODE =
			Pattern.compile("(\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*')|//[^\\n]*|/\\*(?s:.*?)\\*/");
	/**
	 * Exactly one of groups 1, 2 and 3 is set: a double-quoted name, a single-quoted name or a
	 * bare name.
	 */
	private static final Pattern EXPERIMENT = Pattern.compile("\\bexperiment\\s+(?:\"([^\"]+)\"|'([^']+)'|(\\w+))");
	private static final Pattern IMPORT = Pattern.compile("\\bimport\\s+[\"']([^\"']+)[\"']");
	/**
	 * A quoted token without whitespace that ends in a dot and a one- to six-character extension
	 * starting with a letter, such as 'data/roads.shp'; import paths match as well, and discover
	 * skips them.
	 */
	private static final Pattern LITERAL = Pattern.compile("[\"']([^\"'\\s]+\\.[A-Za-z][A-Za-z0-9]{0,5})[\"']");
	/**
	 * MULTILINE lets ^ match at each line start; only the first model declaration is used.
	 */
	private static final Pattern MODEL = Pattern.compile("^\\s*model\\s+(\\w+)", Pattern.MULTILINE);
	/**
	 * Run on the raw text, since it reads the comment itself: either a block comment, group 1, or
	 * a run of consecutive line comments, group 2, as long as only whitespace comes before it.
	 */
	private static final Pattern LEADING_COMMENT = Pattern.compile("^\\s*(?:/\\*(?s:(.*?))\\*/|((?://[^\\n]*\\n?\\s*)+))");

	/** The model files under a folder or project, in path order. */
	public static List<IFile> modelFiles(final IContainer container) throws CoreException {
		final var files = new ArrayList<IFile>();
		container.accept(resource -> {
			// The extension test ignores case; returning true lets the visitor descend into every
			// folder.
			if (resource instanceof IFile file && "gaml".equalsIgnoreCase(file.getFileExtension())) files.add(file);
			return true;
		});
		// Sorting by full path makes the result independent of the visit order.
		files.sort((a, b) -> a.getFullPath().toString().compareTo(b.getFullPath().toString()));
		return files;
	}

	/**
	 * Follows the imports of the models. When data files are missing, proceedWithMissingFiles is
	 * given their paths, and discovery stops with an OperationCanceledException unless it returns true.
	 */
	public static Models discover(final List<IFile> roots, final Predicate<List<String>> proceedWithMissingFiles)
			throws IOException, CoreException {
		if (roots.isEmpty()) throw new IOException("Unable to find a model to export");
		// Insertion-ordered sets keep the first-seen order and drop duplicates.
		final var models = new LinkedHashSet<IFile>();
		final var dataFiles = new LinkedHashSet<IFile>();
		final var missing = new LinkedHashSet<String>();
		final var plugins = new LinkedHashSet<Bundle>();
		final var experiments = new ArrayList<Experiment>();
		// A work list: removeFirst makes the walk breadth-first from the roots.
		final var pending = new ArrayList<>(roots);
		while (!pending.isEmpty()) {
			final var model = pending.removeFirst();
			// A model already seen is skipped before any other check, so an import cycle ends and
			// a model imported twice is scanned once.
			if (!models.add(model)) continue;
			if (!model.exists()) throw new IOException("Unable to find the model " + model.getFullPath());
			// Everything below searches the blanked code, so names inside comments are ignored
			// while string literals stay searchable.
			final var code = code(read(model));
			plugins.addAll(neededPlugins(code));
			final var imports = new LinkedHashSet<String>();
			var matcher = IMPORT.matcher(code);
			while (matcher.find()) {
				// This model's import paths are kept so that the literal scan below does not also
				// count them as data files.
				imports.add(matcher.group(1));
				final var imported = resolve(model, matcher.group(1));
				if (imported == null || !imported.exists())
					throw new IOException("Unable to find the model " + matcher.group(1) + " imported by " + model.getFullPath());
				pending.add(imported);
			}
			// Only root models contribute experiments; imported models add code, data and plugins
			// but no launch choices.
			if (roots.contains(model)) {
				matcher = EXPERIMENT.matcher(code);
				while (matcher.find()) experiments.add(new Experiment(
						matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3), model));
			}
			matcher = LITERAL.matcher(code);
			while (matcher.find()) {
				if (imports.contains(matcher.group(1))) continue;
				final var file = resolve(model, matcher.group(1));
				// A path too short to name a file in a project is reported as written; any other
				// path is reported by its workspace path.
				if (file != null && file.exists()) dataFiles.add(file);
				else missing.add(file == null ? matcher.group(1) : file.getFullPath().toString());
			}
		}
		// The predicate sees every missing path at once, after the whole walk; a false answer
		// aborts before the result is built.
		if (!missing.isEmpty() && !proceedWithMissingFiles.test(List.copyOf(missing))) throw new OperationCanceledException();
		final var first = roots.getFirst();
		// The raw text feeds the comment matcher and the blanked code feeds the model name, so a
		// commented-out model line is not used as the title.
		final var text = read(first);
		final var name = MODEL.matcher(code(text));
		final var comment = LEADING_COMMENT.matcher(text);
		final var projects = new LinkedHashSet<IProject>();
		models.forEach(model -> projects.add(model.getProject()));
		dataFiles.forEach(file -> projects.add(file.getProject()));
		// Without a model declaration, the title is the first root's file name without its
		// extension.
		return new Models(List.copyOf(roots), List.copyOf(models), experiments,
				name.find() ? name.group(1) : first.getFullPath().removeFileExtension().lastSegment(),
				comment.find() ? commentText(comment.group(1) != null ? comment.group(1) : comment.group(2)) : "",
				List.copyOf(plugins), List.copyOf(projects), List.copyOf(dataFiles));
	}

	/** The text of a comment without its markers, line by line. */
	private static String commentText(final String comment) {
		// Each line is stripped, loses one leading run of slashes or asterisks and one space, and
		// is stripped again: ' * Roads model' becomes 'Roads model'. The lines are joined again
		// with newlines.
		return Arrays.stream(comment.split("\\R")).map(line -> line.strip().replaceFirst("^(//+|\\*+)\\s?", "").strip())
				.reduce((a, b) -> a + "\n" + b).orElse("").strip();
	}

	/** The model's text with its comments blanked out and its string literals kept. */
	static String code(final String text) {
		final Matcher matcher = CODE.matcher(text);
		final var result = new StringBuilder();
		// quoteReplacement keeps $ and backslashes inside literals from being read as group
		// references; each comment becomes one space so the tokens on either side stay apart.
		while (matcher.find())
			matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) != null ? matcher.group(1) : " "));
		return matcher.appendTail(result).toString();
	}

	static String read(final IFile file) throws IOException, CoreException {
		// The file is read from its location on disk, in the charset that the workspace reports
		// for it.
		return Files.readString(file.getLocation().toFile().toPath(), Charset.forName(file.getCharset()));
	}

	/** A path relative to the model's folder or, with a leading slash, to the workspace. */
	private static IFile resolve(final IFile model, final String path) {
		// A leading slash makes the path workspace-absolute; otherwise it hangs off the model's
		// folder, so data/x.csv in /p/models/a.gaml gives /p/models/data/x.csv.
		final var resolved = path.startsWith("/") ? new org.eclipse.core.runtime.Path(path)
				: model.getParent().getFullPath().append(path);
		// A path of fewer than two segments cannot name a file inside a project, so it gives null.
		return resolved.segmentCount() < 2 ? null : ResourcesPlugin.getWorkspace().getRoot().getFile(resolved);
	}

	/** The installed model plugins, bundles whose manifest lists GAML keywords, that the code uses. */
	static Set<Bundle> neededPlugins(final String code) {
		final var needed = new LinkedHashSet<Bundle>();
		// Every bundle of the running framework is checked on each call; getHeaders with an empty
		// locale gives the raw, untranslated header values.
		for (final var bundle : FrameworkUtil.getBundle(ExportModels.class).getBundleContext().getBundles()) {
			final var keywords = bundle.getHeaders("").get("GAML-Keywords");
			// A keyword counts only as a whole word: graph matches graph g but not graphics or
			// graph_x. Empty keywords, such as one after a trailing comma, are skipped.
			if (keywords != null && Arrays.stream(keywords.split(",")).map(String::strip)
					.anyMatch(keyword -> !keyword.isEmpty() && Pattern.compile("\\b" + Pattern.quote(keyword) + "\\b").matcher(code).find()))
				needed.add(bundle);
		}
		return needed;
	}

	/** The plugins used by any model file of the project. */
	static Set<Bundle> neededPlugins(final IProject project) throws IOException, CoreException {
		final var needed = new LinkedHashSet<Bundle>();
		// The union over every model file of the project, imported or not.
		for (final var model : modelFiles(project)) needed.addAll(neededPlugins(code(read(model))));
		return needed;
	}

	/** The plugin's file or folder, null when it cannot be found. */
	static Path file(final Bundle bundle) {
		// getBundleFileLocation gives an Optional, which is empty when the plugin's location is
		// unknown.
		return FileLocator.getBundleFileLocation(bundle).map(File::toPath).orElse(null);
	}

	/** Whether the plugin file is a single jar, which can travel in an archive. */
	static boolean singleJar(final Path file) {
		// Plugins installed as folders fail this test.
		return Files.isRegularFile(file) && file.toString().endsWith(".jar");
	}

	/** Standard plugins are part of the install, under its plugins folder; others are extra. */
	static boolean standard(final Bundle bundle) {
		final var file = file(bundle);
		// Both sides are normalized, so a path with .. in it is compared element by element.
		return file != null && file.toAbsolutePath().normalize().startsWith(ProjectArchive.install().resolve("plugins").normalize());
	}

	private ExportModels() {}
}
