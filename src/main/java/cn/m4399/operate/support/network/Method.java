package cn.m4399.operate.support.network;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Each constant pairs the HTTP verb sent on the wire with the int returned by value(); the verb
 * and the int are set independently, so changing one does not change the other.
 */
public enum Method {
    GET("GET") {
        @Override
        public HttpURLConnection openConnection(Request request) throws IOException {
            return openConnectionWith(request);
        }

        @Override
        public int value() {
            return 0;
        }
    },
    HEAD("HEAD") {
        @Override
        public HttpURLConnection openConnection(Request request) throws IOException {
            return openConnectionWith(request);
        }

        @Override
        public int value() {
            return 4;
        }
    },
    POST("POST") {
        @Override
        public HttpURLConnection openConnection(Request request) throws IOException {
            // POST opens the connection itself instead of calling openConnectionWith, because the
            // body must be written after headers, method and timeouts are set.
            HttpURLConnection connection = openConnection(new URL(request.url()), request.headers.getHeaders());
            addBody(connection, request.contentType(), getBody(request));
            return connection;
        }

        @Override
        public int value() {
            return 1;
        }

        // Returns null for a null or empty body map, so addBody then sends a request with no
        // payload bytes.
        byte[] getBody(Request request) throws UnsupportedEncodingException {
            Map<String, String> body;
            if ((body = request.body) != null && body.size() > 0) {
                // The body is form-encoded the same way as query params, e.g. {a=1, b=x y} becomes
                // "a=1&b=x+y".
                return encodeParameters(body).getBytes("UTF-8");
            }
            return null;
        }

        /**
         * Add body data to connection.
         *
         * @param connection The connection has been created.
         * @param body       The body bytes, may be null when there is no body.
         * @throws IOException Exception occurred.
         */
        void addBody(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
            // Must be set before getOutputStream; writing the body is what sends the request.
            connection.setDoOutput(true);
            // A Content-Type supplied through the request headers wins over the request's default
            // content type.
            if (!connection.getRequestProperties().containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            OutputStream os = new DataOutputStream(connection.getOutputStream());
            if (body != null) {
                os.write(body);
            }
            // The stream is closed even when body is null, so a POST with no body still finishes
            // its request.
            os.close();
        }
    };

    final String name;

    Method(String name) {
        this.name = name;
    }

    public abstract HttpURLConnection openConnection(Request request) throws IOException;

    public abstract int value();

    /**
     * Appends the encoded params to the url, joined with '?' or '&' as the url requires.
     */
    static String joinParams(final String url, Map<String, String> params) {
        // A null or empty url starts as "", but the url.indexOf call below still needs a non-null
        // url whenever params are present.
        StringBuilder sb = new StringBuilder(TextUtils.isEmpty(url) ? "" : url);
        if (params != null && params.size() > 0) {
            if (url.indexOf('?') == -1) {
                sb.append("?").append(encodeParameters(params));
            } else if (url.endsWith("&")) {
                sb.append(encodeParameters(params));
            } else {
                sb.append("&").append(encodeParameters(params));
            }
        }
        return sb.toString();
    }

    /**
     * Format params to string, like 'key=value&key=value'.
     *
     * @param params Input key-value map.
     * @return String of the params map.
     */
    protected static String encodeParameters(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with a null key or value are dropped rather than encoded as "null".
            if (key == null || value == null) {
                continue;
            }
            // The '&' goes before every kept entry but the first, so skipped entries leave no
            // stray separators.
            if (encodedParams.length() != 0) {
                encodedParams.append('&');
            }
            try {
                encodedParams.append(URLEncoder.encode(key, "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Not happen, never mind.
                encodedParams.append(key).append("=").append(value);
            }
        }
        return encodedParams.toString();
    }

    /**
     * Opens a plain connection that follows the global redirect setting.
     */
    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide redirect default onto this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    /**
     * Creates a new connection for the request's url and headers.
     *
     * @param request The request to connect for.
     * @return Connection.
     * @throws IOException Exception occurred.
     */
    protected HttpURLConnection openConnectionWith(Request request) throws IOException {
        return openConnection(new URL(request.url()), request.headers.getHeaders());
    }

    /**
     * Creates a new connection and opens it. Add headers to the header field, keep others as
     * default.
     *
     * @param url     The url to connect.
     * @param headers Request headers need to set.
     * @return Connection.
     * @throws IOException Exception occurred.
     */
    protected HttpURLConnection openConnection(URL url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection;
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            connection = (HttpsURLConnection) url.openConnection();
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
        } else {
            connection = createConnection(url);
        }
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> next : headers.entrySet()) {
                // Headers with an empty key are skipped; an existing header with the same key is
                // replaced.
                if (!TextUtils.isEmpty(next.getKey())) {
                    connection.setRequestProperty(next.getKey(), next.getValue());
                }
            }
        }
        // Set after the caller's headers, so any Accept-Encoding they supply is overwritten;
        // responses are requested uncompressed.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestMethod(name);
        connection.setConnectTimeout(Request.TIMEOUT_CONNECTION);
        connection.setReadTimeout(Request.TIMEOUT_READ_STREAM);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }
}
