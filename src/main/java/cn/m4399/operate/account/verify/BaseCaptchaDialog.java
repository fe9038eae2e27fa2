/*
 * Full-screen base for the verification dialogs. The constructor forces a match-parent width and a
 * no-title fullscreen theme onto the caller's builder. initViews sets up a navigation bar whose
 * back action closes the dialog and reports a cancel through the shared listener.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.Navigation;

abstract class BaseCaptchaDialog extends AbsDialog {
    protected final AlListener<RetValue> listener;

    public BaseCaptchaDialog(@NonNull Activity activity, Builder builder,
                             AlListener<RetValue> l) {
        super(activity, builder.width(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        listener = l;
        // Recording the owner lets subclasses call getOwnerActivity later, as SmsVerifyDialog's
        // server dialog does.
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        NotchScreenHelper.applyNotchDialog(this);
        // Use navigation to support exit action.
        final Navigation navigation = new Navigation(findViewById(Res.id("m4399_ope_fragment_container")));
        navigation.title(Res.string("m4399_ope_verify_dialog_title"))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The qualified super call runs AbsDialog's dismiss directly, skipping any
                        // dismiss override in a subclass; the dialog closes before the listener
                        // hears of the cancel.
                        BaseCaptchaDialog.super.dismiss();

                        listener.onFinished(new AlResult<RetValue>(3, false, Res.string("m4399_ope_verify_cancelled")));
                    }
                });
    }

    @Override
    protected void initData() {
    }
}
