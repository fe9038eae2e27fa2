/*
 * Shows a narrative dialog from a NarrativeConfig: a title and content in two AlignTextViews, plus
 * two buttons labelled by the config's first and second buttons. Unlike FVBaseDialog, the caller's
 * listeners are wired directly, with no user-validity check. Tapped labels in the text come back
 * through onFinished and go to UrlRouter.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

public class FVNarrativeDialog extends ActionDialog implements AlListener<String> {
    private final NarrativeConfig config;

    public FVNarrativeDialog(@NonNull Activity activity, NarrativeConfig config,
                             DialogInterface.OnClickListener negativeListener,
                             DialogInterface.OnClickListener positiveListener) {
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_face_verify_narrative"))
                .width(Res.dimen("m4399_ope_dialog_width_big"))
                .negativeButton(config.firstButton.name, negativeListener)
                .positiveButton(config.secondButton.name, positiveListener)
        );
        this.config = config;
        setOwnerActivity(activity);
    }

    @Override
    public void onFinished(AlResult<String> result) {
        // handle the custom protocol
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void initViews() {
        AlignTextView tv_title = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_title"));
        AlignTextView tv_content = (AlignTextView) findViewById(Res.id("m4399_ope_id_fv_atv_content"));
        // With both strings present, each goes to its own view. With an empty title, the content
        // is shown in the title view in title style. With a title but empty content, neither view
        // receives data. For example, title "" and content "Hi" puts "Hi" in tv_title and leaves
        // tv_content untouched.
        if (TextUtils.isEmpty(config.title) || TextUtils.isEmpty(config.content)) {
            if (TextUtils.isEmpty(config.title)) {
                tv_title.setData(config.content, Res.color("m4399_ope_color_333333"), 4.5f, 16);
            }
        } else {
            tv_title.setData(config.title, Res.color("m4399_ope_color_333333"), 4.5f, 16);
            tv_content.setData(config.content, Res.color("m4399_ope_color_333333"), 4.0f, 14);
        }
        // The custom aLabel in title and content could handle the click event.
        tv_title.setOnALabelClick(this);
        tv_content.setOnALabelClick(this);
    }
}
