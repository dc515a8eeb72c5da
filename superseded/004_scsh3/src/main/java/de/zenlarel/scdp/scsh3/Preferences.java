/*
 * Keeps user settings in a single shared java.util.Properties loaded from ".scsh3config" in the
 * user's home directory. Typed getters and setters store every value as a string, and changes stay
 * in memory until save() rewrites the whole file.
 */
package de.zenlarel.scdp.scsh3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class Preferences {

	final static String prefsFilename = ".scsh3config";

	public final static String SHOW_LAUNCHER_AGAIN = "SHOW_LAUNCHER_AGAIN";

	static Preferences settings = null;
	Properties properties = null;

	/**
	 * Any read error, such as a missing file on first start, is swallowed and leaves the
	 * properties empty, so every getter returns its fallback.
	 */
	private Preferences() {
		properties = new Properties();

		try {
			File f = getFile();

			try (FileInputStream fis = new FileInputStream(f)) {
				properties.load(fis);
			}
		} catch(Exception e) {
		}
	}

	private static File getFile() {
		return new File(System.getProperty("user.home") + "/" + prefsFilename);
	}

	/**
	 * Created lazily on the first call; later calls return the same object, so all callers share
	 * one in-memory set of values.
	 */
	public static Preferences getPreferences() {
		if(settings == null)
			settings = new Preferences();

		return settings;
	}

	/**
	 * Errors while deleting, creating or writing the file are printed to stderr and not passed to
	 * the caller.
	 */
	public void save() {
		try {
			File f = getFile();
			f.delete();
			f.createNewFile();

			try (FileOutputStream fos = new FileOutputStream(f)) {
				properties.store(fos, "SCSH3 configuration file");
			}
		}catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public boolean hasPreference(String key) {
		return properties.getProperty(key) != null;
	}

	public String getStringPreference(String key, String fallback) {
		String ret = properties.getProperty(key);

		if(ret == null)
			ret = fallback;

		return ret;
	}

	/**
	 * A missing key yields an empty string here.
	 */
	public String getStringPreference(String key) {
		return getStringPreference(key, "");
	}


	public void setStringPreference(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * The fallback covers only a missing key; a stored value that is not a number makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getIntPreference(String key, int fallback) {
		int ret = fallback;

		String v = properties.getProperty(key);
		if(v != null)
			ret = Integer.parseInt(v);

		return ret;
	}

	public int getIntPreference(String key) {
		return getIntPreference(key, -1);
	}

	public void setIntPreference(String key, int value) {
		properties.setProperty(key, "" + value);
	}

	/**
	 * Only the exact text "true" counts as true; a missing key, "TRUE" or any other text gives
	 * false.
	 */
	public boolean getBooleanPreference(String key) {
		boolean ret = false;

		String v = properties.getProperty(key);
		if(v != null)
			if(v.equals("true"))
				ret = true;

		return ret;
	}

	public void setBooleanPreference(String key, boolean value) {
		properties.setProperty(key, value ? "true" : "false");
	}
}
