/*
 * Posts the user's uid parameters plus login state to the DLC product list endpoint and turns the
 * typed response into one OpeDataListener call.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.DLCSku;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;

import java.util.ArrayList;
import java.util.List;

public class DlcFetcher {

    private static final String DLC_PRODUCT_LIST_URL = "https://m.4399api.com/openapiv2/dlc-productList.html";

    public static void fetchDlcSkus(final OpeDataListener<List<DLCSku>> listener) {
        final ChainedMap<String, String> body = SdkProvider.getInstance().getUidParams();
        body.put("state", SdkProvider.getInstance().getUser().state);
        final Request order = Request.post().api(DLC_PRODUCT_LIST_URL).body(body);

        final AlListener<ProductListModel> callback = new AlListener<ProductListModel>() {
            @Override
            public void onFinished(AlResult<ProductListModel> rsp) {
                if (rsp.success()) {
                    // Success always reports code 0, whatever the response's own code was.
                    listener.onFinished(0, rsp.message(), rsp.data().getProducts());
                } else {
                    // Failures report code 3 with the response message and an empty list rather
                    // than null.
                    listener.onFinished(3, rsp.message(), new ArrayList<>());
                }
            }
        };
        order.execute(ProductListModel.class, callback);
    }
}
