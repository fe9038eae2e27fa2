/*
 * Decides whether the current user may use virtual-coin recharge. queryWhiteList answers false
 * without a request when the pay config disables the check, true when the uid is already in
 * whiteUids, and otherwise posts the uid params with the user's state and reports the server's
 * is_white flag. Positive answers are added to whiteUids, which every instance shares; the last
 * response is kept for isWhiteListed.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class VirtualRechargeWhitelist {
    private static final String VIRTUAL_RECHARGE_URL = "https://api.gamecenter.example/openapiv2/pay-virtualRecharge.html";

    private WhiteListResponse whiteListResult;

    /**
     * Static and only ever added to here, so an entry lasts for the life of the process.
     */
    protected static final Set<String> whiteUids = new HashSet<>();

    /**
     * Whether the uid is in the white list for virtual coin recharge.
     */
    void queryWhiteList(final AlListener<Boolean> listener) {
        final SdkProvider sdk = SdkProvider.getInstance();
        final UserModel user = sdk.getUser();
        final boolean enabled = PayDispatch.getInstance().getPayConfig().whiteListEnabled;

        PayDispatch.LOGGER.v("{0}, {1}, {2}", whiteUids, enabled, user.uid);

        // White list check disabled: skip the request.
        if (!enabled) {
            listener.onFinished(new AlResult<>(AlResult.OK, false));
            return;
        }

        if (whiteUids.contains(user.uid)) {
            listener.onFinished(new AlResult<>(AlResult.OK, true));
            return;
        }

        Request.post()
                .api(VIRTUAL_RECHARGE_URL)
                .loggable(PayDispatch.LOGGER)
                .body(sdk.getUidParams().chain("state", user.state))
                .execute(WhiteListResponse.class, new AlListener<WhiteListResponse>() {
                    @Override
                    public void onFinished(AlResult<WhiteListResponse> result) {
                        if (result.success()) {
                            whiteListResult = result.data();
                            if (whiteListResult.whiteListed) {
                                // Only positive answers are remembered, so a user not on the list
                                // is asked about again on each call.
                                whiteUids.add(user.uid);
                            }
                            listener.onFinished(new AlResult<>(result, whiteListResult.whiteListed));
                        } else {
                            // A failed request reports false along with the request's error.
                            listener.onFinished(new AlResult<>(result, false));
                        }
                    }
                });
    }

    /**
     * Reflects only the last response this instance received; a hit in whiteUids or a disabled
     * check does not set it, so this can return false after queryWhiteList reported true.
     */
    boolean isWhiteListed() {
        return whiteListResult != null && whiteListResult.whiteListed;
    }

    private static class WhiteListResponse implements ResponseModel {
        boolean whiteListed;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // Success requires code equal to 200 and a "result" key in the response.
            return new JSONLint()
                    .same(200, "code")
                    .exist("result")
                    .on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing is_white or any value other than 1 means not listed.
            whiteListed = json.optInt("is_white", 0) == 1;
        }
    }
}
