package gama.export;

/** What the player shows at startup: the Home screen's texts and image, and the experiment to start. */
public record LauncherConfiguration(String title, String description, boolean showHome, String startupExperiment,
		String image) {}
