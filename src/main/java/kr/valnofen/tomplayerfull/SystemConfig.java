/*
 * Persists seven player settings in one private SharedPreferences file, with no copy kept in
 * memory. Each getter reads the store again and falls back to its own default, and each setter
 * writes one key with a synchronous commit. init must run before any getter or setter, because
 * getPrefs dereferences the static context that only init sets.
 */
package kr.valnofen.tomplayerfull;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings store kept in SharedPreferences, so the values survive a restart of the app.
 * The application context comes from init(), which BaseActivity and the playback service call
 * in onCreate; getInstance() then needs no Context.
 */
public class SystemConfig {
	private static final String PREF_NAME					= "SystemConfig";

	private static final String KEY_REMOTE					= "remote_control";
	private static final String KEY_EJECT					= "eject_control";
	private static final String KEY_INJECT					= "inject_control";
	private static final String KEY_SCREEN_LOCK				= "screen_lock";
	private static final String KEY_EQ_ON					= "equalizer_on";
	private static final String KEY_EQ_TYPE					= "equalizer_type";
	private static final String KEY_EQ_PROGRESS				= "equalizer_progress";

	/**
	 * Created eagerly at class load; the object holds no state of its own, so every value lives in
	 * the preferences file.
	 */
	private static SystemConfig m_oInstance					= new SystemConfig();
	/**
	 * Null until init runs, so a getter or setter called earlier fails with a NullPointerException
	 * inside getPrefs.
	 */
	private static Context m_oContext						= null;

	private SystemConfig() {}

	/**
	 * Keeps the application context (the same one on every call within a process).
	 */
	public static void init(Context context) {
		m_oContext = context.getApplicationContext();
	}

	public static SystemConfig getInstance() {
		return m_oInstance;
	}

	private SharedPreferences getPrefs() {
		// Asked for on every access instead of cached, so all reads and writes go to the same
		// named file.
		return m_oContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private void putBoolean(String key, boolean value) {
		// commit returns only after the write, so a getter called right afterwards sees the new
		// value.
		getPrefs().edit().putBoolean(key, value).commit();
	}

	private void putString(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	public boolean IsRemoteControl() {
		// Remote and eject control count as on until first stored; inject, screen lock and the
		// equalizer count as off.
		return getPrefs().getBoolean(KEY_REMOTE, true);
	}

	public void setRemoteControl(boolean on) {
		putBoolean(KEY_REMOTE, on);
	}

	public boolean IsEjectControl() {
		return getPrefs().getBoolean(KEY_EJECT, true);
	}

	public void setEjectControl(boolean on) {
		putBoolean(KEY_EJECT, on);
	}

	public boolean IsInjectControl() {
		return getPrefs().getBoolean(KEY_INJECT, false);
	}

	public void setInjectControl(boolean on) {
		putBoolean(KEY_INJECT, on);
	}

	public boolean IsScreenLock() {
		return getPrefs().getBoolean(KEY_SCREEN_LOCK, false);
	}

	public void setScreenLock(boolean on) {
		putBoolean(KEY_SCREEN_LOCK, on);
	}

	public boolean IsEqualizerOn() {
		return getPrefs().getBoolean(KEY_EQ_ON, false);
	}

	public void setEqualizerOn(boolean on) {
		putBoolean(KEY_EQ_ON, on);
	}

	public String getEqualizerType() {
		// The type is kept as a String; "0" is returned until a type has been stored.
		return getPrefs().getString(KEY_EQ_TYPE, "0");
	}

	public void setEqualizerType(String type) {
		putString(KEY_EQ_TYPE, type);
	}

	public String getEqualizerProgress() {
		// Null until a progress value has been stored, so callers must handle null.
		return getPrefs().getString(KEY_EQ_PROGRESS, null);
	}

	public void setEqualizerProgress(String progress) {
		putString(KEY_EQ_PROGRESS, progress);
	}
}
