/*
 * Loads the SDK's remote configuration and runs the error dialogs around it. init creates a
 * ConfigFetchTask, and loadConfig starts it on a background executor. There, three requests run in
 * order (conf-init, func-switch, conf), and each result is kept so a later run skips the steps
 * that already succeeded. Outcomes come back on the main thread: success stores the ConfigModel
 * and reaches the caller, a network error offers a retry dialog, and any other error offers only
 * quitting.
 */
package cn.m4399.operate.provider;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Map;

import org.json.JSONObject;

public class ConfigLoader {

    ConfigModel config;
    ConfigFetchTask loader;

    /**
     * loader must already be set by init, or this call throws a NullPointerException. The caller's
     * listener hears successes directly; it hears failures only through the dialog buttons.
     */
    final void loadConfig(final AlListener<ConfigModel> listener) {
        loader.start(new AlListener<ConfigModel>() {
            @Override
            public void onFinished(AlResult<ConfigModel> result) {
                if (result.success()) {
                    config = result.data();
                    listener.onFinished(result);
                } else if (result.isNetworkError()) {
                    showRetryDialog(listener, result);
                } else {
                    showQuitDialog(listener, result);
                }
            }
        });
    }

    private void showRetryDialog(final AlListener<ConfigModel> listener, final AlResult<?> result) {
        final AbsDialog.Builder builder = new AbsDialog.Builder();
        // Retry goes through RetryClickListener, which waits for ServerCheckLimiter and then calls
        // loadConfig again on this same loader, reusing its cached request results.
        builder.positiveButton(Res.string("m4399_ope_retry"),
                new RetryClickListener(this, listener));
        //	“取消”或“退出游戏”按钮
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            // In cloud mode the negative button cancels the dialog and reports a generic BAD
            // result instead of the original error.
            builder.negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    listener.onFinished(new AlResult<>(AlResult.BAD));
                }
            });
        } else {
            builder.negativeButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Outside cloud mode the quit button passes a copy of the original network
                    // error result to the listener.
                    listener.onFinished(new AlResult<>(result));
                }
            });
        }

        final NetworkErrorDialog dialog = new NetworkErrorDialog(SdkProvider.getInstance().getActivity(), builder);
        dialog.show();
    }

    private void showQuitDialog(final AlListener<ConfigModel> listener, final AlResult<?> result) {
        final AbsDialog.Builder builder = new AbsDialog.Builder();
        // The server's error message becomes the dialog title, and quitting is the only action
        // offered.
        builder.title(result.message())
                .positiveButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onFinished(new AlResult<>(result));
                    }
                });

        final ConfirmDialog dialog = new ConfirmDialog(SdkProvider.getInstance().getActivity(), builder);
        dialog.show();
    }

    public void init(AlListener<ConfigModel> listener) {
        loader = new ConfigFetchTask();
        loadConfig(listener);

    }

    private static class ConfigFetchTask implements Runnable {
        private static final String CONF_INIT_URL = "https://m.4399api.com/openapiv2/conf-init.html";
        private static final String FUNC_SWITCH_URL = "https://m.4399api.com/openapiv2/func-switch.html";
        private static final String CONF_URL = "https://m.4399api.com/openapiv2/conf.html";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * The conf-init body is captured when the task is constructed, so the base info JSON
         * reflects the state at init time, not at each run.
         */
        private final Request confInitRequest = Request.post().api(CONF_INIT_URL)
                .body("data", SdkProvider.getInstance().getBaseInfoJson());
        private final Request funcSwitchRequest = Request.post().api(FUNC_SWITCH_URL);
        private final Request confRequest = Request.post().api(CONF_URL);

        InitConfigModel initData;
        FuncSwitchModel switchData;
        ConfigModel config;

        private AlListener<ConfigModel> listener;

        ConfigFetchTask() {
        }

        private void notifyFailure(final AlResult<?> result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posting to the main looper makes listeners run on the UI thread, where the
                    // dialogs are shown.
                    listener.onFinished(new AlResult<>(result));
                }
            });
        }

        private void notifySuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // initModels runs on every successful run, retries included, with the cached
                    // func-switch JSON.
                    config.initModels(switchData.json);
                    listener.onFinished(new AlResult<ConfigModel>(AlResult.OK, config));
                }
            });
        }

        private void logFailure(Map<String, String> params, AlResult<?> result) {
            // Null results and network errors are not reported. Only server-side failures go to
            // ErrorReporter, under the action "init.config".
            if (result == null || result.isNetworkError()) {
                return;
            }
            new ErrorReporter()
                    .setAction("init.config")
                    .setParams(params)
                    .setStatusCode(result.code())
                    .setErrorResponse(result.message())
                    .report();
        }

        void start(AlListener<ConfigModel> listener) {
            // A later start replaces the listener, so a retry notifies its own listener rather
            // than the first caller's.
            this.listener = listener;
            // Refresh configs.
            AlContext.executor().submit(this);
        }

        @Override
        public void run() {
            AlResult<?> result;

            // conf-init
            if (initData == null) {
                result = confInitRequest.execute(InitConfigModel.class);
                if (!result.success()) {
                    notifyFailure(result);
                    return;
                }
                initData = (InitConfigModel) result.data();
                // The encryption flag from conf-init is applied before the uid params are built
                // below, so the func-switch and conf params can reflect it. Those params are
                // rebuilt on every run, even when both later steps are cached.
                SdkProvider.getInstance().setEncryptEnabled(initData.envEncrypt);
            }

            // func-switch
            ChainedMap<String, String> params = SdkProvider.getInstance().getUidParams();
            if (switchData == null) {
                funcSwitchRequest.body(params);
                result = funcSwitchRequest.execute(FuncSwitchModel.class);
                if (!result.success()) {
                    logFailure(params, result);
                    notifyFailure(result);
                    return;
                }
                switchData = (FuncSwitchModel) result.data();
            }

            // conf
            if (config == null) {
                confRequest.body(params);
                result = confRequest.execute(ConfigModel.class);
                if (!result.success()) {
                    logFailure(params, result);
                    notifyFailure(result);
                    return;
                }
                config = (ConfigModel) result.data();
                // initPrompt receives the sdk_check object from conf-init, or an empty object when
                // the response had none.
                config.initPrompt(initData.getSdkCheck());
            }

            notifySuccess();
        }
    }

    /**
     * 接口 func-switch 的返回数据
     */
    static class FuncSwitchModel implements ResponseModel {
        JSONObject json;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Success requires code 200 and a non-empty result field.
            return new JSONLint()
                    .same(200, "code")
                    .notEmpty("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // A null body is stored as an empty object, so initModels gets an empty object rather
            // than null.
            this.json = json == null ? new JSONObject() : json;
        }
    }

    /**
     * 接口 conf-init 的返回数据
     */
    private static class InitConfigModel implements ResponseModel {
        boolean envEncrypt;
        JSONObject sdkCheck;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            return new JSONLint()
                    .same(200, "code")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            if (json == null) {
                return;
            }
            // Encryption is on only when env_encrypt is exactly 1. A missing field or any other
            // value leaves it off.
            envEncrypt = json.optInt("env_encrypt", 0) == 1;
            sdkCheck = json.optJSONObject("sdk_check");
        }

        JSONObject getSdkCheck() {
            return sdkCheck == null ? new JSONObject() : sdkCheck;
        }
    }
}
