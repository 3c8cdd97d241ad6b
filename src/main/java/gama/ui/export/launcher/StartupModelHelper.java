/*
 * Keeps the player's single state: the launch context of the package it runs and a snapshot of its
 * input files. initialize copies every file under the content root, except the player's own, into
 * a temporary folder and records each file's size and modification time. artifacts compares the
 * tree with that record, so saveSimulationArtifacts can zip what experiments added or changed, and
 * discardSimulationArtifacts can delete additions and restore inputs from the copies. initialize
 * must run before the getters, launch or getPresentation are used.
 */
package gama.ui.export.launcher;

import gama.api.GAMA;
import gama.export.Archives;
import gama.export.LauncherConfiguration;
import gama.export.ProjectArchive;
import gama.export.SimulationLaunchContext;
import gama.export.SimulationPackage;
import gama.ui.shared.utils.LaunchPresentation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * State of the player: the package it runs, and the inputs it had before any experiment ran, so
 * that the data an experiment produced can be saved and the inputs put back.
 */
public final class StartupModelHelper {

	/**
	 * The one instance of the player, shared by StartupSplash and the code that launches
	 * experiments.
	 */
	private static final StartupModelHelper INSTANCE = new StartupModelHelper();

	/** Size and time of an input file, and where its copy is kept. */
	private record Input(long size, FileTime time, Path copy) {}

	private SimulationLaunchContext context;
	/**
	 * Keyed by path relative to the content root, so artifacts must relativize files the same way
	 * to find them.
	 */
	private final Map<Path, Input> inputs = new HashMap<>();
	/**
	 * Temporary folder of the input copies; null before initialize and after
	 * releaseOriginalInputs.
	 */
	private Path copies;
	/** Set once the startup experiment of a start without Home has been launched. */
	private boolean startupLaunched;

	public static StartupModelHelper getInstance() { return INSTANCE; }

