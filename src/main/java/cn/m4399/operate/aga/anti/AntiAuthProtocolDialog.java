/*
 * A protocol confirmation dialog built from UiConfig.Protocol. Tapping accept sends OK to the
 * listener and then dismisses the dialog; the close icon dismisses it without calling the
 * listener. initViews fills and binds the views, initData adjusts the window width, and link taps
 * inside the title and content go through onFinished to UrlRouter.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.UiConfig;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class AntiAuthProtocolDialog extends AbsDialog implements AlListener<String> {
    private final UiConfig.Protocol protocolInfo;
    /**
     * Called only on accept; AntiAuthDialog uses it to tick its checkbox and submit.
     */
    private final AlListener<Void> listener;

    AntiAuthProtocolDialog(Activity owner, UiConfig.Protocol protocol, AlListener<Void> listener) {
        super(owner, new Builder()
                .layout(Res.layout("m4399_ope_anti_auth_check_protocol_dialog"))
                .width(Res.dimen("m4399_ope_account_accept_dialog_width")));
        setOwnerActivity(owner);
        this.protocolInfo = protocol;
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        ImageView close =
                (ImageView) findViewById(Res.id("m4399_ope_anti_auth_check_protocol_id_iv_close"));
        AlignTextView title =
                (AlignTextView) findViewById(Res.id("m4399_ope_anti_auth_check_protocol_id_atv_title"));
        AlignTextView content =
                (AlignTextView) findViewById(Res.id("m4399_ope_anti_auth_check_protocol_id_atv_content"));
        TextView accept =
                (TextView) findViewById(Res.id("m4399_ope_anti_auth_check_protocol_id_tv_accept"));

        // The config decides whether the close icon is offered; when it is hidden, accept is the
        // only button left.
        close.setVisibility(protocolInfo.dialogCloseVisible ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        title.setData(protocolInfo.dialogTitle, Res.color("m4399_ope_color_de000000"), 4.5f, 16);
        title.setOnALabelClick(this);

        content.setData(protocolInfo.dialogContent, Res.color("m4399_ope_color_5c5c5c"), 3.0f, 12);
        content.setOnALabelClick(this);

        accept.setText(protocolInfo.dialogButton);
        // With an empty button text the accept button is hidden, and the listener can then never
        // be called from this dialog.
        accept.setVisibility(TextUtils.isEmpty(protocolInfo.dialogButton) ?
                View.GONE : View.VISIBLE);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), so its work, such as a submit, starts while
                // this dialog is still showing.
                listener.onFinished(AlResult.OK);
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        // Recomputes the window width after the views are set up.
        updateWindowWidth();
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // Receives the URL of a tapped link in the title or content and lets UrlRouter handle it,
        // with this dialog as context.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
