/*
 * A small progress dialog: a spinner drawn by CircleProgressController plus an optional message.
 * The message is stored at construction and written to the text view in initData, and setMessage
 * can change it later by resource id.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;

public class ProgressDialog extends AbsDialog {
    private final CharSequence message;

    public ProgressDialog(Activity context, int message) {
        super(context, new Builder().layout(Res.layout("m4399_ope_support_dialog_progress_layout"))
                .width(-2).theme(Res.style("m4399.Theme.Dialog.Base")));
        // The resource id is resolved to text right away, so both constructors store the same kind
        // of value.
        this.message = Res.getString(message);
    }

    public ProgressDialog(Activity context, CharSequence message) {
        super(context, new Builder().layout(Res.layout("m4399_ope_support_dialog_progress_layout"))
                .width(-2).theme(Res.style("m4399.Theme.Dialog.Base")));
        this.message = message;
    }

    public static ProgressDialog show(Activity context, int message) {
        ProgressDialog dialog = new ProgressDialog(context, message);
        dialog.show();
        return dialog;
    }

    @Override
    protected void initViews() {
        CircleProgressController.apply((ImageView) this.findViewById(Res.id("m4399_id_iv_cpb")),
                Res.getColor(Res.color("m4399_color_progress")), 0);
    }

    public void setMessage(int message) {
        setTextRes(Res.id("m4399_id_tv_progress_message"), message);
    }

    @Override
    protected void initData() {
        // An empty or null message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            setText(Res.id("m4399_id_tv_progress_message"), message);
        }
    }
}
