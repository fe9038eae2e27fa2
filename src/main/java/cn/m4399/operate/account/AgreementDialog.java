/*
 * Shows an agreement dialog built from a NoticeModel and turns the button the user presses into a
 * result for the caller's listener. Constructing the dialog sets the preference key_need_agree to
 * true. Each button passes its configured function name (ok, cancel or kill_process) to
 * handleAction, which dismisses the dialog, updates preferences and reports to the listener. Links
 * tapped inside the title, content or read-more text come back through onFinished and are routed
 * by UrlRouter.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.MaxHeightScrollView;
import cn.m4399.operate.support.persist.SdkPreference;

class AgreementDialog extends ActionDialog implements AlListener<String> {
    private final NoticeModel agreement;

    AgreementDialog(final Activity activity, final NoticeModel agreement, final AlListener<Void> listener) {
        super(activity, buildBuilder(agreement, listener));
        setOwnerActivity(activity);
        this.agreement = agreement;
        // Marks consent as pending; only the ok action clears it again, and only when the config
        // and its login section exist.
        SdkPreference.set("key_need_agree", true);
    }

    private static AbsDialog.Builder buildBuilder(final NoticeModel agreement, final AlListener<Void> listener) {
        // An empty okName or cancelName is passed as a null label instead of HTML-parsed text.
        return new Builder()
                .layout(Res.layout("m4399_ope_account_agreement_dialog"))
                .width(Res.dimen("m4399_dialog_width_medium"))
                .negativeButton(
                        TextUtils.isEmpty(agreement.cancelName) ? null :
                                Html.fromHtml(agreement.cancelName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAction(dialog, agreement.cancelFunc, listener);
                            }
                        })
                .positiveButton(
                        TextUtils.isEmpty(agreement.okName) ? null :
                                Html.fromHtml(agreement.okName),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAction(dialog, agreement.okFunc, listener);
                            }
                        }
                );
    }

    private static void handleAction(final DialogInterface dialog, String action, AlListener<Void> registerListener) {
        final ConfigModel config = SdkProvider.getInstance().getConfig();
        // A switch on a String throws NullPointerException for a null action; a name other than
        // the three cases does nothing, so the dialog stays open and the listener is never called.
        switch (action) {
            case "ok": {
                // Without a network the dialog stays open and only a toast is shown, so the user
                // can press again.
                if (!AlChecker.isNetworkValid()) {
                    ActivityExt.toast(Res.string("m4399_ope_share_pic_down_error"));
                    return;
                }
                dialog.dismiss();
                // Saves the accepted protocol, clears the pending flag, initialises the library
                // and submits the agreement; with no config or login section all of this is
                // skipped, yet the listener still receives OK.
                if (config != null && config.login != null) {
                    SdkPreference.set("key_auth_agreement_protocol", config.login.protocol);
                    SdkPreference.set("key_need_agree", false);
                    SdkProvider.getInstance().initDll();
                    ProtocolManager.submitAgreement(config.login.protocol);
                }

                registerListener.onFinished(AlResult.OK);
                break;
            }
            case "cancel": {
                dialog.dismiss();
                // Code 1 reports disagreement; the protocol is still saved afterwards, while
                // key_need_agree stays true.
                registerListener.onFinished(new AlResult<Void>(
                        1, false,
                        Res.string("m4399_ope_account_login_disagreement")));
                if (config != null && config.login != null) {
                    SdkPreference.set("key_auth_agreement_protocol", config.login.protocol);
                }
                break;
            }
            case "kill_process": {
                dialog.dismiss();
                // Code 5 with the quit-game message; no preference is changed on this path.
                registerListener.onFinished(new AlResult<Void>(
                        5, false,
                        Res.string("m4399_ope_quit_game")));
                break;
            }
        }
    }

    @Override
    protected void initViews() {
        MaxHeightScrollView maxHeightScrollView = findViewById(Res.id("m4399_ope_id_msv_read"));
        // Caps the scroll area at 70 dp converted to pixels, for example 140 px on a display with
        // density 2.0.
        maxHeightScrollView.setMaxHeightIntValue((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 70, Res.resource().getDisplayMetrics()));

        AlignTextView title = findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView content = findViewById(Res.id("m4399_ope_id_atv_content"));
        AlignTextView btnProtocolWeblink = findViewById(Res.id("m4399_ope_id_atv_read"));

        title.setData(agreement.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
        content.setData(agreement.content, Res.color("m4399_ope_color_333333"), 4.0f, 14);
        btnProtocolWeblink.setData(agreement.read, Res.color("m4399_ope_color_666666"), 4.0f, 10);

        // All three texts report link taps to this dialog's onFinished.
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        btnProtocolWeblink.setOnALabelClick(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hide the placeholder and show it again after a short delay
        final View placeholder = findViewById(Res.id("m4399_ope_id_agreement_placeholder"));

        // The 500 ms delay runs on the placeholder's own message queue, and every focus change,
        // gained or lost, repeats the hide-and-show cycle.
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() holds the tapped link, and the owner activity set in the constructor is
        // the context used for routing.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
