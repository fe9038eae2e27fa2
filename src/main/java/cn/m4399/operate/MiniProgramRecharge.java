package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * Recharge through a WeChat mini program or a weixin:// scheme.
 */
class MiniProgramRecharge extends WechatPay {
    private static class MpArgs {
        final boolean useOpenSdk;
        String scheme;
        String path;
        String appId;
        String ghId;
        int envVersion;

        /**
         * The is_client_jump flag decides which fields are read; the SDK fields and the scheme are
         * never both filled.
         */
        MpArgs(JSONObject params) {
            useOpenSdk = params.optInt("is_client_jump") == 1;
            if (useOpenSdk) {
                appId = params.optString("client_appid");
                ghId = params.optString("gn_appid");
                path = params.optString("url");
                // Unknown values, including the "0" default, map to 0, the same as release.
                String env = params.optString("env_version", "0");
                if (env.equals("release")) {
                    envVersion = 0;
                } else if (env.equals("develop")) {
                    envVersion = 1;
                } else if (env.equals("trial")) {
                    envVersion = 2;
                } else {
                    envVersion = 0;
                }
            } else {
                scheme = params.optString("url", "");
            }
        }

        /**
         * Meaningful only when useOpenSdk is set; otherwise all three fields stay null and this
         * returns false.
         */
        boolean isComplete() {
            return AlText.nonEmpty(appId, ghId, path);
        }

        boolean isWeixinScheme() {
            return scheme != null && scheme.startsWith("weixin://");
        }

        @NonNull
        @Override
        public String toString() {
            return "MpArgs{" +
                    "useOpenSDK=" + useOpenSdk +
                    ", scheme='" + scheme + '\'' +
                    ", path='" + path + '\'' +
                    ", appId='" + appId + '\'' +
                    ", ghId='" + ghId + '\'' +
                    ", env=" + envVersion +
                    '}';
        }
    }

    @Override
    protected Map<String, String> extraParams() {
        return new ChainedMap<String, String>().chain("ac", "chinaums");
    }

    @Override
    protected void submit(FragmentActivity activity, JSONObject order, AlListener<PayStatus> callback) {
        // Code 3 with success false, shared by the incomplete-SDK case and the case with no usable
        // scheme.
        final AlResult<PayStatus> failed = new AlResult<>(3, false,
                Res.string("m4399_ope_pay_status_failed_details_e_data"));

        final MpArgs mpArgs = new MpArgs(order);
        if (mpArgs.useOpenSdk) {
            if (!mpArgs.isComplete()) {
                callback.onFinished(failed);
                return;
            }

            PayDispatch.LOGGER.v("[recharge] recharge use OpenSDK....");
            launchMiniProgram(activity, mpArgs, callback);
        } else if (mpArgs.isWeixinScheme()) {
            PayDispatch.LOGGER.v("[recharge] recharge use scheme ....");
            launchWechat(activity, mpArgs.scheme, callback);
        } else {
            callback.onFinished(failed);
        }
    }

    /**
     * The IWXAPI is created with the mini program's client app id; ghId goes in as the user name
     * and envVersion as the program type. The listener receives the processing status whatever
     * sendReq returns.
     */
    void launchMiniProgram(Activity activity, MpArgs args, AlListener<PayStatus> callback) {
        PayDispatch.LOGGER.v("****** {0}", args);
        IWXAPI api = WXAPIFactory.createWXAPI(activity, args.appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = args.ghId; // 填小程序原始 id
        req.path = args.path;
        req.miniprogramType = args.envVersion;// 可选[0,1,2]，0-正式版，1-测试版，2-体验版
        api.sendReq(req);

        // 发起支付后等待处理结果。
        notifyProcessing(callback);
    }
}
