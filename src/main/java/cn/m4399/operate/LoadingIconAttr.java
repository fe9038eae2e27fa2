/*
 * Picks out the login loading view's src attribute while the auth layout is parsed and keeps it as
 * a resource name in drawable. drawable stays null when no src is met.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Res;

/**
 * Holds the loading icon of the login button (view ct_account_login_loading) as given in the auth
 * layout.
 */
final class LoadingIconAttr extends AttrParser {
    String drawable;

    @Override
    boolean isAttrSupported(int viewId) {
        return Res.id("ct_account_login_loading") == viewId;
    }

    @Override
    void onAttribute(String attr, String value, int id) {
        if ("src".equals(attr)) {
            drawable = getResourceName(id, value);
        }
    }
}
