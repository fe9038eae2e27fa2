/*
 * Turns an AuthResponse.Link into a runnable verification step and runs it. A phone link opens
 * PhoneStepDialog, and an idcard link opens the real-name fragment. Each step keeps a running flag
 * so that repeated start calls while it is open are ignored. For phone steps,
 * PhoneStepDialog.dismiss clears the flag; for id-card steps, the fragment callback clears it
 * after it reports a result.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class AuthStep {
    private static final String KIND_PHONE = "phone";
    private static final String KIND_IDCARD = "idcard";

    // Picks the step by the link type, null for an unknown type.
    static Step createStep(AuthResponse.Link link) {
        String type = link.type;
        if (type.equals(KIND_PHONE)) {
            return new StPhone();
        }
        if (type.equals(KIND_IDCARD)) {
            return new IdCardStep();
        }
        return null;
    }

    interface Step {
        void start(Activity activity, String url, OpeResultListener listener);
    }

    /**
     * The running flag is package-visible because PhoneStepDialog resets it when it dismisses.
     */
    static class StPhone implements Step {
        boolean running;

        @Override
        public void start(Activity activity, String url, OpeResultListener listener) {
            if (running) {
                Authenticator.logger.e("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            running = true;

            new PhoneStepDialog(this, activity, url, 2
                    , new AbsDialog.Builder(), listener)
                    .show();
        }
    }

    static class IdCardStep implements Step {
        private boolean running;

        @Override
        public void start(Activity activity, String url, OpeResultListener listener) {
            // An already-validated user gets 50 straight away, before the running check, so this
            // answer comes back on every call.
            if (SdkProvider.getInstance().getUser().validateState == 1) {
                listener.onResult(50, Res.getString(
                        Res.string("m4399_ope_auth_logic_passed")));
                return;
            }
            if (running) {
                Authenticator.logger.e("///===///=== StIdCard already start, ignore this time...");
                return;
            }
            running = true;

            BindIdCardFragment.show4(activity, true, OperateCenter.getInstance().getConfig().getOrientation(),
                    Res.getString(Res.string("m4399_ope_auth_real_name_title")), url, false
                    , new AlListener<Void>() {
                        // These start as 51 and an empty message, and are overwritten by
                        // mapRealNameState before they are reported.
                        private int resultCode = 51;
                        private String resultMessage = "";

                        private void mapRealNameState() {
                            int state = SdkProvider.getInstance().getUser().validateState;

                            Authenticator.logger.v("***///=== map real name state: {0}", state);
                            int stringRes;
                            // The user's validateState after the fragment closes picks the result:
                            // 1 gives 50 (passed), 0 gives 51 and 2 gives 57 (both rejected), and
                            // any other value gives 54 (auditing).
                            if (state == 1) {
                                resultCode = 50;
                                stringRes = Res.string("m4399_ope_auth_logic_passed");
                            } else if (state == 0) {
                                resultCode = 51;
                                stringRes = Res.string("m4399_ope_auth_logic_rejected");
                            } else if (state == 2) {
                                resultCode = 57;
                                stringRes = Res.string("m4399_ope_auth_logic_rejected");
                            } else {
                                resultCode = 54;
                                stringRes = Res.string("m4399_ope_auth_logic_auditing");
                            }
                            resultMessage = Res.getString(stringRes);
                        }

                        @Override
                        public void onFinished(AlResult<Void> outcome) {
                            Authenticator.logger.v("///===/// Authentication after real name: {0}", outcome);
                            if (outcome.success()) {
                                mapRealNameState();
                                listener.onResult(resultCode, resultMessage);
                            } else if (outcome.isNetworkError()) {
                                // Network failures pass on the outcome's own code and message
                                // instead of a fixed code.
                                listener.onResult(outcome.code(), outcome.message());
                            } else {
                                listener.onResult(55, Res.getString(
                                        Res.string("m4399_ope_auth_logic_cancel")));
                            }
                            // Cleared after every outcome, so the step can be started again.
                            running = false;
                        }
                    });
        }
    }
}
