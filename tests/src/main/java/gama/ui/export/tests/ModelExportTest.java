/*
 * These tests cover the export of models: discovering a root model together with its imports and
 * data files, labelling experiments, asking about missing data files, and writing a playable .gamx
 * with its package.properties. They also check which model plugins a package needs, and which of
 * those it can embed. exportPackage is shared with ArtifactsTest, which plays the package it
 * builds. Every test recreates the demo project through Fixtures, and all projects are deleted
 * afterwards.
 */
package gama.ui.export.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.export.ExportModels;
import gama.export.LauncherConfiguration;
import gama.export.SimulationPackageExporter;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModelExportTest {

	@AfterEach
	void clean() throws Exception { Fixtures.deleteProjects(); }

	/** Exports the experiments of a.gaml, as ExportSimulation does, into a .gamx read back. */
	static Path exportPackage(final boolean showHome, final List<Path> plugins) throws Exception {
		final var project = Fixtures.project("demo");
		// Answering false to the missing-file question would cancel the discovery; this never
		// happens here, because the one data file that a.gaml reads exists.
		final var models = ExportModels.discover(List.of(project.getFile("models/a.gaml")), missing -> false);
		final var target = Files.createTempDirectory("gamx").resolve("traffic.gamx");
		// With showHome the launcher's preselected experiment is left empty; without it, "second
		// one@demo/models/a.gaml" is preselected.
		SimulationPackageExporter.export(models, models.experiments(), new LauncherConfiguration(models.defaultTitle(),
				models.defaultDescription(), showHome, showHome ? "" : "second one@demo/models/a.gaml", ""), "id.1", "1.0.0",
				plugins, target, new NullProgressMonitor());
		return target;
	}

	@Test
	void exportsPlayableModel() throws Exception {
		final var gamx = exportPackage(true, List.of());
		assertTrue(Fixtures.entries(gamx).containsAll(List.of("package.properties", "workspace/demo/models/a.gaml",
				"workspace/demo/models/b.gaml", "workspace/demo/includes/data.csv")));
		final var properties = new Properties();
		properties.load(new StringReader(Fixtures.read(gamx, "package.properties")));
		assertEquals("traffic", properties.getProperty("title"));
		// The doc comment of a.gaml loses its delimiters and its leading asterisk, and keeps the
		// line break between its two lines.
		assertEquals("Traffic model\nA model of cars.", properties.getProperty("description"));
		assertEquals("main@demo/models/a.gaml", properties.getProperty("experiment.0"));
		assertEquals("second one@demo/models/a.gaml", properties.getProperty("experiment.1"));
		// Only the two experiments of a.gaml are numbered; "other" in b.gaml is not listed, even
		// though b.gaml itself is packaged as an import.
		assertFalse(properties.containsKey("experiment.2"));
	}

	@Test
	void qualifiesLabelsWithSeveralRoots() throws Exception {
		final var project = Fixtures.project("demo");
		final var models = ExportModels.discover(ExportModels.modelFiles(project), missing -> false);
		// With both files as roots, a qualified label adds the file name without its extension,
		// e.g. "main (a)"; an unqualified one is the bare name, "main".
		assertEquals(List.of("main (a)", "second one (a)", "other (b)"),
				models.experiments().stream().map(experiment -> experiment.label(true)).toList());
		assertEquals("main", models.experiments().getFirst().label(false));
		assertEquals("other@demo/models/b.gaml", models.experiments().getLast().launcherSelection(true));
	}

	@Test
	void asksAboutMissingDataFiles() throws Exception {
		final var project = Fixtures.project("demo");
		final var model = Fixtures.write(project.getFile("models/c.gaml"), "model c\nimport \"a.gaml\"\nfile f <- file(\"../includes/none.csv\");");
		final var asked = new ArrayList<List<String>>();
		// The callback records the list it is given and then answers false, which must make
		// discover throw; one call is expected, with the workspace path of none.csv.
		assertThrows(OperationCanceledException.class, () -> ExportModels.discover(List.of(model), missing -> asked.add(missing) && false));
		assertEquals(List.of(List.of("/demo/includes/none.csv")), asked);
		final var models = ExportModels.discover(List.of(model), missing -> true);
		// When the question is answered true, the root comes first and its imports follow in
		// order, and only existing data files are kept.
		assertEquals(List.of(project.getFile("models/c.gaml"), project.getFile("models/a.gaml"), project.getFile("models/b.gaml")), models.models());
		assertEquals(List.of(project.getFile("includes/data.csv")), models.dataFiles());
	}

	@Test
	void embedsExtraJarPluginsAndReportsOthers() throws Exception {
		final var jar = Fixtures.plugin("test.model.plugin", "model_test_skill", true);
		final var folder = Fixtures.plugin("test.folder.plugin", "crowd_test_skill", false);
		try {
			final var project = Fixtures.project("demo");
			final var model = Fixtures.write(project.getFile("models/c.gaml"), "model c\nspecies car skills: [model_test_skill] {}\n");
			final var models = ExportModels.discover(List.of(model), missing -> false);
			final var dependency = SimulationPackageExporter.dependencies(models, new NullProgressMonitor()).getFirst();
			// The jar plugin's keyword is used by c.gaml, so it must be reported as non-standard,
			// embeddable and selected automatically.
			assertTrue(!dependency.standard() && dependency.embeddable() && dependency.automatic());
			SimulationPackageExporter.export(models, models.experiments(), new LauncherConfiguration("t", "", true, "", ""),
					"id", "1", List.of(dependency.file()), project.getLocation().toFile().toPath().resolve("c.gamx"), new NullProgressMonitor());
			// The embedded plugin keeps its jar file name under plugins/.
			assertTrue(Fixtures.entries(project.getLocation().toFile().toPath().resolve("c.gamx")).contains("plugins/test.model.plugin_1.2.3.jar"));
			Fixtures.write(model, "model c\nspecies people skills: [crowd_test_skill] {}\n");
			// A null monitor is accepted here; a folder plugin must get none of the three flags,
			// and its reason becomes the failure message.
			final var other = SimulationPackageExporter.dependencies(ExportModels.discover(List.of(model), missing -> false), null).getFirst();
			assertFalse(other.standard() || other.embeddable() || other.automatic(), other.reason());
		} finally {
			// Both bundles are uninstalled even when an assertion fails, so that their keywords do
			// not reach later tests.
			jar.uninstall();
			folder.uninstall();
		}
	}
}
