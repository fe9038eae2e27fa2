/*
 * Handles a chart list response: success needs a code of 200 and a non-empty result field, and
 * parsing turns each object in the list array into a ChartDescriptor.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartResponse2 implements ResponseModel {

    @Override
    public boolean isSuccess(int statusCode, JSONObject original) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(original);
    }

    @Override
    public void parse(JSONObject dataObj) {
        // A missing or empty list leaves charts as it is, and null array slots are skipped; charts
        // is never cleared, so a second parse appends.
        JSONArray arr = dataObj.optJSONArray("list");
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = arr.optJSONObject(i);
                if (object != null) {
                    charts.add(new ChartDescriptor(object));
                }
            }
        }
    }

    ArrayList<ChartDescriptor> charts = new ArrayList<>();

}
