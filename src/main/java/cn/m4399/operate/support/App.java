/*
 * Static queries about installed packages: the host app and the game box, which is found by
 * AlChecker.PKG_GAME_BOX. It also offers actions on the process: installing an apk, quitting, and
 * tracking whether the app is in the foreground. Two pieces of static state act as caches:
 * gameBoxVersionName, which gameBoxVersionName refreshes, and foreground, which foregroundTick
 * refreshes on the main looper. Their ...Cache and isForeground readers fall back to a live lookup
 * only while these are null.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.support.download.UrlProjection;

import java.io.File;
import java.util.List;

/**
 * Facts about the host app and the game box app, and acts on the host process.
 */
public final class App {
    /**
     * Null until the first lookup; "" once a lookup finds no game box.
     */
    private static String gameBoxVersionName;
    /**
     * Null until the first tick of foregroundTick has run.
     */
    private static Boolean foreground;
    /**
     * The handler of the running tick, kept so that the next foregroundTick can cancel it.
     */
    private static Handler tickHandler;

    private App() {
    }

    public static String packageName() {
        return AlContext.appContext().getPackageName();
    }

    public static PackageInfo packageInfo() {
        return packageInfo(packageName());
    }

    /**
     * Null when the package is not installed.
     */
    public static PackageInfo packageInfo(String pkgName) {
        try {
            // Any failure, such as a package name that is not found, returns null.
            return AlContext.appContext().getPackageManager().getPackageInfo(pkgName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static ApplicationInfo applicationInfo() {
        return applicationInfo(packageName());
    }

    /**
     * Null when the package is not installed.
     */
    public static ApplicationInfo applicationInfo(String pkgName) {
        try {
            return AlContext.appContext().getPackageManager()
                    .getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return null;
        }
    }

    public static String versionName() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : "";
    }

    public static int versionCode() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionCode : 0;
    }

    /**
     * The virtual machine the app runs on, ART or Dalvik with its version.
     */
    public static String runtime() {
        String version = System.getProperty("java.vm.version", "");
        // A version starting with "1." is reported as Dalvik: "1.6.0" gives "Dalvik 1.6.0", and
        // "2.1.0" gives "ART 2.1.0".
        return (version.startsWith("1.") ? "Dalvik " : "ART ") + version;
    }

    /**
     * SHA-256 hex of the app's own signing certificate, null when it cannot be read.
     */
    public static String signCertSha256() {
        ApplicationInfo info = applicationInfo();
        // sourceDir is the path of the installed apk whose signature is read.
        return info == null ? null
                : UrlProjection.extractApkFileSignature(AlContext.appContext(), info.sourceDir);
    }

    /**
     * Empty when the game box is not installed; the value is also kept for
     * gameBoxVersionNameCache.
     */
    public static String gameBoxVersionName() {
        PackageInfo info = packageInfo(AlChecker.PKG_GAME_BOX);
        // A missing package or a null versionName both become "".
        gameBoxVersionName = info != null && info.versionName != null ? info.versionName : "";
        return gameBoxVersionName;
    }

    /**
     * The version name found by the last gameBoxVersionName call, looked up once if there was
     * none.
     */
    public static String gameBoxVersionNameCache() {
        // Once set, even to "", the value is not read again, so a game box installed later is seen
        // only after gameBoxVersionName is called.
        return gameBoxVersionName != null ? gameBoxVersionName : gameBoxVersionName();
    }

    public static int gameBoxVersionCode() {
        PackageInfo info = packageInfo(AlChecker.PKG_GAME_BOX);
        return info != null ? info.versionCode : 0;
    }

    public static boolean install(String apkPath) {
        return install(new File(apkPath));
    }

    /**
     * Opens the system installer for the apk. From Android N the file goes through the app's
     * FileProvider, authority "<package>.<Options.authority>.FileProvider".
     */
    public static boolean install(File apk) {
        try {
            Context context = AlContext.appContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // With package "com.x" and authority "op" this gives "com.x.op.FileProvider"; the
                // FileProvider declared by the app must use this authority.
                String authority = context.getPackageName() + "." + AlContext.options().authority + ".FileProvider";
                uri = FileProvider.getUriForFile(context, authority, apk);
                // The installer reads the file through the content Uri, so it needs this read
                // grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Returns what ActivityExt.start returns; any exception along the way gives false.
            return ActivityExt.start(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finishes the activity, if any, and ends the process.
     */
    public static void forceQuit(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * The state seen by the last tick of foregroundTick; checked now when no tick has run.
     */
    public static boolean isForeground() {
        return foreground != null ? foreground : isForegroundCheck();
    }

    /**
     * Whether the app's process is in the foreground right now.
     */
    public static boolean isForegroundCheck() {
        ActivityManager am = (ActivityManager) AlContext.appContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    // Only this process's own entry decides the result; a process missing from the
                    // list counts as not foreground.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Checks the foreground state every secs seconds (at least one) for isForeground. A new call
     * replaces the previous tick.
     */
    public static void foregroundTick(int secs) {
        if (tickHandler != null) {
            // Removes every pending post of the previous tick's handler, so only one tick loop
            // runs at a time.
            tickHandler.removeCallbacksAndMessages(null);
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        // A secs of 0 or below becomes 1000 ms; secs 5 gives 5000 ms.
        final long interval = Math.max(1, secs) * 1000L;
        // The first check runs as soon as the main looper gets to it, and each run schedules the
        // next one. The loop never ends unless another foregroundTick replaces it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                foreground = isForegroundCheck();
                handler.postDelayed(this, interval);
            }
        });
        tickHandler = handler;
    }
}
