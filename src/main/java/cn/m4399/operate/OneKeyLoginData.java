/*
 * Immutable holder for a one-key login result: uid, name, access token, sign and expiry, all set
 * once in the constructor. register passes the object on for account creation.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

/**
 * 一键登录数据
 */
public class OneKeyLoginData {
    private final String uid;
    private final String name;
    private final String accessToken;
    private final String sign;

    private final String expiry;

    public OneKeyLoginData(String uid,
                           String name,
                           String accessToken,
                           String sign,
                           String expiry) {
        this.uid = uid;
        this.name = name;
        this.accessToken = accessToken;
        this.sign = sign;
        this.expiry = expiry;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSign() {
        return sign;
    }

    public String getExpiry() {
        return expiry;
    }

    /**
     * 注册账号
     */
    public void register() {
        // Hands this whole object to the manager, which reads the fields through the getters.
        OneKeyLoginManager.getInstance().negotiateAccount(this);
    }
}
