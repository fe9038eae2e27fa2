/*
 * Answers bind phone queries from the cached user model and opens the bind phone web page in an
 * OperateActivity, using the title and url held in LoginBindPhone, which must be set before
 * bindPhone runs.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.LoginBindPhone;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Bind phone for the current user: its bind state as the server last reported it (code 1 bound,
 * 0 not bound, the bound number as message), and the bind page the server last gave.
 */
public class SafeBindPhone {

    public static void checkBindStatus(OpeResultListener listener) {
        UserModel user = SdkProvider.getInstance().getUser();
        // Any phoneBound value other than 1 reports 0, and the phone text is passed along
        // unchanged.
        listener.onResult(user.phoneBound == 1 ? 1 : 0, user.phone);
    }

    /**
     * BindPhoneFragment reports the result to the listener kept by the provider; without a bind
     * page the listener is told at once.
     */
    public static void bindPhone(Activity activity, OpeResultListener listener) {
        // With an empty or null url no page opens, and the listener gets code 1 with the cancel
        // text.
        if (TextUtils.isEmpty(LoginBindPhone.bindPhoneUrl)) {
            listener.onResult(1, Res.getString(Res.string("m4399_ope_bind_phone_cancel_bind")));
            return;
        }
        HtmlFragment.Creator()
                .clazz(BindPhoneFragment.class)
                .title(LoginBindPhone.bindPhoneTitle)
                .url(LoginBindPhone.bindPhoneUrl)
                .navigation(0)
                .start(activity, OperateActivity.class);
    }
}
