/*
 * Callback told of a phone number with more than one account, together with the accounts to choose
 * from.
 */
package cn.m4399.operate;

import java.util.List;

/**
 * Account negotiation listener of one key login: told when the phone number has several accounts,
 * so that the user can choose one (OneKeyLoginData.register).
 */
public interface LoginListener {
    void onMultipleAccounts(String phone, List<OneKeyLoginData> logins);
}
