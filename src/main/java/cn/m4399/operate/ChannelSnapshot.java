/*
 * Copies the uid, access token, refresh token and register flag from a LoginResponse into a new
 * instance whose getters return those copied fields.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.LoginResponse;

public final class ChannelSnapshot extends LoginResponse {
    /**
     * Each value is read once through the source's getters, so the snapshot keeps what they
     * returned at this call.
     */
    public static ChannelSnapshot fromChannel(LoginResponse channelResult) {
        ChannelSnapshot snapshot = new ChannelSnapshot();
        snapshot.uid = channelResult.getUid();
        snapshot.accessToken = channelResult.getAccessToken();
        snapshot.refreshToken = channelResult.getRefreshToken();
        snapshot.register = channelResult.isRegister();
        return snapshot;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getRefreshToken() {
        return refreshToken;
    }

    @Override
    public boolean isRegister() {
        return register;
    }
}
