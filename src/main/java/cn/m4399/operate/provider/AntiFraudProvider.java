/*
 * Wraps the SmAntiFraud SDK. init() configures and starts it in the main process with a fixed
 * organization, app id, public key, channel and a set of fields it must leave out. getDeviceId()
 * later reads the id the SDK produces and caches it. Both methods first check isSmEnabled(), which
 * reads the operate config. The deviceId field is the state the two share: once it holds a
 * non-empty id, init() skips setup and getDeviceId() stops querying the SDK.
 */
package cn.m4399.operate.provider;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AlContext;

import com.ishumei.mirror.smantifraud.SmAntiFraud;

import java.util.HashSet;
import java.util.Set;

class AntiFraudProvider {
    private static final String ORGANIZATION = "YOUR_SM_ORGANIZATION";
    private static final String APP_ID = "default";
    private static final String PUBLIC_KEY = "MIIDOzCCAiOgAwIBAgIBMDANBgkqhkiG9w0BAQUFADA4MQswCQYDVQQGEwJDTjENMAsGA1UECwwEQ05DQjEaMBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wHhcNMTgwMjExMDg0NTIyWhcNMzgwMjA2MDg0NTIyWjA4MQswCQYDVQQGEwJDTjENMAsGA1UECwwEQ05DQjEaMBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCkF+2AicVKj7SaHw3dbJt3i6fkL1WfLw1WRqe8r8Cc7qJOshaqNvCzW1qRX6E5H/umtl1Uj99V07uewUFk96xY/+s/GuBnbGoSrcu3OAHDgEGuY5atZo+umIk7LufAif2VUcNGY3nWxGcig20ExO/6nAf/G3Xxo4QL8fBdPG/prOXxSvtJiPls1Qg9zzSgAH+HMCAINMsuJmzDQiTt6Me8k7YHts+jWQF7KF25plITcW1Qmy3Aw8qYjVhbHn8KTAEeuQhmM5RS6KP1Hu71q4DYOWcx44QThSbiAYwG1JQBBwM8XnBfVYMpr6Qi0owibNYoZ/S6xwfRFGB0W1HeG9WfAgMBAAGjUDBOMB0GA1UdDgQWBBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAfBgNVHSMEGDAWgBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQB5MWz1RGFG537rJCtHp+LqxR9iJSFsHiW3ZoLIAeyD0oJ69RcL2gE/TNWmE9zYUkd9TdNtXqxlNPpj1P1/+x781neWnGou/n/XFS82T5S339X3DIjHc/IqOzwnxEOKH2V0NmK9iKgx6H05Q9MMvUXFsL3QK2hDMAVY28roRiC4S1yfJJaA08DfvXZf6cVx1xfWl+ks57+3knkoWap1rjwh1RdGk5ChPbzD0AnAcWTMWRCbjuJnttlmWZnI1I6mhcQUKUEMoj8sR8m11YJ5woscYPsIle/rJOOosuMghczD1vRcg3eLUaWn1A5rsBa82RyxhiuYocEQVX59Hy6v3npT";
    private static final String CHANNEL = "4399";

    /**
     * Id returned by the SDK. It starts empty and, once set to a non-empty value, is never cleared
     * in this class.
     */
    private String deviceId = "";

    /**
     * Treats a missing config as enabled, so only an explicit false from getSMEnable() turns the
     * SDK off.
     */
    private boolean isSmEnabled() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        return config == null || config.getSMEnable();
    }

    /**
     * Application.getProcessName() exists only from Android P (API 28), so on older versions every
     * process counts as main. From P on, the process name must equal the package name, which
     * excludes secondary processes.
     */
    private boolean isMainProcess(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || context.getPackageName().equals(Application.getProcessName());
    }

    void init() {
        Context context = AlContext.appContext();

        // All three checks must pass. The deviceId check means setup is skipped once getDeviceId()
        // has stored a non-empty id.
        if (isSmEnabled() && isMainProcess(context) && TextUtils.isEmpty(deviceId)) {
            SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();
            option.setOrganization(ORGANIZATION);
            option.setAppId(APP_ID);
            option.setPublicKey(PUBLIC_KEY);
            option.setChannel(CHANNEL);
            // Names of items handed to setNotCollect so the SDK leaves them out of what it
            // gathers. The set is built anew on each setup.
            Set<String> notCollect = new HashSet<>();
            notCollect.add("adid");
            notCollect.add("bssid");
            notCollect.add("cell");
            notCollect.add("network");
            notCollect.add("oaid");
            notCollect.add("sdCacheLimit");
            notCollect.add("ssid");
            notCollect.add("wifiip");
            notCollect.add("locationCls");
            notCollect.add("drmId");
            notCollect.add("launcherInfo");
            notCollect.add("networkCountryIso");
            notCollect.add("operator");
            notCollect.add("simCountryISO");
            notCollect.add("abtmac");
            notCollect.add("apps");
            notCollect.add("aps");
            notCollect.add("iccid");
            notCollect.add("imei");
            notCollect.add("imsi");
            notCollect.add("mac");
            notCollect.add("net");
            notCollect.add("opertator");
            notCollect.add("props_sn");
            notCollect.add("riskapp");
            notCollect.add("sensor");
            notCollect.add("sensorsData");
            notCollect.add("sn");
            option.setNotCollect(notCollect);
            // Starts the SDK with the application context from AlContext. The id is not read here;
            // getDeviceId() reads it later.
            SmAntiFraud.create(context, option);

            SdkProvider.LOG.v("HGH, init SM sdk {0}", SmAntiFraud.getSDKVersion());
        }
    }

    /**
     * Queries the SDK only while the cached id is empty, so an empty answer is asked for again on
     * the next call and a non-empty one is then served from the field. When the SDK is disabled,
     * this returns whatever is cached, which at first is the empty string. Unlike init(), this
     * does not check the process.
     */
    String getDeviceId() {
        if (isSmEnabled() && TextUtils.isEmpty(deviceId)) {
            deviceId = SmAntiFraud.getDeviceId();
        }

        return deviceId;
    }
}
