/*
 * Maps an order display answer to an AlResult with code 0 paid, 2 processing or 3 failed, and
 * remembers it so a later queryStatus returns the same verdict without a new request.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * Reads the status of a pay order from the order display answer (ac=display): stat "success"
 * with upstat 1 is paid, stat "success" otherwise is still processing, any other stat failed.
 * The last status read is kept as the final answer of an inquiry.
 *
 * @see OrderPayQuery
 * @see PayStatusParsers
 */
public class PayStatus3 {
    private final boolean paidOnStat;
    private AlResult<Void> lastStatus;

    /**
     * @param paidOnStat whether stat "success" alone means paid, as for orders the server
     *                   completes at once.
     */
    PayStatus3(boolean paidOnStat) {
        this.paidOnStat = paidOnStat;
    }

    public AlResult<Void> parseStatus(JSONObject json) {
        if ("success".equals(json.optString("stat"))) {
            // With paidOnStat set, stat success alone is enough; otherwise upstat must be 1, so a
            // success answer with upstat 0 or no upstat yields code 2.
            if (paidOnStat || json.optInt("upstat") == 1) {
                lastStatus = new AlResult<>(0, true, Res.string("m4399_ope_pay_status_success_details"));
            } else {
                lastStatus = new AlResult<>(2, true, Res.string("m4399_ope_pay_status_processing_details"));
            }
        } else {
            String msg = json.optString("msg");
            // A failure keeps the server msg when present and falls back to a generic data-error
            // text when it is empty or missing.
            lastStatus = TextUtils.isEmpty(msg)
                    ? new AlResult<Void>(3, false, Res.string("m4399_ope_pay_status_failed_details_e_data"))
                    : new AlResult<Void>(3, false, msg);
        }
        return lastStatus;
    }

    /**
     * The last status read, or processing when none was read.
     */
    public AlResult<Void> queryStatus() {
        return lastStatus != null ? lastStatus : new AlResult<Void>(2, true,
                Res.string("m4399_ope_pay_status_processing_details"));
    }
}
