/*
 * Asks the server which DLC products the user owns. queryPurchased converts the result to a 0 or 3
 * code and a list that is never null. queryPurchasedOne wraps a single id together with a mark.
 * Both build and post the request through requestPurchased.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.api.DLCSkuState;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

import java.util.ArrayList;
import java.util.List;

public class DlcPurchase {
    private static final String DLC_PURCHASED_URL = "https://m.sdkapi.example/openapiv2/dlc-purchased.html";

    public static void queryPurchased(List<String> productIds,
                                      final OpeDataListener<List<DLCSkuState>> callback) {
        requestPurchased(productIds, null, new AlListener<DlcSkuList>() {
            @Override
            public void onFinished(AlResult<DlcSkuList> _r) {
                // Any code other than 200 becomes 3. For example, a 500 gives 3 and, when no data
                // arrived, an empty list.
                int code = _r.code() == 200 ? 0 : 3;
                callback.onFinished(code, _r.message(),
                        _r.data() == null ? new ArrayList<>() : _r.data().getSkus());
            }
        });
    }

    static void queryPurchasedOne(String id, String mark, AlListener<DlcSkuList> listener) {
        List<String> ids = new ArrayList<>();
        ids.add(id);
        requestPurchased(ids, mark, listener);
    }

    private static void requestPurchased(List<String> productIds,
                                         String mark,
                                         AlListener<DlcSkuList> listener) {
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        // state 参数
        params.put("state", SdkProvider.getInstance().getUser().state);
        // 查询 sku id
        if (productIds != null && !productIds.isEmpty()) {
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < productIds.size(); i++) {
                builder.append("\"").append(productIds.get(i)).append("\"");
                if (i < productIds.size() - 1) {
                    builder.append(",");
                }
            }
            builder.append("]");
            params.put("product_id", builder.toString());
        }
        // A null or empty mark is sent as "-1".
        params.put("mark", TextUtils.isEmpty(mark) ? "-1" : mark);

        // The listener receives the response parsed as DlcSkuList.
        Request.post().api(DLC_PURCHASED_URL).body(params).execute(DlcSkuList.class, listener);
    }
}
