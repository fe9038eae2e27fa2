/*
 * Base for WeChat payment flows. checkCode requires WeChat to be installed unless
 * AlChecker.isOhNext() holds, and otherwise fails with code 3 and a message. launchWechat opens
 * the given URI inside the WeChat package with the configured start animations, then marks the
 * order as processing (status 2) and notifies the listener. If launching throws, it reports
 * failure code 3 and logs the exception with the intent.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

public abstract class WechatPay extends OrderFlow {
    protected static final String SCHEME_WEIXIN = "weixin://";

    @Override
    protected AlResult<Void> checkCode(String code) {
        // When this check holds, the install check below is bypassed and the order is accepted.
        if (AlChecker.isOhNext()) {
            return AlResult.OK;
        }
        if (!AlChecker.isWechatInstalled()) {
            return new AlResult<>(3, false,
                    Res.string("m4399_ope_pay_impl_wechat_not_installed"));
        }
        return AlResult.OK;
    }

    protected final void launchWechat(FragmentActivity activity, String marketUri, AlListener<PayStatus> internal) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Binding the intent to this package means that, without WeChat, startActivity throws
            // and the catch below reports the failure.
            intent.setPackage("com.tencent.mm");
            intent.setData(Uri.parse(marketUri));
            activity.startActivity(intent);
            AlContext.Options options = AlContext.options();
            activity.overridePendingTransition(options.startInAnim, options.startOutAnim);
            // Reached only when startActivity returned without throwing.
            notifyProcessing(internal);
        } catch (Exception e) {
            internal.onFinished(toResult(new AlResult<>(
                    3, false,
                    Res.string("m4399_ope_pay_impl_wechat_not_launched")
            )));
            logError(e, intent, "pay.third.wechat.launch_app");
        }
    }

    protected void notifyProcessing(AlListener<PayStatus> internal) {
        // The status is set before the listener runs, so the callback already sees the processing
        // state.
        setStatus(2);
        internal.onFinished(toResult(new AlResult<>(
                2, true,
                Res.string("m4399_ope_pay_status_processing_details"))
        ));
    }
}
