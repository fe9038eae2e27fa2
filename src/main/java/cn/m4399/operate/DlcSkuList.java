/*
 * Response model for a list of DLC items. isSuccess accepts a response only when code equals 200
 * and result is non-empty. parse then turns result.list into DLCSkuState entries and reads a mark
 * string. The list is appended to and never cleared, so parsing twice into one instance
 * accumulates entries.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.DLCSkuState;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DlcSkuList implements ResponseModel {

    /**
     * getSkus returns this list itself, so callers see and can change the live list.
     */
    private final List<DLCSkuState> skus = new ArrayList<>();
    private String mark;

    @Override
    public boolean isSuccess(int status, JSONObject response) {
        return new JSONLint().same(200, "code").notEmpty("result").on(response);
    }

    @Override
    public void parse(JSONObject result) {
        // A null result leaves the list and mark unchanged.
        if (result == null) {
            return;
        }

        JSONArray list = result.optJSONArray("list");
        JSONObject jo;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                // Non-object entries are skipped. Missing fields get the opt defaults: empty
                // string, false or 0.
                if ((jo = list.optJSONObject(i)) == null) {
                    continue;
                }
                String skuId = jo.optString("id");
                String skuName = jo.optString("name");
                String originalPrice = jo.optString("original_price");
                String price = jo.optString("price");
                boolean isPurchased = jo.optBoolean("is_purchased");
                int status = jo.optInt("status");
                boolean allowBuy = jo.optBoolean("allow_buy");
                String backup = jo.optString("backup");
                skus.add(new DLCSkuState(skuId, skuName, originalPrice, price, isPurchased, status, allowBuy, backup));
            }
        }
        // An empty string when absent, which differs from the null left when parse never ran or
        // got a null result.
        mark = result.optString("mark");
    }

    public List<DLCSkuState> getSkus() {
        return skus;
    }

    public String getMark() {
        return mark;
    }
}
