/*
 * Dialog that explains the permissions recording needs. It adds one non-clickable row for each
 * PERMISSION_RES entry into the layout's item container and wires the close icon to
 * PermissionCloseListener. PermissionGuide supplies the builder and its "go open" button.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.widget.LinearLayout;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class PermissionDialog extends ActionDialog {

    final PermissionGuide guide;

    PermissionDialog(PermissionGuide guide, Activity activity, AbsDialog.Builder builder) {
        super(activity, builder);
        this.guide = guide;
    }

    @Override
    protected void initViews() {
        LinearLayout root = (LinearLayout) findViewById(Res.id("m4399_record_permission_item"));
        for (int[] res : PermissionGuide.PERMISSION_RES) {
            guide.addPermissionItem(root, res, false);
        }

        setOnClick(Res.id("m4399_ope_id_iv_close"), new PermissionCloseListener(this));
    }
}
