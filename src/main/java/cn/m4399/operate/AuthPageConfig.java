/*
 * Holds the settings for a one-key login authorization page: theme, app name, layout resources,
 * logo and slogan resources with their size resources, extra buttons, the starting state of the
 * privacy checkbox and the protocol page. Each setter stores its value and returns this, so calls
 * can be chained; put and putAll are overridden only to keep that chained type. The app-name
 * resource and the three layouts start from resource ids looked up by name, and the other fields
 * stay 0, null or false until set. getProtocolPage builds a default page on first request when
 * none was set, then keeps it.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.support.Res;

import java.util.Map;

public class AuthPageConfig extends ParamsBuilder {
    /**
     * Default ids are resolved by resource name when the object is created, so a setter call
     * replaces the looked-up value.
     */
    private int appNameRes = Res.string("ct_account_default_app_name");
    private String appName;
    private CustomButton[] authButtons;
    private int themeId;
    private int authLayout = Res.layout("ct_account_auth_activity");
    private int privacyLayout = Res.layout("ct_account_privacy_dialog");
    private int privacyWebLayout = Res.layout("ct_account_privacy_webview_activity");
    private int logoRes;
    private int logoSizeRes;
    private int sloganRes;
    private int sloganSizeRes;
    private boolean privacyChecked = false;
    private PrivacyMessage protocolPage;

    public AuthPageConfig setTheme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public AuthPageConfig setAppNameRes(int appNameRes) {
        this.appNameRes = appNameRes;
        return this;
    }

    public AuthPageConfig setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AuthPageConfig setAuthLayout(int authLayout) {
        this.authLayout = authLayout;
        return this;
    }

    public AuthPageConfig setPrivacyLayout(int privacyLayout) {
        this.privacyLayout = privacyLayout;
        return this;
    }

    public AuthPageConfig setPrivacyWebLayout(int privacyWebLayout) {
        this.privacyWebLayout = privacyWebLayout;
        return this;
    }

    /**
     * Stores the logo drawable id and its size resource id together; both stay 0 when this is
     * never called.
     */
    public AuthPageConfig setLogoRes(int logoResId, int iconSizeNameResId) {
        this.logoRes = logoResId;
        this.logoSizeRes = iconSizeNameResId;
        return this;
    }

    public AuthPageConfig setSloganRes(int sloganRes, int sloganSizeResName) {
        this.sloganRes = sloganRes;
        this.sloganSizeRes = sloganSizeResName;
        return this;
    }

    /**
     * Keeps the varargs array exactly as passed, with no copy taken here.
     */
    public AuthPageConfig setAuthButtons(CustomButton... customButtonList) {
        this.authButtons = customButtonList;
        return this;
    }

    /**
     * Customize the privacy status of the checkbox is checked or not.
     *
     * @param changed true / false
     */
    public AuthPageConfig setPrivacyChecked(boolean changed) {
        this.privacyChecked = changed;
        return this;
    }

    public AuthPageConfig setProtocolPage(PrivacyMessage pm) {
        this.protocolPage = pm;
        return this;
    }

    @Override
    public AuthPageConfig put(String key, String value) {
        super.put(key, value);
        return this;
    }

    @Override
    public AuthPageConfig putAll(Map<String, String> params) {
        super.putAll(params);
        return this;
    }

    // --------------------------------------------------------------------

    public int getAppNameRes() {
        return appNameRes;
    }

    public String getAppName() {
        return appName;
    }

    public int getTheme() {
        return themeId;
    }

    public int getAuthLayout() {
        return authLayout;
    }

    public int getLogoRes() {
        return logoRes;
    }

    public int getLogoSizeRes() {
        return logoSizeRes;
    }

    public int getSloganRes() {
        return sloganRes;
    }

    public int getSloganSizeRes() {
        return sloganSizeRes;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public int getPrivacyLayout() {
        return privacyLayout;
    }

    public int getPrivacyWebLayout() {
        return privacyWebLayout;
    }

    public CustomButton[] getAuthButtons() {
        return authButtons;
    }

    /**
     * Counts both null and an empty array as no buttons, so setAuthButtons() with no arguments
     * gives true, the same as never calling it.
     */
    public boolean hasNoButtons() {
        return authButtons == null || authButtons.length <= 0;
    }

    public PrivacyMessage getProtocolPage() {
        // Built once and cached, so changing appName or appNameRes after the first call no longer
        // affects the returned page.
        if (protocolPage == null) {
            // Uses appName when it is non-empty, otherwise the text of appNameRes; e.g. appName ""
            // with the default resource gives that resource's string.
            String name = TextUtils.isEmpty(appName) ? Res.getString(appNameRes) : appName;
            int undefined = Res.string("ct_account_fmt_link_privacy_activity");
            protocolPage = new PrivacyMessage(undefined, new PrivacyMessage.PrivacyItem[]{
                    new PrivacyMessage.OperatorPrivacyItem(0),
                    new PrivacyMessage.PrivacyItem(name, 0)});
        }
        return protocolPage;
    }

    /**
     * An extra button on the authorization page: its label resource id and the listener run when
     * it is clicked.
     */
    public static final class CustomButton {
        public final int labelRes;
        public final View.OnClickListener clickListener;

        public CustomButton(int labelRes, View.OnClickListener clickListener) {
            this.labelRes = labelRes;
            this.clickListener = clickListener;
        }
    }
}
