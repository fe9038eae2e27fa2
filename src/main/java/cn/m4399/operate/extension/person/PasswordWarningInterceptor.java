/*
 * Matches urls that signal a finished password change and answers them with a confirmation dialog
 * whose confirm button runs WarningConfirmListener.
 */
package cn.m4399.operate.extension.person;

import android.webkit.WebView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

class PasswordWarningInterceptor implements UrlInterceptor {
    final PasswordPageClient pageClient;

    PasswordWarningInterceptor(PasswordPageClient pageClient) {
        this.pageClient = pageClient;
    }

    @Override
    public boolean test(String url) {
        // A plain substring test, so a query such as "?step=2&result=success" matches as well.
        return url.contains("result=success");
    }

    @Override
    public boolean intercept(WebView view, String url) {
        // Ask the user to confirm once the password has been changed.
        new ConfirmDialog(pageClient.dialog.getOwnerActivity(), new AbsDialog.Builder()
                .positiveButton(Res.string("m4399_ope_confirm"), new WarningConfirmListener(this))
                .title(Res.string("m4399_ope_uc_change_pwd_warning_msg")))
                .show();
        // Returns true every time, once the warning dialog is shown.
        return true;
    }
}
