/*
 * Adjusts the builder before HtmlDialog reads it. An unset layout or theme (zero) gets the
 * full-screen default, and the width is always forced to match the parent. After the parent has
 * set up its views, the dialog is adapted to the display cutout.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.Navigation;

/**
 * A web page dialog over the whole screen, kept clear of the display cutout. Unless the builder
 * says otherwise it uses the html page layout and the full-screen platform theme.
 */
public class HtmlFullScreenDialog extends HtmlDialog {

    /**
     * The builder title goes onto the navigation bar, whose back action closes the page.
     */
    public HtmlFullScreenDialog(@NonNull Activity activity, String url, AbsDialog.Builder builder) {
        this(activity, url, Navigation.NAVIGATION_OUTSIDE, builder);
    }

    public HtmlFullScreenDialog(@NonNull Activity activity, String url, int navigationMode,
                                AbsDialog.Builder builder) {
        // fullScreen runs as an argument to super, so the builder is changed before HtmlDialog
        // reads it. It changes the caller's builder object itself.
        super(activity, url, navigationMode, fullScreen(builder));
    }

    private static AbsDialog.Builder fullScreen(AbsDialog.Builder builder) {
        if (builder.layout == 0) {
            builder.layout(Res.layout("m4399_ope_support_fragment_html"));
        }
        if (builder.theme == 0) {
            builder.theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
        // Any width the caller set is replaced.
        return builder.width(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void initViews() {
        super.initViews();
        NotchScreenHelper.applyNotchDialog(this);
    }
}
