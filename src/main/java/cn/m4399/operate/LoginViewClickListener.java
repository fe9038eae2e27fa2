/*
 * Handles clicks on the auth page. The login button proceeds only when the privacy checkbox is
 * checked. Otherwise, if the activity is valid, it shows a PrivacyPromptDialogAdapter that can
 * resume the login later. Any other id is matched against the custom buttons, and the first match
 * runs its own listener.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;

class LoginViewClickListener implements OnViewClickListener {

    final AuthPageConfig config;
    final AuthPageConfig.CustomButton[] buttons;
    final LoginPageConfigurator configurator;

    LoginViewClickListener(LoginPageConfigurator configurator, AuthPageConfig config, AuthPageConfig.CustomButton[] buttons) {
        this.configurator = configurator;
        this.config = config;
        this.buttons = buttons;
    }

    @Override
    public void onClick(View v, UiHandler handler) {
        // 获取当前点击的view id
        int viewId = v.getId();
        if (viewId == Res.id("ct_account_login_btn")) {
            // The checkbox is looked up through the handler, not through the clicked view's tree.
            CheckBox checkBox = (CheckBox) handler.findViewById(Res.id("ct_auth_privacy_checkbox"));
            if (checkBox.isChecked()) {
                // 已勾选隐私协议，继续执行登录流程
                handler.continueExecution();
            } else {
                // If the activity is not valid, the click has no effect.
                Activity activity = (Activity) v.getContext();
                // 显示隐私协议提示弹窗
                if (AlChecker.isActivityValid(activity)) {
                    new PrivacyPromptDialogAdapter(this, activity, config, handler, checkBox).show();
                }
            }
        } else if (buttons != null) {
            // Matching stops at the first button with this label id.
            for (AuthPageConfig.CustomButton button : buttons) {
                if (viewId == button.labelRes) {
                    button.clickListener.onClick(v);
                    return;
                }
            }

        }
    }
}
