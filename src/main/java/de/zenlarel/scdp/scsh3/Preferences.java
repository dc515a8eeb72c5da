package de.zenlarel.scdp.scsh3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Provides a preference store
 * 
 * This class saves and loads the various preferences a user can set.
 *
 */
public class Preferences {
    /**
     * Stored in the user's home directory.
     */
    static final String prefsFilename = ".scsh3config";
    
    // Name of some predefined preference items
    public static final String SHOW_LAUNCHER_AGAIN  = "SHOW_LAUNCHER_AGAIN";
    public static final String START_WEB_CLIENT     = "START_WEB_CLIENT";
    public static final String AUTO_CONNECT         = "AUTO_CONNECT";
    
    // Singleton object
    static Preferences settings = null;
    
    Properties  properties = null;
    
    /**
     * A missing or unreadable file leaves the properties empty, so every getter returns its
     * default.
     */
    private Preferences() {
        properties = new Properties();
        try {
            File file = getFile();
            try (FileInputStream fi = new FileInputStream(file)) {
                properties.load(fi);
            }
        } catch (Exception e) {}
    }
    
    /**
     * Returns the File object for the preferences file in the user's home directory.
     * 
     * @return File object
     */
    private static File getFile() {
        return new File(System.getProperty("user.home") + "/" + prefsFilename);
    }
    
    /**
     * Returns the singleton object.
     * @return the preferences object
     */
    public static Preferences getPreferences() {
        // Created on first use. The file is read only then, so later outside edits are not seen
        // until restart.
        if (settings == null) {
            settings = new Preferences();
        }
        return settings;
    }
    
    /**
     * Saves the preferences to the preferences file.
     */
    public void save() {
        try {
            File file = getFile();
            // The preferences are written to a new file, which then replaces the old one, so a
            // failed write keeps the saved preferences. Failures are printed rather than thrown,
            // so callers cannot tell whether saving worked.
            File newFile = new File(file.getPath() + ".new");
            try (FileOutputStream fo = new FileOutputStream(newFile)) {
                properties.store(fo, "SCSH3 configuration file");
            }
            Files.move(newFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }        

    /**
     * Checks if preference with the named information is available.
     *
     * @param key   the key of the preference item
     * @return true if this preference item is set
     */
    public boolean hasPreference(String key) {
        // A key stored with an empty value still counts as set.
        return properties.getProperty(key) != null;
    }
    
    /**
     * Returns the named String preference.
     * 
     * @param key       the key of the preference item
     * @param defval    the default value
     * @return the value of the preference item or defval if not defined
     */
    public String getStringPreference(String key, String defval) {
        String val = properties.getProperty(key);
        return (val == null) ? defval : val;
    }
    
    /**
     * Returns the named String preference.
     *
     * @param key       the key of the preference item
     * @return the value of the preference item or the empty String if not defined
     */
    public String getStringPreference(String key) {
        return getStringPreference(key, "");
    }
    
    /**
     * Sets the preference item to the given value.
     * 
     * @param key   the key of the preference item
     * @param value the new value for the preference item
     */
    public void setStringPreference(String key, String value) {
        properties.setProperty(key, value);
    }
    
    /**
     * Returns the named integer preference.
     * 
     * @param key       the key of the preference item
     * @param defval    the default value
     * @return the value of the preference item 
     * @throws NumberFormatException if the value is not valid
     */
    public int getIntPreference(String key, int defval) {
        String val = properties.getProperty(key);
        if (val == null) {
            return defval;
        }
        // A stored non-numeric value throws NumberFormatException instead of returning the
        // default.
        return Integer.parseInt(val);
    }
    
    /**
     * Returns the named integer preference.
     *
     * @param key       the key of the preference item
     * @return the value of the preference item or -1 if not defined
     */
    public int getIntPreference(String key) {
        // A stored -1 cannot be told apart from a missing key.
        return getIntPreference(key, -1);
    }
    
    /**
     * Sets the preference item to the given value.
     * 
     * @param key   the key of the preference item
     * @param value the new value for the preference item
     */
    public void setIntPreference(String key, int value) {
        // Stored as decimal text, e.g. 42 becomes "42".
        properties.setProperty(key, "" + value);
    }
    
    /**
     * Returns the named boolean preference.
     * 
     * @param key       the key of the preference item
     * @return the value of the preference item 
     */
    public boolean getBooleanPreference(String key) {
        String val = properties.getProperty(key);
        // Only the exact lower-case "true" counts; "TRUE" or "yes" reads as false.
        return (val != null) && val.equals("true");
    }
    
    /**
     * Sets the preference item to the given value.
     * 
     * @param key   the key of the preference item
     * @param value the new value for the preference item
     */
    public void setBooleanPreference(String key, boolean value) {
        properties.setProperty(key, value ? "true" : "false");
    }
}
