/*
 * Shows the web payment page for the current order in a full-screen dialog and reports the outcome
 * through the listener given to submit, after converting it with toResult. The dialog's close
 * button and the back key both open a confirmation instead of closing at once; confirming reports
 * a cancellation with code 1. A URL containing the failure keyword reports code 3 and closes the
 * page. DisplayUrlInterceptor is also installed, and DisplayFinishListener reports through this
 * dialog's onFinished and then closes it.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

import org.json.JSONObject;

class PayWebPage extends OrderFlow {

    @Override
    protected void submit(FragmentActivity activity, final JSONObject extra, final AlListener<PayStatus> listener) {
        // The order's pay item text becomes the dialog title; the page URL is the "url" value of
        // extra, and optString gives an empty string when that key is missing.
        String subject = currentOrder().buildPayItem().valueText();
        new PayWebDialog(activity, subject, extra.optString("url")) {
            @Override
            void onFinished(AlResult<Void> result) {
                listener.onFinished(toResult(result));
            }
        }.show();
    }

    /**
     * Each submit makes an anonymous subclass whose onFinished sends the result on to that
     * submit's listener.
     */
    abstract class PayWebDialog extends HtmlFullScreenDialog {
        final PayWebPage payPage = PayWebPage.this;

        public PayWebDialog(@NonNull Activity activity, String subject, String url) {
            super(activity, url, new Builder().theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                    .title(subject));
        }

        abstract void onFinished(AlResult<Void> result);

        @Override
        protected void closeDialog() {
            showRetainDialog();
        }

        @Override
        public void onBackPressed() {
            showRetainDialog();
        }

        @Override
        protected UrlInterceptor[] createInterceptors() {
            setStatus(2);
            // If pay failed: go to order detail page, you'll receive a url include a keyword:'pay_info_display'.
            return new UrlInterceptor[]{
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            return url.contains("pay_info_display");
                        }

                        @Override
                        public boolean intercept(WebView webView, String url) {
                            // Reports the failure first, then destroys the web view and dismisses
                            // the dialog; returning true marks the URL as handled.
                            PayWebDialog.this.onFinished(new AlResult<Void>(
                                    3, false,
                                    Res.string("m4399_ope_pay_impl_web_pay_failed")
                            ));

                            PayWebDialog.this.webView.destruct();
                            PayWebDialog.this.dismiss();
                            return true;
                        }
                    },
                    new DisplayUrlInterceptor(this)};
        }

        /**
         * The button labelled confirm is wired as negative and closes the payment, while the one
         * labelled cancel only closes this confirmation and leaves the payment page open.
         */
        private void showRetainDialog() {
            new ConfirmDialog(
                    getOwnerActivity(),
                    new AbsDialog.Builder()
                            .title(Res.string("m4399_ope_pay_impl_web_retain_title"))
                            .negativeButton(Res.string("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close pay page
                                    dialog.dismiss();
                                    // Dismisses the confirmation, reports a cancellation with code
                                    // 1, then dismisses the pay dialog; unlike the failure path,
                                    // the web view is not destroyed here.
                                    PayWebDialog.this.onFinished(new AlResult<Void>(1, false,
                                            Res.string("m4399_ope_pay_status_cancelled_details")));
                                    PayWebDialog.this.dismiss();
                                }
                            })
                            .positiveButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .cancelable(true),
                    Res.string("m4399_ope_pay_impl_web_retain_message")
            ).show();
        }
    }
}
