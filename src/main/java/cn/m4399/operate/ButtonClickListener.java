/*
 * Handles clicks on an upgrade dialog's two buttons and reports each click as event 262. The
 * positive button launches a full-screen jump built by GameBoxIntentBuilder and passes a
 * JumpResultListener for the result. The negative button dismisses the dialog.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Res;

import org.json.JSONObject;

/**
 * Dialog btn click callback.
 */
@SuppressWarnings("WeakerAccess")
class ButtonClickListener implements View.OnClickListener {
    final UpgradeDialog dialog;


    ButtonClickListener(UpgradeDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        // Open gamebox in order to update.
        if (v.getId() == Res.id("m4399_id_tv_positive")) {
            // Without an owner activity there is nothing to launch from, so a positive click only
            // sends the report.
            if (dialog.getOwnerActivity() != null) {
                new GameBoxIntentBuilder().setTraceResource(Res.string("m4399_ope_game_box_from_use_update"))
                        .withGameDetails()
                        .setFullScreen(true)
                        .launchWithListener(dialog.getOwnerActivity(), new JumpResultListener(this));
            }
        } else if (v.getId() == Res.id("m4399_id_tv_negative")) {
            dialog.dismiss();
        }
        
        // report
        try {
            // This runs for any clicked view. The cast to TextView and the JSON building are
            // inside the try, so any failure is only logged.
            EventReporter.reportWithExtra(262, new JSONObject()
                    .put("source", dialog.source)
                    .put("elements_name", ((TextView) v).getText())
                    .put("function_state", Res.getString(Res.string("m4399_ope_report_gbd_dialog_jump2box")))
                    .toString());
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }
}
