/*
 * Turns a server JSON response into a list of ChartItem entries. isSuccess accepts the response
 * only when JSONLint finds code 200 and a non-empty result, and parse then adds one ChartItem for
 * each object in the list array.
 */
package cn.m4399.operate.service.chart;

import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleListModel extends ArrayList<ChartItem> implements ResponseModel {

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(200, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONArray list;
        if ((list = json.optJSONArray("list")) != null && list.length() > 0) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject json1;
                // Entries that are not JSON objects are skipped, so the model may hold fewer items
                // than the array has.
                if ((json1 = list.optJSONObject(i)) != null) {
                    add(new ChartItem(json1));
                }
            }
        }
    }
}
