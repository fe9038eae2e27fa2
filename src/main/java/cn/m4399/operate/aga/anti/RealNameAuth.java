/*
 * Submits a name and an ID number for real-name verification and applies the result.
 * performRealNameCheck posts the encoded pair to the server, except when the ID passes the local
 * format and check-character test, belongs to someone under 18, and the fcm switch is on. In that
 * case it asks AntiAuthHelper for an age tip, which RealNameCallback handles. A successful post
 * updates the current user and re-checks the account through the anti-cheat component, which on a
 * non-failed result dismisses the dialog and stops that component. A failed post shows the dialog
 * again.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.ApiClient;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

class RealNameAuth {
    private static final String REALNAME_URL = "https://m.api.example/openapiv2/oauth-realname.html";

    static void performRealNameCheck(Activity activity, String account, String idCard,
                                     AntiAuthDialog dialog, DialogInterface old,
                                     AlListener<RealNameResult> listener) {
        // The request path is taken unless both checks hold, so a malformed ID is still posted and
        // judged by the server. Only a well-formed ID of a restricted minor goes to the age tip
        // instead.
        if (!RealNameAuth.isValidIdCard(idCard)
                || !RealNameAuth.isRestrictedMinor(idCard)) {
            ProgressDialog process = ProgressDialog.show(activity,
                    Res.string("m4399_ope_loading"));
            process.show();

            UserModel curAccount = SdkProvider.getInstance().getUser();
            ChainedMap<String, String> params = SdkProvider.getInstance().getUidParams();
            params.put("state", curAccount.state);
            // Name and ID are each encoded by ApiClient.encodeBase64Param, with a different first
            // argument for each.
            params.put("real_name", ApiClient.encodeBase64Param("zExv8", account));
            params.put("id_serial", ApiClient.encodeBase64Param("UPaGq", idCard));
            Request.post().api(REALNAME_URL)
                    .body(params)
                    .execute(RealNameResult.class, new AlListener<RealNameResult>() {
                @Override
                public void onFinished(AlResult<RealNameResult> credit) {
                    process.dismiss();
                    // On success the user's id-card fields are overwritten from the response
                    // before the account re-check. On failure the auth dialog is shown again for
                    // another try.
                    if (credit.success()) {
                        RealNameResult data = credit.data();
                        curAccount.change(data.idcardState, data.idChecked, data.idEditable,
                                data.validateState);
                        RealNameAuth.refreshAccount(dialog);
                    } else {
                        dialog.show();
                    }
                    // The caller's listener hears every outcome, success or failure, after the
                    // dialog handling above.
                    listener.onFinished(credit);
                    // old is the dialog that started a retry and is closed only once the response
                    // is in; it is null on the first attempt.
                    if (old != null) {
                        old.dismiss();
                    }
                }
            });
            return;
        }

        RealNameAuth.startVerification(activity, account, idCard, dialog, listener);
    }

    private static void startVerification(Activity activity, String account, String idCard,
                                          AntiAuthDialog dialog, AlListener<RealNameResult> listener) {
        AntiAuthHelper.requestAuthResult(
                new RealNameCallback(activity, account, idCard, dialog, listener));
    }

    /**
     * Re-checks the current user with both flags false. Only a non-failed result closes the auth
     * dialog.
     */
    private static void refreshAccount(AntiAuthDialog dialog) {
        SdkProvider.getInstance().getAntiCheat()
                .checkAccount(SdkProvider.getInstance().getUser(), false, false,
                        new AlListener<PopupConfig2>() {
                            @Override
                            public void onFinished(AlResult<PopupConfig2> result) {
                                if (AccountResultChecks.isLoginFailed(result)) {
                                    // On a login failure only the message is shown, and the auth
                                    // dialog stays open.
                                    ActivityExt.toast(result.message());
                                    return;
                                }

                                if (AccountResultChecks.isLoginSuccess(result)) {
                                    // A successful login also resets the shared login state before
                                    // closing.
                                    AccountResultChecks.resetLoginState();
                                }

                                // The dialog is closed and anti-addiction stopped on every
                                // non-failed result.
                                dialog.dismiss();
                                SdkProvider.getInstance().getAntiCheat().stop();
                            }
                        });
    }

    // True when the holder is not yet 18 and the minor limit applies.
    private static boolean isRestrictedMinor(String idCard) {
        try {
            // Characters 6 to 9 hold the birth year and characters 10 to 13 the month and day.
            // Adding 18 to the year gives the 18th birthday, so 20100315 becomes 20280315.
            int birthYear = Integer.parseInt(idCard.substring(6, 10));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Date dateBorn = dateFormat.parse((birthYear + 18) + idCard.substring(10, 14));
            // Once today is past that date the holder is an adult and no limit applies. Before it,
            // the fcm switch from the config decides.
            if (new Date().after(dateBorn)) {
                return false;
            }
            return SdkProvider.getInstance().getConfig().fcm.switched;
        } catch (Exception e) {
            // Input that is too short or has a non-numeric year ends up here and counts as not
            // restricted.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Accepts an ID only if it has at least 18 characters, matches one of the two anchored
     * patterns, and, at exactly 18 characters, has a last character equal to the one the weighted
     * sum selects.
     */
    private static boolean isValidIdCard(String idCard) {
        // 验证长度，至少18位
        if (TextUtils.isEmpty(idCard)
                || idCard.length() < 18) {
            return false;
        }
        // 复验
        String regex_1 = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)";
        String regex_2 = "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean match = idCard.matches(regex_1) || idCard.matches(regex_2);
        if (match && idCard.length() == 18) {
            try {
                char[] charArray = idCard.toCharArray();
                // 前十七位加权
                int[] idCardWi = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                String[] idCardY = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                int idCardWiSum = 0; // 加权求和
                // Each of the first 17 digits is multiplied by its weight and the results are
                // summed. The sum mod 11 indexes idCardY: a sum of 253 gives 0 and expects "1",
                // and a sum of 2 expects "X". The comparison ignores case, so "x" also passes.
                for (int i = 0; i < 17; i++) {
                    idCardWiSum += Integer.parseInt(String.valueOf(charArray[i])) * idCardWi[i];
                }
                // 计算模
                int idCardMod = idCardWiSum % 11;
                // 获取校验位
                String idCardLast = String.valueOf(charArray[17]);
                // 与校验位比较
                return idCardY[idCardMod].equalsIgnoreCase(idCardLast);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return match;
    }

    /**
     * Response model for the post. isSuccess decides whether the call counts as a success, and
     * parse fills the four fields that are copied into the user.
     */
    public static class RealNameResult implements ResponseModel {
        private int idcardState;
        private boolean idChecked;
        private boolean idEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int code, JSONObject json_root) {
            JSONObject data;
            // Success needs code 200 and a result object that contains id_info. If any piece is
            // missing the call is a failure, which shows the dialog again.
            return json_root.optInt("code") == 200
                    && (data = json_root.optJSONObject("result")) != null
                    && data.optJSONObject("id_info") != null;
        }

        @Override
        public void parse(JSONObject json_root) {
            JSONObject data;
            // Reads id_info from the object it is given. A null object or a missing id_info leaves
            // all fields at 0 and false, and keys absent from id_info fall back the same way
            // through the opt getters.
            if (json_root == null || (data = json_root.optJSONObject("id_info")) == null) {
                return;
            }
            idcardState = data.optInt("idcard_state");
            idChecked = data.optBoolean("id_checked_real");
            idEditable = data.optBoolean("idcard_editable");
            validateState = data.optInt("validateState");
        }
    }
}
