/*
 * Shows the authentication prompt described by a parsed AuthResponse and reports exactly one
 * result code to its listener before it dismisses itself. While it is alive, it watches three
 * things: user changes from SdkProvider, the close broadcast from UserCenterLayout, and a per-game
 * repeat broadcast. When a newer instance calls show, it broadcasts ACTION, and that makes older
 * instances finish with 55. runFirstStep and runSecondStep build an AuthStep.Step from a link and
 * cache it, then start it. finish calls the listener and clears it, and dismiss unregisters the
 * observer and both receivers, so later finish calls only dismiss again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

class AuthDialog extends ActionDialog {

    /**
     * The action carries the game key, so only dialogs of the same game hear each other; the key
     * is read when the class is first loaded, so the config must already be available then.
     */
    private static final String ACTION =
            "cm.m4399.operate.LogicDialog." + OperateCenter.getInstance().getConfig().getGameKey();

    AuthResponse config;
    OpeResultListener listener;

    /**
     * Created lazily from the first link handed in and then reused, so a later call with a
     * different link still runs the step built first.
     */
    private AuthStep.Step firstStep;
    private AuthStep.Step secondStep;
    /**
     * Set only by the user observer; once true, both run*Step methods return without doing
     * anything.
     */
    private boolean finished;

    private final Observer stateObserver;
    private final BroadcastReceiver cancelReceiver;
    private final BroadcastReceiver repeatReceiver;

    private static IntentFilter repeatFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        return intentFilter;
    }

    public AuthDialog(@NonNull Activity activity, AuthResponse config, OpeResultListener listener) {
        super(activity, new AbsDialog.Builder()
                .title(config.title)
                .width(Res.dimen("m4399_dialog_width_304"))
                .cancelable(config.hasSkip())
                .layout(Res.layout("m4399_ope_auth_logic_dialog")));

        // Any UserModel notification means the user changed, so the dialog stops further steps and
        // finishes with 56.
        this.stateObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Dismiss immediately if user has changed.
                if (data instanceof UserModel) {
                    finished = true;
                    finishWithRes(56, Res.string("m4399_ope_auth_logic_cancel_for_state"));
                }
            }
        };

        // Finishes as cancelled on the close broadcast.
        this.cancelReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Exceptions are swallowed so a failure while finishing cannot escape from
                        // broadcast delivery.
                        finishWithRes(55, Res.string("m4399_ope_auth_logic_cancel_for_state"));
                    } catch (Throwable ignored) {
                    }
                }
            };

        this.repeatReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        Authenticator.logger.v("Authentication dialog REPEAT, finish this");
                        // Reached when another instance of this dialog for the same game has
                        // called show, so this one gives way with 55.
                        finishWithRes(55, Res.string("m4399_ope_auth_logic_cancel_for_state"));
                    } catch (Throwable ignored) {
                    }
                }
            };

        setCanceledOnTouchOutside(false);

        this.config = config;
        this.listener = listener;

        setOwnerActivity(activity);

        Authenticator.logger.v("///=== user LogicDialog: {0}", this.getClass().getName());

        // Registered here, not in show, so user changes and close broadcasts are caught from
        // construction until dismiss removes them.
        SdkProvider.getInstance().addUserObserver(stateObserver);
        // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering the close broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(cancelReceiver, UserCenterLayout.closeFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(cancelReceiver, UserCenterLayout.closeFilter());
        }
    }

    private void bindTip() {
        TextView tip = findViewById(Res.id("m4399_ope_auth_logic_tip_tv"));

        if (tip == null) {
            return;
        }

        // Tips are parsed as HTML, so server markup such as links or bold text shows formatted; an
        // empty value hides the view.
        if (!TextUtils.isEmpty(config.tips)) {
            tip.setVisibility(View.VISIBLE);
            tip.setText(Html.fromHtml(config.tips));
        } else {
            tip.setVisibility(View.GONE);
        }
    }

    private void bindCloseButton() {
        // Only the presence of btn_x matters; its name and func are not used, and a click always
        // counts as a deny (52).
        boolean showCloseButton = config.closeBtn != null;

        ImageView closeButton = findViewById(Res.id("m4399_ope_auth_logic_close_btn"));
        if (showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeny();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    private void bindSkipButton() {
        bindButton(Res.id("m4399_ope_auth_logic_skip_btn"), config.skipBtn);

        setOnClick(Res.id("m4399_ope_auth_logic_skip_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembering the user's state makes Authenticator.start return 53 at once for
                // that same state later in the process, without another request.
                Authenticator.skippedStates.add(SdkProvider.getInstance().getUser().state);
                finish(53, Res.getString(Res.string("m4399_ope_auth_logic_skip")));
            }
        });
    }

    @Override
    public void show() {
        super.show();

        try {
            // The broadcast is sent before this dialog registers its own repeatReceiver, so only
            // older instances receive it; setPackage keeps it inside this app.
            getOwnerActivity().sendBroadcast(new Intent(ACTION).setPackage(getOwnerActivity().getPackageName()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getOwnerActivity().registerReceiver(repeatReceiver, repeatFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getOwnerActivity().registerReceiver(repeatReceiver, repeatFilter());
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void dismiss() {
        // Unregister from observable.
        SdkProvider.getInstance().deleteUserObserver(stateObserver);

        // cancelReceiver is unregistered first, because repeatReceiver may never have been
        // registered if show failed; that unregister call then throws, and the exception is
        // ignored.
        try {
            getOwnerActivity().unregisterReceiver(cancelReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {
        }
        super.dismiss();
    }

    /**
     * Because listener is cleared after the first call, a second finish, for example a close
     * broadcast arriving after the skip button, only dismisses and reports nothing twice.
     */
    protected void finish(int statusCode, String message) {
        Authenticator.logger.v("===== Authenticate finished with result: {0}, {1}", statusCode, message);
        if (listener != null) {
            listener.onResult(statusCode, message);

            // Release listener and steps.
            firstStep = null;
            secondStep = null;
            listener = null;
        }

        dismiss();
    }

    protected void finishWithRes(int code, int messageRes) {
        finish(code, Res.getString(messageRes));
    }

    /**
     * Used when a link is missing or names an unknown step type; it finishes with 57.
     */
    final protected void onStepError() {
        finishWithRes(57, Res.string("m4399_ope_auth_logic_error_step"));
    }

    @Override
    protected void initViews() {
        AlignTextView message = findViewById(Res.id("m4399_ope_auth_logic_msg_tv"));
        message.setData(config.content
                , Res.color("m4399_ope_color_de000000")
                , 3f
                , 14);
        // Tapped links inside the message text are handed to UrlRouter with the owner activity.
        message.setOnALabelClick(new AlListener<String>() {
            @Override
            public void onFinished(AlResult<String> outcome) {
                UrlRouter.handleUrl(getOwnerActivity(), this, outcome.data());
            }
        });

        bindButton(Res.id("m4399_ope_auth_logic_main_btn"), config.primaryBtn);

        bindTip();
        bindCloseButton();
        bindSkipButton();
    }

    /**
     * Does nothing after a user change. A null link, or a type that createStep does not know, ends
     * the dialog with 57; a failed creation is retried on the next call because firstStep stays
     * null.
     */
    void runFirstStep(AuthResponse.Link link, OpeResultListener listener) {
        if (finished) {
            return;
        }
        if (link == null) {
            onStepError();
            return;
        }
        if (firstStep == null) {
            firstStep = AuthStep.createStep(link);
        }
        Authenticator.logger.v("///=== Authenticate use firstStep: {0}", String.valueOf(firstStep));
        if (firstStep != null) {
            firstStep.start(getOwnerActivity(), link.value, listener);
        } else {
            onStepError();
        }
    }

    /**
     * Works the same way as runFirstStep, but keeps its own cached step, so the two links can lead
     * to different step kinds.
     */
    void runSecondStep(AuthResponse.Link link, OpeResultListener listener) {
        if (finished) {
            return;
        }
        if (link == null) {
            onStepError();
            return;
        }
        if (secondStep == null) {
            secondStep = AuthStep.createStep(link);
        }
        Authenticator.logger.v("///=== Authenticate use secondStep: {0}", String.valueOf(secondStep));
        if (secondStep != null) {
            secondStep.start(getOwnerActivity(), link.value, listener);
        } else {
            onStepError();
        }
    }

    protected void onDeny() {
        finishWithRes(52, Res.string("m4399_ope_auth_logic_deny"));
    }

    /**
     * A null spec hides the button, and a missing view is ignored; only the label is set here, and
     * click handling is attached elsewhere.
     */
    void bindButton(int ResId, AuthResponse.ButtonSpec spec) {
        TextView button = findViewById(ResId);
        if (button != null) {
            if (spec != null) {
                button.setVisibility(View.VISIBLE);
                button.setText(spec.name);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }
}
