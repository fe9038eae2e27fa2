/*
 * Keeps a key-value settings file named <name>.properties in the SDK main directory from
 * AlContext.options(), with every key and value stored in the encoded form produced by
 * SdkPreference.encrypt. fromUnit creates the file if needed and loads it into memory. The get
 * overloads decode and parse values from that in-memory copy, put changes only the copy, and apply
 * writes the whole copy back to the file. Each instance method checks isReady first, so if the
 * file could not be created or was deleted, gets return the default and put and apply do nothing.
 */
package cn.m4399.operate.support.persist;

import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Encapsulate client settings, load and store them
 */
public class SdkProperties {
    private static final String EXTENSION = ".properties";

    private String path;
    private Properties properties;

    /**
     * For external just #fromUnit(String).
     */
    private SdkProperties() {
    }

    public static SdkProperties fromUnit(String name) {
        SdkProperties settings = new SdkProperties();
        // Appends the extension only when it is missing, so "cfg" and "cfg.properties" name the
        // same file.
        if (!name.endsWith(EXTENSION))
            name += EXTENSION;
        File file = new File(AlContext.options().mainDir(), name);
        // On failure properties and path stay null, so every call on the returned instance falls
        // back as isReady dictates.
        if (SdkFileIO.touchIfNeed(file)) {
            settings.properties = load(file);
            settings.path = file.getAbsolutePath();
        }
        return settings;
    }

    private boolean isReady() {
        return properties != null && !TextUtils.isEmpty(path)
                && new File(path).exists();
    }

    /**
     * Read the properties from the given file
     *
     * @param f
     *            The properties file
     * @return Properties that can be properly loaded from the input stream, or
     *         an empty Properties
     */
    public static Properties load(File f) {
        // On any failure the empty or partly filled Properties is returned rather than null.
        Properties p = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            p.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }

    /**
     * Store a list of key & value to the given file.
     *
     * @param f
     *            The target file that the data should be stored to.
     * @param p
     *            The data to store.
     */
    public static void store(File f, Properties p) {
        FileOutputStream fos = null;
        try {
            // Only an existing file is written; store never creates one. The stream overwrites the
            // file with the full property set, not just the changed keys.
            if (!f.exists()) {
                return;
            }
            fos = new FileOutputStream(f);
            p.store(fos, "");
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close FileOutputStream
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Integer get(String key, Integer def) {
        if (isReady() && properties.containsKey(SdkPreference.encrypt(key))) {
            String ret = SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
            // Stored text that does not parse as an int, such as "5.0" written by put(key, 5.0f),
            // gives def.
            try {
                return Integer.parseInt(ret);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public Long get(String key, Long def) {
        if (isReady() && properties.containsKey(SdkPreference.encrypt(key))) {
            String ret = SdkPreference.decrypt(properties.getProperty((SdkPreference.encrypt(key))));
            try {
                return Long.parseLong(ret);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public Float get(String key, Float def) {
        if (isReady() && properties.containsKey(SdkPreference.encrypt(key))) {
            String ret = SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
            try {
                return Float.parseFloat(ret);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public Boolean get(String key, Boolean def) {
        if (isReady() && properties.containsKey(SdkPreference.encrypt(key))) {
            String value = SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
            // Once the key exists the default is ignored. parseBoolean gives true only for "true"
            // in any letter case, so any other stored text gives false.
            return Boolean.parseBoolean(value);
        }
        return def;
    }

    public String get(String key, String def) {
        if (isReady() && properties.containsKey(SdkPreference.encrypt(key))) {
            return SdkPreference.decrypt(properties.getProperty(SdkPreference.encrypt(key)));
        }
        return def;
    }

    public SdkProperties put(String key, Object value) {
        if (isReady()) {
            // Every value is stored as its String.valueOf text, so put(key, 5) stores "5" encoded.
            // A null value stores "null", which get(key, 0) turns into the default but get(key,
            // "x") returns as the string "null".
            properties.put(SdkPreference.encrypt(key), SdkPreference.encrypt(String.valueOf(value)));
        }
        return this;
    }

    /**
     * Store these operations in file, just like commit.
     */
    public void apply() {
        // isReady already requires the file to exist. Changes made in memory reach disk only
        // through this call.
        if (isReady() && SdkFileIO.touchIfNeed(new File(path))) {
            store(new File(path), properties);
        }
    }
}
