package cn.m4399.operate;

/**
 * Entry point that buys a DLC sku by checking its purchase state first.
 */
public class DlcRechargeLauncher {

    /**
     * Queries the commodity and, when it can be bought, launches a recharge process for it.
     *
     * @param skuId    skuid of the commodity.
     * @param listener listener for the result of the process.
     */
    public static void launch(String skuId, String serverId, OpeResultListener listener) {
        // The query result decides whether recharge starts, in SkuQueryCallback.
        DlcPurchase.queryPurchasedOne(skuId, serverId, new SkuQueryCallback(listener));
    }
}
