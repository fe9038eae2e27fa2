/*
 * Ties the shared privacy prompt dialog to one paused login click. Confirming resumes the login
 * through the handler and ticks the checkbox. Links open through the configurator of the listener
 * that showed the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;

class PrivacyPromptDialogAdapter extends PrivacyPromptDialog {

    final UiHandler handler;
    final CheckBox checkBox;
    final LoginViewClickListener clickListener;

    PrivacyPromptDialogAdapter(LoginViewClickListener clickListener, Activity activity, AuthPageConfig config, UiHandler handler, CheckBox checkBox) {
        super(activity, config);
        this.clickListener = clickListener;
        this.handler = handler;
        this.checkBox = checkBox;
    }

    @Override
    public void onConfirm() {
        // 继续执行登录流程，并勾选隐私协议
        handler.continueExecution();
        // With the box ticked, a later tap on the login button goes through without showing the
        // prompt again.
        checkBox.setChecked(true);
    }

    @Override
    public void onLinkClick(Activity activity, PrivacyMessage.PrivacyLink link) {
        // 点击隐私协议文本, 打开协议的网页
        clickListener.configurator.openWebPage(activity, link);
    }
}
