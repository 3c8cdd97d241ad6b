/*
 * Builds a .gamx playable model. dependencies sorts the plugins the models use into standard ones
 * and extra ones, and marks an extra plugin embeddable only when its file is a single jar. export
 * then writes package.properties, the optional image, every model and data file under workspace/,
 * and the chosen plugin jars under plugins/ into one ZIP through Archives.writeZip, reporting
 * progress on the monitor.
 */
package gama.export;

import gama.export.ExportModels.Experiment;
import gama.export.ExportModels.Models;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Writes a playable model package (.gamx), which the player opens. */
public final class SimulationPackageExporter {

	/**
	 * A model plugin that the models need. Standard ones come with every install; an extra one is
	 * embeddable when it is a single jar, and then goes into the package automatically.
	 */
	public record Dependency(String id, String version, boolean standard, boolean embeddable, boolean automatic,
			String reason, Path file) {}

	public static List<Dependency> dependencies(final Models models, final IProgressMonitor monitor) throws IOException {
		final var result = new ArrayList<Dependency>();
		for (final var bundle : models.plugins()) {
			// Checked before each plugin, so a cancel takes effect between plugins.
			Archives.checkCanceled(monitor);
			final var file = ExportModels.file(bundle);
			// A plugin whose file cannot be found or read fails the whole listing instead of being
			// skipped.
			if (file == null || !Files.isReadable(file))
				throw new IOException("Unable to find the file of plugin " + bundle.getSymbolicName());
			final var id = bundle.getSymbolicName();
			final var version = bundle.getVersion().toString();
			if (ExportModels.standard(bundle)) {
				result.add(new Dependency(id, version, true, false, false, "Part of the standard install", file));
			} else {
				// For an extra plugin, embeddable and automatic take the same value: a single jar
				// is both embeddable and chosen by default, while a folder is neither.
				final boolean jar = ExportModels.singleJar(file);
				result.add(new Dependency(id, version, false, jar, jar, jar
						? "Extra plugin used by the models; its jar is included in the playable model"
						: "Extra plugin installed as a folder, not as a single jar: it cannot be included", file));
			}
		}
		return result;
	}

	/** Writes the package with the chosen experiments; a cancelled or failed export leaves no file. */
	public static void export(final Models models, final List<Experiment> choices, final LauncherConfiguration launcher,
			final String id, final String version, final List<Path> embeddedPlugins, final Path target,
			final IProgressMonitor monitor) throws IOException, CoreException {
		// The total work counts each model, each data file and each plugin, plus one more; with 3
		// models, 2 data files and 1 plugin it is 7.
		monitor.beginTask("Exporting playable model", models.models().size() + models.dataFiles().size() + embeddedPlugins.size() + 1);
		// A null or blank image means no image. The entry name is then empty, which
		// Extracted.configuration reads as no image.
		final var image = launcher.image() == null || launcher.image().isBlank() ? null : Path.of(launcher.image());
		// The entry keeps only the source file's extension, so a chosen /pictures/cover.png is
		// stored as image.png.
		final var imageEntry = image == null ? "" : "image" + extension(image);
		final var properties = SimulationPackage.describe(launcher, launcher.startupExperiment(), imageEntry,
				choices.stream().map(choice -> choice.launcherSelection(true)).toList());
		properties.setProperty("id", id);
		properties.setProperty("version", version);
		for (var i = 0; i < embeddedPlugins.size(); i++)
			properties.setProperty("plugin." + i, "plugins/" + embeddedPlugins.get(i).getFileName());
		Archives.writeZip(target, zip -> {
			// package.properties is the first entry; store writes straight into the open ZIP
			// entry.
			zip.putNextEntry(new ZipEntry(SimulationPackage.PROPERTIES));
			properties.store(zip, "Playable model");
			if (image != null) Archives.add(zip, imageEntry, image, monitor);
			// Models come first in insertion order, and a data file that is also a model is added
			// only once.
			final var files = new LinkedHashSet<IFile>(models.models());
			files.addAll(models.dataFiles());
			for (final var file : files)
				Archives.add(zip, "workspace" + file.getFullPath(), file.getLocation().toFile().toPath(), monitor);
			for (final var plugin : embeddedPlugins) Archives.add(zip, "plugins/" + plugin.getFileName(), plugin, monitor);
		});
		monitor.done();
	}

	private static String extension(final Path file) {
		final var name = file.getFileName().toString();
		// The extension is taken from the last dot: a.b.png gives .png, and a name without a dot
		// gives an empty string.
		return name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
	}

	private SimulationPackageExporter() {}
}
