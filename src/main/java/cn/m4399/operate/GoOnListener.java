/*
 * Continue action of the mobile-network confirm dialog. It closes that dialog, sets the download
 * title from the config or a fallback string, and starts the download on the UpgradeDialog it
 * reaches through owner.owner.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

final class GoOnListener implements DialogInterface.OnClickListener {
    final DialogButtonListener owner;

    GoOnListener(DialogButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        owner.owner.setTitle(owner.owner.getUpgradeInfo() != null
                ? owner.owner.getUpgradeInfo().downloadTip.title
                : Res.getString(Res.string("m4399_ope_box_upgrade_downloading")));

        owner.owner.startDownload();
    }
}
