package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.persist.PublicSetting;

public class PayNotifyConfig extends OperateStep {
    private static final String DEFAULT_PAY_NOTIFY_URL = "https://pay.payment.example/sdk_pay_notify.php";

    // The url of notifying pay service; may be overridden by the "pay_api_env" setting.
    public static String payNotifyUrl = DEFAULT_PAY_NOTIFY_URL;

    @Override
    public void start(Activity context) {
        // The setting is read only when this step starts; before that the default url is used.
        payNotifyUrl = PublicSetting.get("pay_api_env", DEFAULT_PAY_NOTIFY_URL);
        PayDispatch.LOGGER.v("Use pay api: {0}", payNotifyUrl);
    }
}
