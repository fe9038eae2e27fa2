package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;

/**
 * Helpers for the customer-service telephone.
 */
public class HelpTelephone {

    public static void dialHelpTel(Activity activity) {
        // With no configured number the dial screen opens with an empty number.
        final String tel = "tel:" + getCurrentTel();
        ActivityExt.start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
    }

    /**
     * Get the contact numbers displayed in the help page, which may contain multiple ones. Separate
     * each number by ",". E.g. "123"; "456, 789"; etc.
     *
     * @return String
     */
    public static String getHelpTelText() {
        // Each comma separator is replaced by a localized forwarding text for display.
        return getCurrentTel().replace(",",
                Res.getString(Res.string("m4399_ope_pay_help_tel_forwarding")));
    }

    /**
     * Returns an empty string when config, customer or pay telephone is missing, never null.
     */
    private static String getCurrentTel() {
        ConfigModel cfg = SdkProvider.getInstance().getConfig();
        if (cfg != null
                && cfg.customer != null
                && cfg.customer.telPay != null) {
            return cfg.customer.telPay.name;
        }
        return "";
    }
}
