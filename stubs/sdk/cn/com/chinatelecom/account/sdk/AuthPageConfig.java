// Stand-in for the China Telecom one-key sign-in SDK class cn.com.chinatelecom.account.sdk.AuthPageConfig:
// the carrier service is not present here and its auth page is never shown, so the builder accepts
// the layout settings and keeps none of them.
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {

    AuthPageConfig() {
    }

    public static class Builder {
        public Builder setAuthActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturnId, int phoneId, int brandId, int loginButtonId,
                                              int loadingId, int loginTextId, int otherLoginId,
                                              int privacyCheckBoxId, int privacyTextId) {
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacyTextId, int cancelId, int confirmId) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int returnId, int progressBarId, int webViewId) {
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig();
        }
    }
}
