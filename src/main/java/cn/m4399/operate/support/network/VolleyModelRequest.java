/*
 * Sends a Request asynchronously through the shared Volley queue and delivers the body as a parsed
 * ResponseModel inside an AlResult. The JSON body is parsed on Volley's worker side by
 * parseNetworkResponse, which also records the HTTP status in the request. Volley then calls
 * deliverResponse, which hands the JSON and that status to Response.parseResult. Transport and
 * HTTP failures go instead to the error listener. That listener converts them with toAlResult and
 * reports any received status to NetworkContext.recovery(). toAlResult is also used by
 * VolleyRawRequest.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyModelRequest {
    public <T extends ResponseModel> void request(
            final Request request,
            final Class<T> model,
            final AlListener<T> callback) {

        request.print();
        // Returns immediately; the callback fires later from Volley's delivery.
        NetworkContext.queue.add(new JsonModelRequest<T>(request, model, callback));
    }

    /**
     * Logs the failure when pretty is set, then maps the Volley error type to the same numeric
     * codes HttpExecutor uses, with 188 as the fallback.
     */
    static AlResult<?> toAlResult(final boolean pretty, final VolleyError error) {
        error.printStackTrace();

        NetworkResponse response = error.networkResponse;
        if (pretty) {
            if (response != null) {
                try {
                    // Logging must not stop the mapping, so a failure to decode the error body is
                    // ignored.
                    String s = new String(
                            response.data,
                            HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    NetworkContext.networkLog.v(
                            "\nVolleyError: {0}, " +
                                    "\n\tContent-length: {1} " +
                                    "\n\tNetworkTime(ms): {2} " +
                                    "\n\tHeaders:{3} " +
                                    "\n\tBody: {4}",
                            response.statusCode,
                            s.length(),
                            error.getNetworkTimeMs(),
                            response.headers,
                            s);
                } catch (Exception ignored) {
                }
            } else {
                NetworkContext.networkLog.v("VolleyError: NetworkTime {0} ms",
                        error.getNetworkTimeMs());
            }
        }

        // The order of the checks matters because Volley's error types inherit from one another.
        if (error instanceof AuthFailureError) {
            return new AlResult<>(
                    181,
                    false,
                    Res.string("m4399_network_error_auth_failure"));
        }
        if (error instanceof ClientError) {
            return new AlResult<>(
                    182,
                    false,
                    Res.string("m4399_network_error_client"));
        }
        // NoConnectionError is a subclass of NetworkError, so it must be tested before
        // NetworkError or it would report 183.
        if (error instanceof NoConnectionError) {
            // Network maybe not connected, or hungup.
            return new AlResult<>(
                    184,
                    false,
                    Res.string("m4399_network_error_no_connection"));
        }
        if (error instanceof NetworkError) {
            return new AlResult<>(
                    183,
                    false,
                    Res.string("m4399_network_error_network"));
        }
        if (error instanceof ParseError) {
            return new AlResult<>(
                    185,
                    false,
                    Res.string("m4399_network_error_parse"));
        }
        // ClientError, tested above, is a subclass of ServerError, so only non-4xx server errors
        // reach 186.
        if (error instanceof ServerError) {
            return new AlResult<>(
                    186,
                    false,
                    Res.string("m4399_network_error_server"));
        }
        if (error instanceof TimeoutError) {
            // Request timeout
            return new AlResult<>(
                    187,
                    false,
                    Res.string("m4399_network_error_timeout"));
        }

        // Any other VolleyError subtype, or a plain VolleyError, ends here.
        return new AlResult<>(
                188,
                false,
                Res.string("m4399_network_error_normal"));
    }

    /**
     * status is written in parseNetworkResponse and read in deliverResponse, so the model sees the
     * HTTP status of the response that was actually parsed.
     */
    private static class JsonModelRequest<T extends ResponseModel> extends com.android.volley.Request<JSONObject> {
        final Request request;
        final Class<T> model;
        final AlListener<T> callback;
        int status;

        JsonModelRequest(
                final Request request,
                final Class<T> model,
                final AlListener<T> callback) {
            // The error result is copied into a new AlResult so that the wildcard-typed result
            // from toAlResult fits the callback's type.
            super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFinished(new AlResult<>(toAlResult(request.logEnabled, error)));

                    if (error.networkResponse != null) {
                        NetworkContext.recovery().reportHttp(
                                request.path,
                                error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.model = model;
            this.callback = callback;

            // Every request uses the shared retry policy from NetworkContext.
            setRetryPolicy(NetworkContext.retryPolicy);
        }

        @Override
        protected Map<String, String> getParams() {
            // Volley uses these pairs for the form-encoded body of methods that send one.
            return request.body();
        }

        @Override
        public Map<String, String> getHeaders() {
            // Transparent headers
            return new HashMap<>(request.headers());
        }

        @Override
        protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // HEAD bodies are replaced by "{}" so that JSON parsing still succeeds and parseResult
            // receives an empty object.
            try {
                // HEAD responses carry no body.
                String jsonString = request.method() == com.android.volley.Request.Method.HEAD
                        ? "{}"
                        : new String(
                        response.data,
                        HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

                if (request.logEnabled) {
                    NetworkContext.networkLog.v(
                            "Response: {0}, " +
                                    "\n\tContent-length: {1} " +
                                    "\n\tHeaders:{2} " +
                                    "\n\tBody: {3}",
                            response.statusCode,
                            jsonString.length(),
                            response.headers,
                            jsonString);
                }

                status = response.statusCode;

                // The parsed JSON is cached according to the response's cache headers.
                return com.android.volley.Response.success(
                        new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                // Both decoding and JSON failures become a ParseError, which toAlResult maps to
                // 185.
                return com.android.volley.Response.error(new ParseError(e));
            } catch (JSONException je) {
                return com.android.volley.Response.error(new ParseError(je));
            }
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            if (callback != null) {
                // Runs with the status stored during parsing. A null callback simply drops the
                // result.
                AlResult<T> result = Response.parseResult(status, response, model);
                callback.onFinished(result);
            }
        }
    }
}
