// Stand-in for the host platform: the preferences that this plug-in reads.
package gama.api.utils.prefs;

public final class GamaPreferences {

	public static <T> Pref<T> create(final String key, final String title, final T value, final int type,
			final boolean editable) {
		// Title, type and editable are ignored here; the host's dialog uses them.
		return new Pref<>(key, value);
	}

	public static final class Modeling {
		public static final Pref<Boolean> EDITOR_SAVE = create("pref_editor_save_all", "Save all editors", true, 3, true);
		public static final Pref<Boolean> EDITOR_SAVE_ASK = create("pref_editor_ask_save", "Ask before saving", true, 3, true);
	}

	public static final class Interface {
		public static final Pref<Boolean> CORE_STARTUP_MODEL = create("pref_startup_model", "Open a startup model", false, 3, true);
	}

	private GamaPreferences() {}
}