	/** Records the inputs of the package; false when it has no experiment to run. */
	public boolean initialize(final SimulationLaunchContext launchContext) throws IOException {
		context = launchContext;
		// Reset so that a package initialized again opens as its configuration says.
		startupLaunched = false;
		// A previous snapshot is removed first, so a second initialize does not mix records from
		// two packages.
		releaseOriginalInputs();
		copies = Files.createTempDirectory("gama-player-inputs");
		for (final var file : files()) {
			final var relative = context.contentRoot().relativize(file);
			final var copy = copies.resolve(relative.toString());
			Files.createDirectories(copy.getParent());
			// COPY_ATTRIBUTES keeps the modification time on the copy, so an input restored from
			// it matches its record again and no longer counts as changed.
			Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES);
			inputs.put(relative, new Input(Files.size(file), Files.getLastModifiedTime(file), copy));
		}
		// The snapshot is taken even when the package lists no experiment.
		return !context.experiments().isEmpty();
	}

	/** Without a package: the standalone install's own launcher configuration. */
	public boolean initialize() throws IOException {
		// The install's own folder is opened as an extracted package, so its plugins are installed
		// the same way as a package's.
		return initialize(SimulationLaunchContext.fromPackage(
				SimulationPackage.Extracted.open(ProjectArchive.install())));
	}

	public Path getContentRoot() { return context.contentRoot(); }

	public LauncherConfiguration getConfiguration() { return context.configuration(); }

	public List<String> getSelections() { return context.experiments(); }

	public LaunchPresentation.Presentation getPresentation() {
		final var configuration = getConfiguration();
		return new LaunchPresentation.Presentation(configuration.title(), configuration.description(),
				configuration.image(), getSelections());
	}

	/** True when the package opens on its Home, or once its startup experiment has been launched. */
	public boolean isHomeVisibleAtStartup() { return getConfiguration().showHome() || startupLaunched; }

	/** Runs the experiment of a key such as name@project/models/a.gaml. */
	public void launch(final String key) {
		final int at = key.indexOf('@');
		// Only keys that the package lists can run, and a key without @ is refused.
		if (at < 0 || !getSelections().contains(key)) throw new IllegalArgumentException("Unknown experiment: " + key);
		// For example, run@proj/models/a.gaml resolves to <root>/workspace/proj/models/a.gaml and
		// runs the experiment named run.
		final var model = getContentRoot().resolve("workspace").resolve(key.substring(at + 1)).normalize();
		// A path that normalizes to a place outside the content root, as with ../.., is refused,
		// as is a model file that does not exist.
		if (!model.startsWith(getContentRoot()) || !Files.isRegularFile(model))
			throw new IllegalArgumentException("Unable to find the model of " + key);
		GAMA.runGuiExperiment(key.substring(0, at), model.toString());
	}

	public void launchDefaultExperiment() {
		final var startup = getConfiguration().startupExperiment();
		// A blank startup experiment falls back to the first listed key. With no key at all,
		// getFirst throws, which is the case where initialize returned false.
		launch(startup.isBlank() ? getSelections().getFirst() : startup);
		// Set only after launch returns, so a refused key leaves Home hidden when showHome is
		// false.
		startupLaunched = true;
	}

	/** Files under the content root, but the player's own. */
	private List<Path> files() throws IOException {
		final var root = context.contentRoot();
		try (var walk = Files.walk(root)) {
			return walk.filter(Files::isRegularFile).filter(file -> {
				// Backslashes become slashes, so the exclusions below also match on Windows.
				final var relative = root.relativize(file).toString().replace('\\', '/');
				// player.ready, the configuration area and the workspace metadata are kept out, so
				// they count neither as inputs nor as artifacts.
				return !relative.equals("player.ready") && !relative.startsWith(".configuration/")
						&& !relative.startsWith("workspace/.metadata/");
			}).toList();
		}
	}

	private static boolean changed(final Input input, final Path file) throws IOException {
		// A file counts as changed when either its size or its modification time differs from the
		// record.
		return input.size() != Files.size(file) || !input.time().equals(Files.getLastModifiedTime(file));
	}

	/** The files added or changed since the inputs were recorded, relative to the content root. */
	private List<Path> artifacts() throws IOException {
		final var result = new ArrayList<Path>();
		for (final var file : files()) {
			final var relative = getContentRoot().relativize(file);
			final var input = inputs.get(relative);
			// A file counts as an artifact when it is new or changed; a deleted input does not
			// appear here.
			if (input == null || changed(input, file)) result.add(relative);
		}
		return result;
	}

	public boolean areThereAnyArtifactsToSave() throws IOException {
		// Answers false before initialize instead of failing.
		return context != null && !artifacts().isEmpty();
	}

	/** Writes the added and changed files into the ZIP; a cancelled or failed save leaves no ZIP. */
	public void saveSimulationArtifacts(final Path zip, final IProgressMonitor monitor) throws IOException {
		final var artifacts = artifacts();
		monitor.beginTask("Saving experiment data", artifacts.size());
		try {
			Archives.writeZip(zip, output -> {
				for (final var artifact : artifacts)
					Archives.add(output, artifact.toString().replace('\\', '/'), getContentRoot().resolve(artifact), monitor);
			});
		} finally {
			// Done in finally, so the monitor is finished even when writing fails.
			monitor.done();
		}
	}

	/** Deletes the added files and puts back the inputs that changed or went. */
	public void discardSimulationArtifacts() throws IOException {
		if (context == null) return;
		// Only added files are deleted here; changed inputs are overwritten in the loop below.
		for (final var artifact : artifacts())
			if (!inputs.containsKey(artifact)) Files.delete(getContentRoot().resolve(artifact));
		for (final var entry : inputs.entrySet()) {
			final var file = getContentRoot().resolve(entry.getKey());
			final var input = entry.getValue();
			// Missing or changed inputs are copied back with their attributes, so they match their
			// record again; unchanged inputs are left as they are.
			if (!Files.isRegularFile(file) || changed(input, file)) {
				Files.createDirectories(file.getParent());
				Files.copy(input.copy(), file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/** Deletes the copy of the inputs. */
	public void releaseOriginalInputs() throws IOException {
		if (copies != null) ProjectArchive.delete(copies);
		copies = null;
		inputs.clear();
	}

	private StartupModelHelper() {}
}
