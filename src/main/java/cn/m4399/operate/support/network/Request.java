/*
 * Describes one HTTP call, built fluently: get, head or post picks the Method, then api, params,
 * header and body fill the fields, and an execute variant or commit sends it. url() runs the path
 * through NetworkContext's domain recovery when recoverable is set, then appends params as a query
 * string; Method.openConnection calls url() and reads headers, and for POST also the body and
 * contentType. print logs the same data when loggable found FINER logging enabled.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Request {
    /**
     * Both 45-second limits are applied to each connection by Method.openConnection.
     */
    public static final int TIMEOUT_CONNECTION = 45000;
    public static final int TIMEOUT_READ_STREAM = 45000;

    final Method httpMethod;
    final Headers headers;

    String path;
    /**
     * Domain recovery is on unless recoverable(false) is called.
     */
    boolean recoverable = true;
    boolean logEnabled;

    /**
     * params always go into the url's query string; body is written only by the POST method, while
     * GET and HEAD ignore it.
     */
    Map<String, String> params;
    Map<String, String> body;

    protected Request(Method method) {
        this.httpMethod = method;
        this.headers = Headers.createDefault();
    }

    public static Request get() {
        return new Request(Method.GET);
    }

    public static Request head() {
        return new Request(Method.HEAD);
    }

    public static Request post() {
        return new Request(Method.POST);
    }

    /**
     * Creates the map on demand even when nothing is added; example: putParam(null, "a", null)
     * gives {a=""}, and an empty key adds nothing.
     */
    static Map<String, String> putParam(Map<String, String> to, String key, String value) {
        if (to == null) to = new HashMap<>();
        if (!TextUtils.isEmpty(key)) {
            if (TextUtils.isEmpty(value)) value = "";
            to.put(key, value);
        }
        return to;
    }

    /**
     * Entries from the source overwrite equal keys already present.
     */
    static Map<String, String> mergeParams(Map<String, String> to, Map<String, String> from) {
        if (to == null) to = new HashMap<>();
        if (from != null) to.putAll(from);
        return to;
    }

    /**
     * Builds a log-only JSON-like text; example: body {id="42", name="x"} gives {"id":42,
     * "name":"x"}, though entry order follows the map's iteration.
     */
    private static String toJson(Request request) {
        if (request.body == null) return "{}";
        Iterator<Map.Entry<String, String>> it = request.body.entrySet().iterator();
        if (!it.hasNext()) return "{}";

        StringBuilder json = new StringBuilder();
        json.append('{');
        for (; ; ) {
            Map.Entry<String, String> entry = it.next();
            String value = entry.getValue();
            // Empty values print as "", digit-only values stay unquoted as numbers, all others are
            // quoted.
            if (TextUtils.isEmpty(value)) value = "\"\"";
            else if (!TextUtils.isDigitsOnly(value)) value = '"' + value + '"';
            json.append('"').append(entry.getKey()).append('"').append(':').append(value);
            if (!it.hasNext()) {
                return json.append('}').toString();
            }
            // The loop ends only through the return above, once the iterator runs out.
            json.append(',').append(' ');
        }
    }

    public Request api(String path) {
        this.path = path;
        return this;
    }

    /**
     * Sets whether the path is looked up through the domain recovery.
     */
    public Request recoverable(boolean value) {
        this.recoverable = value;
        return this;
    }

    public Request params(String key, String value) {
        this.params = putParam(params, key, value);
        return this;
    }

    public Request params(Map<String, String> map) {
        this.params = mergeParams(params, map);
        return this;
    }

    public Request header(String key, String value) {
        this.headers.add(key, value);
        return this;
    }

    public Request header(Map<String, String> map) {
        this.headers.addAll(map);
        return this;
    }

    public Request header(Headers headers) {
        this.headers.addAll(headers.getHeaders());
        return this;
    }

    public Request body(String key, String value) {
        // Skips an empty key or null value; an empty string value is kept.
        if (!TextUtils.isEmpty(key) && value != null) {
            this.body = putParam(body, key, value);
        }
        return this;
    }

    public Request body(Map<String, String> map) {
        this.body = mergeParams(body, map);
        return this;
    }

    public Request loggable(Logger logger) {
        // The level is checked once here, so later logger level changes are not seen; logger must
        // not be null.
        this.logEnabled = logger.isLoggable(Level.FINER);
        return this;
    }

    String contentType() {
        // Form encoding, matching Method.encodeParameters; Method.POST uses it only when no
        // Content-Type header was set.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public int method() {
        return httpMethod.value();
    }

    protected String getPath() {
        return path;
    }

    public String url() {
        if (recoverable) {
            // The looked-up value is written back into path, so a later call looks up the already
            // resolved path.
            path = NetworkContext.recovery().lookup(path);
        }
        return Method.joinParams(path, params);
    }

    public Map<String, String> headers() {
        return this.headers.getHeaders();
    }

    public Map<String, String> body() {
        return body;
    }

    public boolean loggable() {
        return logEnabled;
    }

    public Response execute() {
        return new HttpExecutor().execute(this);
    }

    public <T extends ResponseModel> AlResult<T> execute(Class<T> clazz) {
        return new HttpExecutor().execute(this).interpret(clazz);
    }

    public <T extends ResponseModel> void execute(Class<T> clazz, final AlListener<T> listener) {
        new VolleyModelRequest().request(this, clazz, listener);
    }

    /**
     * Executes asynchronously and delivers the raw response without interpreting it to a model.
     */
    public void execute(AlListener<Response> listener) {
        new VolleyRawRequest().request(this, listener);
    }

    /**
     * Executes asynchronously and ignores the result.
     */
    public void commit() {
        // Empty listener: the response is received and dropped.
        execute(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> data) {
            }
        });
    }

    public void print() {
        // Nothing happens without logging; when enabled, the url() call also runs the recovery
        // lookup and rewrites path.
        if (!logEnabled) return;

        String url = url();
        Map<String, String> headers = this.headers.getHeaders();
        // Only POST shows a body, since only POST sends one.
        if (httpMethod.equals(Method.POST)) {
            NetworkContext.networkLog.v("{0} {1}\n\tHeaders:{2}\n \tBody: {3}"
                    , httpMethod.name, url, headers, toJson(this));
        } else {
            NetworkContext.networkLog.v("{0} {1}\n\tHeaders:{2}"
                    , httpMethod.name, url, headers);
        }
    }
}
