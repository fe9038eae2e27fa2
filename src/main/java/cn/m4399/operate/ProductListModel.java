/*
 * Collects the product_list array of a response into DLCSku items for getProducts, keeping array
 * order.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.DLCSku;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product list data model
 */
public class ProductListModel implements ResponseModel {

    public List<DLCSku> getProducts() {
        return products;
    }

    private final List<DLCSku> products = new ArrayList<>();

    @Override
    public boolean isSuccess(int status, JSONObject data) {
        // Success is decided on the body through JSONLint: 200 is matched against the code key,
        // and the result key must be non-empty.
        return new JSONLint().same(200, "code").notEmpty("result").on(data);

    }

    @Override
    public void parse(JSONObject data) {
        if (data == null) {
            return;
        }
        JSONArray jsonArray = data.optJSONArray("product_list");
        if (jsonArray == null) {
            return;
        }
        // Non-object entries are skipped, and missing fields become empty strings. Entries are
        // appended and never cleared, so parsing twice duplicates them.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (null == jsonObject) {
                continue;
            }

            String id = jsonObject.optString("id");
            String name = jsonObject.optString("name");
            String original_price = jsonObject.optString("original_price");
            String price = jsonObject.optString("price");
            DLCSku dlcSku = new DLCSku(id, name, original_price, price);
            products.add(dlcSku);
        }
    }


}
