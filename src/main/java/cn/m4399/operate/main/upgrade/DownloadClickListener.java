/*
 * Handles the upgrade dialog's download button. It first logs a click report (event 265) with the
 * popup type, whether the upgrade is compulsory, and the pressed button's text. On a mobile
 * network it then shows a warning dialog: cancel only closes the warning, and continue goes
 * through ConfirmClickListener to UpgradeDialog.startDownload. On any other network it starts the
 * download at once.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

class DownloadClickListener implements View.OnClickListener {
    final UpgradeDialog dialog;

    DownloadClickListener(UpgradeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        // Reporting is best effort: any Throwable is caught and logged, so the network check and
        // download below still run.
        try {
            // The clicked view is cast to TextView, and elements_name is its current label; a
            // non-text view would throw here and end up in the catch.
            EventReporter.reportWithExtra(
                    265,
                    new JSONObject()
                            .put("pop_type",
                                    Res.getString(Res.string("m4399_ope_report_udp_type_inner")))
                            .put("function_state",
                                    Res.getString(Res.string(dialog.upgradeInfo.isCompel() ? "m4399_ope_report_udp_function_update" : "m4399_ope_report_udp_function_not_update")))
                            .put("elements_name",
                                    ((TextView) v).getText()).toString());
        } catch (Throwable err) {
            AlLog.e(err, " exception: %s", err.getMessage());
        }

        // If use mobile network, confirm download
        if (Device.networkTypeIsMobile()) {
            // The warning reuses the upgrade dialog's owner activity, which the UpgradeDialog
            // constructor sets.
            new ConfirmDialog(dialog.getOwnerActivity(), new AbsDialog.Builder()
                    .title(Res.string("m4399_ope_warning"))
                    .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .positiveButton(Res.string("m4399_action_goon"), new ConfirmClickListener(this)),
                    Res.string("m4399_ope_upd_traffic_tip")).show();
        } else {
            // No prompt off mobile data; the download and progress UI start immediately.
            dialog.startDownload();
        }
    }
}
