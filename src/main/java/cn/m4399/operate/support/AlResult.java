/*
 * Carries the outcome of an async task: a status code, a success flag, a message and optional
 * data. Codes 0 to 9 are general states and 180 to 188 are network failures, and OK and BAD are
 * shared ready-made results. The copy constructors take code, message and flag from another
 * result, so a result can be rebuilt with new data of another type.
 */
package cn.m4399.operate.support;

import android.support.annotation.NonNull;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AlResult<Data> implements Serializable {
    public static final int SUCCESS = 0, CANCELLED = 1, PROCESSING = 2, FAILED = 3, TIMEOUT = 4,
            ABORTED = 5, NOT_INIT = 6, STATE_CORRUPT = 7, CONFIG_MISS = 8, UNKNOWN = 9,
            NETWORK_ERROR_DATA_INCOMPLETE = 180, NETWORK_ERROR_AUTH_FAILURE = 181,
            NETWORK_ERROR_CLIENT_ERROR = 182, NETWORK_ERROR_ERROR_NETWORK = 183,
            NETWORK_ERROR_NO_CONNECTION = 184, NETWORK_ERROR_PARSE_RESPONSE = 185,
            NETWORK_ERROR_SERVER_ERROR = 186, NETWORK_ERROR_TIMEOUT = 187,
            NETWORK_ERROR_OTHER = 188;
    public final static AlResult<Void> OK = new AlResult<>(SUCCESS, true, "success");
    public final static AlResult<Void> BAD = new AlResult<>(FAILED, false, "failed");
    private final int code;
    private final String message;
    private final boolean success;
    // Marked transient, so the data is left out of Java serialization and a deserialized result
    // has null data.
    private transient Data data;

    public AlResult(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    // Copies code, message and flag but not data, since the source's data type is unknown here.
    public AlResult(AlResult<?> result) {
        this.code = result.code;
        this.message = result.message;
        this.success = result.success;
    }

    public AlResult(AlResult<?> result, Data data) {
        this(result);
        this.data = data;
    }

    public AlResult(int code, boolean success, int msgResId) {
        // The message text is resolved through Res at construction time.
        this(code, success, Res.getString(msgResId));
    }

    public AlResult(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    public AlResult(int code, boolean success, int msgResId, Data data) {
        this(code, success, msgResId);
        this.data = data;
    }

    public boolean success() {
        return success;
    }

    public boolean isNetworkError() {
        // The range starts at 181, so NETWORK_ERROR_DATA_INCOMPLETE (180) and the general codes 0
        // to 9 return false.
        return this.code >= NETWORK_ERROR_AUTH_FAILURE && this.code <= NETWORK_ERROR_OTHER;
    }

    public String message() {
        return message;
    }

    public int code() {
        return code;
    }

    public final Data data() {
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "Result{"
                + "mCode=" + code
                + ", mMessage='" + message + '\''
                + ", mSuccess=" + success
                + ", mData=" + data
                + '}';
    }

}
