/*
 * The builder is constructed from the export choices and then given a LauncherConfiguration, which
 * zip needs before it runs since it reads the image and the startup experiment from it. zip turns
 * every experiment selection into a name@model key and has SimulationPackage.describe build the
 * properties. It then streams that entry, the image, the plugin trees, the project trees, data
 * files outside those projects and, optionally, the running Java into one ZIP through
 * Archives.writeZip.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;

/**
 * Writes a standalone application as a ZIP: the plugins, the projects and data files, and the
 * launcher configuration that the player reads when it starts without a package. Its layout is
 * that of an extracted playable model, with the plugins under plugins/ and, on request, the JDK under jdk/.
 */
public final class GamaZipBuilder {

	private final List<Bundle> plugins;
	private final List<IProject> projects;
	private final String defaultModel;
	private final String selectedExperiments;
	private final List<IFile> dataFiles;
	private final boolean includeJdk;
	/**
	 * Set after construction through setLauncherConfiguration; zip needs it to be set.
	 */
	private LauncherConfiguration launcher;

	/**
	 * @param defaultModel the model path of experiments named alone, empty when each is name@model
	 * @param selectedExperiments the experiments, separated by #
	 * @param oneFile a single file: the ZIP is one already
	 */
	public GamaZipBuilder(final List<Bundle> plugins, final List<IProject> projects, final String defaultModel,
			final String selectedExperiments, final List<IFile> dataFiles, final boolean includeJdk, final boolean oneFile) {
		this.plugins = plugins;
		this.projects = projects;
		this.defaultModel = defaultModel;
		this.selectedExperiments = selectedExperiments;
		this.dataFiles = dataFiles;
		this.includeJdk = includeJdk;
	}

	public void setLauncherConfiguration(final LauncherConfiguration configuration) { launcher = configuration; }

	/** name@project/models/a.gaml for a selection of the launcher. */
	private String key(final String selection) {
		// With defaultModel /p/models/a.gaml, main becomes main@p/models/a.gaml, while
		// main@q/b.gaml and an empty selection are kept as they are; a selection without @ needs a
		// non-empty defaultModel.
		return selection.contains("@") || selection.isEmpty() ? selection : selection + "@" + defaultModel.substring(1);
	}

	public void zip(final String target, final IProgressMonitor monitor) throws IOException {
		// A blank image path means no image; otherwise the entry is image- followed by the file
		// name, such as image-logo.png.
		final var image = launcher.image().isBlank() ? null : Path.of(launcher.image());
		final var imageEntry = image == null ? "" : "image-" + image.getFileName();
		// An empty selectedExperiments splits into one empty string, which key keeps empty.
		final var properties = SimulationPackage.describe(launcher, key(launcher.startupExperiment()), imageEntry,
				Arrays.stream(selectedExperiments.split("#")).map(this::key).toList());
		// The total is unknown because the files are not counted in advance.
		monitor.beginTask("Exporting standalone application", IProgressMonitor.UNKNOWN);
		Archives.writeZip(Path.of(target), zip -> {
			// The properties entry comes first in the ZIP; the next putNextEntry closes it.
			zip.putNextEntry(new ZipEntry(SimulationPackage.PROPERTIES));
			properties.store(zip, "Standalone application");
			if (image != null) Archives.add(zip, imageEntry, image, monitor);
			for (final var plugin : plugins) tree(zip, "plugins/", ExportModels.file(plugin), monitor);
			for (final var project : projects) tree(zip, "workspace/", project.getLocation().toFile().toPath(), monitor);
			// Data files inside an exported project already travel with its tree; the others go
			// under workspace and their full path, such as workspace/q/data/x.csv.
			for (final var file : dataFiles)
				if (!projects.contains(file.getProject()))
					Archives.add(zip, "workspace" + file.getFullPath(), file.getLocation().toFile().toPath(), monitor);
			// The running VM's java.home is stored under jdk/.
			if (includeJdk) tree(zip, "", Path.of(System.getProperty("java.home")), monitor);
		});
		monitor.done();
	}

	/** Adds the file or folder under its own name below the prefix. */
	private static void tree(final ZipOutputStream zip, final String prefix, final Path source, final IProgressMonitor monitor)
			throws IOException {
		// An empty prefix is used only for the JDK, which is stored as jdk whatever its folder is
		// called; anything else keeps its own name below the prefix.
		final var name = prefix.isEmpty() ? "jdk" : prefix + source.getFileName();
		try (var walk = Files.walk(source)) {
			// Only regular files are added, so empty folders are dropped. For a single file,
			// relativize gives an empty path and the trailing slash is stripped, so a jar becomes
			// plugins/x.jar; a folder's files go under plugins/, the folder's name, then their own
			// relative path.
			for (final var file : walk.filter(Files::isRegularFile).toList())
				Archives.add(zip, (name + "/" + source.relativize(file)).replaceFirst("/$", ""), file, monitor);
		}
	}
}
