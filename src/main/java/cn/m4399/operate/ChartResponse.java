/*
 * Response model for a list of chart entries: a response is accepted only when its code equals 200
 * and its result is not empty, and parse then turns each element of the list array into a
 * ChartItem appended to items.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartResponse implements ResponseModel {
    public ArrayList<ChartItem> items = new ArrayList<>();


    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JSONLint().same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject result) {
        JSONArray array = result.optJSONArray("list");
        // A missing or empty list leaves items empty rather than failing the parse.
        if (array == null || array.length() <= 0) {
            return;
        }

        for (int i = 0; i < array.length(); ++i) {
            // optJSONObject yields null for an element that is not an object, and that null is
            // handed to ChartItem as it is.
            items.add(new ChartItem(array.optJSONObject(i)));
        }
    }
}
