/*
 * Declares a package-private callback contract. Most methods hand over one result object plus an
 * extras map. The others control loading, cancelability, dismissal and pause/resume, and report
 * visibility and an int state. No implementation appears here, so call order and threading are
 * left to implementers.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.Announcement2;
import cn.m4399.operate.Announcement3;
import cn.m4399.operate.Popup;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyPopup;

import java.util.Map;

interface AgaCallback {
    void hideLoading();

    void onAccountResult(Announcement3 result, Map<String, Object> extras);

    void onPayReward(FaceVerifyInfo result, Map<String, Object> extras);

    void onPrizeReward(FaceVerifyPopup popup, Map<String, Object> extras);

    /**
     * The only result callback with extra inputs: a countdown configuration and an int renew
     * value, passed along as given.
     */
    void onPromptResult(
            Announcement2 result,
            Map<String, Object> extras,
            PopupConfig2.CountdownConfig conf,
            int renew);

    void onDialogResult(Announcement2 result, Map<String, Object> extras);

    void onLoginResult(UiConfig result, Map<String, Object> extras);

    void onDataResult(Map<String, Object> replies);

    void setCancelable(boolean cancel);

    void setLoading(boolean loading);

    void dismissAll();

    void onUserResult(Popup result, Map<String, Object> extras);

    void onOrderResult(UiConfig result, Map<String, Object> extras);

    boolean isVisible();

    int getState();

    void onPause();

    void onResume();
}
