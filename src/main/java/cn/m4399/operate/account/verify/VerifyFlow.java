/*
 * Picks the verification dialog that matches info.type and wires it to the caller's listener. For
 * type 5 it reports a failure at once and shows an error dialog built from info instead of a
 * captcha.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class VerifyFlow {

    private Dialog buildErrorDialog(final VerifyInfo info) {
        // The error dialog uses the SDK's current activity rather than the one passed to show.
        final Activity activity = SdkProvider.getInstance().getActivity();
        return new ConfirmDialog(activity, new AbsDialog.Builder()
                .title(info.title)
                .positiveButton(info.buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do action operations after ensure.
                        if (info.action.equals("kill_process")) {
                            // kill_process tears down the anti-cheat component and force-quits the
                            // app; exit_popup only closes the dialog. Any other action leaves the
                            // dialog open.
                            dialog.dismiss();
                            SdkProvider.getInstance().getAntiCheat().destroy();
                            App.forceQuit(SdkProvider.getInstance().getActivity());
                        } else if (info.action.equals("exit_popup")) {
                            dialog.dismiss();
                        }
                    }
                }));
    }

    public void show(Activity activity, final VerifyInfo info, final String code, final AlListener<RetValue> listener) {
        Dialog dialog;
        switch (info.type) {
            case 5:
                // The listener gets code 104 with info.message before the error dialog appears.
                listener.onFinished(new AlResult<RetValue>(104, false, info.message));

                dialog = buildErrorDialog(info);
                break;
            case 2:
                dialog = new BlockVerifyDialog(activity, info.captchaData, listener);
                break;
            case 3:
                dialog = new ClickVerifyDialog(activity, info.captchaData, listener);
                break;
            case 4:
                dialog = new SmVerifyDialog(activity, info.captchaData, info.smConfig, listener);
                break;
            default:
                // Any type other than 2 to 5 opens the SMS form, which receives code as its phone
                // argument.
                dialog = new SmsVerifyDialog(activity, code, listener);
                break;
        }

        // Exceptions from show are printed and swallowed without telling the listener.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
