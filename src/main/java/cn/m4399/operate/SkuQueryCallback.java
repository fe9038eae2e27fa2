/*
 * Turns a sku query result into a listener code or a recharge. A non-200 result gives 3, a sku
 * with status 0 gives 7, and a purchased sku that cannot be bought gives 5. Otherwise the first
 * sku's price and name and the list's mark build an order, which is recharged on the provider's
 * activity, and RechargeCallback reports its outcome to the same listener.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.DLCSkuState;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class SkuQueryCallback implements AlListener<DlcSkuList> {
    final OpeResultListener listener;

    SkuQueryCallback(OpeResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished(AlResult<DlcSkuList> result) {
        if (result.code() == 200) {
            DlcSkuList skuInfo = result.data();
            boolean isEmpty = skuInfo.getSkus().isEmpty();
            DLCSkuState sku = skuInfo.getSkus().get(0);

            boolean isPurchased = !isEmpty && sku.isPurchased();

            boolean isAvailable = !isEmpty && sku.isAllowBuy();

            // A sku with status 0 cannot be bought.
            if (!isEmpty && sku.getStatus() == 0) {
                listener.onResult(7, result.message());
                return;
            }

            if (isPurchased && !isAvailable) {
                listener.onResult(5, result.message());
                return;
            }

            // Launch the recharging process.
            int money = (int) Double.parseDouble(sku.getPrice());
            Order order = new Order(money, skuInfo.getMark()).commodity(sku.getName());
            SdkProvider provider = SdkProvider.getInstance();
            OperateCenter.getInstance().recharge(provider.getActivity(), order,
                    new RechargeCallback(this));
        } else {
            listener.onResult(3, result.message());
        }
    }
}
