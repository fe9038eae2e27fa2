package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Model data interface, a common parse to response data.
 */
public interface ResponseModel {
    /**
     * Parse response data json tree to model data.
     */
    void parse(JSONObject obj);

    /**
     * Judge if the result is a successful response.
     *
     * @param status HTTP status code of the response.
     * @param obj    the response json object.
     * @return {@code true} if it was a successful response, otherwise it was an error feedback.
     */
    boolean isSuccess(int status, JSONObject obj);
}
