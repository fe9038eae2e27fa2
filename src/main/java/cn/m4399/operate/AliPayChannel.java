/*
 * Hands an order to the AliPay SDK and turns its result string into a pay status. submit builds
 * the signed order string and runs the blocking PayTask.pay call on a new thread. It posts the raw
 * result back through a Handler, so parseResult, the error report and the listener all run on the
 * thread that called submit. isValidOrder and extraParams serve the inherited order flow before
 * submit is reached.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.security.Encode;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * Pay through AliPay SDK.
 */
class AliPayChannel extends OrderFlow {
    private static final int payResultWhat = 1;

    /**
     * Scans the semicolon-separated fields for the one that starts with resultStatus and reads the
     * digits between its first brace and its last brace. For "resultStatus={9000};memo={}" that
     * gives 9000, which maps to code 0 with success true. A missing field leaves 0, which falls to
     * the default branch. Text between the braces that is not an integer throws
     * NumberFormatException.
     */
    private AlResult<PayStatus> parseResult(String result) {
        // Parse results returned by AliPay.
        String[] mapResults = result.split(";");
        int resultStatus = 0;
        for (String mapResult : mapResults) {
            if (mapResult.startsWith("resultStatus")) {
                resultStatus = Integer.parseInt(mapResult.substring(mapResult.indexOf("{") + 1,
                        mapResult.lastIndexOf("}")));
            }
        }

        AlResult<PayStatus> alResult;
        switch (resultStatus) {
            case 4000:
                alResult = new AlResult<>(3, false,
                        Res.string("m4399_ope_pay_impl_ali_pay_system_abnormal"));
                break;
            case 6001:
                alResult = new AlResult<>(1, false,
                        Res.string("m4399_ope_pay_status_cancelled_details"));
                break;
            case 6002:
                alResult = new AlResult<>(3, false,
                        Res.string("m4399_ope_pay_impl_ali_pay_network_error"));
                break;
            case 9000:
                alResult = new AlResult<>(0, true,
                        Res.string("m4399_ope_pay_status_success_details"));
                break;
            case 4001:
                alResult = new AlResult<>(3, false,
                        Res.string("m4399_ope_pay_status_failed_details_e_data"));
                break;
            // Any status not listed here, including the 0 left when no status field was found,
            // yields code 2 with the success flag still true.
            default:
                alResult = new AlResult<>(2, true,
                        Res.string("m4399_ope_pay_status_processing_details"));
        }

        return toResult(alResult);
    }

    /**
     * Sends one error report tagged with a fixed action name, with the result code as the status
     * code and the signed order string as the params.
     */
    private void reportInvoke(int action, String params, String response) {
        new ErrorReporter()
                .setAction(String.format("pay.third.%s.invoke_api", "77"))
                .setParams(params)
                .setErrorResponse(response)
                .setStatusCode(action)
                .report();
    }

    @Override
    protected boolean isValidOrder(JSONObject order) {
        return new JSONLint().notEmpty("params").notEmpty("order").on(order);
    }

    @Override
    protected Map<String, String> extraParams() {
        ConfigModel configs = SdkProvider.getInstance().getConfig();
        return new ChainedMap<String, String>()
                .chain("body", configs.basic.body);
    }

    @Override
    protected void submit(final FragmentActivity activity, JSONObject order, final AlListener<PayStatus> listener) {
        hideLoading();

        // The order params are followed by the URL-encoded signature and the sign type, each value
        // wrapped in double quotes.
        final String orderInfo = order.optString("params")
                + "&sign=\"" + Encode.urlEncode(order.optString("sign"))
                + "\"&sign_type=\"RSA\"";

        // Built with no Looper argument, so it binds to the calling thread's Looper. submit
        // therefore has to run on a thread that has a Looper, and the listener is called back on
        // that thread.
        final Handler payHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == payResultWhat) {
                    AlResult<PayStatus> result = parseResult((String) msg.obj);
                    // Only code 3 results are reported, with the code, the full order string and
                    // the message.
                    if (result.code() == 3) {
                        reportInvoke(result.code(), orderInfo, result.message());
                    }
                    listener.onFinished(result);
                }
                return false;
            }
        });

        // PayTask.pay blocks until it returns a result, so it runs on its own thread, and status 2
        // is set before the call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Invoke AliPay API
                PayTask alipay = new PayTask(activity);
                PayDispatch.LOGGER.v("AliPay pay will start: {0}", alipay.getVersion());
                setStatus(2);
                String result = alipay.pay(orderInfo, true);
                PayDispatch.LOGGER.v("AliPay({0}) result: {1}",
                        alipay.getVersion(), result);
                payHandler
                        .obtainMessage(payResultWhat, result)
                        .sendToTarget();
            }
        }).start();
    }
}
