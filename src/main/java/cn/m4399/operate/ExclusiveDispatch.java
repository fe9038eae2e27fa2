/*
 * Answers the exclusive-channel calls from one shared instance. init hands the config to
 * OperateCenter before starting it. The open calls look up a fallback url in the dujia lists and
 * launch the game box. Code submissions pass straight to OperateFacade, with a no-op listener
 * standing in for null. The switch and list queries read the dujia section afresh on every call.
 * No state is kept here, so a config change shows up on the next call.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

/**
 * Exclusive-channel services behind ExclusiveAgent: codes go through OperateFacade's code
 * submissions, pages open in the game box, and the switches and lists come from the config's
 * dujia section (each feature switch counts only while the dujia module is switched on).
 */
public class ExclusiveDispatch {
    private static final ExclusiveDispatch INSTANCE = new ExclusiveDispatch();
    /**
     * Takes the place of a null listener: the code is still submitted, nobody is told.
     */
    private static final OpeResultListener NOBODY = new OpeResultListener() {
        @Override
        public void onResult(int code, @Nullable String msg) {
        }
    };

    private ExclusiveDispatch() {
    }

    public static ExclusiveDispatch getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the config, then initializes the SDK; only the end of it is reported, as AdGame does.
     */
    public void init(@NonNull Activity activity, @NonNull OperateConfig config,
                     @Nullable final ExclusiveAgent.OnInitGlobalListener listener) {
        // The config has to be set before init runs, so the initializer sees it.
        OperateCenter.getInstance().setConfig(config);

        OperateCenter.getInstance().init(activity, new SimpleInitGlobalListener() {
            @Override
            public void onInitFinished(boolean success, User user) {
                // The success flag and the user are dropped; the listener is called whether
                // initialization worked or not.
                if (listener != null) {
                    listener.onInitFinished();
                }
            }
        });
    }

    /**
     * The activity's configured url is the fallback when the game box cannot open it.
     */
    public void openActivity(@NonNull Activity activity, @NonNull String activityId) {
        String url = "";
        // The loop does not stop at a match, so with duplicate ids the last item's url wins. With
        // no match the url stays empty.
        for (ConfigModel.DuJiaActivity item : dujia().activityList) {
            if (item.id.equals(activityId)) {
                url = item.url;
            }
        }
        // Integer.parseInt throws NumberFormatException for an id that is not a decimal integer,
        // such as "a1", before anything is launched.
        new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                .withActivityDetail(Integer.parseInt(activityId), url)
                .setUrl(url)
                .launchOnUiThread(activity);
    }

    public void submitActivityCodeChecked(@NonNull String activityId, @NonNull String code,
                                          @Nullable OpeResultListener listener) {
        OperateFacade.loginWithAccount(activityId, code, listener != null ? listener : NOBODY);
    }

    /**
     * The gift's configured url is the fallback when the game box cannot open it.
     */
    public void openGameBox(@NonNull Activity activity, @NonNull String giftId) {
        String url = "";
        // Same lookup as in openActivity: the last gift with this id supplies the url, and no
        // match leaves it empty.
        for (ConfigModel.DuJiaGift item : dujia().giftList) {
            if (item.giftId.equals(giftId)) {
                url = item.url;
            }
        }
        new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_out"))
                .withGiftDetail(Integer.parseInt(giftId))
                .setUrl(url)
                .launchOnUiThread(activity);
    }

    public void submitGameBoxCodeChecked(@NonNull String giftId, @NonNull String code,
                                         @Nullable OpeResultListener listener) {
        OperateFacade.registerAccount(giftId, code, listener != null ? listener : NOBODY);
    }

    public void openGameBoxHome(@NonNull Activity activity) {
        OperateFacade.openGameBoxHome(activity);
    }

    public boolean isGameBoxAvailable() {
        // Both the module switch and the gift switch must be on. isGameBoxReady pairs the module
        // switch with the circle switch instead.
        return dujia().switched && dujia().giftSwitched;
    }

    public boolean hasGameBoxEntries() {
        // Looks only at the list, not at any switch, so it can be true while isGameBoxAvailable is
        // false.
        return !dujia().giftList.isEmpty();
    }

    public boolean isActivityAvailable() {
        return dujia().switched && dujia().activitySwitched;
    }

    public boolean hasActivities() {
        return !dujia().activityList.isEmpty();
    }

    public boolean isGameBoxReady() {
        return dujia().switched && dujia().circleSwitched;
    }

    public void showGameDetail(@NonNull Activity activity) {
        OperateFacade.openGameBoxFull(activity);
    }

    private ConfigModel.DuJiaConfig dujia() {
        return SdkProvider.getInstance().getConfig().dujia;
    }
}
