/*
 * Builds the common request parameters for the face detector service and computes a short request
 * signature. buildBaseParams places three JSON strings under "sdk", "app" and "device". Each block
 * is built in its own try, so a failure only leaves that key out of the map. sign stands apart
 * from that map: it joins the token, secret, client id and sorted key=value pairs, then digests
 * the result.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;

import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.security.Sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONStringer;

public class DetectorRequest {
    public static final String FACE_DETECTOR_URL = "https://service.example/facedetector";
    public static final int STATUS_OK = 200;

    public static ChainedMap<String, String> buildBaseParams(String appId, String group, String session) {
        ChainedMap<String, String> data = new ChainedMap<>();
        try {
            JSONStringer json = new JSONStringer();
            json.object().key("versionName").value("1.0.1-SNAPSHOT")
                    .key("versionCode").value(8L).endObject();

            data.chain("sdk", json.toString());
        } catch (Exception ignored) {
        }

        try {
            JSONStringer json = new JSONStringer();
            // When no package info is found for the session, the "app" key is left out entirely
            // rather than sent empty.
            PackageInfo packageInfo = App.packageInfo(session);
            if (packageInfo != null) {
                json.object().key("appid").value(appId).key("group").value(group)
                        .key("pkgName").value(packageInfo.packageName)
                        .key("versionName").value(packageInfo.versionName)
                        .key("versionCode").value(packageInfo.versionCode).endObject();
                data.chain("app", json.toString());
            }
        } catch (Exception ignored) {
        }

        try {
            JSONStringer json = new JSONStringer();
            json.object().key("platform").value("Android").key("model").value(Device.Model)
                    .key("version").value(Device.SystemVersion).key("apiLevel").value(Device.SDK_INT).endObject();

            data.chain("device", json.toString());
        } catch (Exception ignored) {
        }

        return data;
    }

    public static String sign(String token, Map<String, String> params, String clientId, String secretKey) {
        // Only the token is lowercased. The secret, client id, keys and values are appended
        // exactly as given.
        StringBuilder builder = new StringBuilder(token.toLowerCase());
        builder.append("&").append(secretKey).append("&").append(clientId);
        List<String> keys = new ArrayList<>(params.keySet());
        // Sorting makes the result independent of map order. Natural String order is
        // case-sensitive, so uppercase keys sort before lowercase ones.
        Collections.sort(keys);
        for (String key : keys) {
            // For token "ABC" with params {b=2, a=1}, the string becomes
            // "abc&secret&client&a=1&b=2" (with secretKey "secret" and clientId "client"). A null
            // value is appended as "null".
            builder.append("&").append(key).append("=").append(params.get(key));
        }

        String signature = Sign.md5(builder.toString());
        // Keeps the ten characters at indexes 10 to 19 of the digest. A digest shorter than 20
        // characters would throw StringIndexOutOfBoundsException.
        return signature.substring(10, 20);
    }
}
