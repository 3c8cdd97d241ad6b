/*
 * Checks that the contributions of the gama.ui.export bundle resolve at runtime. It walks every
 * extension the bundle declares, collects class and launcher attributes recursively, and loads
 * each named class through the bundle. It then asserts that a fixed list of command ids each has a
 * handler.
 */
package gama.ui.export.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.Test;

class PluginTest {

	/** Every class that plugin.xml names loads from the installed bundle, and every command has its handler. */
	@Test
	void contributionsLoad() throws Exception {
		final var bundle = Platform.getBundle("gama.ui.export");
		final var classes = new ArrayList<String>();
		for (final var extension : Platform.getExtensionRegistry().getExtensions("gama.ui.export"))
			for (final var element : extension.getConfigurationElements()) collect(element, classes);
		// Requiring more than 15 names keeps the loading loop from passing vacuously when the
		// extensions cannot be read; the message lists what was found.
		assertTrue(classes.size() > 15, classes::toString);
		// loadClass throws for a name that does not resolve, which fails the test; the name
		// comparison only confirms the class loaded under that name.
		for (final var name : classes) assertEquals(name, bundle.loadClass(name).getName());
		final var commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		for (final var id : new String[] { "gama.ui.export.model", "gama.ui.export.exportSelection", "gama.ui.export.openPackage",
				"gama.ui.export.playSelection", "gama.ui.export.exportProject", "gama.ui.export.importProject",
				"gama.ui.export.chooseProjectImport", "gama.ui.export.openHome", "gama.ui.export.saveArtifacts" })
			assertTrue(commands.getCommand(id).isHandled(), id);
	}

	private static void collect(final IConfigurationElement element, final ArrayList<String> classes) {
		// Both attributes hold class names; children are visited recursively so nested elements
		// are collected too.
		for (final var attribute : new String[] { "class", "launcher" })
			if (element.getAttribute(attribute) != null) classes.add(element.getAttribute(attribute));
		for (final var child : element.getChildren()) collect(child, classes);
	}
}
