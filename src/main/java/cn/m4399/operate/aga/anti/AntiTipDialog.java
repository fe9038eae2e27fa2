/*
 * Shows a tip dialog with a title, a main text and tips taken from an Announcement, each of which
 * may hold clickable labels. Label clicks come back to this dialog as AlListener results and go to
 * UrlRouter together with the owner activity. The floating button is shown for the ANTI source,
 * and every touch on the dialog is also forwarded to the FabController.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import cn.m4399.operate.Announcement;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

class AntiTipDialog extends CloseDialog implements AlListener<String> {

    private final Announcement content;

    AntiTipDialog(Activity activity, Announcement content, AbsDialog.Builder builder) {
        super(activity, builder);
        this.content = content;
        // Touches outside do not close the dialog, so it stays until it is dismissed some other
        // way.
        setCanceledOnTouchOutside(false);
        // The owner activity set here is the one onFinished later hands to UrlRouter.
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        AlignTextView title;
        AlignTextView text;
        AlignTextView tips;

        title = findViewById(Res.id("m4399_ope_id_atv_title"));
        text = findViewById(Res.id("m4399_ope_id_atv_destroy"));
        tips = findViewById(Res.id("m4399_ope_id_atv_tip"));
        title.setData(content.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
        text.setData(content.content, Res.color("m4399_ope_color_ffa92d"), 4.0f, 14);
        tips.setData(content.tips, Res.color("m4399_ope_color_bbbbbb"), 3.0f, 12);

        title.setOnALabelClick(this);
        text.setOnALabelClick(this);
        tips.setOnALabelClick(this);

        SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.ANTI);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // result.data() is the target of the clicked label. The dialog itself is passed along with
        // its owner activity.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // The FAB controller sees every touch first, while the default dialog handling still
        // decides the return value.
        SdkProvider.getInstance().getFabController().onFabTouch(event);
        return super.onTouchEvent(event);
    }
}
