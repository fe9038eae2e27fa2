/*
 * Ignores multi-account results; LoginExchanger checks for this type and reports such a result as
 * a failed login instead.
 */
package cn.m4399.operate.account.onekey.main;

import java.util.List;

import cn.m4399.operate.LoginListener;
import cn.m4399.operate.OneKeyLoginData;

class EmptyNegotiationListener implements LoginListener {
    @Override
    public void onMultipleAccounts(String phone, List<OneKeyLoginData> logins) {
    }
}
