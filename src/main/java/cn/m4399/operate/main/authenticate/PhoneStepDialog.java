/*
 * Full-screen web page for the phone step that exposes bindPhoneCallback to JavaScript. The page's
 * onResult sets resultCode and resultMessage and then dismisses the dialog. PhoneDismissListener
 * reports those values once the dialog is gone. dismiss also clears the owning StPhone's running
 * flag so that the step can be started again.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;

class PhoneStepDialog extends HtmlFullScreenDialog {

    final OpeResultListener listener;
    final AuthStep.StPhone phone;

    // Result
    int resultCode = 55;
    /**
     * If the dialog closes without the page calling back, it reports 55 with an empty message.
     */
    String resultMessage = "";

    PhoneStepDialog(AuthStep.StPhone bindPhone, Activity activity, String url
            , int orientation, AbsDialog.Builder builder, OpeResultListener listener) {
        super(activity, url, orientation, builder);

        this.phone = bindPhone;
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The page reaches JsInterface under the name bindPhoneCallback.
        webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
        setOnDismissListener(new PhoneDismissListener(this));
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Cleared after super.dismiss, so StPhone.start accepts a new run once this dialog is
        // gone.
        phone.running = false;
    }

    @Keep
    class JsInterface {

        @JavascriptInterface
        public void onResult(int code, String message) {
            Authenticator.logger.v("///=== Authentication after phone: {0}, {1}", code, message);
            // Code 1 leaves the page open.
            if (code != 1) {
                // Code 2 records success (50) and marks the user's phone as bound; -2 sets 55; any
                // other code keeps the current resultCode but still updates the message and closes
                // the dialog.
                if (code == 2) {
                    resultCode = 50;
                    SdkProvider.getInstance().getUser().phoneBound = 2;
                } else if (code == -2) {
                    resultCode = 55;
                }

                resultMessage = message;
                dismiss();
            }
        }
    }
}
