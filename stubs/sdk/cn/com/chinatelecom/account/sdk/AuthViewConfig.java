// Stand-in for the China Telecom one-key sign-in SDK class cn.com.chinatelecom.account.sdk.AuthViewConfig:
// the carrier service is not present here and its auth page is never shown, so the builder accepts
// the view settings and listeners and keeps none of them.
package cn.com.chinatelecom.account.sdk;

import android.text.SpannableStringBuilder;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.List;

public class AuthViewConfig {

    AuthViewConfig() {
    }

    public static class Builder {
        public Builder setLogoView(int viewId, int imageRes, int width, int height, boolean hidden, int offsetY) {
            return this;
        }

        public Builder setPrivacyTextView(int viewId, SpannableStringBuilder text) {
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            return this;
        }

        public Builder setViewClickListener(List<Integer> viewIds, OnViewClickListener listener) {
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig();
        }
    }
}
