/*
 * Parses an OAuth login response in two steps. isSuccess stores the code and message, triggers the
 * exit-popup and bind-phone side effects, and accepts a fixed set of codes. parse then fills only
 * the fields that code calls for: codes 100 and 200 give a user, 101, 103 and 104 a verification
 * model, 102 and 10219 a sync dialog model, and 607 and 608 alternate login URLs. The query
 * methods let callers choose a flow from the same stored code.
 */
package cn.m4399.operate.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.ExitPopup;
import cn.m4399.operate.account.verify.VerifyInfo;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.ResponseModel;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseModel, Serializable {
    private static final int CODE_NEED_VERIFY_TWICE = 101;
    private static final int CODE_NEED_SYNC_WAP = 102;
    private static final int CODE_HIGH_RISK_ACCOUNT = 103;
    public static final int CODE_FORBIDDEN_ACCOUNT = 104;
    private static final int CODE_NEED_SYNC_BOX = 10219;

    int code;
    String message;
    UserModel userModel;
    VerifyInfo verifyModel;
    SyncUiModel syncUiModel;

    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    /**
     * Must run before parse, which branches on the code stored here; the side-effect calls run for
     * every response, accepted or not.
     */
    @Override
    public boolean isSuccess(int status, JSONObject raw) {
        code = raw.optInt("code");
        message = raw.optString("message");

        ExitPopup.showExitPopup(raw);

        LoginBindPhone.parseConfig(raw);

        // Any code outside this list, such as 401, makes the response count as a failure.
        return code == 200 || code == 100
                || code == CODE_NEED_VERIFY_TWICE
                || code == CODE_NEED_SYNC_WAP
                || code == CODE_NEED_SYNC_BOX
                || code == CODE_HIGH_RISK_ACCOUNT
                || code == CODE_FORBIDDEN_ACCOUNT
                || code == 607 || code == 608;
    }

    @Override
    public void parse(JSONObject response) {
        // These two updates run for every response that reaches parse, before the code branch
        // below.
        SdkProvider.getInstance().getFabController().updateAssistSwitch(response);
        ActionHelper.parseRuntime(response);

        // A UserModel is always created, so userModel is non-null after parse even when the
        // response holds no user data.
        userModel = new UserModel();

        if (code == 100 || code == 200) {
            userModel.parse(response);
        } else if (code == CODE_NEED_VERIFY_TWICE) {
            // Code 101 and the sync codes read the user from the nested user object, while 100 and
            // 200 read it from the top level.
            JSONObject userRaw = response.optJSONObject("user");
            if (userRaw != null) {
                userModel.parse(userRaw);
            }
            verifyModel = new VerifyInfo();
            verifyModel.parse(response, message);
        } else if (code == CODE_HIGH_RISK_ACCOUNT || code == CODE_FORBIDDEN_ACCOUNT) {
            verifyModel = new VerifyInfo();
            verifyModel.parse(response, message);
        } else if (code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX) {
            JSONObject userRaw = response.optJSONObject("user");
            if (userRaw != null) {
                userModel.parse(userRaw);
            }
            syncUiModel = new SyncUiModel();

            JSONObject config = response.optJSONObject("config");
            if (config != null) {
                syncUiModel.parseConfig(config);
            }
        } else if (code == 607 || code == 608) {
            // optString yields an empty string for a missing key, so these URLs are never null
            // after parsing a 607 or 608 response.
            webMainUrl = response.optString("login_url");
            webBackupUrl = response.optString("login_url_backup");
            smsMainUrl = response.optString("login_url_phone");
            smsBackupUrl = response.optString("login_url_backup_phone");
        }
    }

    public boolean userValid() {
        return code == 100 || code == 200;
    }

    public boolean needVerify() {
        // Uses the literal 101, which equals CODE_NEED_VERIFY_TWICE.
        return code == 101
                || code == CODE_HIGH_RISK_ACCOUNT
                || code == CODE_FORBIDDEN_ACCOUNT;
    }

    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX;
    }

    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String confirmText;

        void parseConfig(JSONObject object) {
            // Missing keys become empty strings rather than null.
            this.title = object.optString("title", "");
            this.content = object.optString("content", "");
            this.account = object.optString("account", "");
            this.nickname = object.optString("nickname", "");
            JSONObject btnOk = object.optJSONObject("btn_ok");
            if (btnOk != null) {
                this.confirmText = btnOk.optString("name", "");
            }
            // An absent btn_ok object or an empty name falls back to the localized confirm text.
            if (TextUtils.isEmpty(this.confirmText)) {
                this.confirmText = Res.getString(Res.string("m4399_action_confirm"));
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "OauthModel{" +
                ", code=" + code +
                ", user=" + userModel +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';
    }
}
