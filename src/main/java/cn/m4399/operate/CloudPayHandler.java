/*
 * Checks a cloud pay request that arrives as a string map, builds an Order from it, logs the user
 * in, and hands the recharge to PayDispatch. It can also rebroadcast an order to the game box app.
 * handleCloudPay works in a fixed sequence: show a progress dialog, build the order, check state
 * and uid, check the device JSON, add the SDK version to the device, store that device, then load
 * the user asynchronously. Failures found by showError go to rechargeListener with code 5.
 * forwardToGameBox gathers the order, the current user, the config, the union session and the
 * device payload into one broadcast.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles cloud pay requests and forwards recharges to the game box client.
 */
class CloudPayHandler {
    /**
     * Broadcast action; setPackage limits delivery to the game box package.
     */
    private static final String ACTION_CLOUD_PAY = "PayForCloud.ACTION_CLOUD_PAY";

    /**
     * Gets every error this handler reports, and is also passed on to prepareRecharge.
     */
    final OperateCenter.OnRechargeFinishedListener rechargeListener;

    public CloudPayHandler(OperateCenter.OnRechargeFinishedListener listener) {
        rechargeListener = listener;
    }

    /**
     * Both values must be non-empty; if either is empty, the user-args error is reported and false
     * is returned.
     */
    private boolean validateUser(String state, String uid) {
        if (!AlText.nonEmpty(state, uid)) {
            showError(Res.string("m4399_ope_pay_cloud_error_user_args"));
            return false;
        }
        return true;
    }

