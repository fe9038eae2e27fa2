/*
 * Process-wide holder for the loaded implementation apk. Its package name, class loader, assets
 * and resources come from one of the supply calls, and its mode, version, track id and impl object
 * come from setImplInfo. getLayoutInflator and getTheme lend those resources to host activities,
 * so layouts and themes resolve from the apk. Until setImplInfo runs, mode is "--", isExternalMode
 * is false and getImplObject returns null.
 */
package cn.m4399.operate.dll;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.IntentLauncher;

/**
 * {@link DLLImplApk} represents the external apk which implements the Operate interface using DLL.
 */
public final class DLLImplApk {
    // The singleton instance of DLL impl apk.
    private static final DLLImplApk INSTANCE = new DLLImplApk();
    /**
     * Resolved once through Res when the singleton is created, before any supply call.
     */
    private final int dialogTransition;
    private final int dialogTheme;
    private String versionName;
    private int versionCode;
    private String trackId;
    /**
     * A placeholder that matches no LoadStrategy name, so isExternalMode stays false until
     * setImplInfo runs.
     */
    private String mode = "--";
    private AssetManager assets;
    private Resources resources;
    private String pkgName;
    private ClassLoader classLoader;
    private DLLProvider provider;
    private Object implObject;

    private DLLImplApk() {
        dialogTransition = Res.style("OpeApi.Anim.Slide");
        dialogTheme = Res.style("OpeApi.Theme.Dialog.Base");
    }

    /**
     * @return the singleton instance of DLLImplApk.
     */
    public static DLLImplApk singleton() {
        return INSTANCE;
    }

    private static void applySlideAnimations() {
        // Both supply overloads call this, so the slide transitions are set on IntentLauncher each
        // time the apk source is replaced.
        IntentLauncher.transition(Res.anim("m4399_ope_support_slide_in_right"),
                Res.anim("m4399_ope_support_slide_out_left"),
                Res.anim("m4399_ope_support_slide_in_left"),
                Res.anim("m4399_ope_support_slide_out_right"));
    }

    public DLLImplApk supply(Context ctx) {
        pkgName = ctx.getPackageName();
        classLoader = ctx.getClassLoader();
        assets = ctx.getAssets();
        resources = ctx.getResources();

        applySlideAnimations();
        return this;
    }

    public DLLImplApk supply(String pkgName, ClassLoader cl, AssetManager assets, Resources res) {
        this.pkgName = pkgName;
        classLoader = cl;
        this.assets = assets;
        resources = res;

        applySlideAnimations();
        return this;
    }

    public AssetManager getAssets() {
        return assets;
    }

    public Resources getResources() {
        return resources;
    }

    public String getPkgName() {
        return pkgName;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public LayoutInflater getLayoutInflator(final Activity hold) {
        // Each call builds a new ThemedContext on the activity's base context. The inflater then
        // reads layouts from the apk's assets and resources rather than the activity's.
        ThemedContext themeContext = new ThemedContext();
        themeContext.attachBase(hold);
        return LayoutInflater.from(themeContext);
    }

    public Resources.Theme getTheme(Resources.Theme origin) {
        // Needs a supply call first. The copy carries origin's attributes but resolves resources
        // from the apk.
        Resources.Theme theme = resources.newTheme();
        theme.setTo(origin);
        return theme;
    }

    public String getMode() {
        return mode;
    }

    public boolean isExternalMode() {
        return LoadStrategy.External.name().equals(mode);
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionSymbol() {
        // Example: versionCode 120 with a versionName containing "SNAPSHOT" gives "120s".
        // Otherwise, including when versionName is null, it gives "120".
        return null != versionName && versionName.contains("SNAPSHOT")
                ? versionCode + "s" : String.valueOf(versionCode);
    }

    public String getTrackId() {
        return trackId;
    }

    public void setImplInfo(String mode, String versionName, int versionCode, String trackId,
                            Object implObject) {
        this.mode = mode;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.trackId = trackId;
        this.implObject = implObject;
    }

    public int getDialogTheme() {
        return dialogTheme;
    }

    public int getDialogTransition() {
        return dialogTransition;
    }

    /**
     * Returns null before setImplInfo, and throws ClassCastException if the object does not
     * implement type.
     */
    public <T> T getImplObject(Class<T> type) {
        return type.cast(implObject);
    }

    public void setProvider(DLLProvider provider) {
        this.provider = provider;
    }

    public DLLProvider getProvider() {
        return provider;
    }

    @NonNull
    @Override
    public String toString() {
        // Expects supply to have run, since it reads the class names of assets, resources and
        // class loader.
        return "DLLImplApk{" +
                "mMode='" + mode + '\'' +
                ", mAssets=" + assets.getClass().getName() +
                ", mResources=" + resources.getClass().getName() +
                ", mPkgName='" + pkgName + '\'' +
                ", mClassLoader=" + classLoader.getClass().getName() +
                ", mImplObject=" + implObject +
                ", mDialogTransition=" + dialogTransition +
                ", mDialogTheme=" + dialogTheme +
                '}';
    }

    // Context that serves the assets and resources of the DLL apk.
    private class ThemedContext extends ContextThemeWrapper {

        @Override
        public AssetManager getAssets() {
            // As an inner class, this reads the singleton's current assets at call time.
            return assets;
        }

        @Override
        public Resources getResources() {
            return resources;
        }

        void attachBase(Activity hold) {
            // attachBaseContext may be called only once per wrapper, so an already attached
            // context is left alone.
            if (getBaseContext() == null) {
                attachBaseContext(hold.getBaseContext());
            }
        }
    }
}
