/*
 * Sets up a dialog's title and optional negative and positive buttons from its Builder. A button
 * stub is inflated only when that button has text or a text resource, and each builder listener is
 * wrapped so it receives this dialog and the matching DialogInterface button constant. The button
 * row is then styled by how many buttons exist: a divider for two, a single-button background for
 * one, and hidden containers for none.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(@NonNull Activity activity, Builder builder) {
        super(activity, builder);
    }

    /**
     * A button counts as present when it has non-empty text or a positive resource id; null text
     * with resId 0 gives false, so no stub is inflated for it.
     */
    private boolean hasContent(CharSequence text, int resId) {
        return !TextUtils.isEmpty(text) || resId > 0;
    }

    @Override
    protected void initData() {
        // A literal title takes precedence over titleRes. With neither, a title view that the
        // layout left empty is set to GONE so it takes no space.
        if (builder.title != null) {
            setTitle(builder.title);
        } else if (builder.titleRes > 0) {
            setTitle(builder.titleRes);
        } else {
            TextView tvTitle = (TextView) findViewById(Res.id("m4399_id_tv_dialog_title"));
            if (tvTitle != null && TextUtils.isEmpty(tvTitle.getText())) {
                tvTitle.setVisibility(View.GONE);
            }
        }

        boolean needPositive, needNegative;

        // The stub must be inflated before the button's text view can be found by id. Literal text
        // takes precedence over the resource id.
        if ((needNegative = hasContent(builder.negativeText, builder.negativeTextRes))) {
            inflateStub(Res.id("m4399_id_stub_negative_container"));
            if (TextUtils.isEmpty(builder.negativeText)) {
                setTextRes(Res.id("m4399_id_tv_negative"), builder.negativeTextRes);
            } else {
                setText(Res.id("m4399_id_tv_negative"), builder.negativeText);
            }
            // Without a listener the button is still shown, but no click handler is bound here.
            if (builder.negativeListener != null) {
                bindButtonListener(Res.id("m4399_id_tv_negative"), DialogInterface.BUTTON_NEGATIVE, builder.negativeListener);
            }
        }
        if ((needPositive = hasContent(builder.positiveText, builder.positiveTextRes))) {
            inflateStub(Res.id("m4399_id_stub_positive_container"));
            if (TextUtils.isEmpty(builder.positiveText)) {
                setTextRes(Res.id("m4399_id_tv_positive"), builder.positiveTextRes);
            } else {
                setText(Res.id("m4399_id_tv_positive"), builder.positiveText);
            }
            if (builder.positiveListener != null) {
                bindButtonListener(Res.id("m4399_id_tv_positive"), DialogInterface.BUTTON_POSITIVE, builder.positiveListener);
            }
        }

        // The whole action area is hidden only when neither button is present.
        setVisibleOrGone(Res.id("m4399_id_dialog_actions_container"), needNegative || needPositive);

        // Two buttons get a vertical divider between them. A lone button gets the single-button
        // background instead, and a lone negative button also takes the primary color.
        if (needNegative && needPositive) {
            inflateStub(Res.id("m4399_id_stub_vertical_divider"));
        } else {
            if (needNegative) {
                TextView tvNeg = (TextView) findViewById(Res.id("m4399_id_tv_negative"));
                tvNeg.setTextColor(Res.getColor(Res.color("m4399_color_primary")));
                tvNeg.setBackgroundResource(Res.drawable("m4399_support_dialog_btn_single_bg"));
            }
            if (needPositive) {
                findViewById(Res.id("m4399_id_tv_positive"))
                        .setBackgroundResource(Res.drawable("m4399_support_dialog_btn_single_bg"));
            }
            // With no buttons at all, the button container and vertical divider are hidden if the
            // layout has them.
            if (!needNegative && !needPositive) {
                View v = findViewById(Res.id("m4399_id_btn_container"));
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                v = findViewById(Res.id("m4399_id_divider_v"));
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
        updateWindowWidth();
    }

    /**
     * Adapts a DialogInterface listener to a view click, passing this dialog and the given which
     * value. If the view is missing, nothing is bound.
     */
    protected void bindButtonListener(int viewId, final int which, final DialogInterface.OnClickListener listener) {
        View v = findViewById(viewId);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ActionDialog.this, which);
                }
            });
        }
    }
}
