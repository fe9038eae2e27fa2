/*
 * Lists the permissions to enable, with each row opening the app settings page, and offers a close
 * button that abandons the flow.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class PermissionSettingDialog extends ActionDialog {
    final PermissionFragment fragment;
    final Activity activity;

    PermissionSettingDialog(PermissionFragment fragment, Activity activity,
                            AbsDialog.Builder builder, Activity fromActivity) {
        // The first activity is the dialog's context; fromActivity is the one that
        // CloseDialogListener finishes.
        super(activity, builder);
        this.fragment = fragment;
        this.activity = fromActivity;
    }

    @Override
    protected void initViews() {
        // Raises the delay that onActivityResult uses before showing the menu again, from 0 to 50.
        fragment.retryDelay = 50;
        LinearLayout linearLayout = findViewById(Res.id("m4399_record_permission_item"));
        // Binds every PERMISSION_RES entry except the last, pairing entry i with the fragment's
        // permissions[i].
        for (int i = 0; i < PermissionGuide.PERMISSION_RES.length - 1; i++) {
            fragment.bindPermissionItem(linearLayout, PermissionGuide.PERMISSION_RES[i], fragment.permissions[i],
                    new OpenSettingsListener(this));
        }
        setVisibleOrInvisible(Res.id("m4399_record_set_margin"), true);

        setOnClick(Res.id("m4399_ope_id_iv_close"), new CloseDialogListener(this));
    }
}
