/*
 * Fetches a VIP upgrade notice from the server and shows it in a VipUpgradeDialog. checkNotice
 * first asks a label endpoint for a "cycle" of delays and schedules retryTask on the main-thread
 * handler at each one. Every retryTask run clears needConnect and calls fetchNotice. A successful
 * fetch cancels the pending runs and shows the dialog on the stored activity while it is still
 * valid. The static requesting flag blocks new checkNotice calls until the last delay has passed
 * or the label request fails.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipNoticeManager {
    private static final String NOTICE_URL = "https://m.4399api.com/openapiv2/boxVip-notice.html";
    /**
     * A weak reference, so a pending notice does not keep a finished activity alive. It is static,
     * so all instances share it, and each accepted checkNotice call replaces it.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Static guard shared by all instances. It is set in checkNotice and cleared only from that
     * method's response callback or from the runnable it posts.
     */
    private static boolean requesting;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When true, fetchNotice sends the stored "connects" value and falls back to
     * CouponManager.requestPopup on failure. retryTask sets it to false, and nothing in this class
     * sets it back.
     */
    public boolean needConnect = true;

    static class NoticeData implements ResponseModel {
        String title, tips, buttonName, buttonUrl, urlTab;
        JSONArray content;
        boolean tabButton;

        @Override
        public boolean isSuccess(int code, JSONObject obj) {
            // The response counts as success only when "code" equals 200 and "result" is not
            // empty.
            return new JSONLint().same(200, "code").notEmpty("result").on(obj);
        }

        @Override
        public void parse(JSONObject obj) {
            title = obj.optString("title");
            tips = obj.optString("tips");
            content = obj.optJSONArray("content");

            JSONObject button = obj.optJSONObject("button");
            // Without a "button" object, the button fields stay null and tabButton stays false.
            if (null != button) {
                buttonName = button.optString("name");
                buttonUrl = button.optString("url");
                tabButton = button.optBoolean("is_tab", false);
                urlTab = button.optString("url_tab");
            }
        }
    }

    public void fetchNotice() {
        ChainedMap body = SdkProvider.getInstance().getUidParams();
        body.put("state", SdkProvider.getInstance().getUser().state);
        if (needConnect)
            body.put("connects", SdkPreference.get(CouponManager.getInstance().getConnectsKey(),
                    ""));
        Request.post().api(NOTICE_URL).body(body).execute(NoticeData.class,
                new AlListener<NoticeData>() {
                    @Override
                    public void onFinished(AlResult<NoticeData> result) {
                        if (result.success()) {
                            // Cancels every retryTask post that is still pending, so later cycle
                            // delays do not show the notice again.
                            handler.removeCallbacks(retryTask);
                            // Uses the activity given to checkNotice. If it fails
                            // AlChecker.isActivityValid, the SDK's current activity is used
                            // instead and the stale reference is cleared.
                            if (null != activityRef && AlChecker.isActivityValid(activityRef.get())) {
                                new VipUpgradeDialog(activityRef.get(), result.data(), needConnect).show();
                            } else {
                                new VipUpgradeDialog(SdkProvider.getInstance().getActivity(),
                                        result.data(), needConnect).show();
                                if (null != activityRef) activityRef.clear();
                            }
                        } else if (needConnect) {
                            CouponManager.getInstance().requestPopup();
                        }
                    }
                });
    }

    public void checkNotice(Activity activity) {
        if (requesting) return;

        requesting = true;
        activityRef = new WeakReference<>(activity);

        ChainedMap body = SdkProvider.getInstance().getUidParams();
        body.put("key", "sdk_pay_vip_notice");
        Request.post().api("https://m.4399api.com/openapiv2/label-index.html").body(body)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        if (result.success()) {
                            // Example: a "cycle" of "0, 30,60" posts retryTask at 0, 30000 and
                            // 60000 ms. Blank entries are skipped, and last ends as the final
                            // listed delay in ms.
                            String[] cycle = result.data().json().optString("cycle").split(",");
                            int len = cycle.length;
                            long last = -1;
                            for (int i = 0; i < len; i++) {
                                String t = cycle[i].trim();
                                if (t.isEmpty()) continue;
                                last = Integer.parseInt(t) * 1000L;
                                handler.postDelayed(retryTask, last);
                            }
                            // requesting is cleared after the final listed delay. With no usable
                            // entries, last stays -1 and the flag is cleared at once.
                            if (last >= 0)
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requesting = false;
                                    }
                                }, last);
                            else
                                requesting = false;
                        } else {
                            requesting = false;
                        }
                    }
                });
    }

    /**
     * Every post above uses this one instance, so a single removeCallbacks call in fetchNotice
     * cancels all remaining runs.
     */
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            needConnect = false;
            fetchNotice();
        }
    };
}
