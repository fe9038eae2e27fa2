/*
 * Gates play on a server activation check. begin posts the check, and handleCheck routes the
 * parsed state to one of three paths: start, which reports activation and finishes with success;
 * the game-box dialog; or the intercept dialog. The dialogs, their listeners and the lifecycle
 * callback all call back into this object and share its activity, listener, two dialog references
 * and cancelled flag. cancel dismisses both dialogs and sets the flag, after which finish and both
 * show paths return early.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationManager implements Inquirer {
    private static final String HYKB_PACKAGE = "com.xmcy.hykb";

    final Activity activity;
    private AlListener<Void> listener;
    private AbsDialog gameBoxDialog, interceptDialog;
    /**
     * Set only by cancel and never cleared here, so a cancelled manager stays silent from then on.
     */
    private boolean cancelled;

    ActivationManager(@NonNull Activity activity, @NonNull AlListener<Void> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Reports OK or BAD to the listener, and on success also closes whichever dialog is still
     * showing. On failure the dialogs are left as they are, which is why the close button
     * dismisses its own dialog first.
     */
    void finish(boolean success) {
        if (cancelled) {
            return;
        }
        listener.onFinished(success ? AlResult.OK : AlResult.BAD);

        if (gameBoxDialog != null && gameBoxDialog.isShowing() && success) {
            gameBoxDialog.dismiss();
        }
        if (interceptDialog != null && interceptDialog.isShowing() && success) {
            interceptDialog.dismiss();
        }
    }

    /**
     * The response listener is empty, so the outcome of this request is ignored.
     */
    private void requestActivated() {
        ViewFactory.create(activity, new ResultLoader<JSONModel>() {
            @Override
            public void load(@NonNull AlListener<JSONModel> listener) {
                ChainedMap params = SdkProvider.getInstance().getUidParams();
                params.put("state", SdkProvider.getInstance().getUser().state);

                Request.post()
                        .api("https://m.sdkapi.example/openapiv2/dujia-activated.html")
                        .body(params)
                        .execute(JSONModel.class, listener);
            }
        }, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> data) {

            }
        }).start();
    }

    final void start() {
        requestActivated();
        // The flow finishes with success right after the request is sent, without waiting for its
        // answer.
        finish(true);
    }

    /**
     * 请求激活检查接口
     */
    private void requestCheck(@NonNull AlListener<ActivationState> listener) {
        ViewFactory.createAlt(activity, new ResultLoader<ActivationState>() {
            @Override
            public void load(@NonNull AlListener<ActivationState> listener) {
                ChainedMap params = SdkProvider.getInstance().getUidParams();
                // state 参数
                params.put("state", SdkProvider.getInstance().getUser().state);

                Request.post()
                        .api("https://m.sdkapi.example/openapiv2/dujia-check.html")
                        .body(params)
                        .execute(ActivationState.class, listener);
            }
        }, listener).start();
    }

    /**
     * 允许时：需要检查且游戏盒不可用则弹出游戏盒提示，否则直接激活；不允许时弹出拦截视图。
     */
    private void handleCheck(@NonNull ActivationState state) {
        // For example, allow true, need_check true and no game box shows the game-box dialog.
        // allow true with need_check false starts at once, whatever is installed. allow false
        // always shows the intercept dialog.
        if (state.isAllowed()) {
            if (state.needsCheck() && !isGameBoxAvailable()) {
                showGameBoxIfNeeded();
            } else {
                start();
            }
        } else {
            showIntercept(state);
        }
    }

    /**
     * @return 游戏盒已安装，或开关打开且已安装 com.xmcy.hykb 时返回 true.
     */
    final boolean isGameBoxAvailable() {
        return AlChecker.isGameBoxInstalled()
                || SdkProvider.getInstance().getConfig().dujia.activateKbSwitch
                && AlChecker.isAppInstalled(HYKB_PACKAGE);
    }

    private void showIntercept(@NonNull ActivationState state) {
        if (cancelled) {
            return;
        }
        showInterceptDialog(state);
    }

    private void showInterceptDialog(@NonNull ActivationState state) {
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .layout(Res.layout("m4399_ea_activation_intercept_dialog"))
                .width(Res.dimen("m4399_dialog_width_304"))
                .cancelable(false);
        // A new dialog is built only when none is showing. A recheck that arrives while one is
        // open keeps the old dialog and its old state, and posts no new countdown.
        if (interceptDialog == null || !interceptDialog.isShowing()) {
            interceptDialog = new ActivationDialog(this, activity, builder, state);
            interceptDialog.show();
        }
    }

    private void showGameBoxIfNeeded() {
        if (cancelled) {
            return;
        }
        showGameBoxDialog();
    }

    private void showGameBoxDialog() {
        ConfigModel.DuJiaConfig config = SdkProvider.getInstance().getConfig().dujia;
        AbsDialog.Builder builder = new AbsDialog.Builder()
                .title(config.popupTitle)
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .positiveButton(config.popupBtnText, new DialogInterface.OnClickListener() {
                    // Launches the game box with game details in full screen. When the user
                    // returns to the activity, the lifecycle callback registered by GameBoxDialog
                    // picks this up.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new GameBoxIntentBuilder()
                                .setTraceResource(Res.string("m4399_ope_game_box_from_activation"))
                                .withGameDetails()
                                .setFullScreen(true)
                                .launchOnUiThread(activity);
                    }
                });
        if (gameBoxDialog == null || !gameBoxDialog.isShowing()) {
            gameBoxDialog = new GameBoxDialog(this, activity, builder);
            gameBoxDialog.show();
        }
    }

    @Override
    public void begin() {
        requestCheck(new AlListener<ActivationState>() {
            @Override
            public void onFinished(AlResult<ActivationState> _s) {
                handleCheck(_s.data());
            }
        });
    }

    @Override
    public void cancel() {
        // The dialogs are dismissed before the flag is set. Dismissing the intercept dialog also
        // removes its pending countdown, so no recheck is posted afterwards.
        if (interceptDialog != null) {
            interceptDialog.dismiss();
            interceptDialog = null;
        }
        if (gameBoxDialog != null) {
            gameBoxDialog.dismiss();
            gameBoxDialog = null;
        }
        cancelled = true;
    }

    @Override
    public void beginWith(AlListener<Void> listener) {
        // Only swaps the listener; it does not start the check, which still needs begin.
        this.listener = listener;
    }

    static class ActivationState implements ResponseModel {
        private boolean allowed, needCheck;
        private String content, buttonName, buttonFunc;
        private JSONObject enterJson;
        private Long countdown;

        private ActivationState() {
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Only the JSON "code" field is compared with 200; the HTTP status argument is not
            // used.
            return new JSONLint().same(200, "code").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing flags default to false, so a response without "allow" leads to the intercept
            // dialog.
            allowed = json.optBoolean("allow", false);
            needCheck = json.optBoolean("need_check", false);
            Object config = json.opt("config");
            // Only an object under "config" is read, and only the first entry of "buttons".
            // optString gives "" for a missing name, func or content, while getEnter stays null
            // when there is no "enter" object.
            if (config instanceof JSONObject) {
                JSONObject configJson = (JSONObject) config;
                JSONArray jArr = configJson.optJSONArray("buttons");
                if (jArr != null) {
                    JSONObject jButton = jArr.optJSONObject(0);
                    if (jButton != null) {
                        buttonName = jButton.optString("name");
                        buttonFunc = jButton.optString("func");
                        enterJson = jButton.optJSONObject("enter");
                    }
                }
                content = configJson.optString("content");
            }
            // has() keeps countdown null when the key is absent, which means no timer. A
            // non-numeric value makes optLong return 0, which reruns the check at once.
            if (json.has("countdown")) {
                countdown = json.optLong("countdown");
            }
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean needsCheck() {
            return needCheck;
        }

        @Nullable
        public String getContent() {
            return content;
        }

        @Nullable
        public String getButtonName() {
            return buttonName;
        }

        @Nullable
        public String getButtonFunc() {
            return buttonFunc;
        }

        @Nullable
        public JSONObject getEnter() {
            return enterJson;
        }

        @Nullable
        public Long getCountdown() {
            return countdown;
        }
    }
}
