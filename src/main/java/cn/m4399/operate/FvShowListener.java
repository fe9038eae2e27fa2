/*
 * Runs each time an FV dialog appears. It registers a UserChangeObserver bound to that dialog and
 * hides the floating button for the FV source; dispatch branches show the button again later.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;

class FvShowListener implements DialogInterface.OnShowListener {
    final FvActionHandler owner;
    final AlListener listener;

    FvShowListener(FvActionHandler owner, AlListener<Void> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // A new observer is added on every show, including each re-show after pop_back.
        SdkProvider.getInstance().addUserObserver(new UserChangeObserver(this, dialog));
        SdkProvider.getInstance().getFabController().hideFabBy(FabController.ShowSource.FV);
    }
}
