/*
 * Holds the inputs of one real-name attempt and handles the age-tip answer for it. A successful
 * answer hides the auth dialog and shows a ConfirmDialog2 with the tip, whose buttons either retry
 * through RetryClickListener or cancel. Cancelling brings the auth dialog back through
 * ReopenOnCancelListener. A failed answer falls back to the ordinary real-name check, with no
 * dialog to close.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.AgeTipModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

class RealNameCallback implements AlListener<AgeTipModel> {
    final Activity activity;
    final String name;
    final String idCard;
    /**
     * These fields are package-visible because RetryClickListener and ReopenOnCancelListener read
     * them.
     */
    final AlListener listener;
    final AntiAuthDialog account;

    RealNameCallback(Activity activity, String name, String idCard,
                     AntiAuthDialog account, AlListener listener) {
        this.activity = activity;
        this.name = name;
        this.idCard = idCard;
        this.account = account;
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<AgeTipModel> info) {
        if (info.success()) {
            AgeTipModel model = info.data();

            // The negative button carries the model's OK label and starts a retry. The positive
            // button carries the cancel label and cancels the dialog, which triggers the cancel
            // listener set below.
            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .negativeButton(model.getOkButton().getName(),
                            new RetryClickListener(this))
                    .positiveButton(model.getCancelButton().getName(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            ConfirmDialog2 dialog = new ConfirmDialog2(activity, builder, model.getTitle(),
                    model.getUnderAgeTip());
            dialog.setOnCancelListener(new ReopenOnCancelListener(this));
            dialog.show();
            // The auth dialog is hidden rather than dismissed, so the cancel listener can show it
            // again.
            account.hide();
        } else {
            // Without a tip, the same inputs go through performRealNameCheck with no old dialog to
            // close.
            RealNameAuth.performRealNameCheck(activity, name, idCard, account, null, listener);
        }
    }
}
