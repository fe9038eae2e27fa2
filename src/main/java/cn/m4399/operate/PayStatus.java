/*
 * Describes a payment outcome for display. setCode maps a status code to a subject string, icon,
 * color and history-text id from a fixed style table, and chained setters add details, tips and an
 * inquiry URL. Codes 0 to 4 index the table directly, 41 shares the success style, and any other
 * code falls back to the failed style while code and rawCode keep the value passed in.
 * getInquiryUrl builds a URL from the current recharge order when none was set.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.Res;

import java.util.Locale;

public class PayStatus {
    public static final int DEFAULT_CODE = 11;

    /**
     * Each style row holds, in order, a subject string id, a drawable id, a color id and a history
     * string id; setCode reads them by these positions.
     */
    private static final int[] SUCCESS_STYLE = new int[]{
            //0
            Res.string("m4399_ope_pay_status_success_subject"),
            Res.drawable("m4399_ope_pay_status_success"),
            Res.color("m4399_color_primary"),
            Res.string("m4399_ope_pay_history_status_success")
    };

    /**
     * Row index equals the status code, so the order of rows must follow the codes 0 to 4.
     */
    private static final int[][] STATUS_STYLES = new int[][]{
            SUCCESS_STYLE,
            //1
            new int[]{
                    Res.string("m4399_ope_pay_status_cancelled_subject"),
                    Res.drawable("m4399_ope_pay_status_failed"),
                    Res.color("m4399_ope_pay_status_failed_color"),
                    Res.string("m4399_ope_pay_history_status_unfinished")
            },
            //2
            new int[]{
                    Res.string("m4399_ope_pay_status_processing_subject"),
                    Res.drawable("m4399_ope_pay_status_processing"),
                    Res.color("m4399_ope_pay_status_processing_color"),
                    Res.string("m4399_ope_pay_history_status_unfinished")
            },
            //3
            new int[]{
                    Res.string("m4399_ope_pay_status_failed_subject"),
                    Res.drawable("m4399_ope_pay_status_failed"),
                    Res.color("m4399_ope_pay_status_failed_color"),
                    Res.string("m4399_ope_pay_history_status_failed")
            },
            //4
            new int[]{
                    Res.string("m4399_ope_pay_status_timeout_subject"),
                    Res.drawable("m4399_ope_pay_status_failed"),
                    Res.color("m4399_ope_pay_status_failed_color"),
                    Res.string("m4399_ope_pay_history_status_unfinished")
            }
    };

    /**
     * The pay-status code:
     * <ul>
     * <li>0 means succeeded;
     * <li>1 means cancelled;
     * <li>2 means processing;
     * <li>3 means failed;
     * <li>4 means timeout.
     * </ul>
     */
    public int code;
    /**
     * The subject with detailed explanation of the pay-status.
     */
    public String subject;
    /**
     * Some details of the pay-status.
     */
    public String details;
    /**
     * Tips for the pay-status, it should be optional.
     */
    public String tip;
    /**
     * Resource id of the icon.
     */
    public int icon;
    /**
     * Color of the subject.
     */
    public int color;
    /**
     * Optional. The inquiry URL.
     */
    private String inquiryUrl;
    /**
     * The raw status code.
     */
    public int rawCode;

    /**
     * A string resource id from the style row, not the text itself.
     */
    public int historyText;

    public PayStatus(int status) {
        setCode(status);
    }

    public PayStatus setCode(int status) {
        this.code = status;
        // rawCode starts equal to code; only setTipWithCode can later set it to a different value.
        this.rawCode = status;
        int[] style;
        if (status == 41) {
            style = PayStatus.SUCCESS_STYLE;
        } else {
            // Out-of-range codes use row 3, e.g. -1 or 5 give the failed style while code stays -1
            // or 5.
            status = status <= -1 || status >= STATUS_STYLES.length ? 3 : status;
            style = PayStatus.STATUS_STYLES[status];
        }
        // Only the subject is resolved to text; icon, color and historyText stay resource ids.
        subject = Res.getString(style[0]);
        icon = style[1];
        color = style[2];
        historyText = style[3];
        return this;
    }

    public PayStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    public PayStatus setDetailsRes(int stringId) {
        this.details = Res.getString(stringId);
        return this;
    }

    public void setInquiryUrl(String inquiryUrl) {
        this.inquiryUrl = inquiryUrl;
    }

    public PayStatus setTip(String tip) {
        this.tip = tip;
        return this;
    }

    public PayStatus setTipRes(int tipId) {
        this.tip = Res.getString(tipId);
        return this;
    }

    public PayStatus setTipWithCode(int tipId, int code) {
        this.tip = Res.getString(tipId);
        // Changes rawCode only; code and the style keep their values.
        this.rawCode = code;
        return this;
    }


    /**
     * Returns the inquiry URL, or one built from the current recharge order when none is set.
     *
     * @return Entry of querying pay-status.
     */
    public String getInquiryUrl() {
        // A null or empty URL falls through to the built one.
        if (!TextUtils.isEmpty(inquiryUrl)) {
            return inquiryUrl;
        }

        // Needs a current recharge order in PayDispatch; the result has the form payNotifyUrl +
        // "?ac=display&porder=" + payId.
        String recOrder = PayDispatch.getInstance().getRechargeOrder().getPayId();
        return String.format(Locale.US, "%s?ac=display&porder=%s", PayNotifyConfig.payNotifyUrl,
                recOrder);
    }

    // 0 success, 2 processing
    public boolean isSucceeded() {
        // Checks code, not rawCode, so code 41 is false here even though it uses the success
        // style.
        return code == 0 || code == 2;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayStatus{"
                + "code=" + code
                + ", subject='" + subject + '\''
                + ", details='" + details + '\''
                + ", tip='" + tip + '\''
                + ", icon=" + icon
                + ", color=" + color
                + ", inquiryUrl='" + inquiryUrl + '\''
                + '}';
    }
}
