/*
 * Builds and sends one face-verification monitoring event. create copies the uid and order number
 * from a work order, then addParams and setResult merge extra values into a JSON object. report or
 * printReport turns everything into a POST request. The request body starts from
 * FaceVerifyManager's parameters, adds client, action and time fields, and carries the collected
 * JSON as one "params" string.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorReporter implements ActionNames {

    private static final String monitorPath = "/monitor.html";
    /**
     * Filled by addParams and setResult; a later key overwrites an earlier one with the same name.
     */
    JSONObject params = new JSONObject();
    private String action;
    private String uid;
    private String orderNo;

    /**
     * config must not be null, because its fields are read directly.
     */
    public static MonitorReporter create(String action, FvWorkOrder config) {
        MonitorReporter reporter = new MonitorReporter();
        reporter.action = action;
        reporter.uid = config.uid;
        reporter.orderNo = config.orderNo;
        return reporter;
    }

    /**
     * A new request is built on every call, so "time" is taken when it is sent or printed and
     * "params" holds what was added so far.
     */
    private Request buildRequest() {
        FvClient client = FaceVerifyManager.getInstance().getConfig();

        ChainedMap<String, String> params = FaceVerifyManager.getInstance().copyParams();
        // The collected JSON goes in as one serialized string under "params", not as separate form
        // fields.
        params.chain("platform", String.valueOf(client.platform))
                .chain("action", action)
                .chain("appid", client.id)
                .chain("group", client.group)
                .chain("uid", uid)
                .chain("orderNo", orderNo)
                .chain("time", String.valueOf(System.currentTimeMillis()))
                .chain("params", this.params.toString());

        return Request.post()
                .api("https" + "://" + "service.sdk-vendor.example" + "/facedetector" + monitorPath)
                .body(params);
    }

    public MonitorReporter addParams(ChainedMap<String, String> paramMap) {
        try {
            for (Map.Entry<String, String> param : paramMap.entrySet()) {
                // putOpt does nothing when a key or value is null, so null map values leave their
                // key absent.
                params.putOpt(param.getKey(), param.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public MonitorReporter setResult(AlResult<?> result) {
        try {
            params.putOpt("code", result.code())
                    .putOpt("success", result.success())
                    .putOpt("message", result.message());

            Object data = result.data();
            if (data != null) {
                // data is stored as its String.valueOf text, so objects appear as their toString
                // output.
                params.putOpt("data", String.valueOf(data));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public void report() {
        Request request = buildRequest();

        // The callback only logs the action; the request's result is ignored.
        AlListener<JSONModel> listener = new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                FaceVerifyFacade.LOGGER.v("x. report fv action: {0}", action);
            }
        };

        request.execute(JSONModel.class, listener);
    }

    public void printReport() {
        // The request is passed to print instead of being executed, and the action is logged.
        buildRequest().print();
        FaceVerifyFacade.LOGGER.v("x. report fv action: {0}", action);
    }
}
