/*
 * Finds the app's distribution channel id and caches it in SdkPreference under one key, which
 * getChannel reads back. updateChannel looks again only when the package's last update time
 * differs from the stored one or no channel is saved yet. It tries the APK signing block first,
 * then the manifest meta-data, and last starts a background scan of the APK's zip entries, whose
 * result is stored when the scan finishes.
 */
package cn.m4399.operate.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.channel.ChannelReader;
import cn.m4399.operate.support.persist.SdkPreference;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

class ChannelHelper {
    private static final int BLOCK_ID = 0x4399FFFF; // id used in channel reader and sign block.

    private static final String CANAL_ID_KEY = "CANAL_IDENTIFIER";
    private static final String FTNN_CHANNEL_ID_META = "FTNN_CHANNEL_ID";
    private static final String JSON_CHANNEL_KEY = "channel";
    private static final String LAST_UPDATE_KEY = "LAST_UPDATE";
    /**
     * Set before the scan task starts and never cleared in the shown code, so at most one zip scan
     * starts while this class stays loaded.
     */
    protected static boolean scanning = false;

    private String readMetaChannel() {
        Context context = AlContext.appContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA
            );
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return "";
            }
            if (!metaData.containsKey(FTNN_CHANNEL_ID_META)) {
                return "";
            }
            // String.valueOf turns non-string meta-data, such as a number from the manifest, into
            // its text form.
            return String.valueOf(info.metaData.get(FTNN_CHANNEL_ID_META));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    private String readSignBlockChannel() {
        String channel = null;
        ApplicationInfo app = App.applicationInfo();
        final File apk = app != null ? new File(app.sourceDir) : null;
        if (apk != null) {
            try {
                int[] blockIds = new int[1];
                blockIds[0] = BLOCK_ID;
                // The signing-block payload under BLOCK_ID is read as JSON and its "channel"
                // string is taken. A missing block gives null, and any read or parse error is
                // logged and also gives null.
                final ChannelReader reader = new ChannelReader(apk, blockIds);
                final byte[] data = reader.getBytesById(BLOCK_ID);
                if (data != null && data.length > 0) {
                    String json = new String(data);
                    JSONObject jsonObject = new JSONObject(json);
                    channel = jsonObject.getString(JSON_CHANNEL_KEY);
                }
            } catch (Exception ex) {
                AlLog.wtf(ex, "[IDS] read ids using channel reader from sign block failed: %s", ex.getMessage());
            }
        }
        return channel;
    }

    private static class ChannelScanTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                String canal;
                ApplicationInfo info = App.applicationInfo();
                if (info == null) {
                    return "";
                }
                final ZipFile zipFile = new ZipFile(info.sourceDir);
                Enumeration<?> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                    String entryName = zipEntry.getName();
                    // Matches an empty directory entry whose path contains "assets/m4399". The
                    // channel is the text between the first underscore and the last slash, so
                    // "assets/m4399_abc/" gives "abc".
                    if (zipEntry.isDirectory() && zipEntry.getSize() == 0 && entryName.contains("assets/m4399")) {
                        canal = entryName.substring(entryName.indexOf('_') + 1, entryName.lastIndexOf("/"));
                        return canal;
                    }
                }
                zipFile.close();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after the scan and stores the result even when it is empty.
            SdkPreference.set(CANAL_ID_KEY, s);
        }
    }

    void updateChannel() {
        boolean shouldCheckChannel = false;
        PackageInfo packageInfo = App.packageInfo();
        if (packageInfo != null) {
            long lastUpdate = SdkPreference.get(LAST_UPDATE_KEY, 0L);
            // A matching update time means this install was already handled, so the method returns
            // without reading the saved channel. A null PackageInfo skips this check and leaves
            // shouldCheckChannel false.
            if (lastUpdate == packageInfo.lastUpdateTime) {
                return;
            } else {
                SdkPreference.set(LAST_UPDATE_KEY, packageInfo.lastUpdateTime);
                shouldCheckChannel = true;
            }
        }
        //  读取已保存的渠道号
        String canal = getChannel();
        // Without an app update, a non-empty saved channel is kept. After an update every source
        // is read again and can replace it.
        if (!shouldCheckChannel && !TextUtils.isEmpty(canal)) {
            return;
        }

        String channel = readSignBlockChannel();
        if (!TextUtils.isEmpty(channel)) {
            SdkPreference.set(CANAL_ID_KEY, channel);
            return;
        }

        //  从 meta-data 中读取渠道号
        channel = readMetaChannel();
        if (!TextUtils.isEmpty(channel)) {
            SdkPreference.set(CANAL_ID_KEY, channel);
            return;
        }

        //  注入渠道失败
        if (!scanning) {
            scanning = true;
            new ChannelScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    String getChannel() {
        return SdkPreference.get(CANAL_ID_KEY, "");
    }
}
