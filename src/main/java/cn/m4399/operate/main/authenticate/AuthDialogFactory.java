/*
 * Builds the authentication dialog that matches the button mode of an AuthResponse and wires its
 * buttons to the step runs inherited from AuthDialog. Mode 3 chains two steps, mode 4 offers two
 * alternative links, mode 2 runs one step, and mode 1 only reports code 54 with an auditing
 * message. Any other mode yields a confirm dialog that reports code 57. Step results return
 * through OpeResultListener callbacks that either finish the dialog or toast the message.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Create the specific dialog which you want to use by identity-verification way.
 */
class AuthDialogFactory {

    /**
     * Chooses the dialog class by buttonMode: for example, 4 gives an OrDialog, while 0 or 5 falls
     * through to the missing-config dialog. Every branch receives the caller's listener, so the
     * final result reaches the caller.
     */
    static AbsDialog createDialog(Activity activity, AuthResponse response,
                                  OpeResultListener listener) {
        AbsDialog dialog;
        if (response.buttonMode == 3) {
            dialog = new AndDialog(activity, response, listener);
        } else if (response.buttonMode == 4) {
            dialog = new OrDialog(activity, response, listener);
        } else if (response.buttonMode == 2) {
            dialog = new UnaryDialog(activity, response, listener);
        } else if (response.buttonMode == 1) {
            dialog = new AuditingDialog(activity, response, listener);
        } else {
            dialog = createMissConfigDialog(activity, listener);
        }
        return dialog;
    }

    /**
     * One-step dialog: its main button runs the primary first link and finishes on that result.
     */
    static class UnaryDialog extends AuthDialog {
        public UnaryDialog(@NonNull Activity context, AuthResponse response,
                           OpeResultListener authListener) {
            super(context, response, authListener);
        }

        @Override
        protected void initViews() {
            super.initViews();
            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"), new UnaryClickListener(this));
        }
    }

    /**
     * Two-step dialog: the main button starts a listener chain that runs the second link only
     * after the first link returns 50.
     */
    static class AndDialog extends AuthDialog {
        public AndDialog(@NonNull Activity context, AuthResponse response,
                         OpeResultListener authListener) {
            super(context, response, authListener);
        }

        @Override
        protected void initViews() {
            super.initViews();
            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"), new AndMainClickListener(this));
        }
    }

    /**
     * Dialog with two independent choices. The main button runs the primary first link, the other
     * button runs the other link, and each finishes on its own result.
     */
    private static class OrDialog extends AuthDialog {
        public OrDialog(@NonNull Activity context, AuthResponse response,
                        OpeResultListener authListener) {
            super(context, response, authListener);
        }

        /**
         * The other button is bound to config.otherLink. When that link exists, the main button's
         * top margin is set to 4 dp converted to pixels, to adjust the spacing. The margin change
         * is skipped if the main button's layout params carry no margins.
         */
        private void setupButtons() {
            bindButton(Res.id("m4399_ope_auth_logic_other_btn"), config.otherLink);
            // The interface changes when the sub button turn to be visible.
            if (config.otherLink != null) {
                TextView bMain = findViewById(Res.id("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams lp = bMain.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.topMargin = DensityUtils.dpToPx(4.0F);
                    bMain.setLayoutParams(mlp);
                }
            }
            // Bind listeners to buttons.
            setOnClick(Res.id("m4399_ope_auth_logic_other_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other button goes through runSecondStep but passes the other link's
                    // firstLink. Its result is handled the same way as the main button's.
                    runSecondStep(config.otherLink.firstLink, createStepListener());
                }
            });
        }

        /**
         * Each call builds a fresh listener. Codes 50 and 54 finish the dialog with the code, 55
         * is ignored, and other codes toast the message.
         */
        private OpeResultListener createStepListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int resultCode, @Nullable String resultMsg) {
                    Authenticator.logger.v("///=== OrDialog AuthStep: {0}, {1}", resultCode, resultMsg);
                    if (resultCode == 50) {
                        finish(resultCode, resultMsg);
                    } else if (resultCode == 54) {
                        finish(resultCode, resultMsg);
                    } else if (resultCode != 55) {
                        // Error message toast.
                        ActivityExt.toast(resultMsg);
                    }
                }
            };
        }

        @Override
        protected void initViews() {
            super.initViews();

            // Sub button - consider its margin when show or hide.
            setupButtons();

            // Main btn should always be validate.
            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFirstStep(config.primaryBtn.firstLink, createStepListener());
                }
            });
        }
    }

    /**
     * Denying and pressing the main button both end the dialog with code 54 and the auditing
     * string resource, so this mode never runs a step.
     */
    private static class AuditingDialog extends AuthDialog {
        public AuditingDialog(@NonNull Activity context, AuthResponse response,
                              OpeResultListener authListener) {
            super(context, response, authListener);
        }

        @Override
        protected void onDeny() {
            finishWithRes(54, Res.string("m4399_ope_auth_logic_auditing"));
        }

        @Override
        protected void initViews() {
            super.initViews();

            setOnClick(Res.id("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithRes(54, Res.string("m4399_ope_auth_logic_auditing"));
                }
            });
        }
    }

    /**
     * Fallback for an unknown button mode: a confirm dialog titled with the missing-config string.
     * Because the result is sent from the dismiss listener, code 57 reaches the caller whichever
     * way the dialog closes.
     */
    private static AbsDialog createMissConfigDialog(Activity activity,
                                                    final OpeResultListener listener) {
        AbsDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(Res.string("m4399_ope_auth_logic_miss_config")));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onResult(57,
                        Res.getString(Res.string("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }
}
