/*
 * Keeps the current UserModel in memory and announces replacements to Observable observers. login
 * rebuilds the user from the serialized copy, or from the "device" preferences when that copy has
 * no state, and then hands it to the account login. refresh and loadUser fetch the user with an
 * HTTP POST to OAUTH_URL. refresh persists a successful result, but loadUser keeps it only in
 * memory. updateUser and logout are the only paths that notify observers, while saveUser persists
 * quietly. refresh calls user.isValid() without a null check, so one of the methods that assign
 * user must have run first.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.persist.SdkSerialize;

import java.util.Map;
import java.util.Observable;

/**
 * Holds the current user and notifies observers when it changes.
 */
class UserProvider extends Observable {
    /**
     * Shared by requestUser and refresh; refresh adds refresh=1 to the same body.
     */
    private static final String OAUTH_URL = "https://m.api.example/openapiv2/oauth.html";
    UserModel user;
    /**
     * Epoch milliseconds, written only by updateUser after observers have been told.
     */
    long lastUpdateTime;

    /**
     * Overwrites the fields of the existing user object, so user must be non-null. A non-numeric
     * stored value makes parseInt throw partway through, leaving the earlier fields already
     * replaced.
     */
    private void loadPreferences() {
        SdkPreference pref = SdkPreference.instance("device");

        // Params that are included in requests
        user.state = pref.getString("state", "");
        user.code = pref.getString("code", "");
        user.name = pref.getString("USER_NAME", "");
        user.nick = pref.getString("NICK", "");
        user.uid = pref.getString("UID", "");
        user.phone = pref.getString("bindedphone", "");
        user.server = pref.getString("SERVER_SERIAL", "");
        // Avatar and greeting are not kept in preferences, so they restart empty.
        user.avatar = "";
        user.accessToken = pref.getString("access_token", "");
        user.accountType = pref.getString("account_type", "");
        user.greeting = "";
        // Idcard info
        user.idChecked = Boolean.parseBoolean(pref.getString("id_checked", "false"));
        user.idCheckedReal = Boolean.parseBoolean(pref.getString("id_checked_real", "false"));
        user.idCardState = Integer.parseInt(pref.getString("idcard_state", "0"));
        // A missing key gives -1 here, while idcard_state falls back to 0.
        user.phoneBound = Integer.parseInt(pref.getString("phone_bound", "-1"));
        user.idCardEditable = Boolean.parseBoolean(pref.getString("idcard_editable", "false"));
    }

    // ASYNC
    private void requestUser(final AlListener<UserModel> listener) {
        // The state sent in the body is read from SdkProvider's user, not from this.user.
        SdkProvider context = SdkProvider.getInstance();
        Request.post()
                .api(OAUTH_URL)
                .body(context.getUidParams().chain("state", context.getUser().state))
                .execute(UserModel.class, listener);
    }

    // ASYNC
    void login(Activity activity, AlListener<UserModel> callback) {
        // 1. Instantiate with the last serialized user.
        user = SdkSerialize.deserialize(UserModel.class);

        // 2. Fall back to the values kept in preferences
        if (TextUtils.isEmpty(user.state)) {
            // A malformed preference aborts the fallback only; the trace is printed and login
            // still proceeds with whatever fields were filled.
            try {
                loadPreferences();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 3. Log in through the account component.
        AccountApi.loginWithModel(activity, user, 1, callback);
    }

    public void refresh(AlListener<UserModel> listener) {
        // Answers BAD at once without a request, on the caller's thread.
        if (!user.isValid()) {// No valid or uninitialized
            listener.onFinished(new AlResult<UserModel>(AlResult.BAD));
            return;
        }

        SdkProvider context = SdkProvider.getInstance();
        Request request = Request.post()
                .api(OAUTH_URL)
                .body(SdkProvider.getInstance().getUidParams()
                        .chain("refresh", "1")
                        .chain("state", context.getUser().state));

        // Replaces and serializes the user only on success, and does not notify observers. Every
        // result, failures included, is still passed to the caller.
        AlListener<UserModel> wrapper = new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> data) {
                if (data.success()) {// Refresh the user
                    user = data.data();
                    SdkSerialize.serialize(user);
                }

                listener.onFinished(data);
            }
        };
        request.execute(UserModel.class, wrapper);
    }

    /**
     * Reuses the cached user only when it is valid and both state and uid match; TextUtils.equals
     * counts two nulls as equal. Otherwise user becomes a placeholder holding just uid and state.
     * It stays that placeholder if the request fails.
     */
    public void loadUser(String state, String uid, AlListener<UserModel> callback) {
        if (user == null || !user.isValid()
                || !TextUtils.equals(state, user.state)
                || !TextUtils.equals(uid, user.uid)) {
            user = new UserModel();
            user.uid = uid;
            user.state = state;
            requestUser(new AlListener<UserModel>() {
                @Override
                public void onFinished(AlResult<UserModel> data) {
                    if (data.success()) {
                        user = data.data();
                    }

                    callback.onFinished(data);
                }
            });
        } else {
            // The cache hit calls back synchronously, unlike the request path.
            callback.onFinished(new AlResult<>(AlResult.OK, user));
        }
    }

    void logout() {
        // Clear the current user.
        if (user != null) {
            // Clears the old object in place before dropping it, so anything still holding that
            // reference sees it emptied.
            user.clear();
        }
        user = new UserModel();

        // Broadcast that user changed.
        setChanged();
        // setChanged must come first, or Observable skips the notification; observers receive the
        // new, empty model.
        notifyObservers(user);
    }

    void updateUser(UserModel target) {
        user = target;
        // Persisting precedes the broadcast, so observers that reload find the new user stored.
        SdkSerialize.serialize(target);

        // Broadcast that user changed.
        setChanged();
        notifyObservers(user);

        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Same replacement as updateUser but without a broadcast or a timestamp.
     */
    void saveUser(UserModel target) {
        user = target;
        SdkSerialize.serialize(target);
    }

    // Request oauth info with a refresh token.
    void requestOauthByRefresh(String refreshToken, String state,
                               String cloudExt, AlListener<OauthModel> callback) {
        SdkProvider context = SdkProvider.getInstance();
        // The raw map is cast to ChainedMap below, so getRawParams must return one. source
        // defaults to "4399" when key_login_type is unset.
        Map params = context.getRawParams(state);
        params.put("refresh_token", refreshToken);
        params.put("source", SdkPreference.get("key_login_type", "4399"));
        params.put("cloud_ext", cloudExt);

        Request.post()
                .api("https://m.api.example/openapiv2/oauth-getinfobyrefresh.html")
                .body((ChainedMap) params)
                .execute(OauthModel.class, callback);
    }
}
