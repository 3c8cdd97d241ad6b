/*
 * Opens a .gamx in a separate player process. open first reads the package's plugin list from the
 * ZIP and asks before running plugins. It then extracts the package into a new temporary folder,
 * gives that folder a configuration area seeded with this install's config.ini, and relaunches the
 * current Java command with its product, splash, workspace and configuration replaced.
 * awaitStartup then polls the content folder until player.ready appears.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.FrameworkUtil;

/**
 * Plays a .gamx: extracts it into a fresh content folder, then starts the player as a second
 * process of this install, as the player product with its splash, and with the content folder's own
 * workspace and configuration area.
 */
public final class SimulationPackageOpening {

	/** A started player and the content folder it runs. */
	public record Launch(Process process, Path contentRoot) {}

	/** The started player, or null when nothing starts because the user declined to run its plugins. */
	public static Launch open(final Shell shell, final Path gamx) throws IOException, InterruptedException {
		// The plugin list is read from the ZIP before extraction, so a declined question leaves
		// nothing on disk.
		final var plugins = SimulationPackage.list(SimulationPackage.read(gamx), "plugin");
		if (!plugins.isEmpty() && !MessageDialog.openQuestion(shell, "Run playable model with plugins",
				"This playable model carries plugins, which run Java code with your permissions:\n"
						+ String.join("\n", plugins) + "\n\nRun it only if you trust its author. Run it?"))
			return null;
		final var content = Files.createTempDirectory("gama-package");
		try {
			// The extraction is given a check of this thread's interrupt flag as its stop
			// condition.
			Archives.extract(gamx, content, () -> Thread.currentThread().isInterrupted());
			// Opened only to fail early when the extracted folder has no package.properties; the
			// result is not used.
			SimulationPackage.Extracted.open(content);
			final var configuration = Files.createDirectories(content.resolve(".configuration"));
			final var config = Path.of(Platform.getConfigurationLocation().getURL().getPath()).resolve("config.ini");
			// Without a config.ini in this install's configuration area, the player's
			// configuration area starts empty.
			if (Files.exists(config)) Files.copy(config, configuration.resolve("config.ini"));
			final var info = ProcessHandle.current().info();
			final var command = new ArrayList<String>();
			// The first element of the command is the executable of this very process.
			command.add(info.command().orElseThrow(() -> new IOException("Unable to find this program's command")));
			final var arguments = info.arguments().orElseThrow(() -> new IOException("Unable to read this program's arguments"));
			for (var i = 0; i < arguments.length; i++) {
				switch (arguments[i]) {
					// These options and their values (i++ skips each value) are dropped, because
					// the player gets its own ones below. -nosplash is dropped so that the
					// player's splash shows.
					case "-configuration", "-data", "-application", "-product", "-showsplash" -> i++;
					case "-nosplash" -> {}
					// The content folder goes in as a system property before -jar, so the JVM
					// reads it. The launcher jar is kept, and the player's options follow it. For
					// example, java -Xmx2g -jar launcher.jar -data ws becomes java -Xmx2g
					// -Dgama.package.content=<folder> -jar launcher.jar -configuration
					// <folder>/.configuration -data <folder>/workspace -product
					// gama.ui.export.product -showsplash <splash.bmp path>.
					case "-jar" -> command.addAll(List.of("-Dgama.package.content=" + content, "-jar", arguments[++i],
							"-configuration", configuration.toString(), "-data", content.resolve("workspace").toString(),
							"-product", "gama.ui.export.product", "-showsplash", FileLocator.toFileURL(
									FrameworkUtil.getBundle(SimulationPackageOpening.class).getEntry("splash.bmp")).getPath()));
					default -> command.add(arguments[i]);
				}
			}
			// inheritIO sends the player's output to this process's console.
			return new Launch(new ProcessBuilder(command).inheritIO().start(), content);
		} catch (IOException | RuntimeException e) {
			// On failure the temporary folder is deleted before the exception is rethrown, so a
			// failed open leaves no extracted copy.
			ProjectArchive.delete(content);
			throw e;
		}
	}

	/** Returns once the player has written player.ready; an IOException when it ends first. */
	public static void awaitStartup(final Launch launch) throws IOException, InterruptedException {
		final var ready = launch.contentRoot().resolve("player.ready");
		while (!Files.exists(ready)) {
			// Checked every 200 ms, so a player that exits without writing the file gives its exit
			// code instead of an endless wait.
			if (!launch.process().isAlive())
				throw new IOException("The player ended before it started, with exit code " + launch.process().exitValue());
			Thread.sleep(200);
		}
	}

	private SimulationPackageOpening() {}
}
