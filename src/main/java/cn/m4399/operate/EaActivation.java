/*
 * Runs the CD-key activation for one activity. begin sends the activation check; an allowed
 * account finishes at once, otherwise showCdkDialog opens CdkDialog. In the dialog, OK posts the
 * typed key through submitCdk, the get-CDK button opens the key source, and close fails the
 * activation. finish reports to the listener and closes the dialog, and the cancelled flag shuts
 * out both finish and the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Activation by CD key (activate mode 2). The activation check runs first; when the server does
 * not allow the account, a non-cancelable dialog takes a CD key and posts it to the CD-key check.
 * Only a key the server accepts reports OK; closing the dialog reports BAD. After cancel() no
 * further dialog appears and finish() reports nothing.
 */
public class EaActivation implements Inquirer {
    final Activity activity;
    /**
     * Not final, because beginWith swaps it; finish reports to whichever listener is set at that
     * moment.
     */
    private AlListener<Void> listener;
    private CdkDialog dialog;
    /**
     * Set by cancel and never cleared, so the instance cannot be used again after it.
     */
    private boolean cancelled;

    EaActivation(@NonNull Activity activity, @NonNull AlListener<Void> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * OK or BAD goes out before the dialog is dismissed. When close has already dismissed the
     * dialog, isShowing is false and it is not dismissed a second time.
     */
    void finish(boolean success) {
        if (cancelled) {
            return;
        }
        listener.onFinished(success ? AlResult.OK : AlResult.BAD);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void requestCheck() {
        // submitCdk uses ViewFactory.create and checks result.success() itself, unlike the handler
        // here.
        ViewFactory.createAlt(activity, new ResultLoader<ActivationManager.ActivationState>() {
            @Override
            public void load(@NonNull AlListener<ActivationManager.ActivationState> listener) {
                // The body is the uid params plus the user's state; submitCdk sends the same with
                // the key added.
                ChainedMap<String, String> params = SdkProvider.getInstance().getUidParams();
                params.put("state", SdkProvider.getInstance().getUser().state);

                Request.post()
                        .api(ApiUrls.DUJIA_CHECK_URL)
                        .body(params)
                        .execute(ActivationManager.ActivationState.class, listener);
            }
        }, new AlListener<ActivationManager.ActivationState>() {
            @Override
            public void onFinished(AlResult<ActivationManager.ActivationState> result) {
                // The retrying chain only lets successful results through.
                if (result.data().isAllowed()) {
                    finish(true);
                } else {
                    showCdkDialog();
                }
            }
        }).start();
    }

    /**
     * Posts the key; only code 200 activates. Any other answer is shown and the dialog stays for
     * another key.
     */
    void submitCdk(@NonNull final String cdk) {
        ViewFactory.create(activity, new ResultLoader<JSONModel>() {
            @Override
            public void load(@NonNull AlListener<JSONModel> listener) {
                ChainedMap<String, String> params = SdkProvider.getInstance().getUidParams();
                params.put("state", SdkProvider.getInstance().getUser().state);
                params.put("cdkey", cdk);

                Request.post()
                        .api(ApiUrls.CDKEY_CHECK_URL)
                        .body(params)
                        .execute(JSONModel.class, listener);
            }
        }, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Both success and code 200 are needed, and the stat goes out before finish closes
                // the dialog.
                if (result.success() && result.code() == 200) {
                    StatReporter.report(StatReporter.cdkeyJhMark);
                    finish(true);
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        }).start();
    }

    /**
     * The "get CDK" button: the configured gift, else the activity, else the game's page; the
     * configured url is the fallback when the game box cannot open it.
     */
    void openCdkSource() {
        ConfigModel.DuJiaConfig config = SdkProvider.getInstance().getConfig().dujia;
        GameBoxIntentBuilder builder = new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_activation"));
        // An id of 0 or below counts as not set. With gift id 0 and activity id 12, the activity
        // detail opens, with its url as the fallback.
        if (config.getCdkGiftId > 0) {
            builder.withGiftDetail(config.getCdkGiftId).setUrl(config.getCdkGiftUrl);
        } else if (config.getCdkActivityId > 0) {
            builder.withActivityDetail(config.getCdkActivityId, config.getCdkActivityUrl)
                    .setUrl(config.getCdkActivityUrl);
        } else {
            builder.withGameDetails().setUrl(config.getCdkUrl);
        }
        // The stat is reported on every press, before the launch.
        StatReporter.report(StatReporter.cdkeyYxhMark);
        builder.launchOnUiThread(activity);
    }

    private void showCdkDialog() {
        if (cancelled) {
            return;
        }
        // No second dialog over a visible one.
        if (dialog == null || !dialog.isShowing()) {
            // A dialog that was dismissed but kept, as after finish, is replaced by a new one.
            // Being not cancelable, the new dialog closes only through its close button, finish or
            // cancel.
            dialog = new CdkDialog(this, new AbsDialog.Builder()
                    .layout(Res.layout("m4399_ea_activation_cdk_dialog"))
                    .width(Res.dimen("m4399_dialog_width_304"))
                    .cancelable(false));
            dialog.show();
        }
    }

    @Override
    public void begin() {
        requestCheck();
    }

    @Override
    public void cancel() {
        // The dialog is dismissed and dropped, then cancelled is set. Any check or key post still
        // running later hits finish or showCdkDialog, and both return at once.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        cancelled = true;
    }

    /**
     * Only replaces the listener; it does not start a check.
     */
    @Override
    public void beginWith(AlListener<Void> listener) {
        // The new listener is used by the next finish; a check runs only through begin.
        this.listener = listener;
    }

    static class CdkDialog extends AbsDialog {
        final EaActivation activation;

        /**
         * Keeps the activation so the buttons can call back into it; the dialog is shown on the
         * activation's activity.
         */
        CdkDialog(EaActivation activation, Builder builder) {
            super(activation.activity, builder);
            this.activation = activation;
        }

        @Override
        protected void initViews() {
            // Labels, tips and button texts all come from the dujia config, read when the views
            // are built.
            ConfigModel.DuJiaConfig config = SdkProvider.getInstance().getConfig().dujia;
            setText2(Res.id("m4399_ea_id_tv_code_label"), config.codeLabel);
            setText2(Res.id("m4399_ea_id_tv_tips"), config.tips);
            setText2(Res.id("m4399_ea_id_btn_get_cdk"), config.getCdkBtnText);
            setText(Res.id("m4399_ope_id_btn_ok"), config.btnOkText);

            setOnClick(Res.id("m4399_ea_id_btn_get_cdk"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activation.openCdkSource();
                }
            });
            setOnClick(Res.id("m4399_ope_id_btn_ok"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The typed text is sent as it is, and the dialog stays open until the server
                    // accepts a key.
                    TextView input = (TextView) findViewById(Res.id("m4399_ea_id_et_cdk"));
                    activation.submitCdk(input.getText().toString());
                }
            });
            // As in the intercept dialog: closing reports 606 and fails the activation.
            setOnClick(Res.id("m4399_ope_id_ib_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountApi.handleLoginError(activation.activity, 606, "");
                    dismiss();
                    activation.finish(false);
                }
            });
        }

        @Override
        protected void initData() {

        }
    }
}
