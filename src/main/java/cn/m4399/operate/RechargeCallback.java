/*
 * Passes a recharge result to the sku listener, keeping codes 0 and 1 and turning any other code
 * into 3, with the user info as the message.
 */
package cn.m4399.operate;

class RechargeCallback implements OperateCenter.OnRechargeFinishedListener {
    final SkuQueryCallback skuCallback;

    RechargeCallback(SkuQueryCallback skuCallback) {
        this.skuCallback = skuCallback;
    }

    @Override
    public void onRechargeFinished(boolean sucessed, int code, String mUserInfo) {
        skuCallback.listener.onResult(
                (code == 0 || code == 1) ?
                code : 3, mUserInfo
        );
    }
}
