/*
 * Opens a web page either as a dialog over the game or as this fragment inside OperateActivity.
 * The choice depends on whether the page's orientation matches the game's configured orientation.
 * Both start methods set the shared static landscape flag before calling launch. startByUrlFlag
 * reads it from a query marker, which it strips from the url. startByOrientation reads it from a
 * named value. The fragment later reads the flag in initViews to lock the screen and restores the
 * configured orientation in onDestroy.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlOrientation extends HtmlFullScreenFragment {
    /**
     * Written by each start call and read when a fragment runs initViews. A later start call
     * therefore decides the orientation of any fragment initialized after it.
     */
    private static boolean landscape;

    public static void startByUrlFlag(Activity activity, CharSequence title, String url, String orientationFlag) {
        // With flag "o" and url "p?x=1&o=landscape", landscape becomes true and webUrl becomes
        // "p?x=1". Without the marker, the url is unchanged and the page is portrait.
        landscape = url.contains(landscapeParam(orientationFlag));
        // Get url of page
        String webUrl = url.replace(landscapeParam(orientationFlag), "");
        launch(activity, (String) title, webUrl);
    }

    public static void startByOrientation(Activity activity, String title, String url, String orientation) {
        if ("follow_game".equals(orientation)) {
            // "follow_game" uses the game's own orientation. Any other value except "horizontal",
            // including null, means portrait.
            landscape = !OperateCenter.getInstance().getConfig().isPortrait();
        } else {
            landscape = "horizontal".equals(orientation);
        }
        launch(activity, title, url);
    }

    private static void launch(Activity activity, String title, String url) {
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();
        // Equivalent to portrait != landscape. A page matching the game's orientation opens as a
        // dialog. A game in portrait with a landscape page goes to the fragment, which rotates the
        // screen.
        if ((portrait && !landscape) || (!portrait && landscape)) {
            // Show dialog
            new HtmlFullScreenDialog(activity, url, new AbsDialog.Builder().title(title)).show();
        } else {
            HtmlFragment.Creator().clazz(HtmlOrientation.class).url(url).title(title).start(activity, OperateActivity.class);
        }
    }

    private static String landscapeParam(@NonNull String orientationFlag) {
        return "&" + orientationFlag + "=landscape";
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (landscape) {
            // 设置横屏
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected UrlInterceptor[] createInterceptors() {
        UrlInterceptor urlinterceptor = new UrlInterceptor() {

            @Override
            public boolean test(String url) {
                // Matches only urls starting with the app's custom scheme. intercept then returns
                // false for every match.
                if (url.startsWith("m4399://")) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean intercept(WebView view, String url) {
                return false;
            }
        };
        return new UrlInterceptor[]{urlinterceptor};
    }

    @Override
    public void onDestroy() {
        // Restore the configured orientation
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        // The configured orientation is set again before the superclass teardown, whichever
        // orientation initViews chose.
        super.onDestroy();
    }
}
