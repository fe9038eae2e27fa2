/*
 * Privacy-consent dialog with cancel and confirm buttons and a text of clickable agreement links
 * built from an AuthPageConfig. Subclasses supply onConfirm, which runs before the dialog closes
 * on confirm, and onLinkClick, which receives each tapped link together with the owner activity.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AuthPageConfig;
import cn.m4399.operate.ClickableTextBuilder;
import cn.m4399.operate.PrivacyMessage;
import cn.m4399.operate.support.Res;

public abstract class PrivacyPromptDialog extends Dialog {
    private final int layoutId;
    private final AuthPageConfig config;
    public PrivacyPromptDialog(@NonNull Activity context, AuthPageConfig config) {
        super(context, Res.style("ct_account_dialog_theme"));
        layoutId = config.getPrivacyLayout();
        this.config = config;
        // The link builder's getActivity returns the owner activity, so the owner has to be set
        // here, before onCreate.
        setOwnerActivity(context);
    }
    public abstract void onLinkClick(Activity activity, PrivacyMessage.PrivacyLink link);
    public abstract void onConfirm();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout from getPrivacyLayout must contain the cancel, confirm and privacy views
        // looked up below; otherwise findViewById returns null and the calls on it fail.
        setContentView(layoutId);

        findViewById(Res.id("ct_account_dialog_cancel")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(Res.id("ct_account_dialog_confirm")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onConfirm();
                dismiss();
            }
        });
        final TextView txtPrivacy = findViewById(Res.id("ct_account_dialog_privacy"));
        // LinkMovementMethod lets the clickable spans respond to taps, and the transparent
        // highlight hides the tap background.
        txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        txtPrivacy.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        txtPrivacy.setText(new ClickableTextBuilder() {
            @Override
            public Activity getActivity(View view) {
                return getOwnerActivity();
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyMessage.PrivacyLink link) {
                PrivacyPromptDialog.this.onLinkClick(activity, link);
            }
        }.buildText(config));
    }
}
