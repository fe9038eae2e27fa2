/*
 * Shows a confirm dialog when single-login is enabled in the configuration, using text fetched
 * from the label-index API or built-in strings when that request fails. The dialog registers as an
 * observer of LoginManager when it is created and unregisters in dismiss. Its button starts a new
 * login when a network is available, and the dialog closes once LoginManager notifies it of a
 * valid user or the config allows skipping login.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInterceptHelper {

    /**
     * Type 10 login whose result is ignored here; the dialog closes only through update, when
     * LoginManager notifies observers with a user.
     */
    private static void refreshUser(Activity activity) {
        AccountApi.login(activity, 10, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
            }
        });
    }

    public static void showInterceptDialog(final Activity activity) {
        // getConfig() must be non-null here; a missing login section or singleLogin set to false
        // skips both the request and the dialog.
        if (SdkProvider.getInstance().getConfig().login == null || !SdkProvider.getInstance().getConfig().login.singleLogin) {
            return;
        }
        final AlListener<InterceptModel> listener = new AlListener<InterceptModel>() {
            @Override
            public void onFinished(AlResult<InterceptModel> result) {
                // The dialog is shown on success and on failure alike; on failure the title,
                // content and button label all fall back to resource strings.
                new InterceptDialog(activity, result).show();
            }
        };
        fetchInterceptInfo(listener);
    }

    private static class InterceptDialog extends ConfirmDialog implements Observer {

        private InterceptDialog(Activity activity, AlResult<InterceptModel> result) {
            super(activity, buildBuilder(activity, result), buildContent(result));
            // Registered as soon as the dialog is built; dismiss() removes it again before
            // closing.
            LoginManager.getInstance().addObserver(InterceptDialog.this);
        }

        private static Builder buildBuilder(final Activity context, AlResult<InterceptModel> result) {
            return new Builder()
                    .title(result.success() ? result.data().title : Res.getString(Res.string("m4399_ope_account_intercept_dialog_title")))
                    .positiveButton(
                            result.success() ?
                                    result.data().buttonName :
                                    Res.getString(Res.string("m4399_ope_account_intercept_dialog_action")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is not dismissed here; it stays up until update
                                    // sees a valid user or skipLogin.
                                    if (AlChecker.isNetworkValid()) {
                                        refreshUser(context);
                                    } else {
                                        ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                                    }
                                }
                            });
        }

        private static String buildContent(AlResult<InterceptModel> result) {
            return result.success() ?
                    result.data().content :
                    Res.getString(Res.string("m4399_ope_account_intercept_dialog_content"));
        }

        @Override
        public void dismiss() {
            LoginManager.getInstance().deleteObserver(InterceptDialog.this);
            // Any Throwable from the base dismiss is swallowed; the observer has already been
            // removed by then.
            try {
                super.dismiss();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            if (!(arg instanceof UserModel)) {
                return;
            }
            UserModel user = (UserModel) arg;
            // skipLogin being true closes the dialog even when the notified user is not valid.
            if (user.isValid() || SdkProvider.getInstance().getConfig().login.skipLogin) {
                dismiss();
            }
        }
    }

    private static class InterceptModel implements ResponseModel {
        String content;
        String title;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int statusCode, JSONObject raw) {
            // Accepts only a response whose code field equals 200 and whose result field is not
            // empty.
            return new JSONLint().same(200, "code").notEmpty("result").on(raw);
        }

        @Override
        public void parse(JSONObject raw) {
            this.content = raw.optString("content");
            this.title = raw.optString("title");
            // Only the first entry of the buttons array is read; a missing array or a non-object
            // first entry leaves buttonName and buttonFunc null.
            JSONArray buttonsRaw = raw.optJSONArray("buttons");
            if (buttonsRaw != null) {
                JSONObject button = buttonsRaw.optJSONObject(0);
                if (button != null) {
                    this.buttonName = button.optString("name");
                    this.buttonFunc = button.optString("func");
                }
            }
        }

    }

    private static void fetchInterceptInfo(AlListener<InterceptModel> listener) {
        // The uid params are cast to ChainedMap and extended with the user's state and the key
        // that selects the login popup label.
        final ChainedMap params = (ChainedMap) SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");

        Request.post().api("https://m.sdk-api.example/openapiv2/label-index.html")
                .body(params)
                .execute(InterceptModel.class, listener);
    }

}
