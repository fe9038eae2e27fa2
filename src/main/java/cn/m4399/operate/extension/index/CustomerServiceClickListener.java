/*
 * Opens a full-screen customer-service web page when someone clicks the face-verify dialog's doubt
 * link. The page is hosted in OperateActivity through CustomerServiceFragment, with a localized
 * title. Its address comes from the verify info, and the activity that launches it comes from the
 * ucji reference that the finished-listener shares.
 */
package cn.m4399.operate.extension.index;

import android.view.View;

import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.support.Res;

class CustomerServiceClickListener implements View.OnClickListener {
    final FvDialogFinishedListener listener;
    final FaceVerifyInfo info;

    CustomerServiceClickListener(FvDialogFinishedListener listener, FaceVerifyInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void onClick(View v) {
        // The URL comes from info.link.url, so the page opened follows whatever link the verify
        // info carried.
        HtmlFullScreenFragment54.newCreator()
                .clazz(CustomerServiceFragment.class)
                .title(Res.string("m4399_ope_index_customer_service_web_title"))
                .url(info.link.url)
                .start(listener.ucji.activity, OperateActivity.class);
    }
}
