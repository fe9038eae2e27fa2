// Stand-in for the Shumei device-fingerprint SDK class com.ishumei.mirror.smantifraud.SmAntiFraud:
// the fingerprint service is not present here, so create does nothing and no device id is ever
// given: getDeviceId answers "", as when the service is absent.
package com.ishumei.mirror.smantifraud;

import android.content.Context;

import java.util.Set;

public class SmAntiFraud {

    public static void create(Context context, SmOption option) {
    }

    /**
     * This stub always returns "", whereas the real SDK returns its version string.
     */
    public static String getSDKVersion() {
        return "";
    }

    public static String getDeviceId() {
        return "";
    }

    /**
     * The options are accepted and not kept: there is no service to hand them to.
     */
    public static class SmOption {
        public void setOrganization(String organization) {
        }

        public void setAppId(String appId) {
        }

        public void setPublicKey(String publicKey) {
        }

        public void setChannel(String channel) {
        }

        public void setNotCollect(Set<String> notCollect) {
        }
    }
}
