/*
 * Builds the public user view from the SDK provider. For a valid user it returns uid, nickname and
 * an avatar URL in which login config's userDomainS is replaced by userDomainR; otherwise it
 * returns an empty PtUser, never null.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

/*
 * Retrieves the current logged-in user.
 */
public class PtUserProvider {

    public PtUserProvider() {
    }

    @NonNull
    public static PtUser getCurrentUser() {
        if (SdkProvider.getInstance().isUserValid()) {
            ConfigModel.LoginConfig login = SdkProvider.getInstance().getConfig().login;
            UserModel user = SdkProvider.getInstance().getUser();
            String avatar = user.avatar.replace(
                    login.userDomainS, login.userDomainR);
            return new PtUser(user.uid, user.nick, avatar);
        }

        return new PtUser();
    }
}
