/*
 * Runs the authentication flow for the current user. start reports 53 at once if the user's state
 * was skipped earlier in this process. Otherwise it shows a progress dialog, posts the uid
 * parameters plus that state to AUTH_URL, parses the reply as AuthResponse and passes it to
 * runFlow. runFlow reports 50 or 57 directly, or shows the dialog built by AuthDialogFactory. When
 * that dialog returns 54 and the primary button is not a close button, the whole request is made
 * again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;

import java.util.HashSet;

public class Authenticator {
    private static final String AUTH_URL =
            "https://m.operate-api.example/openapiv2/flex-index.html";

    /**
     * Static, so skips last for the process and are shared by every Authenticator instance.
     */
    static final HashSet<String> skippedStates = new HashSet<>();
    static final JULLogger logger = JUL.getLogger("Authentication");

    private void runFlow(Activity activity, AuthResponse decision, OpeResultListener listener) {
        // 50 here comes from server status 1 through AuthResponse.toResultCode.
        if (decision.status == 50) {
            logger.v("Authentication passed already");
            reportResult(listener, 50, Res.string("m4399_ope_auth_logic_passed"));
            return;
        }

        if (decision.primaryBtn == null) {
            reportResult(listener, 57
                    , Res.string("m4399_ope_auth_logic_miss_config"));
            return;
        }

        // Show first dialog.
        AuthDialogFactory.createDialog(activity, decision, new OpeResultListener() {
            @Override
            public void onResult(int code, @Nullable String message) {
                logger.v("///===/// Authentication: {0}, {1}", code, message);

                // For example, an auditing result (54) from a non-close primary button sends a new
                // request and starts the flow over; the same code from a close button goes
                // straight to the caller.
                if (code == 54) {
                    if (decision.primaryBtn.isClose()) {
                        listener.onResult(code, message);
                    } else {
                        // Request the config again and restart the flow.
                        start(activity, listener);
                    }
                } else {
                    listener.onResult(code, message);
                }
            }
        }).show();
    }

    private void reportResult(OpeResultListener listener, int code, int stringRes) {
        listener.onResult(code, Res.getString(stringRes));
    }

    public void start(Activity activity, OpeResultListener listener) {
        String state = SdkProvider.getInstance().getUser().state;
        if (skippedStates.contains(state)) {
            reportResult(listener, 53, Res.string("m4399_ope_auth_logic_skip"));
            return;
        }

        ProgressDialog dialog = ProgressDialog.show((activity), Res.string("m4399_ope_loading"));
        Request.post().api(AUTH_URL)
                .body(SdkProvider.getInstance().getUidParams().chain("state"
                        , SdkProvider.getInstance().getUser().state))
                .execute(AuthResponse.class, new AlListener<AuthResponse>() {
                    @Override
                    public void onFinished(AlResult<AuthResponse> outcome) {
                        // The progress dialog is closed before either branch so it never stays
                        // over the flow dialog or an error.
                        dialog.dismiss();
                        if (outcome.success()) {
                            runFlow(activity, outcome.data(), listener);
                        } else {
                            // Any request or parse failure becomes 57, carrying the outcome's
                            // message.
                            listener.onResult(57, outcome.message());
                        }
                    }
                });
    }
}
