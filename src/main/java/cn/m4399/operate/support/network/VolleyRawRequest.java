/*
 * Sends a Request asynchronously through the shared Volley queue and hands back the unparsed body
 * wrapped in a Response. Error handling is the same as in VolleyModelRequest: toAlResult builds
 * the failure and the received status is reported to NetworkContext.recovery(). A successful
 * transfer becomes an AlResult marked OK or BAD.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class VolleyRawRequest {
    public void request(
            final Request request,
            final AlListener<Response> callback) {

        request.print();
        NetworkContext.queue.add(new RawRequest(request, callback));
    }

    private static class RawRequest extends com.android.volley.Request<Response> {
        final Request request;
        final AlListener<Response> callback;

        RawRequest(final Request request, final AlListener<Response> callback) {
            super(request.method(), request.url(), new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onFinished(new AlResult<>(VolleyModelRequest.toAlResult(
                            request.logEnabled,
                            error)));

                    if (error.networkResponse != null) {
                        NetworkContext.recovery().reportHttp(
                                request.path,
                                error.networkResponse.statusCode);
                    }
                }
            });
            this.request = request;
            this.callback = callback;

            setRetryPolicy(NetworkContext.retryPolicy);
        }

        @Override
        protected Map<String, String> getParams() {
            return request.body();
        }

        @Override
        public Map<String, String> getHeaders() {
            // Transparent headers
            return new HashMap<>(request.headers());
        }

        @Override
        protected com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse networkResponse) {
            // Unlike HttpExecutor, code here holds the raw HTTP status, and only exactly 200
            // counts as success. For example, a 204 or 201 response is delivered as BAD with its
            // data intact.
            Response response = new Response()
                    .setCode(networkResponse.statusCode)
                    .setSuccess(networkResponse.statusCode == HttpURLConnection.HTTP_OK)
                    .setHeaders(networkResponse.headers)
                    .setData(networkResponse.data, networkResponse.data.length);

            response.print(request.logEnabled);

            return com.android.volley.Response.success(
                    response,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        }

        @Override
        protected synchronized void deliverResponse(Response response) {
            AlResult<Response> result;

            // The Response is attached in both cases, so callers can inspect the status and body
            // even when the result is BAD.
            if (response.success()) {
                result = new AlResult<>(AlResult.OK, response);
            } else {
                result = new AlResult<>(AlResult.BAD, response);
            }

            callback.onFinished(result);
        }
    }
}
