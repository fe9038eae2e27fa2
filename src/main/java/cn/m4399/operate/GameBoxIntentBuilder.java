/*
 * Builds intents that open pages in the game box package and launches them. When the intent is
 * missing or cannot be handled, it falls back to a download prompt or to an in-app HTML page. Each
 * with method replaces the shared intent field, and most also set pageKey, the message key passed
 * to the downloader. Setters add the title, fallback url, trace and full-screen option. A caller
 * chains one with method and optional setters, then calls start, launchOnUiThread,
 * launchWithListener or launch. Each of these sends a supported intent through launchIntent, which
 * starts the activity and reports a result to a listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * A mutable builder whose fields are read only when a launch method runs, or, for the UI-thread
 * variants, when the posted runnable runs, so every with and set call must come before launching.
 */
public class GameBoxIntentBuilder {
    /**
     * Most page intents below use this router action; the routerUrl extra, not the action, selects
     * the target page.
     */
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";

    /**
     * Dedicated actions for the forums, zone topic, zone publish and game detail pages, each used
     * by one private builder.
     */
    private static final String ACTION_FORUMS_DETAILS
            = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";

    public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";

    /**
     * Tab indices sent as the current-item extra of the game detail page; these four are the
     * values the with methods pass.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_STRATEGY = 1;
    private static final int TAB_QA = 3;
    private static final int TAB_GIFT = 4;
    /**
     * Null until a with method or launch assigns it; a null intent takes the same fallback path as
     * an unsupported one.
     */
    private Intent intent;
    /**
     * Read from the downloader config when the builder is constructed, so with methods that don't
     * set pageKey keep this default prompt text.
     */
    private String pageKey = GameBoxDownloader.getConfig().downloadAskMsg;
    private CharSequence title;
    /**
     * When non-empty and the intent can't be handled, launchOnUiThread shows this page as HTML
     * instead of the download prompt.
     */
    private String url;
    /**
     * Set only by withTool; it makes the HTML fallback use the tool orientation flag.
     */
    private boolean autoTool;
    /**
     * Already built into a string by the trace setters; passed to the downloader and attached as
     * the intent_external_trace extra before launching.
     */
    private String trace;
    /**
     * In the HTML fallback, true opens the orientation-aware page and false opens an
     * HtmlFullScreenDialog.
     */
    private boolean fullScreen;

    /**
     * Asks whether the game box package declares a handler for the given action.
     */
    public static boolean isGameBoxActionSupported(String action) {
        return AlChecker.isActionSupported(action, "com.m4399.gamecenter");
    }

    /**
     * Reports OK once the activity has started and BAD when the activity is not valid or
     * startActivity throws. The intent field must already be set. Exceptions are caught, toasted,
     * logged and reported, so a failed start reaches the listener rather than the caller.
     */
    private void launchIntent(Activity activity, final AlListener<Void> listener) {
        ActionHelper.LOGGER.v("Use GameBox Intent, action=[{0}], extra=[{1}]",
                intent.getAction(), intent.getExtras());
        try {
            if (AlChecker.isActivityValid(activity)) {
                activity.startActivity(intent);
                AlContext.Options options = AlContext.options();
                // Applies the SDK's configured enter and exit animations; it must follow
                // startActivity to affect that transition.
                activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
                listener.onFinished(AlResult.OK);
            } else {
                ActivityExt.toast(Res.string("m4399_ope_game_box_start_error_activity"));
                ActionHelper.LOGGER.w("page error, retry later");
                listener.onFinished(AlResult.BAD);
            }
        } catch (Exception ex) {
            ActionHelper.LOGGER.e("gamebox launch app failed {0}", ex.getMessage());
            ActivityExt.toast(Res.string("m4399_ope_game_box_start_error"));
            ex.printStackTrace();
            // The report includes the failing intent and the calling activity's simple class name,
            // so it can be traced to its entry point.
            new ErrorReporter()
                    .setAction("operate.gamebox.launch_app")
                    .setIntent(intent)
                    .setError(ex)
                    .setEntry(activity.getClass().getSimpleName())
                    .report();
            listener.onFinished(AlResult.BAD);
        }
    }

