/*
 * Shows the payment success page in a web view and bridges its script to native actions under
 * "paySuccessNativeApi": reading the order summary, opening another page, reopening the user
 * center, dismissing and handling a forced logout. On view creation it re-enables cloud pay for
 * status codes 0 and 41, registers as a user observer and runs a VIP notice check. A user change
 * notified to the observer closes the page. When the activity finishes, the recharge is finished
 * and the observer removed.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SuccessFragment extends HtmlFragment implements Observer {

    /**
     * The one dispatch instance is read both by the fragment and by its bridge.
     */
    PayDispatch payDispatch = PayDispatch.getInstance();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is registered before super.onViewCreated, so it already exists when the base
        // setup runs.
        webView.addJsInterface(new PaySuccessJsInterfaces(),
                PaySuccessJsInterfaces.exposedName);
        super.onViewCreated(view, savedInstanceState);
        int code = payDispatch.getRechargeStatus().code;
        if (code == 41
                || code == 0) {
            payDispatch.setCloudPayEnabled(true);
        }

        // This registration is undone only in onActivityFinish, so the fragment keeps observing
        // until the activity finishes.
        SdkProvider.getInstance().addUserObserver(this);

        new VipNoticeManager().checkNotice(getActivity());
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only a UserModel payload closes the page; other notifications are ignored.
        if (o instanceof UserModel) {
            finishActivity();
        }
    }

    @Override
    public boolean onBackPressed() {
        finishActivity();
        return true;
    }

    @Override
    public void onActivityFinish() {
        PayDispatch.getInstance().finishRecharge();
        SdkProvider.getInstance().deleteUserObserver(this);
    }

    @Keep
    private class PaySuccessJsInterfaces extends BasicJsProvider {
        private static final String exposedName = "paySuccessNativeApi";

        @Override
        protected Activity getActivity() {
            return SuccessFragment.this.getActivity();
        }

        @Override
        protected AlWebView getWebView() {
            return SuccessFragment.this.webView;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void kickOut(final String json) {
            final Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                        try {
                            JSONObject errorInfo = new JSONObject(json);
                            String alertMsg = errorInfo.optString("toast");
                            AccountApi.handleLoginError(SdkProvider.getInstance().getActivity(),
                                    606,
                                    alertMsg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @JavascriptInterface
        public void openHtmlPage(final String title, final String url) {
            final Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HtmlFragment.Creator().clazz(CommonHtmlFragment.class)
                                .navigation(2)
                                .title(title)
                                .url(url)
                                .start(activity, OperateActivity.class);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openFabTab(final String url) {
            final Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                        SdkProvider.getInstance().getFabController().reopenUserCenter(url, false);
                    }
                });
            }
        }

        @JavascriptInterface
        public String orderStatus() throws JSONException {
            OrderModel order = payDispatch.getRechargeOrder();
            cn.m4399.operate.PayStatus status = payDispatch.getRechargeStatus();
            JSONStringer result = new JSONStringer();
            SdkProvider.getInstance().getUser();
            return result.object()
                    .key("order_id").value(order.getPayId())
                    .key("pay_money").value(order.getPayMoney())
                    .key("commodity").value(order.buildPayItem().valueText())
                    .key("subject").value(status.subject)
                    .key("details").value(status.details)
                    .key("mark").value(order.getMark())
                    .key("vip_level").value(payDispatch.getPayTracker().getPayDetail().level)
                    .endObject()
                    .toString();
        }

        @Override
        @JavascriptInterface
        public void dismiss() {
            final Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
            }
        }
    }
}
