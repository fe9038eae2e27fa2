/*
 * Shows a face-verification result dialog built from a FaceVerifyInfo: a status image, title and
 * narrative text, an optional switch-account entry, a close icon, an HTML "doubt" link and two
 * action buttons. The buttons take their labels from the primary and secondary ButtonConfigs, and
 * they forward to the caller's listeners only while the SDK user is valid. The close, account and
 * doubt listeners are stored by chained setters and attached in initViews, so they must be set
 * before the views are initialised. Labels tapped inside the two AlignTextViews come back through
 * onFinished and are routed by UrlRouter.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class FVBaseDialog extends ActionDialog implements AlListener<String> {
    private final FaceVerifyInfo info;
    private View.OnClickListener closeListener;
    private View.OnClickListener accountListener;
    private View.OnClickListener doubtListener;

    public FVBaseDialog(@NonNull Activity activity, FaceVerifyInfo info,
                        final DialogInterface.OnClickListener negativeListener,
                        final DialogInterface.OnClickListener positiveListener) {
        // The primary button is wired as the negative button and the secondary button as the
        // positive one; the width depends on whether the config reports portrait orientation.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_face_verify_status"))
                .width(OperateCenter.getInstance().getConfig().isPortrait()
                        ? Res.dimen("m4399_ope_dialog_width_304")
                        : Res.dimen("m4399_ope_dialog_width_404"))
                .negativeButton(info.primaryButton.name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An invalid user never reaches the caller's listener; after the toast the
                        // dialog is dismissed instead.
                        if (SdkProvider.getInstance().getUser().isValid()) {
                            negativeListener.onClick(dialog, which);
                        } else {
                            ActivityExt.toast(Res.string("m4399_ope_user_invalid"));
                            dialog.dismiss();
                        }
                    }
                })
                .positiveButton(info.secondaryButton.name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (SdkProvider.getInstance().getUser().isValid()) {
                            positiveListener.onClick(dialog, which);
                        } else {
                            ActivityExt.toast(Res.string("m4399_ope_user_invalid"));
                            dialog.dismiss();
                        }
                    }
                })
        );

        this.info = info;
        // The owner activity set here is what onFinished passes to UrlRouter.
        setOwnerActivity(activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs on every focus change, whether focus is gained or lost, so the placeholder is
        // hidden and shown again 500 ms later each time.
        super.onWindowFocusChanged(hasFocus);
        // 延迟显示非关键元素
        final View finalView = findViewById(Res.id("m4399_ope_id_fv_placeholder"));
        finalView.setVisibility(View.GONE);
        finalView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finalView.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * The string that the AlignTextView reports for a tapped label is handed to UrlRouter together
     * with this dialog.
     */
    @Override
    public void onFinished(AlResult<String> result) {
        // handle the custom protocol
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initViews() {
        final View v_account = findViewById(Res.id("m4399_ope_id_fv_ll_account"));
        TextView tv_account_name = (TextView) findViewById(Res.id("m4399_ope_id_fv_tv_account"));
        View iv_close = findViewById(Res.id("m4399_ope_id_fv_iv_close"));
        View placeholder = findViewById(Res.id("m4399_ope_id_fv_view_placeholder"));
        ImageView iv_status_image = (ImageView) findViewById(Res.id("m4399_ope_id_fv_iv_status"));
        // A status matching none of these three, such as limit (3) or the default 4, leaves
        // whatever image the layout defines.
        if (info.status == FVStatusProvider.Key.success.type()) {
            iv_status_image.setImageResource(Res.drawable("m4399_ope_face_verify_success"));
        } else if (info.status == FVStatusProvider.Key.fail.type()) {
            iv_status_image.setImageResource(Res.drawable("m4399_ope_face_verify_failure"));
        } else if (info.status == FVStatusProvider.Key.maintain.type()) {
            iv_status_image.setImageResource(Res.drawable("m4399_ope_face_verify_maintenance"));
        }
        final AlignTextView tv_status = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_status"));
        final AlignTextView tv_narrative = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_narrative"));
        TextView tv_doubt = (TextView) findViewById(Res.id("m4399_ope_id_fv_tv_doubt"));

        // status
        v_account.setVisibility(TextUtils.isEmpty(info.changeAccountButton.name) ? View.GONE : View.VISIBLE);
        tv_account_name.setText(info.changeAccountButton.name);
        // If setAccountListener was not called, this listener is null and taps on the entry do
        // nothing.
        v_account.setOnClickListener(accountListener);

        // The close button is displayed by the following strategies, and the position remains unchanged:
        // 1. When the close action does not exist, it is invisible if the account entry is visible, otherwise it is gone
        // 2. When the close action exists, it is visible.
        iv_close.setVisibility(TextUtils.isEmpty(info.closeButton.func) ? v_account.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE : View.VISIBLE);
        // The placeholder takes the close icon's place only when the icon is GONE. For example, no
        // close func and no account name gives an icon that is GONE and a placeholder that is
        // VISIBLE. No close func with an account name gives an icon that is INVISIBLE and a
        // placeholder that is GONE.
        placeholder.setVisibility(iv_close.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        iv_close.setOnClickListener(closeListener);

        // tips
        tv_status.setData(info.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
        tv_narrative.setData(info.content, Res.color("m4399_ope_color_333333"), 4.0f, 14);

        // doubt
        if (TextUtils.isEmpty(info.link.name)) {
            tv_doubt.setVisibility(View.GONE);
        } else {
            tv_doubt.setVisibility(View.VISIBLE);
            tv_doubt.setText(Html.fromHtml(info.link.name));
            tv_doubt.setOnClickListener(doubtListener);
        }

        // The custom aLabel in status and narrative could handle the click event.
        tv_status.setOnALabelClick(this);
        tv_narrative.setOnALabelClick(this);
    }

    /**
     * Each setter returns this so calls can be chained, and each must run before initViews reads
     * the field.
     */
    public FVBaseDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FVBaseDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    public FVBaseDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }
}
