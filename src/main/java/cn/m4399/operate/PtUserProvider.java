package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.LoginConfig;

/*
 * Retrieves the current logged-in user.
 */
public class PtUserProvider {

    public PtUserProvider() {
    }

    @NonNull
    public static PtUser getCurrentUser() {
        if (OperateProvider.instance().isLoggedIn()) {
            LoginConfig login = OperateProvider.instance().config().login;
            UserModel user = OperateProvider.instance().currentUser();
            String avatar = user.avatar.replace(
                    login.userDomainS, login.userDomainR);
            return new PtUser(user.uid, user.nick, avatar);
        }

        return new PtUser();
    }
}