    /**
     * Accepts only a JSON object with a non-empty DEVICE_MODEL, so {"DEVICE_MODEL":""} is rejected
     * with the device error. If the JSON cannot be parsed, it prints the stack trace and returns
     * false.
     */
    private boolean isDeviceValid(String device) {
        try {
            if (TextUtils.isEmpty(new JSONObject(device).optString("DEVICE_MODEL", ""))) {
                showError(Res.string("m4399_ope_pay_cloud_error_device_error"));
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reports a failed recharge with the fixed code 5 and the localized message.
     */
    private void showError(int resId) {
        rechargeListener.onRechargeFinished(false, 5, Res.getString(resId));
    }

    /**
     * Returns null, after reporting the order-args error, if money is zero or mark is empty; a
     * missing or unparsable money leaves 0, so "abc" fails the same way as "0".
     */
    private Order buildOrder(Map<String, String> params) {
        int money = 0;
        String moneyArg = params.get("money");
        if (moneyArg != null) {
            try {
                money = Integer.parseInt(moneyArg);
            } catch (Throwable ignore) {
            }
        }

        if (money == 0) {
            showError(Res.string("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }

        String mark = params.get("mark");
        if (TextUtils.isEmpty(mark)) {
            showError(Res.string("m4399_ope_pay_cloud_error_order_args"));
            return null;
        }

        Order order = new Order(money, mark);

        // parseBoolean is true only for "true" in any case; any other value, or no value, leaves
        // false.
        boolean excess = false;
        String excessArg = params.get("support_excess");
        if (excessArg != null) {
            try {
                excess = Boolean.parseBoolean(excessArg);
            } catch (Throwable ignore) {
            }
        }
        order.supportExcess(excess);

        // Set only when non-empty, so Order keeps its own value otherwise.
        String commodity = params.get("commodity");
        if (!TextUtils.isEmpty(commodity)) {
            order.commodity(commodity);
        }

        order.passthrough(withSource(params.get("passthrough")));
        return order;
    }

    /**
     * Passthrough always comes back as a JSON object with source set to 8002, replacing any source
     * already present. Empty or invalid input becomes {"source":8002}; {"a":1} gains source
     * alongside a.
     */
    private String withSource(String passthrough) {
        JSONObject expandParams = null;
        try {
            if (!TextUtils.isEmpty(passthrough)) {
                expandParams = new JSONObject(passthrough);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (expandParams == null) {
            expandParams = new JSONObject();
        }
        try {
            expandParams.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return expandParams.toString();
    }

    /**
     * Reads the current user from SdkProvider, so a user must already be loaded. Result 42 is
     * dispatched right after sendBroadcast, without waiting for any reply.
     */
    public void forwardToGameBox(Order order) {
        PayDispatch.LOGGER.v("Sample Operate SDK: recharge forward to game box client");

        // Only the game box app receives it: the extras carry the session.
        Intent intent = new Intent(ACTION_CLOUD_PAY).setPackage(AlChecker.PKG_GAME_BOX);
        {
            // Numbers and booleans are sent as strings, the same form in which handleCloudPay
            // reads them from its map.
            intent.putExtra("money", String.valueOf(order.money()));
            intent.putExtra("mark", order.mark());
            intent.putExtra("commodity", order.commodity());
            intent.putExtra("support_excess", String.valueOf(order.supportExcess()));
            intent.putExtra("passthrough", order.passthrough());
        }

        SdkProvider provider = SdkProvider.getInstance();
        {
            UserModel user = provider.getUser();
            intent.putExtra("state", user.state);
            intent.putExtra("uid", user.uid);
            intent.putExtra("server_id", user.server);
        }

        OperateConfig config = OperateCenter.getInstance().getConfig();
        {
            intent.putExtra("orientation", String.valueOf(config.getOrientation()));
            intent.putExtra("game_key", config.getGameKey());
        }
        // union session in runtime
        String session = PayDispatch.getInstance().getPayConfig().gameUnion;
        {
            intent.putExtra("game_union", session);
        }
        // device info in runtime
        String deviceInfo = provider.getUidPayload();
        {
            intent.putExtra("device", deviceInfo);
        }

        AlContext.appContext().sendBroadcast(intent);

        PayDispatch.LOGGER.v("Forward pay request: {0}", intent.getExtras());

        PayDispatch.getInstance().dispatchResult(new AlResult<Void>(
                42,
                true,
                Res.string("m4399_ope_pay_cloud_message_forward")
        ));
    }

    public void handleCloudPay(final Activity activity, final Map<String, String> params) {
        PayDispatch.LOGGER.v("Handle cloud pay request: {0}", params);

        final String state = params.get("state");
        final String uid = params.get("uid");
        final String device = params.get("device");
        final ProgressDialog progressDialog =
                ProgressDialog.show(activity, Res.string("m4399_ope_pay_cloud_message_processing"));

        final Order order;
        // Checks run in order (order, then user, then device) and stop at the first failure, so
        // only one error is reported; the dialog is closed on every failure.
        if ((order = buildOrder(params)) == null
                || !validateUser(state, uid)
                || !isDeviceValid(device)) {
            progressDialog.dismiss();
            return;
        }

        // Add the SDK version to the device info.
        String newDevice = device;
        {
            // If parsing fails here, newDevice stays the raw string. putOpt skips the key when the
            // version is null.
            try {
                JSONObject deviceJson = new JSONObject(device);
                deviceJson.putOpt("SDK_VERSION", SdkProvider.getVersionName());
                newDevice = deviceJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Update the device info.
        final SdkProvider provider = SdkProvider.getInstance();
        // The cloud token and dispatch session are updated before login, so they keep the new
        // device even if login fails.
        provider.setCloudToken(newDevice);
        final PayDispatch dispatch = PayDispatch.getInstance();
        dispatch.updateSession(newDevice, uid);

        // Log in with the given state and uid.
        provider.loadUser(state, uid, new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    provider.setActivity(activity);
                    // server_id is stored on the loaded user; forwardToGameBox later reads it as
                    // server.
                    provider.getUser().server = params.get("server_id");

                    // The dialog is handed to prepareRecharge; this handler closes it only when
                    // login fails.
                    dispatch.prepareRecharge(activity, progressDialog, order, rechargeListener);
                } else {
                    showError(Res.string("m4399_ope_pay_cloud_error_user"));
                    progressDialog.dismiss();
                }
            }
        });
    }
}
