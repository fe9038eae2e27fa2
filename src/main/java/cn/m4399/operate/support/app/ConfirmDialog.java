/*
 * Confirmation dialog that fixes its width and layout on the builder before handing it to
 * ActionDialog, then shows an optional scrollable message. The message view lives in a stub that
 * is inflated only when the message is non-empty, so a null or empty message leaves no message
 * body.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

public class ConfirmDialog extends ActionDialog {

    private CharSequence message;

    public ConfirmDialog(Activity activity, Builder builder) {
        // Width and layout are applied through the builder chain before the builder reaches the
        // superclass.
        super(
            activity, builder.width(Res.dimen("m4399_dialog_width_304")).layout(
                Res.layout("m4399_ope_support_dialog_confirm_layout")
            )
        );
    }

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        this(activity, builder);
        this.message = message;
    }

    public ConfirmDialog(Activity activity, Builder builder, int messageRes) {
        this(activity, builder);
        // The resource is resolved to a string once, at construction.
        this.message = activity.getString(messageRes);
    }

    @Override
    protected void initViews() {
        if (!TextUtils.isEmpty(message)) {
            ViewStub msgViewStub = (ViewStub) findViewById(Res.id("m4399_component_stub_msg_view"));
            msgViewStub.inflate();

            TextView tvMessage = (TextView) findViewById(Res.id("m4399_component_tv_message"));
            // ScrollingMovementMethod lets a long message scroll inside its TextView.
            tvMessage.setMovementMethod(new ScrollingMovementMethod());
            tvMessage.setText(message);
        }
    }

}
