/*
 * Identifies the carrier of the device's SIM and supplies the carrier's display name, logo and
 * agreement URL, plus a factory for login clients. current reads the SIM operator code and maps
 * the known code groups to Mobile, Unicom or Telecom, and any other code to Other. mnType maps the
 * same groups to provider names. loginImpl picks a provider class from a login type such as those
 * ClientConfig.getServiceType returns.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.CmccLoginProvider;
import cn.m4399.operate.OneKeyClient;
import cn.m4399.operate.TelecomLoginProvider;
import cn.m4399.operate.account.onekey.cu.CuLoginManager;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

public enum MNC {

    Mobile {
        @Override
        public int displayName() {
            return Res.string("m4399_login_sp_mobile");
        }

        @Override
        public int defaultAppLogo() {
            return Res.drawable("mobile_account_default_app_logo");
        }

        @Override
        public String privacyProtocol() {
            return UrlConfig.CMCC_AGREEMENT_URL;
        }
    },
    Unicom {
        @Override
        public int displayName() {
            return Res.string("m4399_login_sp_unicom");
        }

        @Override
        public int defaultAppLogo() {
            return Res.drawable("unicom_account_default_app_logo");
        }

        @Override
        public String privacyProtocol() {
            return UrlConfig.UNICOM_AGREEMENT_URL;
        }
    },
    Telecom {
        @Override
        public int displayName() {
            return Res.string("m4399_login_sp_telecom");
        }

        @Override
        public int defaultAppLogo() {
            return Res.drawable("ct_account_default_app_logo");
        }

        @Override
        public String privacyProtocol() {
            return UrlConfig.TIANYI_AGREEMENT_URL;
        }

    },
    /**
     * Fallback for unknown or missing operator codes; it has no agreement URL and never yields a
     * login client.
     */
    Other {
        @Override
        public int displayName() {
            return Res.string("m4399_login_sp_other");
        }

        @Override
        public int defaultAppLogo() {
            return android.R.drawable.alert_dark_frame;
        }

        @Override
        public String privacyProtocol() {
            return "";
        }

        @Override
        public OneKeyClient loginImpl(String name, String customer) {
            return null;
        }
    };

    /**
     * Carrier key mapped to the provider-list key in ClientConfig's providers;
     * ClientConfig.getServiceType and parseConfig both look carriers up here.
     */
    public static final ChainedMap<String, String> MajorTypes = new ChainedMap<String, String>()
            .chain("mobile", "")
            .chain("unicom", "")
            .chain("telecom", "tianyi");

    /**
     * Returns the SIM operator code, or an empty string when no telephony service exists; an empty
     * or unknown code makes current return Other.
     */
    public static String value() {
        TelephonyManager telManager = (TelephonyManager) AlContext.appContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telManager != null ? telManager.getSimOperator() : "";
    }

    public static MNC current() {
        final String value = value();
        //  移动
        if ("46000".equals(value) || "46002".equals(value)
                || "46004".equals(value) || "46007".equals(value)) {
            return Mobile;
        } else if ("46001".equals(value) || "46006".equals(value)
                || "46009".equals(value)) {
            //  联通
            return Unicom;
        } else if ("46003".equals(value) || "46005".equals(value)
                || "46011".equals(value)) {
            //  电信
            return Telecom;
        }
        //  未知运营商
        return Other;
    }

    /**
     * Classifies a code passed in, whereas current reads the device; the groups match those in
     * current, with unknown as the fallback.
     */
    public static String mnType(String value) {
        if ("46000".equals(value) || "46002".equals(value)
                || "46004".equals(value) || "46007".equals(value)) {
            //  移动
            return "";
        } else if ("46001".equals(value) || "46006".equals(value)
                || "46009".equals(value)) {
            //  联通
            return "unicom";
        } else if ("46003".equals(value) || "46005".equals(value)
                || "46011".equals(value)) {
            //  电信
            return "tianyi";
        }
        //  未知运营商
        return "unknown";
    }

    /**
     * Logs, at error level, a message built from the current carrier's display name and the string
     * resource p3rd, so p3rd has to be a string resource id.
     */
    public static void showP3rdAndMNC(int p3rd) {
        final String mnc = Res.getString(MNC.current().displayName());
        String message = Res.getString(Res.string("m4399_login_3rd_info"), mnc, Res.getString(p3rd));
        AlLog.e(message);
    }

    public abstract int displayName();

    public abstract int defaultAppLogo();

    public abstract String privacyProtocol();

    /**
     * The type's prefix selects the provider class: Cm gives CmccLoginProvider, Cu gives
     * CuLoginManager and Ct gives TelecomLoginProvider. For example, CuTelecom builds a
     * CuLoginManager with that type and customer. Any other type gives null, and Other overrides
     * this method to return null always.
     */
    public OneKeyClient loginImpl(String minor, String customer) {
        switch (minor) {
            case "CmMobile":
            case "CmUnicom":
            case "CmTelecom":
                return new CmccLoginProvider(minor, customer);
            case "CuMobile":
            case "CuUnicom":
            case "CuTelecom":
                return new CuLoginManager(minor, customer);
            case "CtMobile":
            case "CtUnicom":
            case "CtTelecom":
                return new TelecomLoginProvider(minor, customer);
            default:
                return null;
        }
    }
}
