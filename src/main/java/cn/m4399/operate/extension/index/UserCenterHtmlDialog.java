/*
 * Shows a titled web page in a close-able dialog. The navigation bar's back action goes back and
 * its single tool button exits to the game. Unless the title is the information-center string, and
 * only when the router action is supported, links to game detail pages are intercepted and opened
 * through GameBoxIntentBuilder at that game's tab. dismiss also destroys the inner native WebView.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class UserCenterHtmlDialog extends BaseHtmlCloseDialog {
    private final String title;

    public UserCenterHtmlDialog(@NonNull Activity activity, String title, String url) {
        super(activity, false, url, 0);

        this.title = title;
    }

    @Override
    protected void initViews() {
        super.initViews();

        View container = findViewById(Res.id("m4399_ope_id_ll_container"));
        // The information-center page is recognized by comparing the title with the localized
        // string resource, and only that page's container draws in software.
        if (title.equals(Res.getString(Res.string("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        new Navigation(container).title(title).backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }).toolsLayout(Res.layout("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToGame();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // The inner WebView is looked up by id after super.dismiss() and destroyed if it is found.
        WebView nativeView = (WebView) webView.findViewById(Res.id("m4399_native_webview"));
        if (nativeView != null) {
            nativeView.destroy();
        }
    }

    /**
     * WebView 中出现游戏详情页面，用盒子打开
     */
    @Override
    protected UrlInterceptor[] createInterceptors() {
        // Returning null installs no interceptors. That happens for the information-center title
        // or when the router action isn't supported.
        if (title.equals(Res.getString(Res.string("m4399_ope_uc_information_center"))) ||
                !GameBoxIntentBuilder.isGameBoxActionSupported(
                        "com.m4399.gamecenter.action.ROUTER")) {
            return null;
        }

        return new UrlInterceptor[]{new UrlInterceptor() {
            // A URL matches when the app is installed, the URL contains the detail-page prefix,
            // and the last path segment minus ".html" is all digits and above zero. For example,
            // "123.html" gives 123 and matches, while "0.html" fails the check.
            @Override
            public boolean test(String url) {
                // 是盒子，且是游戏详情页
                return AlChecker.isGameBoxInstalled() &&
                        TextUtils.indexOf(url, "http://a.gameportal.example/mobile") != -1 &&
                        TextUtils.isDigitsOnly(Uri.parse(url).getLastPathSegment()
                                .replace(".html", "")) &&
                        Integer.parseInt(Uri.parse(url).getLastPathSegment()
                                .replace(".html", "")) > 0;
            }

            @Override
            public boolean intercept(WebView view, String url) {
                // The same last-segment parsing as in test yields the numeric game id, and the
                // launch is posted to the owner activity's UI thread.
                String gameId = Uri.parse(url).getLastPathSegment().replace(".html", "");
                new GameBoxIntentBuilder()
                        .setTraceResource(Res.string("m4399_ope_game_box_from_index"))
                        .withGameTab(Integer.parseInt(gameId))
                        .launchOnUiThread(getOwnerActivity());
                return false;
            }
        }};
    }
}
