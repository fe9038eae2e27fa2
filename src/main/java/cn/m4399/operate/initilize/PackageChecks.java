/*
 * Queries the PackageManager and the app's assets about the host package, so the SDK's lint checks
 * can tell what its manifest or APK lacks. Every query swallows its own failures and falls back to
 * a passing answer: true for the provider and resize checks, and an empty list for the
 * missing-item and permission lookups. The activity and service lookups share findMissing, which
 * compares declared component names against a required list. The resize check reads hidden
 * framework fields by reflection and compares one of them against the shared static resizeMode.
 */
package cn.m4399.operate.initilize;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class PackageChecks {
    private static final String DEBUG_PROVIDER_CLASS = "cn.m4399.operate.OpeFileProvider";
    @SuppressWarnings("SameParameterValue")
    public static final int BUFFER_SIZE = 2048;
    // Resize mode of an activity that is not resizeable
    public static int resizeMode = 0;

    /**
     * Returns false only when a provider of the SDK provider class is registered under an
     * authority other than pkg + ".operate.FileProvider". No such provider, no providers at all,
     * or an exception during the scan all count as passing. For example, with pkg "a.b", that
     * class under authority "a.b.operate.FileProvider" passes, while the same class under
     * "a.b.files" fails.
     */
    static boolean hasOwnFileProvider(PackageManager pm, String pkg) {
        final String provider = pkg + ".operate.FileProvider";
        // Filters by process name pkg and by this process's uid, so only providers running under
        // the host app's own uid are examined.
        List<ProviderInfo> providers = pm.queryContentProviders(pkg,
                android.os.Process.myUid(), 0);
        if (providers != null && providers.size() > 0) {
            try {
                for (ProviderInfo info : providers) {
                    if (DEBUG_PROVIDER_CLASS.equals(info.name) && !provider.equals(info.authority)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns false only when all of these hold: the reflected application flag is clear, a
     * launcher activity exists, its resizeMode differs from the static resizeMode, and it lacks at
     * least one config change listed in hasCompatibleConfigChanges. If getPackageInfo throws, the
     * flag stays true and the method passes without looking at any activity.
     */
    static boolean isResizeableActivity(final PackageManager pm, final String packageName) {
        boolean appResizeableActivityFalse = true;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            appResizeableActivityFalse = hasResizeableFlag(packageInfo.applicationInfo);
            AlLog.v("*************** appResizeableActivityFalse : %s", appResizeableActivityFalse);
        } catch (Exception ignore) {
        }
        // only check MAIN activity
        if (!appResizeableActivityFalse) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(packageName);
            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            Iterator<ResolveInfo> iterator = appList.iterator();
            // Only the first resolved launcher entry is inspected; if there is none, the method
            // falls through to return true.
            ResolveInfo resolveInfo = iterator.hasNext() ? iterator.next() : null;
            if (resolveInfo != null) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                boolean launcherResizeableActivityFalse = isResizeModeDefault(activityInfo);
                AlLog.v("*************** launcherResizeableActivityFalse: %s",
                        launcherResizeableActivityFalse);
                if (!launcherResizeableActivityFalse) {
                    return hasCompatibleConfigChanges(activityInfo);
                }
            }
        }
        return true;
    }

    /**
     * Reads the hidden resizeMode field by reflection. A missing or inaccessible field yields
     * false, which sends the caller on to the configChanges test.
     */
    private static boolean isResizeModeDefault(ActivityInfo act) {
        try {
            Field resizeModeF = act.getClass().getDeclaredField("resizeMode");
            resizeModeF.setAccessible(true);
            int resizeMode = resizeModeF.getInt(act);
            // Compares against the shared static field, which starts at 0; reassigning it changes
            // which launcher activities skip the configChanges test.
            return resizeMode == PackageChecks.resizeMode;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tests bit 0x800 of the hidden privateFlags field. If reflection fails, the answer is false,
     * so the caller goes on to check the launcher activity.
     */
    private static boolean hasResizeableFlag(Object applicationInfo) {
        try {
            Field privateFlagsField = applicationInfo.getClass().getDeclaredField("privateFlags");
            privateFlagsField.setAccessible(true);
            int privateFlags = privateFlagsField.getInt(applicationInfo);
            return ((privateFlags & 0x800) != 0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Passes only if configChanges contains every listed bit, since OR-ing a bit that is already
     * present leaves the value unchanged. For example, 0x0480 holds orientation and screenSize but
     * lacks keyboardHidden (0x0020), so the loop returns false at the third entry.
     */
    private static boolean hasCompatibleConfigChanges(ActivityInfo activity) {
        // orientation|screenSize|keyboardHidden|screenLayout|navigation|smallestScreenSize|fontScale
        int[] configChangesArray = new int[]{0x0080, 0x0400, 0x0020, 0x0100, 0x0040, 0x0800, 0x40000000};
        int len = configChangesArray.length;
        for (int i = 0; i < len; i++) {
            int config = configChangesArray[i];
            if ((config | activity.configChanges) != activity.configChanges) {
                return false;
            }
        }
        return true;
    }

    /**
     * If the lookup throws, this returns an empty list, and the activity check then passes.
     */
    @NonNull
    static List<String> getMissingActivities(final PackageManager pm,
                                             final String packageName,
                                             final String[] activities) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return findMissing(info.activities, activities);
        } catch (Throwable ignore) {
            return new ArrayList<>();
        }
    }

    /**
     * Works like getMissingActivities but for services; every path returns a new list, never null.
     */
    static List<String> getMissingServices(final PackageManager pm,
                                           final String packageName,
                                           final String[] services) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES);
            return findMissing(info.services, services);
        } catch (Throwable ignore) {
            return new ArrayList<>();
        }
    }

    @NonNull
    static List<String> getRequestedPermissions(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions gives a null array, which makes Arrays.asList
            // throw. The catch turns that into an empty list, so every required permission is then
            // reported missing.
            return Arrays.asList(info.requestedPermissions);
        } catch (Throwable ignore) {
            return new ArrayList<>();
        }
    }

    @NonNull
    static List<String> getMissingAssets(String[] assets) {
        final List<String> missing = new ArrayList<>();
        for (String asset : assets) {
            try {
                final Context ctx =  AlContext.appContext();
                if (ctx != null) {
                    ctx.getResources().getAssets().open(asset).close();
                }
            } catch (IOException e) {
                missing.add(asset);
            }
        }
        return missing;
    }

    /**
     * Keeps the order of required and matches each name against PackageItemInfo.name by a linear
     * scan. For example, required {A, B} with declared {B} gives [A]. A null or empty appConfig
     * gives an empty list, so nothing is reported missing.
     */
    private static List<String> findMissing(final PackageItemInfo[] appConfig,
                                            final String[] required) {
        final List<String> missing = new ArrayList<>();
        if (appConfig != null && appConfig.length > 0) {
            for (String reqItem : required) {
                boolean found = false;
                for (PackageItemInfo appItem : appConfig) {
                    if (reqItem.equals(appItem.name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    missing.add(reqItem);
                }
            }
        }
        return missing;
    }
}
