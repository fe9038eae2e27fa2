/*
 * Turns the special link strings that pages and banners produce into native actions. handleUrl
 * first drops a repeat of the same link within a short gap. It then matches the link's prefix in a
 * fixed order and does one of several things: copies text to the clipboard, opens feedback or
 * customer service, launches game-box pages through GameBoxIntentBuilder, opens ID-card binding,
 * or loads the link as a full-screen HTML page. Before any screen opens, markers such as title and
 * orientation are cut out of the link. The debounce state is static, so every caller shares it.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.GameBoxIntentBuilder;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

public class UrlRouter {
    /**
     * Window in milliseconds during which a second click on the same link is ignored.
     */
    private static final int CLICK_GAP_MS = 2000;
    /**
     * Time of the last accepted link, from elapsedRealtime, so changes to the wall clock do not
     * affect it. Shared by all callers.
     */
    private static long lastClickTime;
    /**
     * Starts empty so that the first non-empty link is never seen as a repeat.
     */
    private static String lastUrl = "";

    public static void handleUrl(Activity activity, Object fromObj, String targetUrl) {
        // Only an identical link is debounced; a different link is handled at once. Example:
        // accepted at 1000 ms, repeated at 2500 ms: 1500 < 2000, so it is ignored. The time is not
        // refreshed on an ignored click, so a repeat at 3100 ms passes (2100 ≥ 2000).
        if (lastUrl.equals(targetUrl) && (SystemClock.elapsedRealtime() - lastClickTime) < CLICK_GAP_MS) {
            // 同一链接 2 秒内重复点击时忽略。
            return;
        }

        // Recorded before dispatch, so a link whose handling later fails still counts for
        // debouncing.
        lastUrl = targetUrl;
        lastClickTime = SystemClock.elapsedRealtime();

        if (targetUrl.startsWith("copy:")) {
            // Every occurrence of the marker is removed, not just the prefix. Example: "copy:abc"
            // copies "abc".
            String result = targetUrl.replace("copy:", "");
            AlText.writeClipboard(result);
            ActivityExt.toast(Res.string("m4399_ope_auth_copy_success"));
        } else if (targetUrl.startsWith("jump-to-feedback")) {
            // Any occurrence of "fullscreen" in the link picks the full-screen feedback form.
            FeedbackFragment.show2(activity, targetUrl.contains("fullscreen"));
        } else if (targetUrl.startsWith("jump-to-server:") || targetUrl.startsWith("jump-to-54-server:")) {
            // The two customer-service prefixes share one path. Only the old prefix has its title
            // removed from the URL, and it always uses the older fragment.
            boolean isOldWay = targetUrl.startsWith("jump-to-server:");
            String title = Res.getString(Res.string("m4399_ope_index_customer_service_web_title"));
            String url;

            final String JUMP_TO_SERVER = "jump-to-server:";
            final String JUMP_TO_54SERVER = "jump-to-54-server:";
            final String SERVER_TITLE = "&title=";

            if (isOldWay) {
                url = targetUrl.replace(JUMP_TO_SERVER, "");
            } else {
                url = targetUrl.replace(JUMP_TO_54SERVER, "");
            }
            if (targetUrl.contains(SERVER_TITLE)) {
                // The title runs from the marker to the next "&". Example:
                // "...?a=1&title=Help&b=2" gives tmp "Help&b=2", then "Help".
                String tmp = targetUrl.substring(targetUrl.indexOf(SERVER_TITLE)).replace(SERVER_TITLE, "");
                if (tmp.indexOf("&") > 0) {
                    tmp = tmp.substring(0, tmp.indexOf("&"));
                }
                title = tmp;
                if (isOldWay) {
                    // For the old prefix the URL loses "&title=Help", leaving "...?a=1&b=2". The
                    // newer prefix passes the URL on unchanged.
                    url = url.replace(SERVER_TITLE + title, "");
                }
            }
            // CustomerServiceFragment54 is used only for the newer prefix on API level M or
            // higher. Otherwise the older fragment is used.
            HtmlFullScreenFragment54.newCreator().clazz(isOldWay || Device.SDK_INT < Build.VERSION_CODES.M ?
                    CustomerServiceFragment.class : CustomerServiceFragment54.class)
                    .title(title).url(url).start(activity, OperateActivity.class);
        } else if (targetUrl.startsWith("jump-to-circle")) {
            // Each game-box branch tags the launch with the same trace resource and differs only
            // in the target page.
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .forumPage()
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-strategy")) {
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .withStrategy()
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-dynamic")) {
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .withForums()
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-gift")) {
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .withGift(SdkProvider.getInstance().getConfig().gamebox.giftAction)
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-website")) {
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .withGameHome()
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-post-detail:")) {
            // The rest of the link must be a plain integer post id. Anything else throws
            // NumberFormatException, and nothing here catches it.
            targetUrl = targetUrl.replace("jump-to-post-detail:", "");
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .withPostDetail(Integer.parseInt(targetUrl),
                            SdkProvider.getInstance().getConfig().gamebox.forumsId,
                            "extra_a_label_click")
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-post-coupon:")) {
            targetUrl = targetUrl.replace("jump-to-post-coupon:", "");
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .withCoupon(targetUrl)
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-game-box-activies:")) {
            targetUrl = targetUrl.replace("jump-to-game-box-activies:", "");
            new GameBoxIntentBuilder()
                    .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                    .withActivityDetail(Integer.parseInt(Uri.parse(targetUrl).getLastPathSegment().replace(".html", "")), targetUrl)
                    .launchOnUiThread(activity);
        } else if (targetUrl.startsWith("jump-to-game-box-tool:")) {
            // If no id marker is present, the id stays "-1".
            String id = "-1";
            String title = null;

            final String TOOL_ID = "&game-box-tool-id=";
            final String TOOL_TITLE = "&game-box-tool-title=";

            try {
                targetUrl = targetUrl.replace("jump-to-game-box-tool:", "");
                String toolUrl = targetUrl;

                if (targetUrl.contains(TOOL_ID)) {
                    String tmp = targetUrl.substring(targetUrl.indexOf(TOOL_ID) + TOOL_ID.length());

                    toolUrl = targetUrl.substring(0, targetUrl.indexOf(TOOL_ID));
                    if (tmp.contains("&")) {
                        id = tmp.substring(0, tmp.indexOf("&"));
                    } else {
                        id = tmp;
                    }
                } else if (targetUrl.contains(TOOL_TITLE)) {
                    // With only a title marker, the tool URL ends where that marker begins.
                    toolUrl = targetUrl.substring(0, targetUrl.indexOf(TOOL_TITLE));
                }
                if (targetUrl.contains(TOOL_TITLE)) {
                    // The title takes everything after its marker to the end of the link, so it
                    // has to be the last parameter.
                    title = targetUrl.substring(targetUrl.indexOf(TOOL_TITLE) + TOOL_TITLE.length());
                }
                new GameBoxIntentBuilder()
                        .setTraceResource(Res.string("m4399_ope_game_box_from_a_label"))
                        .setTitle(title)
                        .setUrl(toolUrl)
                        .withTool(Integer.parseInt(id), title, toolUrl)
                        .launchOnUiThread(activity);
            } catch (Exception e) {
                // A non-numeric id or a launch failure is only printed, so a bad tool link does
                // nothing.
                e.printStackTrace();
            }
        } else if (targetUrl.startsWith("jump-to-auth-H5:")) {
            String url = targetUrl.replace("jump-to-auth-H5:", "");
            String orientationLandscape = "&bindIdCardFragmentOrientation=landscape";
            String orientationPortrait = "&bindIdCardFragmentOrientation=portrait";

            // Only one orientation marker is removed. If the link carries both, the portrait one
            // remains.
            if (url.contains(orientationLandscape)) {
                url = url.replace(orientationLandscape, "");
            } else if (url.contains(orientationPortrait)) {
                url = url.replace(orientationPortrait, "");
            }

            String title = null;
            String titleMarker = "&jump-to-auth-H5-title=";
            if (url.contains(titleMarker)) {
                // The title runs from its marker to the end of the URL. The marker and that title
                // text are then removed from the URL.
                title = url.substring(url.indexOf(titleMarker)).replace(titleMarker, "");
                url = url.replace(titleMarker, "").replace(title, "");
            }

            // The result of the binding flow is ignored here.
            NewBindIdCardFragment.launch(activity, title, url, new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> r) {

                }
            });
        } else {
            // Any other link opens as a plain web page. An optional title marker at the end sets
            // the header.
            String title = null;
            String titleMarker = "&android-custom-title=";
            if (targetUrl.contains(titleMarker)) {
                title = targetUrl.substring(targetUrl.indexOf(titleMarker)).replace(titleMarker, "");
            }
            final HtmlFragment.Creator creator = HtmlFragment.Creator()
                    .clazz(HtmlFullScreenFragment.class)
                    .navigation(title == null ? 1 : 0)
                    .title(title);

            if (title != null) {
                // The marker and the title are removed so the page loads without them.
                targetUrl = targetUrl.replace(titleMarker + title, "");
            }
            creator.url(targetUrl).start(activity, OperateActivity.class);
        }
    }

    public static void handleUrlWithCallback(Activity activity, BannerWindow window, String url, AlListener<Void> listener) {
        // A "customonclick:" link is handed back to the caller as OK. It does no navigation and
        // does not touch the debounce state.
        if (url.startsWith("customonclick:")) {
            listener.onFinished(new AlResult<Void>(AlResult.OK));
        } else {
            handleUrl(activity, window, url);
        }
    }
}
