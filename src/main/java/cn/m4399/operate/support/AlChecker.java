/*
 * Static checks on device state. They report whether packages are installed, optionally at a
 * minimum version code, and whether an intent or action resolves to an activity. They also report
 * whether an activity is still usable, whether a network is active, whether runtime permissions
 * are granted, and whether the process cgroup names certain container runtimes. Package lookups go
 * through App, and system services are reached via AlContext.appContext(), so AlContext should
 * hold a context before most of these calls.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.BufferedReader;
import java.io.FileReader;

public class AlChecker {
    /**
     * Package names used by the three shortcut checks below.
     */
    public static final String PKG_WECHAT = "com.tencent.mm";
    public static final String PKG_MOBILE_QQ = "com.tencent.mobileqq";
    public static final String PKG_GAME_BOX = "com.m4399.gamecenter";

    public static boolean isGameBoxInstalled() {
        return isAppInstalled(PKG_GAME_BOX);
    }

    public static boolean isQQInstalled() {
        return isAppInstalled(PKG_MOBILE_QQ);
    }

    public static boolean isWechatInstalled() {
        return isAppInstalled(PKG_WECHAT);
    }

    /**
     * Checks whether the app was installed.
     *
     * @param pkgName Package name of the app.
     * @return True if the app was already installed.
     */
    public static boolean isAppInstalled(String pkgName) {
        return App.applicationInfo(pkgName) != null;
    }

    /**
     * Checks whether the app with a given version was installed.
     *
     * @param pkgName Package name of the app.
     * @param minVerCode The minimum version of the app.
     * @return {@code true} if the app was already installed.
     */
    public static boolean isAppInstalled(String pkgName, int minVerCode) {
        PackageInfo info;
        // This fails both when the package is missing and when its versionCode is lower. For
        // example, installed 120 with minVerCode 130 gives false, while 130 gives true.
        return (info = App.packageInfo(pkgName)) != null && info.versionCode >= minVerCode;
    }

    public static boolean isIntentSupported(Intent intent) {
        // resolveActivity returns null when no installed activity matches, so true means
        // startActivity can find a target for this intent.
        return intent.resolveActivity(AlContext.appContext().getPackageManager()) != null;
    }

    public static boolean isActionSupported(String action) {
        return !TextUtils.isEmpty(action)
                && AlChecker.isIntentSupported(new Intent(action));
    }

    public static boolean isActionSupported(String action, String pkgName) {
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            // Restricting the intent to one package makes the check true only if that package
            // itself handles the action. A null pkgName leaves the intent unrestricted.
            intent.setPackage(pkgName);
            return AlChecker.isIntentSupported(intent);
        } else {
            return false;
        }
    }

    public static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    public static boolean isActivityValid(Context context) {
        // Non-Activity contexts, such as the application context, count as invalid.
        return (context instanceof Activity) && !(((Activity) context).isFinishing());
    }

    public static boolean isNetworkValid() {
        // Checks the active network is available.
        ConnectivityManager cm = (ConnectivityManager) AlContext.appContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active network that is not reported as available still counts as no network.
        return info != null && info.isAvailable();
    }

    public static boolean isPermissionGranted(String... permissions) {
        // Below Android M (API 23), permissions are granted at install time, so every request
        // counts as granted.
        if (!isRuntimePermissionSupported()) {
            return true;
        }

        // A single denied permission makes the whole check fail, and an empty argument list
        // passes.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(
                    AlContext.appContext(), permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @SuppressLint("AnnotateVersionCheck")
    private static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOhNext() {
        boolean isOh = false;
        try {
            // The current process cgroup file is scanned line by line, and the first line
            // containing isulad or anco sets the result and ends the scan.
            if (SdkFileIO.accessible("/proc/self/cgroup")) {  //访问正常
                String line;
                BufferedReader br = new BufferedReader(new FileReader("/proc/self/cgroup"));
                while ((line = br.readLine()) != null) {
                    if (line.contains("isulad") || line.contains("anco")) {
                        isOh = true;
                        break;
                    }
                }
                br.close();
            }
        } catch (Throwable ignore) {
        }
        // Any read error is swallowed, so an unreadable file reports false.
        return isOh;
    }
}
