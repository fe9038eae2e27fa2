/*
 * Click handler built around an UpgradeProgressHandler. It shows the m4399_ope_upd_retry_exceed
 * toast, then logs a click report (event 265) with the popup type, the compulsory state read
 * through the handler's dialog, and the button text. It does not start a download or install
 * itself; reporting errors are caught and logged.
 */
package cn.m4399.operate.main.upgrade;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

class RetryClickListener implements View.OnClickListener {
    final UpgradeProgressHandler owner;

    RetryClickListener(UpgradeProgressHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The toast comes before the report, so it still shows if building or sending the report
        // fails.
        ActivityExt.toast(Res.string("m4399_ope_upd_retry_exceed"));

        try {
            EventReporter.reportWithExtra(
                    265,
                    new JSONObject()
                            .put("pop_type",
                                    Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                            .put("function_state",
                                    Res.getString(Res.string(owner.dialog.upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update")))
                            .put("elements_name",
                                    ((TextView) v).getText()).toString());
        } catch (Throwable err) {
            AlLog.e(err, " exception: %s", err.getMessage());
        }
    }
}
