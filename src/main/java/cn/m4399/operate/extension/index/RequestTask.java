/*
 * A Runnable that shows a loading ProgressDialog over ucji's activity and then calls
 * SdkFacade.startWithParams with the configured game key, the current user's uid and the given
 * text. The dialog is handed to RequestResultListener, which dismisses it once the result comes
 * back.
 */
package cn.m4399.operate.extension.index;

import cn.m4399.operate.SdkFacade;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

class RequestTask implements Runnable {
    final UserCenterJsInterface ucji;
    final String text;

    RequestTask(UserCenterJsInterface ucji, String text) {
        this.ucji = ucji;
        this.text = text;
    }

    @Override
    public void run() {
        ProgressDialog dialog = ProgressDialog.show(ucji.activity, Res.string("m4399_ope_loading"));
        SdkFacade.startWithParams(
                ucji.activity,
                SdkProvider.getInstance().getConfig().gameKey,
                SdkProvider.getInstance().getUser().uid,
                text,
                new RequestResultListener(RequestTask.this, dialog));
    }
}
