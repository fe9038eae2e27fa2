/*
 * Creates a payment order on the server and turns its reply into a result for the caller's
 * listener. createOrder builds the parameter map, chooses the endpoint, stores the request in a
 * field and runs it. The reply's stat value then decides the path: pass the result through, ask
 * for a captcha and resend the same stored request, or show an anti-addiction dialog. Failed calls
 * and unknown stat values go to ErrorReporter before the listener is told.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.aga.anti.AgaDialog;
import cn.m4399.operate.aga.anti.AntiAuthHelper;
import cn.m4399.operate.aga.anti.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.security.Encode;
import cn.m4399.operate.support.security.Sign;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create order
 * Create order to 4399ope server.
 * <p>
 */
public class PayOrderManager {
    /**
     * Result code the listener receives when the server asks for identity checks; the caller gets
     * it while the dialog from showAgaDialog is still showing.
     */
    public static final int RESULT_CODE_ANTI = 256;
    public static final String STAT_MARK_REPEAT = "mark_repeat";

    private static final String STAT_BZ_SUCCESS = "bz_success";
    private static final String STAT_IDCARD_NONE = "idcard_none";
    private static final String STAT_IDCARD_LESS_8 = "idcard_less_8";
    private static final String STAT_IDCARD_LESS_16 = "idcard_less_16";
    private static final String STAT_IDCARD_LESS_18 = "idcard_less_18";
    public static final String STAT_REQUEST_UNUSUAL = "request_unusual";
    /**
     * Set by createOrder and reused by requestOrder, the captcha retry and the error reports, so
     * createOrder must run first; each new createOrder replaces it.
     */
    private Request request;

    /**
     * Build order parameters.
     */
    @SuppressWarnings("deprecation")
    public static Map<String, String> buildParams(OrderModel order) {
        Commodity commodity = order.buildPayItem();
        String channelId = order.getChannelId();

        // Body params
        Map<String, String> params = SdkProvider.getInstance().getUidParams();
        // Order extras are added before the fixed keys, so a fixed key below overwrites an extra
        // with the same name.
        params.putAll(order.extras);

        params.put("ac", "api");
        String mark = order.getMark();
        params.put("mark", mark);
        params.put("cp_mark", order.origin.mark());
        params.put("pay_money", String.valueOf(order.getPayMoney()));
        params.put("jelock", "1");

        Coupon available = order.getCoupon();
        if (available != null) {
            params.put("coupon_id", order.getCouponId());
            params.put("coupon_quota", String.valueOf(available.quota));
        }
        // Uses the compact, plus-joined commodity text, URL-encoded.
        params.put("subject", Encode.urlEncode(commodity.valueText()));
        params.put("pay_type", channelId);

        UserModel user = SdkProvider.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("uname", user.name);
        params.put("token", user.accessToken);
        params.put("server", user.server);

        // Union
        ConfigModel config = SdkProvider.getInstance().getConfig();
        // The same union value is sent as game_union and is also the first element of the
        // signature input.
        String union = PayDispatch.getInstance().getPayConfig().gameUnion;
        params.put("game_union", union);
        params.put("game_name", config.basic.name);

        // Money and the URL-encoded user name feed the signature below, which keeps the 16
        // characters from index 8 up to 24 of the md5 output; changing the element order or
        // encoding changes the signature.
        Integer money = order.getPayMoney();
        // md5+base64([game],[pay_type],[pay_money],[mark],[uid],[uname],[token])
        params.put("sdk_sign", Sign.md5(Encode.base64(new Object[]{union, channelId, money, mark,
                user.uid, Encode.urlEncode(user.name), user.accessToken})).substring(8, 24));
        // Passthrough text that is not a JSON object is sent as {}, so the order does not fail on
        // it.
        params.put("backupInfo", toJsonOrEmpty(order.origin.passthrough()));
        return params;
    }

    /**
     * Re-serializes valid JSON object text; empty text, or text such as abc or [1] that is not an
     * object, yields {}.
     */
    @NonNull
    private static String toJsonOrEmpty(String string) {
        // Default empty json
        try {
            if (!TextUtils.isEmpty(string)) {
                return new JSONObject(string).toString();
            }
        } catch (JSONException unused) {
            unused.printStackTrace();
        }
        return new JSONObject().toString();
    }

