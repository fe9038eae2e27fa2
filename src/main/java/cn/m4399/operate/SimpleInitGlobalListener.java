package cn.m4399.operate;

/**
 * You may not implements OnInitGlobalListener, if it would not been used.
 */
public abstract class SimpleInitGlobalListener implements OperateCenter.OnInitGlobalListener {

    /**
     * Empty defaults, so subclasses override only the callbacks they need.
     */
    @Override
    public void onUserAccountLogout(boolean unbind) {

    }

    @Override
    public void onSwitchUserAccountFinished(boolean switched, User current) {

    }
}
