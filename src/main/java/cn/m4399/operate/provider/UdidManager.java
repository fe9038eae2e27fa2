/*
 * Supplies a 62-character device UDID, loading it from storage or generating a new one. getUdid()
 * caches the value in memory. CompositeUdidStore reads an old, read-only file on external storage
 * first, falls back to the preference copy, and copies the winner into preferences. Every value
 * read passes Udid.isValid, which recomputes the trailing checksum, so damaged or foreign values
 * count as missing. A generated UDID is written to preferences only; the external file is never
 * written.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.security.Sign;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The manager of UDID to access cache.
 *
 */
class UdidManager {
    /**
     * Combines the external and preference stores behind the UdidStore interface.
     */
    private final CompositeUdidStore udidStore = new CompositeUdidStore();
    /**
     * Empty until the first getUdid() call fills it.
     */
    private String udid = "";

    /**
     * Synchronized so two threads cannot both generate and save different UDIDs. After the first
     * call, the cached field is returned without touching storage.
     */
    @NonNull
    synchronized String getUdid() {
        if (TextUtils.isEmpty(udid)) {
            udid = udidStore.load();
            // Generate new random udid when no external or local udid existed.
            if (TextUtils.isEmpty(udid)) {
                udid = Udid.generate();
                // Save new udid to preference immediately.
                udidStore.save(udid);
            }
        }
        return udid;
    }

    private static class CompositeUdidStore implements UdidStore {
        private final ExternalUdidStore externalStore = new ExternalUdidStore();
        private final PreferenceUdidStore preferenceStore = new PreferenceUdidStore();

        @Override
        public void save(@NonNull String udid) {
            // clear() removes only the preference value and leaves the external store alone; the
            // new value is then written, so the net effect is an overwrite.
            clear();
            preferenceStore.save(udid);
        }

        @NonNull
        @Override
        public String load() {
            // Always read udid from external storage firstly.
            String udid = externalStore.load();
            // If external udid existed, save it to preference.
            String preference = preferenceStore.load();

            // Cases: a valid external value wins; otherwise a valid preference value is used; if
            // neither is valid, "" is returned and getUdid() generates a new UDID.
            if (!Udid.isValid(udid)) {
                udid = Udid.isValid(preference) ? preference : "";
            }

            // Sync local udid for once. If update failed, it will be updated next time.
            if (!udid.equals(preference)) {
                preferenceStore.save(udid);
            }

            return udid;
        }

        @Override
        public void clear() {
            preferenceStore.clear();
        }
    }

    /**
     * Udid template:
     * | step | char pos | description | algorithm |
     * | ---- | -------- | ----------- | ----------- |
     * | 1    | 1 ~ 14   | time stamp  | date("YmdHis") |
     * | 2    | 15 ~ 46  | local salt  | md5 { uuid } |
     * | 3    | 47 ~ 48  | constant    | "00" |
     * | 4    | 49 ~ 62  | check code  | substr(md5 { salt + prefix } , 1, 14)
     */
    private static class Udid {
        private static final String UDID_SALT = "cn.m4399.uuid";

        private static final int PREFIX_LENGTH = 48;
        private static final int CHECK_LENGTH = 14;
        private static final int UDID_LENGTH = 62;

        @NonNull
        private static String checksum(@NonNull String prefix) {
            // Takes the first CHECK_LENGTH (14) characters of the MD5 of the salt followed by the
            // prefix.
            return Sign.md5(UDID_SALT + prefix).substring(0, CHECK_LENGTH);
        }

        @NonNull
        public static String generate() {
            // Length check: 14 date digits, 32 characters from the MD5 of a random UUID and "00"
            // make the 48-character prefix; the 14-character checksum brings the total to 62.
            String udid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + Sign.md5(UUID.randomUUID().toString())
                    + "00";
            udid += checksum(udid);
            return udid;
        }

        public static boolean isValid(@Nullable String udid) {
            // Rejects null and any length other than 62, then compares the last 14 characters with
            // a checksum recomputed from the first 48. For example, a generated value with one
            // prefix character changed fails.
            if (udid == null || udid.length() != UDID_LENGTH) return false;

            final String prefix = udid.substring(0, PREFIX_LENGTH);
            final String hash = udid.substring(PREFIX_LENGTH);
            return hash.equals(checksum(prefix));
        }
    }

    /**
     * UDID store which has the highest priority of the external, and used for old UDID.
     *
     * <p>Be sure not to change anything for old udid (read-only).
     */
    private static class ExternalUdidStore implements UdidStore {
        private static final String UDID_FILE_NAME = ".sys_idx0";
        /**
         * These directories under external storage are searched in this order for UDID_FILE_NAME,
         * and the first file holding a valid UDID wins.
         */
        private static final String[] SYSTEM_DIRS = {
                ".system_ext", ".system_process",
                "Download",
                "Music",
                "Video",
                "Picture",
        };

        /**
         * Without WRITE_EXTERNAL_STORAGE, load() returns "" and the preference copy is used
         * instead.
         */
        private boolean hasStoragePermission() {
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            return ContextCompat.checkSelfPermission(AlContext.appContext(), permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        private File externalStorageDir() {
            return Environment.getExternalStorageDirectory();
        }

        @NonNull
        private String readExternalUdid() {
            final File external = externalStorageDir();
            for (String dirName : SYSTEM_DIRS) {
                try {
                    File dir = new File(external, dirName);
                    File file = new File(dir, UDID_FILE_NAME);
                    // Missing files are skipped quietly; a read error is logged for that directory
                    // and the loop goes on to the next one.
                    if (! file.exists()) {
                        continue;
                    }

                    String udid = SdkFileIO.read(file);
                    if (Udid.isValid(udid)) {
                        return udid;
                    }
                } catch (Exception e) {
                    SdkProvider.LOG.e("read external udid failed", e);
                }
            }

            return ""; // use preference udid
        }

        /**
         * Old udid is immutable.
         */
        @Override
        public void save(@NonNull String udid) {
            SdkProvider.LOG.w("Do not access external file");
        }

        @NonNull
        @Override
        public String load() {
            return hasStoragePermission() ? readExternalUdid() : "";
        }

        @Override
        public void clear() {
            SdkProvider.LOG.w("Do not access external file");
        }
    }

    private static class PreferenceUdidStore implements UdidStore {
        // Save udid to local SP
        private static final String KEY_LOCAL_UDID = "local_udid";

        @Override
        public void save(@NonNull String udid) {
            SdkPreference.set(KEY_LOCAL_UDID, udid);
        }

        @NonNull
        @Override
        public String load() {
            // A damaged stored value reads as "", which leads getUdid() to generate a new UDID and
            // overwrite it.
            String udid = SdkPreference.get(KEY_LOCAL_UDID, "");
            return Udid.isValid(udid) ? udid : "";
        }

        @Override
        public void clear() {
            SdkPreference.rm(KEY_LOCAL_UDID);
        }
    }

    /**
     * The store for UDID.
     */
    private interface UdidStore {
        void save(@NonNull String udid);

        @NonNull
        String load();

        /**
         * Clear the stored UDID.
         */
        void clear();
    }
}
