/*
 * Shows a check dialog whose texts, buttons and links are all driven by a UiConfig. onCreate looks
 * up the views, fillContent sets texts and visibility from the model, and bindClicks wires the
 * views; then the window dim is set from the model and the floating button is shown. Close and
 * back actions come from listeners that the caller must set before the dialog is created. The
 * review, foreign and link texts open full-screen web pages in OperateActivity, and labels inside
 * texts go through UrlRouter.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.LinkInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * CloseDialog that has a close and a back button.
 */

class ManualCheckDialog extends CloseDialog
        implements View.OnClickListener, AlListener<String> {

    /**
     * Page configuration, read in onCreate and again on each click, so it must stay populated for
     * the dialog's lifetime.
     */
    private final UiConfig model;
    /**
     * This listener is copied into the views only in onCreate, which runs on the first show. It
     * therefore has to be set through setCloseListener before then; a later change does not
     * rebind.
     */
    private View.OnClickListener closeListener;
    private View.OnClickListener backListener;

    ManualCheckDialog(Activity activity, UiConfig pageInfo) {
        // isPortrait is static because it is used in the super call, where no instance method may
        // be called yet. Portrait and landscape pick different width dimensions.
        super(activity, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_auth_manual_check_dialog"))
                .width(isPortrait()
                        ? Res.dimen("m4399_ope_aga_guest_auth_w_port")
                        : Res.dimen("m4399_ope_aga_guest_auth_w_land")));

        setOwnerActivity(activity);
        model = pageInfo;
    }

    private void fillContent(ImageView closeView,
                             LinearLayout accountView, TextView accountText,
                             AlignTextView titleText, AlignTextView warnTip, AlignTextView tips,
                             TextView reviewText, AlignTextView weCompanyText,
                             AlignTextView linkText, AlignTextView contentText) {
        // close button
        closeView.setVisibility(TextUtils.isEmpty(model.closeButton.func)
                ? View.GONE : View.VISIBLE);
        // accounts' button
        UiConfig.SwitchButton accountButton = model.switchAccountButton;
        // The account button uses INVISIBLE rather than GONE, so its space stays reserved and the
        // layout does not shift when the button is hidden.
        accountView.setVisibility(accountButton.show ? View.VISIBLE : View.INVISIBLE);
        accountText.setText(accountButton.name);
        // title
        titleText.setData(model.title, Res.color("m4399_ope_color_333333"), 3, 15);
        ImageView imgWarn = findViewById(Res.id("m4399_ope_id_iv_warn_tip"));
        // warn tips
        warnTip.setData(model.errTips, Res.color("m4399_ope_color_ff5b45"), 2, 12);
        // Only errTipsIcon == 1 shows the icon; 0 or any other value hides it.
        imgWarn.setVisibility(model.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The row's visibility is read after setData and after the icon is set, so the row shows
        // whenever either the icon or the text ended up visible. It is removed only when both are
        // hidden.
        findViewById(Res.id("m4399_ope_id_ll_warn_tip")).setVisibility(
                imgWarn.getVisibility() == View.VISIBLE || warnTip.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE
        );
        // other tip
        tips.setData(model.tips, Res.color("m4399_ope_color_bbbbbb"), 2, 13);
        // links
        weCompanyText.setData(model.authLink.name, Res.color("m4399_ope_color_primary"), 2, 13);
        linkText.setData(model.link.name, Res.color("m4399_ope_color_primary"), 2, 13);
        // The divider only belongs between two links, so it shows when both link texts are visible
        // and hides when one or none is.
        findViewById(Res.id("m4399_ope_id_view_line"))
                .setVisibility(weCompanyText.getVisibility() == View.VISIBLE
                        && linkText.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        // The link row stays as long as at least one of the two link texts is visible.
        findViewById(Res.id("m4399_ope_id_ll_link")).setVisibility(
                weCompanyText.getVisibility() == View.VISIBLE
                        || linkText.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE
        );
        // review button
        setTextOrHide(reviewText, model.button.name);
        // law content
        contentText.setData(model.lawContent.content, Res.color("m4399_ope_color_bbbbbb"), 2, 11);
    }

    /**
     * A null or empty value removes the view from the layout. Any other value is shown, which also
     * undoes an earlier GONE.
     */
    private void setTextOrHide(TextView text, String value) {
        if (TextUtils.isEmpty(value)) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
            text.setText(value);
        }
    }

    private static boolean isPortrait() {
        return OperateCenter.getInstance().getConfig().isPortrait();
    }

    /**
     * Android reads dimAmount from 0, meaning no dimming behind the dialog, up to 1, meaning fully
     * dark. The changed attributes are written back with setAttributes so that the window applies
     * them.
     */
    private void setDimAmount(float dim) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dim;
        window.setAttributes(lp);
    }

    private void bindClicks(ImageView closeView,
                            LinearLayout backLayout,
                            AlignTextView titleText, AlignTextView warnText, AlignTextView tips,
                            TextView mineRvText,
                            AlignTextView weCompanyText, AlignTextView linkText,
                            AlignTextView contentText) {
        // click on the close button and origin ui.
        closeView.setOnClickListener(closeListener);
        // Uses whatever the listener fields hold at this moment. A null field leaves the view with
        // no click action.
        backLayout.setOnClickListener(backListener);

        // click on the review, foreign and link texts.
        weCompanyText.setOnClickListener(this);
        // weCompanyText and linkText get both a plain click listener and a label listener. Plain
        // clicks go to onClick, while labels inside the text go to onFinished.
        mineRvText.setOnClickListener(this);
        linkText.setOnClickListener(this);

        // click on the url.
        titleText.setOnALabelClick(this);
        warnText.setOnALabelClick(this);
        tips.setOnALabelClick(this);
        weCompanyText.setOnALabelClick(this);
        linkText.setOnALabelClick(this);
        contentText.setOnALabelClick(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        ImageView closeView = findViewById(Res.id("m4399_ope_id_iv_close"));
        LinearLayout backLayout = findViewById(Res.id("m4399_ope_id_ll_account"));
        TextView backText = findViewById(Res.id("m4399_ope_id_tv_account"));
        AlignTextView titleText = findViewById(Res.id("m4399_ope_id_atv_title"));
        AlignTextView warnText = findViewById(Res.id("m4399_ope_id_atv_warn_tip"));
        AlignTextView tips = findViewById(Res.id("m4399_ope_id_atv_tip"));
        AlignTextView weCompanyText = findViewById(Res.id("m4399_ope_id_atv_foreign"));
        AlignTextView linkText = findViewById(Res.id("m4399_ope_id_atv_link"));
        TextView mineRvText = findViewById(Res.id("m4399_ope_id_tv_review"));
        AlignTextView contentText = findViewById(Res.id("m4399_ope_id_atv_destroy"));

        // Views are looked up once and handed to both helpers. bindClicks reads closeListener and
        // backListener at this point.
        fillContent(closeView, backLayout, backText, titleText, warnText, tips,
                mineRvText, weCompanyText, linkText, contentText);
        bindClicks(closeView, backLayout, titleText, warnText, tips,
                mineRvText, weCompanyText, linkText, contentText);

        // The model's transparency value becomes the window dim level directly.
        setDimAmount(model.transparency);

        SdkProvider.getInstance().getFabController().showFabBy(FabController.ShowSource.ANTI);
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id; an id not listed here does nothing.
        if (v.getId() == Res.id("m4399_ope_id_tv_review")) {
            SdkProvider provider = SdkProvider.getInstance();
            UserModel account = provider.getUser();

            // The review url in the model is a format template, filled in order with uid, access
            // token and device id. A template with more than three specifiers makes String.format
            // throw, and extra arguments are ignored.
            HtmlFullScreenFragment54.newCreator().clazz(ForeignFragment.class).navigation(1)
                    .url(String.format(model.button.url, account.uid, account.accessToken,
                            provider.deviceId()))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == Res.id("m4399_ope_id_atv_foreign")) {
            SdkProvider provider = SdkProvider.getInstance();
            UserModel account = provider.getUser();

            // Fills the template the same way as the review button, but with the authLink url.
            HtmlFullScreenFragment54.newCreator().clazz(ForeignFragment.class).navigation(1)
                    .url(String.format(model.authLink.url, account.uid, account.accessToken,
                            provider.deviceId()))
                    .start(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == Res.id("m4399_ope_id_atv_link")) {
            String url;
            LinkInfo linkInfo = model.link;
            // Only links containing the feedback path get the udid, uid and access token added.
            // These are appended with '&', so "x?a=1" becomes "x?a=1&udid=…&uid=…&accessToken=…".
            // A null url skips this check and is passed on unchanged.
            if (linkInfo.url != null && linkInfo.url.contains("my.portal.example/feedback/")) {
                url = linkInfo.url + "&udid=" + SdkProvider.getInstance().getUdid() +
                        "&uid=" + SdkProvider.getInstance().getUser().uid +
                        "&accessToken=" + SdkProvider.getInstance().getUser().accessToken;
            } else {
                url = linkInfo.url;
            }
            // Link pages open in UCFragment, while the two template pages above use
            // ForeignFragment.
            HtmlFullScreenFragment54.newCreator().clazz(UCFragment.class).navigation(1)
                    .url(url)
                    .start(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkProvider.getInstance().getFabController().onFabTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Returns this for chaining, for example new ManualCheckDialog(a,
     * cfg).setCloseListener(c).setBackListener(b), which is called before show.
     */
    ManualCheckDialog setCloseListener(View.OnClickListener clickListener) {
        closeListener = clickListener;
        return this;
    }

    /**
     * The back action is bound to the account layout view in bindClicks.
     */
    ManualCheckDialog setBackListener(View.OnClickListener clickListener) {
        backListener = clickListener;
        return this;
    }

    @Override
    public void onFinished(AlResult<String> result) {
        UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
    }
}
