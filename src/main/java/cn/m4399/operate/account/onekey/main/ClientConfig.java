/*
 * Holds the one-key login configuration that the server returns: credentials for each carrier,
 * endpoint URLs, and for each carrier an ordered list of login providers to try. parse decrypts
 * the response's config field and hands the JSON to parseConfig. parseConfig fills the
 * credentials, builds the provider lists and builds the set of types withheld for new numbers.
 * getServiceType picks the provider type for a carrier at the current index. Callers step through
 * fallbacks with hasNextP3rd and nextP3rd and restart with recycle; major and index are the shared
 * cursor these calls read and move.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Base64;

import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseModel, Serializable {

    private static final long serialVersionUID = 5248967882356067238L;

    /**
     * Maps a carrier key (the same keys as MNC.MajorTypes) to a table from provider name to login
     * type, the string MNC.loginImpl switches on. For example, carrier telecom with provider
     * unicom gives CuTelecom.
     */
    private static final ChainedMap<String, MinorTypes> MinorTypes = new ChainedMap<String, MinorTypes>()
            .chain("mobile", new MinorTypes()
                    .chain("", "CmMobile")
                    .chain("unicom", "CuMobile")
                    .chain("tianyi", "CtMobile"))
            .chain("unicom", new MinorTypes()
                    .chain("", "CmUnicom")
                    .chain("unicom", "CuUnicom")
                    .chain("tianyi", "CtUnicom"))
            .chain("telecom", new MinorTypes()
                    .chain("", "CmTelecom")
                    .chain("unicom", "CuTelecom")
                    .chain("tianyi", "CtTelecom"));

    private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";
    private static final String SECRET_CONFIG_DECRYPT = "";
    private static final String CHARSETS = "utf-8";
    private static final int BASE64_MODE = Base64.NO_WRAP;
    private static final byte[] IV = new byte[]{};
    private String ctKey;
    private String ctSecret;
    private String ctApi;
    private String cuKey;
    private String cuPublicKey;
    private String cuApi;
    private String cmId;
    private String cmKey;
    private String cmApi;
    /**
     * Provider-list key mapped to a JSONArray of provider names in preference order; it stays null
     * until parseConfig runs, which is what valid() tests.
     */
    private JSONObject providers;
    /**
     * Cursor into the current major's provider array, moved by nextP3rd and reset by recycle.
     */
    private int index;
    @VisibleForTesting
    String major;
    /**
     * Types that getServiceType withholds for new numbers; parseConfig adds to it and nothing
     * clears it, so repeated parses accumulate entries.
     */
    final Set<String> newerCheckConfig = new HashSet<>();

    /**
     * Gives the same URL that parseConfig stores in the cuApi field, without needing a parsed
     * instance.
     */
    public static String cuApi() {
        return UrlConfig.buildUrl("passport-unicom.html");
    }

    /**
     * Strips backslashes left by JSON escaping, Base64-decodes without line wrapping,
     * DES-CBC-decrypts with PKCS5 padding and decodes the result as UTF-8. Any exception yields an
     * empty JSON object, so parseConfig still runs and the config becomes valid with no
     * credentials or providers.
     */
    private static String decrypt(String content) {
        try {
            String newCipher = null;
            newCipher = content.replaceAll("\\\\", "");
            DESKeySpec dks = new DESKeySpec(SECRET_CONFIG_DECRYPT.getBytes(CHARSETS));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec iv = new IvParameterSpec(IV);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] x = cipher.doFinal(Base64.decode(newCipher.getBytes(CHARSETS), BASE64_MODE));
            return new String(x, CHARSETS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "{}";
    }

    /**
     * Judges the response by checking its code field against UrlConfig.SUCCESS_CODE and its result
     * field through JSONLint.
     */
    @Override
    public boolean isSuccess(int resultCode, JSONObject response) {
        return new JSONLint()
                .same(UrlConfig.SUCCESS_CODE, "code")
                .notEmpty("result")
                .on(response);
    }

    /**
     * True once parseConfig has run, even when the server sent no providers.
     */
    boolean valid() {
        return providers != null;
    }

    /**
     * A JSONException from malformed decrypted text is only printed, which leaves the instance
     * unparsed and invalid.
     */
    @Override
    public void parse(JSONObject response) {
        try {
            String config = response.optString("config");
            config = decrypt(config);
            AlLog.v("", config);
            parseConfig(new JSONObject(config));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only while a provider follows the current index. With three providers, index 1 gives
     * true and index 2 gives false; a missing array gives false.
     */
    public boolean hasNextP3rd() {
        if (providers != null) {
            JSONArray jArray = providers.optJSONArray(major);
            return jArray != null && jArray.length() - 1 > index;
        } else {
            return false;
        }
    }

    /**
     * No bounds check is made here; hasNextP3rd tells whether a further provider exists.
     */
    public void nextP3rd() {
        ++index;
    }

    public void recycle() {
        index = 0;
    }

    /**
     * Resolves the login type for carrier mnc in three steps. MNC.MajorTypes turns the carrier
     * into a list key, which is stored in major. The list entry at index names the provider, and
     * the carrier's MinorTypes table maps that provider to a type. Example: mnc telecom gives
     * major tianyi; with tianyi = [unicom, tianyi] and index 0, the result is CuTelecom. Returns
     * an empty string when a lookup fails, or when newPhoneNo is set and the type is in
     * newerCheckConfig.
     */
    public String getServiceType(boolean newPhoneNo, String mnc) {
        String major = null;
        if (providers != null
                && (major = MNC.MajorTypes.get(mnc)) != null
                && providers != null) {
            this.major = major;
            ChainedMap<String, String> minorTypes = MinorTypes.get(mnc);
            JSONArray jArray = providers.optJSONArray(major);

            AlLog.v("newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s"
                    , newPhoneNo, mnc, this.major, minorTypes, newerCheckConfig);

            if (minorTypes != null && jArray != null && jArray.length() > 0) {
                String minor = jArray.optString(index, "");
                AlLog.v("=========== index:%s minor: %s, jArray: %s", index, minor, jArray);

                String type = minorTypes.opt(minor, "");
                if (newPhoneNo && newerCheckConfig.contains(type)) {
                    return "";
                }
                return type;
            }
        }

        return "";
    }

    public boolean enableNewerCheck(String type) {
        return newerCheckConfig.contains(type);
    }

    public String ctKey() {
        return ctKey;
    }

    public String ctSecret() {
        return ctSecret;
    }

    public String ctApi() {
        return ctApi;
    }

    public String cuKey() {
        return cuKey;
    }

    public String cuPublicKey() {
        return cuPublicKey;
    }

    /**
     * Credentials keep their earlier values when app or a carrier block is absent; the API URLs
     * are rebuilt on every call from the current server environment.
     */
    void parseConfig(JSONObject response) {
        JSONObject app = response.optJSONObject("app");
        if (app != null) {
            JSONObject ct = app.optJSONObject("tianyi");
            if (ct != null) {
                ctKey = ct.optString("appId");
                ctSecret = ct.optString("secret");
            }

            JSONObject cu = app.optJSONObject("unicom");
            if (cu != null) {
                cuKey = cu.optString("secret");
                cuPublicKey = cu.optString("key");
            }

            JSONObject cm = app.optJSONObject("");
            if (cm != null) {
                cmId = cm.optString("appId");
                cmKey = cm.optString("secret");
            }
        }
        ctApi = UrlConfig.buildUrl("passport-tianyi.html");
        cuApi = UrlConfig.buildUrl("passport-unicom.html");
        cmApi = UrlConfig.buildUrl("passport-cmcc.html");

        // providers is replaced, not merged, so a later parse drops earlier lists.
        providers = new JSONObject();
        JSONObject provider = response.optJSONObject("provider");
        if (provider != null) {
            try {
                for (Iterator<String> iter = provider.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    JSONArray jArray = provider.optJSONArray(key);
                    // Non-array values are skipped. Inside an array, only the three provider names
                    // MinorTypes knows are kept, in their order, so unknown names never reach
                    // getServiceType.
                    if (jArray != null) {
                        JSONArray jArray_ = new JSONArray();
                        for (int i = 0; i < jArray.length(); ++i) {
                            String type = jArray.getString(i);
                            if (type.equals("") || type.equals("tianyi") || type.equals("unicom")) {
                                jArray_.put(type);
                            }
                        }
                        providers.put(key, jArray_);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each entry has the form provider-major and is split on the hyphen; other shapes are
        // ignored. The major is matched against the MNC.MajorTypes values to find the carrier, and
        // that carrier's table maps the provider to a type. Example: unicom-tianyi matches telecom
        // and adds CuTelecom. The break means only the first matching carrier with a table is
        // used.
        JSONArray newerCheck = response.optJSONArray("newerCheck");
        if (newerCheck != null) {
            for (int i = 0; i < newerCheck.length(); ++i) {
                String[] splits = newerCheck.optString(i).split("-");
                if (splits.length == 2) {
                    String mnc = splits[0];
                    String major = splits[1];
                    for (Map.Entry<String, String> entry : MNC.MajorTypes.entrySet()) {
                        if (entry.getValue().equals(major)) {
                            MinorTypes minorTypes = ClientConfig.MinorTypes.get(entry.getKey());
                            if (minorTypes != null) {
                                String value = minorTypes.get(mnc);
                                if (value != null) {
                                    newerCheckConfig.add(value);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public String cmId() {
        return cmId;
    }

    public String cmKey() {
        return cmKey;
    }

    public String cmApi() {
        return cmApi;
    }

    /**
     * ctSecret, cuKey and cmKey print as *** when set, so this string can go to the logs; the
     * other fields print as they are.
     */
    @NonNull
    @Override
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctKey + '\'' +
                ", ctSecret='" + (ctSecret == null ? null : "***") + '\'' +
                ", ctApi='" + ctApi + '\'' +
                ", cuKey='" + (cuKey == null ? null : "***") + '\'' +
                ", cuPublicKey='" + cuPublicKey + '\'' +
                ", cuApi='" + cuApi + '\'' +
                "" + cmId + '\'' +
                ", cmKey='" + (cmKey == null ? null : "***") + '\'' +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                ", major='" + major + '\'' +
                ", index=" + index +
                '}';
    }

    /**
     * Its chain returns MinorTypes rather than the base type, so the nested chain calls in the
     * MinorTypes table still produce the value type that table requires.
     */
    private static final class MinorTypes extends ChainedMap<String, String> {
        public MinorTypes chain(String minor, String type) {
            super.chain(minor, type);
            return this;
        }
    }
}
