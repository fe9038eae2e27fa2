/*
 * Receives the refreshed user after verification. On success it runs the anti-cheat account check
 * and passes its result to PostBindListener. On failure it shows the error message as a toast.
 */
package cn.m4399.operate.aga.auth;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class UserLoginListener implements AlListener<UserModel> {

    final ForeignFragment fragment;

    UserLoginListener(ForeignFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFinished(AlResult<UserModel> user) {
        if (user.success()) {
            // Passes this listener along so that PostBindListener can reach the fragment and its
            // activity.
            SdkProvider.getInstance().getAntiCheat().checkAccount(user.data(), false, true, new PostBindListener(this));
        } else {
            ActivityExt.toast(user.message());
        }
    }
}