    // Request order from server.
    private void requestOrder(final FragmentActivity activity, final OrderModel order, final AlListener<JSONModel> output) {
        request.execute(JSONModel.class, new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // A successful call still goes through handleResult, which reads the stat field.
                if (result.success()) {
                    PayOrderManager.this.handleResult(activity, order, result, output);
                } else {
                    // A failed call is reported with the request body and the result's own code,
                    // then passed on unchanged.
                    new ErrorReporter().setAction("pay.order").setParams(request.body())
                            .setErrorResponse(String.valueOf(result)).setStatusCode(result.code())
                            .report();
                    output.onFinished(result);
                }
            }
        });
    }

    // Server status
    private void handleResult(final FragmentActivity activity, final OrderModel order, AlResult<JSONModel> result,
                              final AlListener<JSONModel> output) {
        JSONObject json = result.data().json();
        // A reply without stat counts as error and takes the default branch.
        String stat = json.optString("stat", "error");
        // msg and error_msg are joined. When both are missing the text is empty and a parse-error
        // string is used; the literal text null gets a data-error string.
        String msg = json.optString("msg", "") + json.optString("error_msg", "");
        if (TextUtils.isEmpty(msg)) {
            msg = Res.getString(Res.string("m4399_network_error_parse"));
        } else if (TextUtils.equals(msg, "null")) {
            msg = Res.getString(Res.string("m4399_ope_pay_status_failed_details_e_data"));
        }

        switch (stat) {
            case "success":
                output.onFinished(result);
                break;
            case STAT_BZ_SUCCESS:
                // Reported to the caller as an unsuccessful result with code 41 and its own
                // string.
                output.onFinished(new AlResult<>(41,
                        false, Res.string("m4399_ope_pay_status_bz_mode_details")));
                break;
            case STAT_REQUEST_UNUSUAL:
                // Request order captcha
                showCaptcha(activity, order, output);
                break;
            case STAT_IDCARD_NONE:
            case STAT_IDCARD_LESS_8:
            case STAT_IDCARD_LESS_16:
            case STAT_IDCARD_LESS_18:
                // Anti-Addiction check
                showAgaDialog(activity, order, json, msg);
                // The listener is told right away with RESULT_CODE_ANTI and the reply data, while
                // the dialog stays up for the user.
                output.onFinished(new AlResult<>(RESULT_CODE_ANTI, false,
                        Res.string("m4399_ope_pay_status_failed_details_aga"), result.data()));
                break;
            default:
                // Unknown stat values are reported with status 3 and the whole reply, then
                // returned as code 3 with the server message.
                new ErrorReporter().setAction("pay.order").setParams(request.body())
                        .setErrorResponse(String.valueOf(json)).setStatusCode(3)
                        .report();
                output.onFinished(new AlResult<>(3, false, msg, result.data()));
        }
    }

    private void showCaptcha(final FragmentActivity activity, final OrderModel order, final AlListener<JSONModel> output) {
        OrderCaptcha dialog = new OrderCaptcha(activity) {
            @Override
            protected void onResult(int statusCode) {
                // Status 1 ends the order with code 1. Any other status sends the stored request
                // again, which can return here if the server still asks for a captcha.
                if (statusCode == 1) {
                    output.onFinished(new AlResult<>(1, false,
                            Res.string("m4399_ope_pay_captcha_msg_evaded")));
                } else {
                    // Got a fine captcha, repeat to request order.
                    requestOrder(activity, order, output);
                }
            }
        };
        dialog.show();
    }

    private void showAgaDialog(final Activity activity, final OrderModel order, JSONObject json, String msg) {
        final AddictionModel addiction = new AddictionModel();
        // The model is read from the same reply that carried the stat and supplies the detail URL
        // and forum id used by the link.
        addiction.parse(json);

        AgaDialog dialog = new AgaDialog(activity, addiction, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAntiPage(activity, addiction.detailUrl, addiction.forumsId);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verifyAga(activity, (AgaDialog) dialog, order);
            }
        });
        dialog.show();
    }

    private void verifyAga(final Activity activity, AgaDialog agaDialog, final OrderModel order) {
        AlListener<Void> listener = new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // A failed verification or an activity that is no longer valid leaves everything
                // as is.
                if (!result.success() || !AlChecker.isActivityValid(activity)) {
                    return;
                }

                if (order.hasCoupon()) {
                    // Releases the coupon with the order mark, money and status before the
                    // activity closes.
                    order.getCoupon().unlock(order.origin.mark(), order.getPayMoney(), order.getStatus());
                }
                activity.finish();
            }
        };
        AntiAuthHelper.showAuthWithFallback(activity, agaDialog, listener);
    }

    private void openAntiPage(Activity activity, String htmlUrl, int fid) {
        if (TextUtils.isEmpty(htmlUrl)) {
            PayDispatch.LOGGER.e("WARNING:  error for url isEmpty");
            return;
        }

        // Open in GameBox when its router action is supported
        if (GameBoxIntentBuilder.isGameBoxActionSupported("com.m4399.gamecenter.action.ROUTER")) {
            // The post id stays 0 when the URL has no dash or the text after the last dash is not
            // a number; a URL ending in x-123 gives 123.
            int parse = 0;

            if (htmlUrl.contains("-")) {
                String tStr = htmlUrl.substring(htmlUrl.lastIndexOf("-") + 1);
                try {
                    parse = Integer.parseInt(tStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            GameBoxIntentBuilder builder = new GameBoxIntentBuilder();
            builder.setTraceResource(Res.string("m4399_ope_game_box_from_recharge"))
                    .withPostDetail(parse, fid, "extra_pay_anti")
                    .launchOnUiThread(activity);
        } else {
            // Otherwise open the web page.
            HtmlFullScreenFragment54.newCreator()
                    .clazz(BBSFragment.class)
                    .url(htmlUrl)
                    .navigation(1)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * Pay
     * Submit the order request and handle the server's response.
     *
     * @param order    order holds data used to build the request.
     * @param onResult callback for order creation
     */
    public void createOrder(final FragmentActivity activity, final OrderModel order,
                            Map<String, String> channelPassthrough, final AlListener<JSONModel> onResult) {
        PayDispatch session = PayDispatch.getInstance();
        Map<String, String> params = buildParams(order);
        // Channel passthrough values go in last and overwrite any key from buildParams with the
        // same name, except ac when the branch below applies.
        params.putAll(channelPassthrough);

        String api = PayNotifyConfig.payNotifyUrl;
        // When PayDispatch is ready to deliver, the order goes to the configured department API
        // with ac set to department instead of going to the notify URL.
        if (session.isReadyToDeliver()) {
            // To department branch.
            params.put("ac", "department");
            api = session.getPayConfig().departmentApi;
        }
        request = Request.post().api(api).loggable(PayDispatch.LOGGER).body(params);
        requestOrder(activity, order, onResult);
    }
}
