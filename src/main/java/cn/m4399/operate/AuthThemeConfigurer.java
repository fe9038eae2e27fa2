/*
 * Builds the theme for the SDK's one-click login page from the host app's layout styles, using a
 * GenAuthThemeConfig builder. configure first has styleDispatcher parse the auth layout into the
 * style-holder fields, then each apply method copies those parsed values onto the one shared
 * themeBuilder, so parsing must come before applying. bindAuthView runs later against the
 * displayed auth Activity. It reuses the same parsed metrics to place the extend container, wires
 * the back button and returns the builder that configure filled. The login click listener shows a
 * progress dialog when a click starts and dismisses it when the click completes.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginClickListener;

import org.json.JSONObject;

public class AuthThemeConfigurer {
    /**
     * These holders are filled by styleDispatcher.parse inside configure, and the apply methods
     * read them afterwards, so their values only reflect the layout once configure has run.
     */
    final InsensitivePhoneStyle numberStyle = new InsensitivePhoneStyle();
    final LoginButtonStyle loginButtonStyle = new LoginButtonStyle();
    final LoginTextStyle loginTextStyle = new LoginTextStyle();
    final PrivacyCheckBox checkBoxStyle = new PrivacyCheckBox();
    final PrivacyAttr privacyStyle = new PrivacyAttr();
    // Style for the clause page title
    final TitleParser navStyle = new TitleParser();
    final LoadingIconAttr extraStyle = new LoadingIconAttr();

    private final ResourceIdParser styleDispatcher =
            new ResourceIdParser();
    /**
     * A single builder instance is shared by configure and bindAuthView, so a second configure
     * call overwrites settings on the same builder instead of starting fresh.
     */
    private final GenAuthThemeConfig.Builder themeBuilder =
            new GenAuthThemeConfig.Builder();

    public void configure(AuthPageConfig pageConfig) {
        // Parse the auth layout style to get attributes values.
        styleDispatcher.parse(pageConfig.getAuthLayout(),
                numberStyle, loginButtonStyle, loginTextStyle, extraStyle, checkBoxStyle,
                privacyStyle
        );

        // These theme settings are fixed for every layout and do not depend on any parsed style.
        themeBuilder.setWebDomStorage(true).setFitsSystemWindows(true)
                .setThemeId(android.R.style.Theme_Light_NoTitleBar_Fullscreen).setAuthLayoutResID(Res.layout("umcsdk_auth_layout_4399"))
                .setStatusBar(0x333333, true);

        applyNumberStyle(themeBuilder);

        applyLoginButtonStyle(themeBuilder);

        applyLoginClickListener(themeBuilder);

        applyPrivacy(themeBuilder, pageConfig.isPrivacyChecked(), pageConfig.getProtocolPage());

        applyClauseStyle(themeBuilder, pageConfig.getPrivacyWebLayout());
    }

    void applyNumberStyle(GenAuthThemeConfig.Builder themeBuilder) {
        // The parsed marginTop feeds both vertical offset setters, setNumFieldOffsetY and
        // setNumFieldOffsetY_B, with the same value.
        themeBuilder.setNumberSize(numberStyle.textSize, true).setNumberColor(numberStyle.textColor)
                .setNumFieldOffsetY_B(numberStyle.marginTop).setNumFieldOffsetY(numberStyle.marginTop);
    }

    void applyLoginButtonStyle(GenAuthThemeConfig.Builder themeBuilder) {
        // Text color, size and label come from loginTextStyle, while background, height and
        // margins come from loginButtonStyle. Width is passed as -1 with the parsed height. Each
        // horizontal margin is the sum of the button and text margins; for example, button
        // marginLeft 20 plus text marginLeft 4 gives 24.
        themeBuilder.setLogBtnTextColor(loginTextStyle.textColor).setLogBtnImgPath(loginButtonStyle.background)
                .setLogBtnText(loginTextStyle.text, loginTextStyle.textColor, loginTextStyle.textSize, false)
                .setLogBtnOffsetY_B(loginButtonStyle.marginTop).setLogBtnOffsetY(loginButtonStyle.marginTop)
                .setLogBtn(-1, loginButtonStyle.height)
                .setLogBtnMargin(loginButtonStyle.marginLeft + loginTextStyle.marginLeft,
                        loginButtonStyle.marginRight + loginTextStyle.marginRight);
    }

    public GenAuthThemeConfig.Builder bindAuthView(Activity authPage, AuthPageConfig config) {
        // Place the extend view below the login button.
        ViewGroup extendContainer = authPage.findViewById(Res.id("ct_account_extend_view_container"));
        if (extendContainer != null) {
            ViewGroup.LayoutParams params = extendContainer.getLayoutParams();
            // Only margin-capable layout params are changed; any other params type leaves the
            // container where the layout put it.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) params);
                // The container's top margin is the button's top margin plus its height plus 24,
                // in dip, converted to pixels. For example, marginTop 200 and height 44 give 268
                // dip before conversion.
                marginParams.topMargin = DensityUtils.dipToPxInt(loginButtonStyle.marginTop + loginButtonStyle.height + 24);
                extendContainer.setLayoutParams(marginParams);
            }
        }

        // setup title back button:
        View navReturn = authPage.findViewById(Res.id("ct_account_nav_return"));
        if (navReturn != null) {
            navReturn.setClickable(true);
            navReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing back closes the auth page through the CMCC login provider's helper.
                    CmccLoginProvider.getAuthnHelper().quitAuthActivity();
                }
            });
        }

        AccountExtendViews.bindExtendItems(extendContainer, config.getAuthButtons());

        return themeBuilder;
    }

    void applyPrivacy(GenAuthThemeConfig.Builder themeBuilder, boolean checkPrivacy,
                      PrivacyMessage privacyMessage) {
        // The checkbox uses the parsed checked and unchecked images at 16 by 16, and its initial
        // state comes from the page config.
        themeBuilder.setCheckedImgPath(checkBoxStyle.imgChecked).setUncheckedImgPath(checkBoxStyle.imgUnchecked)
                .setCheckBoxImgPath(checkBoxStyle.imgChecked, checkBoxStyle.imgUnchecked, 16,
                        16)
                .setPrivacyState(checkPrivacy);

        // Loads the protocol message into privacyStyle before the text, pair and color reads
        // below.
        privacyStyle.setPrivacy(privacyMessage);

        // Up to four clause name and URL pairs, at indices 0 to 3, are passed alongside the base
        // privacy text.
        themeBuilder.setPrivacyAlignment(privacyStyle.text, privacyStyle.getPairText(0), privacyStyle.getPairUrl(0),
                privacyStyle.getPairText(1), privacyStyle.getPairUrl(1), privacyStyle.getPairText(2),
                privacyStyle.getPairUrl(2), privacyStyle.getPairText(3), privacyStyle.getPairUrl(3));

        themeBuilder.setPrivacyText(privacyStyle.textSize, privacyStyle.textColor, privacyStyle.getOpColor(), false,
                false);

        themeBuilder.setClauseColor(privacyStyle.textColor, privacyStyle.getApColor());

        // Privacy margins, bottom offset and checkbox location are fixed numbers here. The tip
        // text shown when the box is left unchecked comes from a string resource.
        themeBuilder.setPrivacyMargin(16, 16).setPrivacyOffsetY_B(24).setCheckBoxLocation(0)
                .setCheckTipText(Res.getString(Res.string("cmsdk_privacy_unchecked_toast")))
                .setPrivacyBookSymbol(false);
    }

    void applyClauseStyle(GenAuthThemeConfig.Builder themeBuilder, int webStyleResId) {
        // navStyle is not part of configure's parse step; it is parsed here from the web layout
        // resource, and its title size and color style the clause page's nav bar.
        navStyle.parseQuietly(webStyleResId);
        themeBuilder.setClauseTheme(Res.style("cm_privacy_dialog_theme")).setClauseStatusColor(0xFFFFFF)
                .setClauseLayoutResID(Res.layout("umcsdk_title_layout"), "ct_account_webview_return")
                .setNavTextSize(navStyle.titleTextSize).setNavTextColor(navStyle.titleTextColor);
    }

    void applyLoginClickListener(GenAuthThemeConfig.Builder themeBuilder) {
        themeBuilder.setLogBtnClickListener(new GenLoginClickListener() {
            // One dialog reference per listener instance, shared between the start and complete
            // callbacks.
            ProgressDialog loadingDialog;

            @Override
            public void onLoginClickStart(Context context, JSONObject object) {
                // The context is cast to Activity, so a non-Activity context would throw
                // ClassCastException.
                loadingDialog = ProgressDialog.show((Activity) context,
                        Res.string("m4399_ope_loading"));
            }

            @Override
            public void onLoginClickComplete(Context context, JSONObject object) {
                // A complete callback without a matching start, or a repeated one, finds null or a
                // hidden dialog and does nothing. Resetting to null prevents a second dismiss.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }
}
