/*
 * Builds, from an AuthPageConfig, the two configuration objects the external auth SDK uses for its
 * authorization screen. buildAuthPageConfig maps layouts and view ids for the login page, the
 * privacy dialog and the web page. buildAuthViewConfig inflates the login layout once, to read the
 * logo size and to see whether another login way is shown. It then sets up the logo, the privacy
 * text and click handling. Clicks go to a LoginViewClickListener, which may show a
 * PrivacyPromptDialogAdapter; both open privacy links through openWebPage.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.ArrayList;
import java.util.List;

class LoginPageConfigurator {

    /**
     * Set by buildAuthViewConfig and never reset to false, so it stays true once any built layout
     * has shown the other-login view.
     */
    boolean hasOtherLoginWay;
    private final LayoutInflater inflater;
    /**
     * Resolved on first use and then reused for the life of this instance.
     */
    private MNC operator;

    LoginPageConfigurator(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public AuthViewConfig buildAuthViewConfig(AuthPageConfig config) {
        // Inflated without a parent; the tree is used here only to inspect views and their layout
        // params.
        ViewGroup authView = (ViewGroup) inflater.inflate(config.getAuthLayout(), null);

        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();

        setupLogo(builder, config, authView);
        setupPrivacy(builder, config);
        setupClickListeners(builder, config);

        // 记录当前登录页面是否显示了其他登录方式
        View otherLoginWay = authView.findViewById(Res.id("ct_account_other_login_way"));
        // Only a visible view counts; a hidden or absent view leaves the flag as it was.
        if (otherLoginWay != null && otherLoginWay.getVisibility() == View.VISIBLE) {
            hasOtherLoginWay = true;
        }

        return builder.build();
    }

    cn.com.chinatelecom.account.sdk.AuthPageConfig buildAuthPageConfig(AuthPageConfig config) {

        return new cn.com.chinatelecom.account.sdk.AuthPageConfig.Builder()
                .setAuthActivityLayoutId(config.getAuthLayout())
                .setAuthActivityViewIds(Res.id("ct_account_nav_return"),
                        Res.id("ct_account_insensitive_phone"),
                        Res.id("ct_account_brand_view"),
                        Res.id("ct_account_login_btn"),
                        Res.id("ct_account_login_loading"),
                        Res.id("ct_account_login_text"),
                        Res.id("ct_account_other_login_way"),
                        Res.id("ct_auth_privacy_checkbox"),
                        Res.id("ct_auth_privacy_text"))

                .setPrivacyDialogLayoutId(config.getPrivacyLayout())
                .setPrivacyDialogViewIds(Res.id("ct_account_dialog_privacy"),
                        Res.id("ct_account_dialog_cancel"),
                        Res.id("ct_account_dialog_confirm"))

                .setWebviewActivityLayoutId(config.getPrivacyWebLayout())
                .setWebviewActivityViewIds(Res.id("ct_account_webview_return"),
                        Res.id("ct_account_progressbar_gradient"),
                        Res.id("ct_account_webview"))

                .setStartActivityTransition(config.getLogoRes(),
                        config.getLogoSizeRes())
                .setFinishActivityTransition(config.getSloganRes(),
                        config.getSloganSizeRes())
                .build();
    }

    private void setupLogo(AuthViewConfig.Builder builder, AuthPageConfig config, ViewGroup authView) {
        ImageView appLogo = authView.findViewById(Res.id("ct_account_app_logo"));
        ViewGroup.LayoutParams lp = appLogo.getLayoutParams();

        // A non-zero theme value is used as the logo resource. Otherwise, a logo is supplied only
        // when the layout's image view has no drawable, and it is the operator's default. Width
        // and height come from the inflated view's layout params in both cases.
        if (config.getTheme() != 0) {
            builder.setLogoView(Res.id("ct_account_app_logo"), config.getTheme(), lp.width, lp.height, false, 0);
        } else {
            if (appLogo.getDrawable() == null) {
                builder.setLogoView(Res.id("ct_account_app_logo"), getOperator().defaultAppLogo(), lp.width, lp.height, false, 0);
            }
        }
    }

    private MNC getOperator() {
        if (operator == null) {
            operator = MNC.current();
        }
        return operator;
    }

    private void setupPrivacy(AuthViewConfig.Builder builder, AuthPageConfig config) {
        // getActivity returns null when the view's context is not itself an Activity, for example
        // a wrapped context.
        SpannableStringBuilder privacyText = new ClickableTextBuilder() {
            @Override
            public Activity getActivity(View view) {
                if (view.getContext() instanceof Activity) {
                    return (Activity) view.getContext();
                }
                return null;
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyMessage.PrivacyLink link) {
                openWebPage(activity, link);
            }
        }.buildText(config);

        // The privacy web page's nav layout and title ids are set here as well.
        builder.setPrivacyTextView(Res.id("ct_auth_privacy_text"), privacyText);
        builder.setPrivacyWebviewActivity(Res.id("ct_account_webview_nav_layout"),
                Res.id("ct_account_webview_title"));
    }

    /**
     * Package-private so that the click listener and the prompt dialog can reuse it. It opens the
     * link's URL, titled with the link text, in a full-screen OperateActivity.
     */
    void openWebPage(Activity activity, PrivacyMessage.PrivacyLink link) {
        HtmlFragment.Creator()
                .url(link.getUrl())
                .title(link.getText())
                .start(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    private void setupClickListeners(AuthViewConfig.Builder builder, AuthPageConfig config) {

        AuthPageConfig.CustomButton[] buttons = config.getAuthButtons();

        // The login button always comes first; custom buttons follow it.
        List<Integer> viewIds = new ArrayList<>();
        viewIds.add(Res.id("ct_account_login_btn"));
        if (buttons != null) {
            // At most three custom buttons are registered, and null entries are skipped. For
            // example, [a, null, c, d] registers a and c.
            for (int i = 0; i < 3 && i < buttons.length; i++) {
                AuthPageConfig.CustomButton button = buttons[i];
                if (button == null) continue;
                viewIds.add(button.labelRes);
            }
        }

        // One listener handles every registered id and tells them apart by view id.
        builder.setViewClickListener(viewIds, new LoginViewClickListener(this, config, buttons));
    }
}
