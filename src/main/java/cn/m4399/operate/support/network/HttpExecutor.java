/*
 * Runs one blocking HTTP exchange over an HttpURLConnection and packs the outcome into a Response.
 * execute asks the Request's method to open the connection, then classifies the status with
 * toErrorCode. Failures return with only an error code and status set. Responses that carry no
 * body return as bodiless successes. Everything else has its stream drained into memory. The
 * status of every answered request is reported to NetworkContext.recovery() before anything else
 * is decided. Error codes are the same ones Response.ErrorMessages maps to messages.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.persist.SdkIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class HttpExecutor {
    private static final int BUFFER_SIZE = 16384;
    private static final int MIN_INFO_CODE = 100;

    /**
     * Maps an HTTP status to one of the error codes keyed in Response.ErrorMessages, or 0 when the
     * body should be read. For example, 403 gives 181, 404 gives 182, and 200 or 304 give 0.
     */
    private static int toErrorCode(int responseCode) {
        // Network hungup.
        if (responseCode == -1) {
            return 183;
        }
        // Server rejected.
        if (responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return 181;
        }
        // Client errors (400–499) and server errors (500–599) share the same code, so the status
        // is kept separately by the caller to tell them apart.
        if ((HttpURLConnection.HTTP_BAD_REQUEST <= responseCode
                && responseCode <= 499)) {
            return 182;
        }
        if ((HttpURLConnection.HTTP_INTERNAL_ERROR <= responseCode
                && responseCode <= 599)) {
            return 182;
        }

        return 0;
    }

    /**
     * The HEAD method, 1xx statuses, 204 and 304 yield false. For example, a GET answered with 204
     * is treated as a complete success with no data.
     */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        return requestMethod != Method.HEAD.value()
                // RFC 2616 Sec 4.3: some responses never have a body.
                && (MIN_INFO_CODE > responseCode || responseCode >= 200)
                && responseCode != HttpURLConnection.HTTP_NO_CONTENT
                && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * getInputStream throws for error statuses, so the error stream is the fallback. Either call
     * may yield null, which execute maps to code 183.
     */
    private InputStream readStream(HttpURLConnection conn) {
        InputStream in;
        try {
            in = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            in = conn.getErrorStream();
        }
        return in;
    }

    public Response execute(final Request request) {
        request.print();

        HttpURLConnection connection = null;
        try {
            // Any failure while opening is swallowed here and shows up only as a null connection,
            // which is answered with code 184.
            connection = request.httpMethod.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == connection) {
            // No connection could be opened.
            return new Response()
                    .setCode(184);
        }

        final Response response = new Response();
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            int code = connection.getResponseCode();
            int error = toErrorCode(code);

            // Reported before the error check, so recovery sees failing statuses as well as
            // successful ones.
            NetworkContext.recovery().reportHttp(request.path, code);
            // Returning here skips the response log, but the finally block below still
            // disconnects.
            if (error != 0) {
                // Only return the error code.
                return response
                        .setCode(error)
                        .setStatus(code);
            }

            Map<String, String> headers = new HashMap<>();
            // Multi-valued headers are flattened to their first value. The null key, which
            // HttpURLConnection uses for the status line, is skipped.
            Set<Map.Entry<String, List<String>>> entries = connection.getHeaderFields().entrySet();
            for (Map.Entry<String, List<String>> entry : entries) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            response.setHeaders(headers).setStatus(code);
            // code is set to 0 explicitly here. On the body path below it stays at its default of
            // 0.
            if (!hasResponseBody(request.httpMethod.value(), code)) {
                response.setCode(0).setSuccess(true);
                response.print(request.logEnabled);
                return response;
            }

            input = readStream(connection);
            // Neither the input stream nor the error stream is readable.
            if (null == input) {
                return response.setCode(183);
            }

            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            // getContentLength() is -1 when the server sends no length. Response.length() then
            // falls back to the number of bytes actually read.
            response.setData(output.toByteArray(), connection.getContentLength())
                    .setSuccess(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            response.setCode(184);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.setCode(187);
        } catch (IOException e) {
            e.printStackTrace();
            response.setCode(185);
        } finally {
            SdkIO.close(input);
            connection.disconnect();
            SdkIO.close(output);
        }

        response.print(request.logEnabled);
        return response;
    }
}