    /**
     * The from extra is added only when non-empty, so a null or empty source leaves it absent.
     */
    private Intent buildPostDetailIntent(int postId, int forumsId, String from) {
        Intent intent = new Intent(ACTION_ROUTER)
                .putExtra("routerUrl", "gamehub/post_detail")
                .putExtra("intent.extra.gamehub.post.id", postId)
                .putExtra("intent.extra.gamehub.forums.id", forumsId);
        if (AlText.nonEmpty(from)) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }
        return intent;
    }

    /**
     * Targets a tab of this game's own detail page, with the configured box id as the game id.
     */
    private Intent buildTabIntent(int tab) {
        return buildGameTabIntent(tab, provider().getConfig().gamebox.boxId);
    }

    /**
     * The tab becomes the current-item extra; for example, TAB_GIFT puts 4.
     */
    private Intent buildGameTabIntent(int tab, int gameId) {
        return new Intent(ACTION_ROUTER)
                .putExtra("routerUrl", "gamedetail/activity")
                .putExtra("game_id", gameId)
                .putExtra("com.m4399.gamecenter.tab.current.item", tab);
    }

    @NonNull
    private Intent buildGameDetailIntent(@NonNull String appId) {
        return new Intent(ACTION_GAME_DETAILS)
                .putExtra("game_id", appId)
                .putExtra("device_id", provider().deviceId());
    }

    private Intent buildActivityDetailUriIntent(int activityId, String url) {
        String activityUriString = String.format(
                Locale.CHINA, "m4399://activityDetail?id=%d&url=%s",
                activityId, URLEncoder.encode(url));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(activityUriString));
    }

    private Intent buildActivityIntent(int activityId, String url) {
        return new Intent(ACTION_ROUTER)
                .putExtra("routerUrl", "activities/detail")
                .putExtra("intent.extra.activity.id", activityId)
                .putExtra("intent.extra.activity.url", url);
    }

    /**
     * Sends the logged-in user's uid and access token with the gift id; setting the package limits
     * delivery to the game box.
     */
    @NonNull
    private Intent buildGiftIntent(int giftId) {
        return new Intent(ACTION_ROUTER)
                .setPackage("com.m4399.gamecenter")
                .putExtra("routerUrl", "gift/detail")
                .putExtra("intent.extra.gift.id", giftId)
                .putExtra("uid", provider().getUser().uid)
                .putExtra("access_token", provider().getUser().accessToken)
                .putExtra("client_id", provider().getConfig().basic.clientId);
    }

    @NonNull
    private Intent buildViewIntent(@NonNull String view) {
        // No package is set, so any app that handles the URI scheme can open it.
        return new Intent()
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(view));
    }

    /**
     * Hands the image at sharePath to the publish page together with the same user, game and
     * device identity extras the other builders send.
     */
    private Intent buildZonePublishIntent(String sharePath) {
        return new Intent(ACTION_ZONE_PUBLISH)
                .setPackage("com.m4399.gamecenter")
                .putExtra("uid", provider().getUser().uid)
                .putExtra("game_id", provider().getConfig().gamebox.boxId)
                .putExtra("client_id", provider().getConfig().basic.clientId)
                .putExtra("access_token", provider().getUser().accessToken)
                .putExtra("device_id", provider().deviceId())
                .putExtra("share_img_path", sharePath);
    }

    private Intent buildForumsIntent() {
        return new Intent(ACTION_FORUMS_DETAILS)
                .setPackage("com.m4399.gamecenter")
                .putExtra("circle_id", provider().getConfig().gamebox.circleId)
                .putExtra("forums_id", provider().getConfig().gamebox.forumsId)
                .putExtra("uid", provider().getUser().uid)
                .putExtra("access_token", provider().getUser().accessToken)
                .putExtra("game_id", provider().getConfig().gamebox.boxId)
                .putExtra("device_id", provider().deviceId())
                .putExtra("client_id", provider().getConfig().basic.clientId);
    }

    /**
     * Only the game id is sent and no package is set, unlike the other dedicated actions.
     */
    private Intent buildZoneTopicIntent() {
        return new Intent(ACTION_ZONE_TOPIC)
                .putExtra("game_id", provider().getConfig().gamebox.boxId);
    }

    /**
     * Used by withGift with a caller-supplied action; the action picks the page, and the extras
     * are the standard identity set.
     */
    private Intent buildCustomActionIntent(String action) {
        return new Intent(action)
                .setPackage("com.m4399.gamecenter")
                .putExtra("client_id", provider().getConfig().basic.clientId)
                .putExtra("game_id", provider().getConfig().gamebox.boxId)
                .putExtra("uid", provider().getUser().uid)
                .putExtra("access_token", provider().getUser().accessToken)
                .putExtra("device_id", provider().deviceId());
    }

    private Intent buildCouponIntent(String couponId) {
        return new Intent(ACTION_ROUTER)
                .setPackage("com.m4399.gamecenter")
                .putExtra("routerUrl", "coupon/center")
                .putExtra("client_id", provider().getConfig().basic.clientId)
                .putExtra("game_id", provider().getConfig().gamebox.boxId)
                .putExtra("uid", provider().getUser().uid)
                .putExtra("access_token", provider().getUser().accessToken)
                .putExtra("device_id", provider().deviceId())
                .putExtra("coupon_id", couponId);
    }

    /**
     * A toolId of -1 omits the tool id extra and a null title omits the title, but the url extra
     * is always added, even when null.
     */
    private Intent buildToolWebIntent(int toolId, String toolTitle, String toolUrl) {
        final Intent i = new Intent(ACTION_ROUTER)
                .setPackage("com.m4399.gamecenter")
                .putExtra("routerUrl", "game/tool/webview");
        if (-1 != toolId) {
            i.putExtra("intent.extra.game.tool.id", toolId);
        }
        if (null != toolTitle) {
            i.putExtra("intent.extra.webview.title", toolTitle);
        }
        i.putExtra("intent.extra.webview.url", toolUrl);
        return i;
    }

    /**
     * If reading the circle id throws, the error is printed and the intent is built without that
     * extra.
     */
    private Intent buildPostPublishIntent() {
        final Intent i = new Intent(ACTION_ROUTER)
                .setPackage("com.m4399.gamecenter")
                .putExtra("routerUrl", "gamehub/post_publish");
        try {
            i.putExtra("intent.extra.gamehub.id", provider().getConfig().gamebox.circleId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Adds the forums id, marks the QA option as selected and sets a fixed publish-from value
        // of 3.
        i.putExtra("intent.extra.game.forums.id", provider().getConfig().gamebox.forumsId)
                .putExtra("intent.extra.is.selected.qa", true)
                .putExtra("intent.extra.gamehub.publish.from", 3);
        return i;
    }

    /**
     * Combines game identity from config with the caller's icon, video path, cover path, size and
     * duration; intent_open_home is fixed at 0.
     */
    private Intent buildVideoPublishIntent(String appIcon, String videoPath,
                                           String coverPath, long size, int length) {
        return new Intent(ACTION_ROUTER)
                .setPackage("com.m4399.gamecenter")
                .putExtra("routerUrl", "playervideo/publish")
                .putExtra("intent.extra.game.id", provider().getConfig().gamebox.boxId)
                .putExtra("intent.extra.game.name", provider().getConfig().basic.name)
                .putExtra("intent.extra.game.icon", appIcon)
                .putExtra("intent.extra.gamehub.id", provider().getConfig().gamebox.circleId)
                .putExtra("intent.extra.game.forums.id", provider().getConfig().gamebox.forumsId)
                .putExtra("intent.extra.show.contribute", true)
                .putExtra("video_path", videoPath)
                .putExtra("video_cover", coverPath)
                .putExtra("video_size", size)
                .putExtra("video_duration", length)
                .putExtra("intent_open_home", 0);
    }

    private Intent buildVipIntent() {
        return new Intent(ACTION_ROUTER)
                .setPackage("com.m4399.gamecenter")
                .putExtra("routerUrl", "box/vip")
                .putExtra("intent.from", "game_sdk")
                .putExtra("access_token", provider().getUser().accessToken)
                .putExtra("uid", provider().getUser().uid)
                .putExtra("client_id", provider().getConfig().basic.clientId);
    }

    /**
     * Same extras as buildVipIntent; only routerUrl differs.
     */
    private Intent buildCreatorCenterIntent() {
        return new Intent(ACTION_ROUTER)
                .setPackage("com.m4399.gamecenter")
                .putExtra("routerUrl", "creator/center")
                .putExtra("intent.from", "game_sdk")
                .putExtra("access_token", provider().getUser().accessToken)
                .putExtra("uid", provider().getUser().uid)
                .putExtra("client_id", provider().getConfig().basic.clientId);
    }

    /**
     * Fetches the singleton on each call, so user and config values are read when an intent is
     * built, not when the builder is created.
     */
    private SdkProvider provider() {
        return SdkProvider.getInstance();
    }

    /**
     * Sets the title used only by the HTML fallback, plus the forum prompt text and the forums
     * intent.
     */
    public GameBoxIntentBuilder forumPage() {
        title = Res.getString(Res.string("m4399_ope_game_box_game_forum"));

        pageKey = GameBoxDownloader.getConfig().forumMsg;
        intent = buildForumsIntent();
        return this;
    }

    public GameBoxIntentBuilder withPostDetail(int postId, int forumsId, String from) {
        pageKey = GameBoxDownloader.getConfig().forumMsg;
        intent = buildPostDetailIntent(postId, forumsId, from);
        return this;
    }

    /**
     * An action containing GAME_DETAILS shows a no-gift toast at build time, and the builder still
     * targets that action.
     */
    public GameBoxIntentBuilder withGift(String action) {
        if (action.contains("GAME_DETAILS")) {
            ActivityExt.toast(Res.string("m4399_ope_game_box_no_gift"));
        }

        title = Res.getString(Res.string("m4399_ope_game_box_gift"));

        pageKey = GameBoxDownloader.getConfig().giftBagMsg;
        intent = buildCustomActionIntent(action);
        return this;
    }

    public GameBoxIntentBuilder withGameHome() {
        pageKey = GameBoxDownloader.getConfig().websiteMsg;
        intent = buildTabIntent(TAB_HOME);
        return this;
    }

    /**
     * Same home tab as withGameHome, but for a game id supplied by the caller instead of the
     * configured box id.
     */
    public GameBoxIntentBuilder withGameTab(int gameId) {
        pageKey = GameBoxDownloader.getConfig().websiteMsg;
        intent = buildGameTabIntent(TAB_HOME, gameId);
        return this;
    }

    public GameBoxIntentBuilder withGiftTab() {
        pageKey = GameBoxDownloader.getConfig().giftBagMsg;
        intent = buildTabIntent(TAB_GIFT);
        return this;
    }

    /**
     * Leaves pageKey at whatever it already holds, the default unless an earlier with call changed
     * it.
     */
    public GameBoxIntentBuilder withGameDetails() {
        intent = buildGameDetailIntent(String.valueOf(provider().getConfig().gamebox.boxId));
        return this;
    }

    public GameBoxIntentBuilder withActivityDetail(int activityId, String url) {
        intent = buildActivityIntent(activityId, url);
        return this;
    }

    @NonNull
    public GameBoxIntentBuilder withGiftDetail(int giftId) {
        intent = buildGiftIntent(giftId);
        return this;
    }

    public GameBoxIntentBuilder withStrategy() {
        title = Res.getString(Res.string("m4399_ope_game_box_strategy"));

        pageKey = GameBoxDownloader.getConfig().raidersMsg;
        intent = buildTabIntent(TAB_STRATEGY);
        return this;
    }

    /**
     * Sets no title or pageKey, so the download prompt uses the current pageKey.
     */
    public GameBoxIntentBuilder withQa() {
        intent = buildTabIntent(TAB_QA);
        return this;
    }

    public GameBoxIntentBuilder withForums() {
        pageKey = GameBoxDownloader.getConfig().forumMsg;
        intent = buildZoneTopicIntent();
        return this;
    }

    public GameBoxIntentBuilder withZonePublish(String sharePath) {
        intent = buildZonePublishIntent(sharePath);
        return this;
    }

    public GameBoxIntentBuilder withCoupon(String couponId) {
        intent = buildCouponIntent(couponId);

        pageKey = GameBoxDownloader.getConfig().couponTip;
        return this;
    }

    public GameBoxIntentBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public GameBoxIntentBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public GameBoxIntentBuilder setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        return this;
    }

    /**
     * The builder is evaluated now, so later changes to it are not seen.
     */
    public GameBoxIntentBuilder setTrace(UrlBuilder builder) {
        trace = builder.build();
        return this;
    }

    /**
     * Builds a one-segment trace from the string resource.
     */
    public GameBoxIntentBuilder setTraceResource(int resId) {
        trace = new UrlBuilder().appendSegment(Res.getString(resId)).build();
        return this;
    }

    /**
     * Discards any intent set earlier and uses the package's launcher intent, which the package
     * manager returns as null when no launcher exists. That null then follows the launchOnUiThread
     * fallback rules: the url page when a url is set, otherwise the download prompt.
     */
    public void launch(Activity activity) {
        pageKey = GameBoxDownloader.getConfig().emptyDescription;
        intent = activity.getPackageManager()
                .getLaunchIntentForPackage("com.m4399.gamecenter");
        launchOnUiThread(activity);
    }

    /**
     * autoTool stays set for this builder, so a later fallback to the url uses the tool
     * orientation flag.
     */
    public GameBoxIntentBuilder withTool(int toolId, String title, String url) {
        autoTool = true;
        intent = buildToolWebIntent(toolId, title, url);
        return this;
    }

    public GameBoxIntentBuilder withPostPublish() {
        intent = buildPostPublishIntent();
        pageKey = GameBoxDownloader.getConfig().qa;
        return this;
    }

    @NonNull
    public GameBoxIntentBuilder withUrl(@NonNull String view) {
        intent = buildViewIntent(view);
        return this;
    }

    public GameBoxIntentBuilder withVideoPublish(String appIcon, String videoPath,
                                                 String coverPath, long size, int length) {
        intent = buildVideoPublishIntent(appIcon, videoPath, coverPath, size, length);
        return this;
    }

    /**
     * Runs on the calling thread and passes a title resource to the downloader. It adds no trace
     * extra. On the download path, the listener is never called.
     */
    public void start(Activity activity, final AlListener<Void> listener, int titleRes) {
        // When the game box can't handle the intent, offer to download it instead
        if (null == intent || !AlChecker.isIntentSupported(intent)) {
            new GameBoxDownloader().downloadGameBoxFromUrlRes(activity, pageKey, false, titleRes);
        } else {
            launchIntent(activity, listener);
        }
    }

    public GameBoxIntentBuilder withVip() {
        intent = buildVipIntent();
        return this;
    }

    public GameBoxIntentBuilder withCreatorCenter() {
        intent = buildCreatorCenterIntent();
        return this;
    }

    /**
     * Subclass hook: called with true after the url was shown as HTML, and with false after
     * launchIntent ran, whatever its result; it is not called on the download path.
     */
    protected void onLaunched(boolean webHtml) {
    }

    /**
     * Decides and launches on the UI thread. The fallback order for an unusable intent is:
     * download prompt with trace when url is empty, else the tool page if autoTool, else the
     * orientation page if fullScreen, else a dialog.
     */
    public void launchOnUiThread(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == intent || !AlChecker.isIntentSupported(intent)) {
                    if (TextUtils.isEmpty(url)) {
                        new GameBoxDownloader().downloadGameBoxFromUrl(activity, pageKey, false, trace);
                    } else {
                        if (autoTool) {
                            HtmlOrientation.startByUrlFlag(activity, title, url,
                                    "toolHtmlDialogOrientation");
                        } else {
                            if (fullScreen) {
                                HtmlOrientation.startByUrlFlag(activity, title, url,
                                        "htmlDialogOrientation");
                            } else {
                                new HtmlFullScreenDialog(activity, url, new AbsDialog.Builder()
                                        .title(title)).show();
                            }
                        }
                        onLaunched(true);
                    }
                    return;
                }

                // The trace is attached just before launching, even when no trace was set.
                intent.putExtra("intent_external_trace", trace);

                // The launch result is discarded; launchWithListener is the variant that forwards
                // it.
                launchIntent(activity, new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        // ignore
                    }
                });
                onLaunched(false);
            }
        });
    }

    /**
     * Unlike launchOnUiThread, this ignores url and always offers the download when the intent is
     * unusable. The listener gets launchIntent's result on the launch path, or is passed to the
     * downloader on the download path.
     */
    public void launchWithListener(final Activity activity,
                                   final AlListener<Void> listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == intent || !AlChecker.isIntentSupported(intent)) {
                    new GameBoxDownloader().downloadGameBoxWithCallback(activity, pageKey, false, trace,
                            listener, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // When the download dialog's dismiss listener fires, the
                                    // caller receives a failed result with code 3 and the
                                    // cancel-by-user message.
                                    listener.onFinished(new AlResult<Void>(
                                            3, false,
                                            Res.string("m4399_ope_box_upgrade_upgrade_cancel_by_user")
                                    ));
                                }
                            });
                    return;
                }

                intent.putExtra("intent_external_trace", trace);

                launchIntent(activity, listener);
                onLaunched(false);
            }
        });
    }
}
