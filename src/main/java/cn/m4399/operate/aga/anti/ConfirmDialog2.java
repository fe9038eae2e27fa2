/*
 * A confirmation dialog that forces its own layout onto the given builder and fills in a title and
 * a message, both of which may hold clickable labels. Label clicks are routed through UrlRouter
 * with the owner activity.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Confirm dialog whose texts may contain clickable links.
 */

class ConfirmDialog2 extends CloseDialog implements AlListener<String> {
    private final String title;
    private final String message;

    ConfirmDialog2(Activity activity, AbsDialog.Builder builder,
                   String title, String message) {
        // The layout is overwritten on the caller's builder, so any layout already set there is
        // replaced. Buttons and other builder settings stay as given.
        super(activity, builder.layout(Res.layout("m4399_ope_atv_confirm_dialog")));
        setOwnerActivity(activity);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void initViews() {
        AlignTextView title = findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView text = findViewById(Res.id("m4399_ope_id_atv_content"));

        title.setData(this.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
        text.setData(message, Res.color("m4399_ope_color_666666"), 2, 14);

        title.setOnALabelClick(this);
        text.setOnALabelClick(this);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // The owner activity comes from the constructor. The dialog is passed too, so the router
        // can act on it.
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
