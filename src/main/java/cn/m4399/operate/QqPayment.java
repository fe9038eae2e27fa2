/*
 * Payment flow that hands the order to an external app. extraParams adds the item text as
 * "subject", checkCode checks whether an app handles the scheme, and submit opens the URL returned
 * by the server with a view intent. A successful launch is reported as status 2 (processing) and a
 * failure as status 3.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import java.util.Map;

import org.json.JSONObject;

class QqPayment extends OrderFlow {
    /**
     * Used only to test whether an app resolves this scheme.
     */
    private static final String QQ_SCHEME = "mqqapi://";

    @Override
    protected Map<String, String> extraParams() {
        // The regex escapes "+" because it is a metacharacter; every plus sign is removed, so a
        // text such as "+60" becomes "60".
        String subject = currentOrder().buildPayItem().valueText().replaceAll("\\+", "");

        return new ChainedMap<String, String>().chain("subject", subject);
    }

    @Override
    protected void submit(FragmentActivity activity, JSONObject response,
                          final AlListener<PayStatus> listener) {
        String url = response.optString("url");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The package is pinned unless AlChecker.isOhNext() is true; in that case any handler of
        // the URL may open it.
        if (!AlChecker.isOhNext()) intent.setPackage("com.tencent.mobileqq");

        try {
            activity.startActivity(intent);
            AlContext.Options options = AlContext.options();
            activity.overridePendingTransition(options.startInAnim,
                    options.startOutAnim);
            // Status 2 only means the app was opened; the listener gets a processing result, not a
            // completed payment.
            setStatus(2);
            listener.onFinished(toResult(new AlResult<>(2, true,
                    Res.string("m4399_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            logError(e, intent, "pay.third.qq.launch_app");
            listener.onFinished(toResult(new AlResult<>(3, false,
                    Res.string("m4399_ope_pay_impl_qq_not_launched"))));
        }
    }

    @Override
    protected AlResult<Void> checkCode(String channel) {
        // Under the same isOhNext condition that skips pinning in submit, the install check is
        // skipped too.
        if (AlChecker.isOhNext()) return AlResult.OK;

        Intent intent = new Intent();
        intent.setData(Uri.parse(QQ_SCHEME));
        intent.setPackage("com.tencent.mobileqq");
        return AlChecker.isIntentSupported(intent) ? AlResult.OK : new AlResult<>(
                3, false,
                Res.string("m4399_ope_pay_impl_qq_not_installed"));
    }

}
