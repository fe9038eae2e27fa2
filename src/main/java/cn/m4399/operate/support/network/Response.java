/*
 * Holds one HTTP outcome: an internal error code, the HTTP status, a success flag, flattened
 * headers and the raw body. It decodes these on demand. content() decodes the bytes with the
 * charset taken from the Content-Type header, json() parses that text only for successful
 * responses, and interpret() feeds it to parseResult. parseResult turns the JSON into an AlResult
 * carrying a reflectively created ResponseModel. HttpExecutor fills instances through the
 * package-private chained setters; VolleyRawRequest fills them too, but stores the raw HTTP status
 * as the code.
 */
package cn.m4399.operate.support.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    /**
     * Error code to string resource id. 188 is absent, so message() shows the generic "normal"
     * error text for it and for any unlisted code.
     */
    public static final ChainedMap<Integer, Integer> ErrorMessages = new ChainedMap<Integer, Integer>()
            .chain(181, Res.string("m4399_network_error_auth_failure"))
            .chain(182, Res.string("m4399_network_error_client"))
            .chain(184, Res.string("m4399_network_error_no_connection"))
            .chain(183, Res.string("m4399_network_error_network"))
            .chain(185, Res.string("m4399_network_error_parse"))
            .chain(186, Res.string("m4399_network_error_server"))
            .chain(187, Res.string("m4399_network_error_timeout"));

    private int code;
    private int status;
    private boolean success = false;
    private Map<String, String> headers;
    private long length = 0;
    private byte[] data = new byte[0];

    @NonNull
    private String contentType() {
        if (headers != null) {
            String type = headers.get("Content-Type");
            return TextUtils.isEmpty(type) ? "" : type;
        }
        return "";
    }

    /**
     * A null model instance or a null jObj (for example json() on a failed or unparsable response)
     * gives error code 188 with the parse error message.
     */
    static <T extends ResponseModel> AlResult<T> parseResult(
            int status,
            JSONObject jObj,
            Class<T> model) {
        final T data = Reflect.newInstance(model);
        if (null == data || null == jObj) {
            return new AlResult<T>(
                    188, false, Res.string("m4399_network_error_parse"));
        }
        // The model decides success from status and body. On failure the body's "code" is used, or
        // 188 when it is absent or JSON null. The body's "message" is used, or the generic text.
        if (!data.isSuccess(status, jObj)) {
            return new AlResult<T>(
                    jObj.isNull("code")
                            ? 188
                            : jObj.optInt("code"),
                    false,
                    jObj.optString("message",
                            Res.getString(Res.string("m4399_network_error_normal")))
            );
        }

        // Some APIs wrap the data in "result", others put it in the root object.
        data.parse(jObj.optJSONObject("result") == null ? jObj : jObj.optJSONObject("result"));
        return new AlResult<T>(
                jObj.optInt("code"), true, jObj.optString("message", "success"), data);
    }

    Response setCode(int code) {
        this.code = code;
        return this;
    }

    Response setStatus(int status) {
        this.status = status;
        return this;
    }

    Response setSuccess(boolean succeed) {
        success = succeed;
        return this;
    }

    Response setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    Response setData(byte[] data, long length) {
        this.data = data;
        this.length = length;
        return this;
    }

    public final int code() {
        return code;
    }

    public int status() {
        return status;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        if (code == 0) {
            return "success";
        }
        // Code 0 means success. Other codes resolve through ErrorMessages and need the application
        // context to turn the resource id into text.
        int messageId = ErrorMessages.opt(code, Res.string("m4399_network_error_normal"));
        return AlContext.appContext().getString(messageId);
    }

    public final Map<String, String> headers() {
        return headers;
    }

    public final long length() {
        // -1 marks an unknown declared length. For example, 512 bytes read with no Content-Length
        // header gives 512.
        return length != -1 ? length : data.length;
    }

    public final byte[] data() {
        return data;
    }

    @Nullable
    public String content() {
        try {
            // An encoding name the platform does not support makes this return null instead of
            // throwing.
            return data == null ? null : new String(data, charset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public JSONObject json() {
        // Unsuccessful responses and bodies that are not a JSON object both give null. parseResult
        // turns that null into error 188.
        if (success()) {
            try {
                String content = content();
                return content == null ? null : new JSONObject(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public <T extends ResponseModel> AlResult<T> interpret(Class<T> model) {
        return parseResult(status, json(), model);
    }

    @NonNull
    String charset() {
        // Use "charset" in 'Content-Type' header to decode the page, otherwise use utf-8 by
        // default.
        @NonNull String contentType = contentType();
        // For "text/html; charset=UTF-8", splitting on ';' and then on '=' yields ["charset",
        // "UTF-8"], so "UTF-8" is returned. The name must be lower-case "charset", and the default
        // is "UTF-8".
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
            // Example: Content-Type: text/html; charset=UTF-8
            String[] values = contentType.split(";", 0);
            for (int i = 1; i < values.length; i++) {
                String[] pair = values[i].trim().split("=", 0);
                if (pair.length == 2 && pair[0].equals("charset")) {
                    return pair[1];
                }
            }
        }
        return "UTF-8";
    }

    public void print(final boolean pretty) {
        if (!pretty) {
            return;
        }
        // Image bodies are logged by size only, so binary data is never decoded into the log.
        if (contentType().contains("image")) {
            NetworkContext.networkLog.v(
                    "Response: {0} \n\tContent-length: {1}({2}) \n\tHeaders:{3}",
                    code,
                    length,
                    data.length,
                    headers);
            return;
        }
        NetworkContext.networkLog.v(
                "Response: {0} \n\tContent-length: {1}({2}) \n\tHeaders:{3} \n\tBody: {4}",
                code,
                length,
                data.length,
                headers,
                content());
    }

    @NonNull
    @Override
    public String toString() {
        return "Response{"
                + "mStatusCode="
                + code
                + ", mHeaders="
                + headers
                + ", mContentLength="
                + length
                + '}';
    }
}
