// Stand-in for the host platform: one preference, kept in Eclipse's instance preferences.
package gama.api.utils.prefs;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public final class Pref<T> {

	private static final IEclipsePreferences STORE = InstanceScope.INSTANCE.getNode("gama.preferences");

	private final String key;
	private final T initial;

	Pref(final String key, final T initial) {
		this.key = key;
		this.initial = initial;
	}

	@SuppressWarnings ("unchecked")
	public T getValue() {
		final String stored = STORE.get(key, null);
		if (stored == null) return initial;
		if (initial instanceof Boolean) return (T) Boolean.valueOf(stored);
		if (initial instanceof Integer) return (T) Integer.valueOf(stored);
		return (T) stored;
	}

	public Pref<T> set(final T value) {
		STORE.put(key, String.valueOf(value));
		return this;
	}

	public void save() {
		try {
			STORE.flush();
		} catch (final BackingStoreException e) {
			throw new IllegalStateException("Unable to save preference " + key, e);
		}
	}

	/** Hidden preferences are not shown in the host's preferences dialog. */
	public Pref<T> hidden() { return this; }
}
