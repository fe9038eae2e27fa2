/*
 * Base for full-screen fragments that gives subclasses short accessors for the SdkProvider
 * singleton and its user model.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

public abstract class OperateFragment extends AbsFullScreenFragment {

    protected final UserModel getUserModel() {
        return getProvider().getUser();
    }

    protected final SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }
}
