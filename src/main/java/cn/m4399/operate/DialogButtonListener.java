/*
 * Handles clicks on the two buttons of the upgrade dialog's retry state by checking the view id,
 * then reports each click. The positive button starts the download through the owning
 * UpgradeDialog. On a mobile network it first asks through a ConfirmDialog, whose continue button
 * is a GoOnListener. The negative button cancels and closes the dialog.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

final class DialogButtonListener implements View.OnClickListener {
    /**
     * The dialog whose title, download and buttons this listener changes; GoOnListener reaches the
     * dialog through this field.
     */
    final UpgradeDialog owner;

    DialogButtonListener(UpgradeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Res.id("m4399_id_tv_positive")) {
            // With no network at all the download is not attempted; only the error title and a
            // toast are shown.
            if (!Device.noAvailableNetwork()) {
                // On a mobile connection nothing starts until the user picks continue in the
                // confirm dialog; cancel just closes that dialog.
                if (Device.networkTypeIsMobile()) {
                    new ConfirmDialog(owner.getOwnerActivity(), new AbsDialog.Builder()
                            .title(Res.string("m4399_ope_warning"))
                            .negativeButton(Res.string("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .positiveButton(Res.string("m4399_action_goon"), new GoOnListener(DialogButtonListener.this)),
                            Res.string("m4399_ope_box_upgrade_traffic_tip")).show();
                } else {
                    owner.setTitle(owner.getUpgradeInfo() != null
                            ? owner.getUpgradeInfo().downloadTip.title
                            : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));

                    owner.startDownload();
                }
            } else {
                // no network
                owner.setTitle(Res.string("m4399_ope_network_error"));
                ActivityExt.toast(Res.string("m4399_ope_game_box_net_error_tip2"));
            }
        } else if (v.getId() == Res.id("m4399_id_tv_negative")) {
            // resetButtons runs before dismiss; UpgradeDialog.dismiss also calls resetButtons
            // itself afterwards.
            owner.resetButtons();
            owner.dismiss();
        }
        // Runs for every click, even when the id matches neither button. The cast requires v to be
        // a TextView, and any failure building or sending the report is logged, not thrown.
        try {
            EventReporter.reportWithExtra(262,
                    new JSONObject().put("source", owner.source)
                            .put("elements_name", ((TextView) v).getText())
                            .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_downloading")))
                            .toString());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }
}
