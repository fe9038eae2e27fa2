package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONObject;

/**
 * Handle the card payment order flow.
 */
class CardPayPlugin extends OrderFlow {
    // rules:[channel id, sn length, psw length]
    private static final int[][] CARD_RULES = {
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16},
    };

    /**
     * Validates card serial and password lengths against CARD_RULES for the order's channel.
     * Channels with no matching rule pass with only the null check applied.
     */
    @Override
    public AlResult<Void> checkOrder(OrderModel order) {
        // Assure extras: card sn & psw length.
        final String cardSn = order.extras.get("kastr");
        final String cardPsw = order.extras.get("kapwd");
        // Either value missing rejects the order with status 3 before any length rule is looked
        // up.
        if (cardSn == null || cardPsw == null) {
            return new AlResult<>(3, false, Res.string("m4399_ope_pay_impl_card_empty_input"));
        }
        for (int[] rules : CARD_RULES) {
            // Throws NumberFormatException if the channel id is not numeric; it is parsed again on
            // every rule row.
            if (rules[0] == Integer.parseInt(order.getChannelId())) {
                final int snLen = rules[1];
                final int pswLen = rules[2];
                final PayChannel channel = order.getChannel();
                // The serial is checked before the password, so a wrong serial is reported even
                // when the password is also wrong. Both messages receive both expected lengths.
                if (snLen != cardSn.length()) {
                    return new AlResult<>(3, false, Res.getString(
                            Res.string("m4399_ope_pay_impl_card_error_serial"),
                            channel.shortName, snLen, pswLen));
                }
                if (pswLen != cardPsw.length()) {
                    return new AlResult<>(3, false, Res.getString(
                            Res.string("m4399_ope_pay_impl_card_error_cipher"),
                            channel.shortName, snLen, pswLen));
                }
            }
        }
        return AlResult.OK;
    }

    /**
     * Show the card payment page in a transparent fullscreen dialog.
     *
     * @param act      Activity for the url window
     * @param payInfo  The related data to process order
     * @param callback Called when the whole order is finished
     */
    @Override
    protected void submit(final FragmentActivity act, final JSONObject payInfo,
                                   final AlListener<PayStatus> callback) {
        final CardPayDialog webDlg = new CardPayDialog(
                this,
                act,
                payInfo.optString("url"),
                2,
                new AbsDialog.Builder()
                        .theme(Res.style("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .layout(Res.layout("m4399_ope_support_fragment_html")),
                callback
        );
        // Make the dialog window fully transparent
        final WindowManager.LayoutParams winLayoutParams = webDlg.getWindow().getAttributes();
        // Alpha 0 hides the whole window while the page loads and the interceptors react to its
        // URLs.
        winLayoutParams.alpha = 0.0f;
        webDlg.getWindow().setAttributes(winLayoutParams);
        webDlg.show();
    }
}
