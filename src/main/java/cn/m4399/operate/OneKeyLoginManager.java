/*
 * Loads and caches the labels for the one-key login screen and applies them to its views.
 * fetchLabels stores the title resource and answers from the cache while the cached config is less
 * than three minutes old. Otherwise it posts the user's uid params with state and top_bar=1, and
 * caches the parsed config only on success. The getters and applyToView read the cached config, so
 * a fetch must have succeeded before they are used.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneKeyLoginManager {

    private static final String ONE_KEY_ENTER_URL = "https://api.example/openapiv2/oauth-oneKeyEnter.html";

    /**
     * Title string resource set by every fetchLabels call, whether or not the cache is used; 0
     * means applyToView leaves the title untouched.
     */
    private int titleRes;

    private OneKeyLoginConfig labels;

    public void fetchLabels(final AlListener<OneKeyLoginConfig> callback, final int titleRes) {
        this.titleRes = titleRes;
        // A failed fetch keeps any older labels, but once those expire every call goes to the
        // network again.
        if (labels != null && labels.isValid()) {
            AlLog.v("Use cached quick login labels: %s", labels);
            callback.onFinished(new AlResult<OneKeyLoginConfig>(AlResult.OK, labels));
            return;
        }

        final HashMap<String, String> mapParams = SdkProvider.getInstance().getUidParams();
        mapParams.put("state", SdkProvider.getInstance().getUser().state);
        mapParams.put("top_bar", "1");

        Request.post().api(ONE_KEY_ENTER_URL)
                .body((ChainedMap<String, String>) mapParams)
                .execute(OneKeyLoginConfig.class, new AlListener<OneKeyLoginConfig>() {
                    @Override
                    public void onFinished(AlResult<OneKeyLoginConfig> result) {
                        if (result.success()) {
                            labels = result.data();
                        }
                        callback.onFinished(result);
                    }
                });
    }

    @NonNull
    public JSONArray getPrivacyArray() {
        // A reply without privacies yields an empty array instead of null.
        return (labels.privacies != null) ? labels.privacies : new JSONArray();
    }

    public boolean isAgreementChecked() {
        return labels.agreementChecked;
    }

    public String getPreProtocol() {
        return labels.preProtocol;
    }

    public void applyToView(Activity activity) {
        TextView leftButton = activity.findViewById(Res.id("m4399_ope_extra_login_left"));
        TextView rightButton = activity.findViewById(Res.id("m4399_ope_extra_login_right"));

        // Unless both buttons are in the layout, neither the buttons nor the divider line is
        // touched.
        if (leftButton != null && rightButton != null) {
            boolean hasLeft = false;
            if (!TextUtils.isEmpty(labels.nameLeft)) {
                leftButton.setText(labels.nameLeft);
                hasLeft = true;
            }
            // A button with an empty or missing name is hidden rather than left showing its layout
            // text.
            leftButton.setVisibility(hasLeft ? View.VISIBLE : View.GONE);

            boolean hasRight = false;
            if (!TextUtils.isEmpty(labels.nameRight)) {
                rightButton.setText(labels.nameRight);
                hasRight = true;
            }
            rightButton.setVisibility(hasRight ? View.VISIBLE : View.GONE);

            // The divider is shown only when both buttons are shown.
            activity.findViewById(Res.id("m4399_ope_id_line")).setVisibility(hasLeft && hasRight ? View.VISIBLE : View.GONE);
        }

        TextView titleView = activity.findViewById(Res.id("ct_account_nav_title"));
        if (titleView != null && 0 != titleRes) titleView.setText(titleRes);
    }

    public static class OneKeyLoginConfig implements ResponseModel {
        private long expiredAt;
        public String nameLeft;
        public String urlLeft;
        public String nameRight;
        public String urlRight;
        public JSONArray privacies;
        public boolean agreementChecked;
        public String preProtocol;

        @Override
        public boolean isSuccess(int count, JSONObject response) {
            // The reply passes only when JSONLint finds code equal to 200 and a non-empty result.
            return new JSONLint().same(200, "code").notEmpty("result").on(response);
        }

        boolean isValid() {
            // Labels count as valid while the current time is before expiredAt. A config that was
            // never parsed has expiredAt 0 and so is never valid.
            return System.currentTimeMillis() < this.expiredAt;
        }

        /**
         * Reads up to two buttons (name and url) plus the agreement and privacy settings.
         * The parsed labels stay valid for three minutes.
         */
        @Override
        public void parse(JSONObject result) {
            JSONArray buttons;
            if ((buttons = result.optJSONArray("buttons")) != null) {
                int len = buttons.length();
                if (len > 0) {
                    // Only the first two buttons are read: index 0 fills the left one and index 1
                    // the right one. Any further entries are ignored.
                    nameLeft = buttons.optJSONObject(0).optString("name");
                    urlLeft = buttons.optJSONObject(0).optString("url");
                }
                if (len > 1) {
                    nameRight = buttons.optJSONObject(1).optString("name");
                    urlRight = buttons.optJSONObject(1).optString("url");
                }
            }

            // Only the value 1 checks the agreement box; a missing key defaults to 0, which means
            // unchecked.
            agreementChecked = result.optInt("agreement_checked", 0) == 1;
            privacies = result.optJSONArray("privacies");
            // For example, a parse at time T milliseconds sets expiredAt to T + 180000.
            expiredAt = System.currentTimeMillis() + 3 * 60 * 1000L;
            
            preProtocol = result.optString("pre_protocol");
        }

        @Override
        @NonNull
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacies +
                    '}';
        }
    }
}
