/*
 * Turns a finished face-verify lookup into a visible FVBaseDialog and wires its buttons. The left
 * and right buttons, the account link and the doubt link each get their own listener. Every one of
 * those listeners holds this object so it can reach the shared ucji and its activity. When the
 * dialog appears, the floating button is hidden under the FV source.
 */
package cn.m4399.operate.extension.index;

import android.content.DialogInterface;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class FvDialogFinishedListener implements AlListener<FaceVerifyInfo> {
    final UserCenterJsInterface ucji;

    FvDialogFinishedListener(UserCenterJsInterface ucji) {
        this.ucji = ucji;
    }

    @Override
    public void onFinished(AlResult<FaceVerifyInfo> result) {
        final FaceVerifyInfo info = result.data();
        @SuppressWarnings("ConstantConditions") final FVBaseDialog dialog = new FVBaseDialog(
                ucji.activity,
                info,
                new FvLeftClickListener(FvDialogFinishedListener.this, info),
                new FvRightClickListener(FvDialogFinishedListener.this, info));
        // FvDialogClickListener needs the dialog instance itself, so it can only be attached after
        // the constructor has returned it.
        dialog.setAccountListener(new FvDialogClickListener(
                FvDialogFinishedListener.this, dialog, info))
                .setDoubtListener(new CustomerServiceClickListener(FvDialogFinishedListener.this, info));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SdkProvider.getInstance().getFabController()
                        .hideFabBy(FabController.ShowSource.FV);
            }
        });
        dialog.show();
    }
}
