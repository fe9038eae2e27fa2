/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 * Payment: pay config and channels, order precheck and creation, balance, coupons, pay info and
 * tips, pay status, follow-up, VIP notice, coupon popups and the delayed coupon, DLC products,
 * the order captcha, the coupon marks and releases, and the answers refusing an order for the
 * player's age or face verification.
 * Billing: an order stays unpaid (processing) until a test's own markPaid call says the platform
 * received its money.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PayRoutes {
    static final String PAY_NOTIFY = "https://pay.payment.example/sdk_pay_notify.php";

    /** The pay channels the platform knows, by channel id; "pay.channels" lists those offered. */
    private static final Map<String, JSONObject> CHANNELS = new LinkedHashMap<>();

    /** Orders created, by pay id: the parameters the order was created with. */
    static final Map<String, Map<String, String>> ORDERS = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** Pay ids and marks of the orders the platform received the money of. */
    private static final Set<String> PAID = Collections.synchronizedSet(new HashSet<String>());
    /** Marks handed out for DLC purchases, to the product bought. */
    private static final Map<String, String> DLC_MARKS = Collections.synchronizedMap(new HashMap<String, String>());
    /** Coupons locked to an order, by coupon id: the mark issued for the order and the game's mark. */
    private static final Map<String, List<String>> LOCKS = Collections.synchronizedMap(new HashMap<String, List<String>>());
    /** The order captcha's answer set for a user, and a user's pass of it, by uid (a test reads the answer). */
    private static final String CAPTCHA = AccountRoutes.ISSUED + "pay.captcha.", PASSED = AccountRoutes.ISSUED + "pay.passed.";
    private static int serial;

    private PayRoutes() {
    }

    /**
     * The test's own call: the platform has received the money of the order with this pay id or
     * mark (given before or after the order is created).
     */
    public static void markPaid(String payIdOrMark) {
        PAID.add(payIdOrMark);
    }

    static boolean isPaid(String payId) {
        Map<String, String> order = ORDERS.get(payId);
        return PAID.contains(payId) || order != null
                && (PAID.contains(order.get("mark")) || PAID.contains(order.get("cp_mark")));
    }

    static void register() {
        ORDERS.clear();
        PAID.clear();
        DLC_MARKS.clear();
        LOCKS.clear();
        channel("0", "4399 coins", 1, "");
        channel("77", "Alipay", 2, "Recommended");
        channel("54", "WeChat Pay", 3, "");
        channel("55", "WeChat Pay", 3, "");
        channel("126", "Online banking", 4, "");
        channel("160", "Game card", 5, "");
        StubServer.settings.put("pay.channels", "0,77,54");
        // A channel id under maintenance now, or "".
        StubServer.settings.put("pay.maintain", "");
        StubServer.settings.put("pay.precheck_code", 200);
        // The stat of every order creation: success, bz_success (the game server takes it),
        // request_unusual (taken once the user passed the captcha), idcard_none/_less_8/_16/_18, ...
        StubServer.settings.put("pay.order_stat", "success");
        // The user's 4399 coins and coupons (a JSONArray of coupon objects), none at first.
        StubServer.settings.put("pay.balance", 0);
        StubServer.settings.put("pay.coupons", new JSONArray());
        StubServer.settings.put("pay.white_list", false);
        StubServer.settings.put("vip.level", 1);
        // A coupon the user can still receive (its name); unset at first: "vip.notice" (a
        // boxVip-notice result), "coupon.popup" (one entry of gbcoupon-popup) and "coupon.delay"
        // (the seconds until the delayed coupon).
        StubServer.settings.put("pay.delayed_coupon", "");
        StubServer.settings.put("dlc.products", new JSONArray()
                .put(StubServer.obj("id", "1001", "name", "Dragon armour", "original_price", "12", "price", "6"))
                .put(StubServer.obj("id", "1002", "name", "Sky castle", "original_price", "30", "price", "30")));

        // The coupon pages and the pay support contacts, added to what other areas put there.
        final InitRoutes.Section coupon = InitRoutes.CONF.get("coupon"), customer = InitRoutes.CONF.get("customer");
        InitRoutes.CONF.put("coupon", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                return (coupon == null ? new JSONObject() : coupon.answer(call))
                        .put("my_enter_url", "https://m.couponapi.example/coupon/mine.html")
                        .put("more_enter_url", "https://m.couponapi.example/coupon/more.html");
            }
        });
        InitRoutes.CONF.put("customer", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                return (customer == null ? new JSONObject() : customer.answer(call)).put("pay", StubServer.obj(
                        "qq", StubServer.obj("title", "Pay support QQ", "value", "800012345"),
                        "tel", StubServer.obj("title", "Pay support phone", "value", "400-000-0000")));
            }
        });
        InitRoutes.LABELS.put("sdk_pay_vip_notice", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("cycle", "5,30"));
            }
        });

        // The user of a login state, as a cloud recharge signs in the player it is given.
        StubServer.route("m.api.example/openapiv2/oauth.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject user = InitRoutes.session(call);
                return user == null ? InitRoutes.oauthWithoutUser.answer(call)
                        : StubServer.ok(user.put("state", call.param("state", "")));
            }
        });
        // The pay config of the game (func=pay); its channels come from ac=payconfig.
        StubServer.route("m.gameapi.example/openapiv2/conf.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String gameKey = InitRoutes.device(call).optString("GAME_KEY");
                return StubServer.ok(StubServer.obj("game_union", "union" + gameKey,
                        "caid", "ca" + gameKey, "currency_name", "Gold", "currency_rate", 10,
                        "order_lifetime", 24, "white_list", InitRoutes.on("pay.white_list"),
                        "department_api", PAY_NOTIFY,
                        "status_url", "https://m.payapi.example/pay/status.html",
                        "coupon_url", "https://m.payapi.example/pay/coupons.html",
                        "faq_url", "https://m.payapi.example/pay/faq.html",
                        "perm_num", 3));
            }
        });
        StubServer.route("/sdk_pay_notify.php", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String ac = call.param("ac", "");
                switch (ac) {
                    case "payconfig":
                        return payConfig();
                    case "amount":
                        return StubServer.obj("stat", "success", "amount",
                                StubServer.obj("u_avallable_amount", InitRoutes.number("pay.balance"))).toString();
                    case "display":
                        return display(call.param("porder", ""));
                    case "api":
                    case "department":
                    case "coupon":
                    case "exchange":
                    case "chinaums":
                        return createOrder(call);
                    case "captcha":
                        // A new answer for the user; the image is a plain one.
                        StubServer.settings.put(CAPTCHA + call.param("uid", ""), String.valueOf(1000 + (int) (Math.random() * 9000)));
                        throw new StubServer.Status(200, Base64.getDecoder().decode(AccountRoutes.png(90, 36, Color.WHITE)));
                    case "checkcap":
                        // Passes for the answer set for the user, which then may order once.
                        boolean passed = call.param("captcha", "").equals(StubServer.settings.remove(CAPTCHA + call.param("uid", "")));
                        if (passed) {
                            StubServer.settings.put(PASSED + call.param("uid", ""), true);
                        }
                        return StubServer.obj("stat", passed ? "success" : "fail", "msg", passed ? "Passed" : "Wrong captcha").toString();
                    default:
                        return null;
                }
            }
        });
        // The mini program's pay status: "1" paid, "0" not yet.
        StubServer.route("cz.example/v3/netpay/ministat", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return isPaid(call.param("porder", "")) ? "1" : "0";
            }
        });
        // Precheck of an order; "yun_game" 1 (setting pay.yun_game) hands it to the game box. 11320/11321 ask for a face
        // verification first (its status dialog), 11323 refuses the payment (a prompt).
        StubServer.route("/openapiv2/pay-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                int code = InitRoutes.number("pay.precheck_code");
                String content = "Paying " + call.param("pay_money", "0") + " needs the account holder's face verification.";
                if (code == 11320 || code == 11321) {
                    return StubServer.envelope(code, "Face verification needed", StubServer.obj(
                            "title", code == 11320 ? "Face verification needed" : "Face verification failed", "content", content,
                            "icon", code == 11320 ? "face_detect" : "face_detect_fail", "close_button", StubServer.obj("func", "exit_popup"),
                            "buttons", new JSONArray().put(StubServer.obj("name", "Verify now", "func", "face_detect",
                                    "order_no", "fv-" + call.param("mark", "")))));
                }
                if (code == 11323) {
                    return StubServer.envelope(code, "Payment paused", StubServer.obj("title", "Payment paused",
                            "content", content, "buttons", new JSONArray().put(StubServer.obj("name", "OK", "func", "exit_popup"))));
                }
                return code == 200 ? StubServer.ok(StubServer.obj("yun_game", InitRoutes.number("pay.yun_game")))
                        : StubServer.fail(code, "Order refused (" + code + "): " + call.param("mark", ""));
            }
        });
        StubServer.route("/openapiv2/pay-info.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                int money = Integer.parseInt(call.param("money", "0"));
                int level = InitRoutes.number("vip.level");
                JSONObject info = StubServer.obj("moneyTips", "Price: " + money,
                        "quotaTips", "Coupon -%d", "overflowTips", "The coupon is worth %d more than the order",
                        "vipLevel", String.valueOf(level),
                        "vipInfo", StubServer.obj("level", level, "text", "Pay to earn growth points",
                                "nextLevel", level + 1, "needScore", 100, "score", 10 * level, "rate", 10,
                                "show", 1, "highest", 0),
                        "vip_channels", new JSONArray());
                String delayed = String.valueOf(StubServer.settings.get("pay.delayed_coupon"));
                if (!delayed.isEmpty()) {
                    info.put("delayed", StubServer.obj("id", "d1", "name", delayed));
                }
                return StubServer.ok(info);
            }
        });
        // The user's coupons for the order's money: usable when it reaches their minimum and no
        // order holds them; the first usable one is the best.
        StubServer.route("/openapiv2/pay-couponList.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                int money = Integer.parseInt(call.param("money", "0"));
                JSONArray usable = new JSONArray(), unusable = new JSONArray();
                JSONObject best = null;
                JSONArray coupons = (JSONArray) StubServer.settings.get("pay.coupons");
                for (int i = 0; i < coupons.length(); i++) {
                    JSONObject coupon = coupons.optJSONObject(i);
                    boolean fits = money >= coupon.optInt("min_recharge") && !LOCKS.containsKey(coupon.optString("id"));
                    if (fits && best == null) {
                        best = coupon;
                    } else {
                        (fits ? usable : unusable).put(coupon);
                    }
                }
                return StubServer.ok(StubServer.obj("best", best, "useAbleList", usable, "vipUseAbleList", new JSONArray(),
                        "unUseAbleList", unusable));
            }
        });
        // The mark of an order with a coupon; the coupon is locked to it until released.
        StubServer.route("/openapiv2/pay-couponMark.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String id = call.param("coupon_id", "");
                JSONObject coupon = userCoupon(id);
                if (coupon == null || LOCKS.containsKey(id) || Integer.parseInt(call.param("money", "0")) < coupon.optInt("min_recharge")) {
                    return StubServer.fail(11601, "The coupon cannot be used for this order");
                }
                String mark = "coupon_" + id + "_" + nextSerial();
                LOCKS.put(id, Arrays.asList(mark, call.param("mark", "")));
                return StubServer.ok(StubServer.obj("mark", mark));
            }
        });
        // Gives the coupon of an order (by either mark) back to the user, unless the order was paid.
        StubServer.route("/openapiv2/pay-couponUnlock.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                List<String> lock = LOCKS.get(call.param("coupon_id", ""));
                if (lock == null || !lock.contains(call.param("mark", "")) || paidMark(lock.get(0))) {
                    return StubServer.fail(11602, "The coupon is not held by an unpaid order");
                }
                LOCKS.remove(call.param("coupon_id", ""));
                return StubServer.ok(null);
            }
        });
        StubServer.route("/openapiv2/pay-virtualRecharge.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("is_white", InitRoutes.on("pay.white_list")));
            }
        });
        StubServer.route("/openapiv2/pay-tips.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String status = call.param("status", "");
                String detail = "2".equals(status)
                        ? "The payment is being confirmed; the goods arrive once it is."
                        : "0".equals(status) ? "The payment is done." : "The payment did not go through.";
                return StubServer.ok(StubServer.obj("detail", detail, "tips", new JSONArray()
                        .put("Pulling down the pay page refreshes the order status.")
                        .put("Orders of channel " + call.param("channel_id", "") + " are confirmed within minutes.")));
            }
        });
        StubServer.route("/openapiv2/pay-followUp.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                int money = Integer.parseInt(call.param("money", "0"));
                return StubServer.ok(StubServer.obj("vip", StubServer.obj(
                        "title", "VIP" + call.param("vip_level", "0"),
                        "content", "This payment earned " + 10 * money + " growth points",
                        "text", "Growth points", "score", 10 * money, "nextScore", 1000, "type", 1),
                        "coupons", new JSONArray()));
            }
        });
        StubServer.Route couponGet = new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.envelope(200, "Coupon " + call.param("cid", "") + " received", null);
            }
        };
        StubServer.route("/openapiv2/gbcoupon-get.html", couponGet);
        StubServer.route("/openapiv2/gbcoupon-popup.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                Object popup = StubServer.settings.get("coupon.popup");
                return popup == null ? StubServer.fail(404, "No coupon popup") : StubServer.ok(StubServer.obj("0", popup));
            }
        });
        StubServer.route("/openapiv2/gbcoupon-delay.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                Object delay = StubServer.settings.get("coupon.delay");
                return delay == null ? StubServer.fail(404, "No delayed coupon")
                        : StubServer.ok(StubServer.obj("remaining_time", delay));
            }
        });
        StubServer.route("/openapiv2/boxVip-notice.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                Object notice = StubServer.settings.get("vip.notice");
                return notice == null ? StubServer.fail(404, "No VIP notice") : StubServer.ok(notice);
            }
        });
        StubServer.route("/openapiv2/boxVip-read.html", StubServer.OK);
        StubServer.route("/openapiv2/dlc-productList.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("product_list", StubServer.settings.get("dlc.products")));
            }
        });
        // The purchase state of the products asked for; asked about one, the mark its order is to carry.
        StubServer.route("/openapiv2/dlc-purchased.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONArray ids = new JSONArray(call.param("product_id", "[]"));
                JSONArray products = (JSONArray) StubServer.settings.get("dlc.products");
                JSONArray list = new JSONArray();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    String id = product.getString("id");
                    if (ids.toString().contains("\"" + id + "\"")) {
                        list.put(new JSONObject(product.toString()).put("is_purchased", dlcPurchased(id))
                                .put("status", 1).put("allow_buy", false).put("backup", ""));
                    }
                }
                String mark = call.param("mark", "-1");
                if (list.length() == 1) {
                    mark = "dlc_" + list.getJSONObject(0).getString("id") + "_" + nextSerial();
                    DLC_MARKS.put(mark, list.getJSONObject(0).getString("id"));
                }
                return StubServer.ok(StubServer.obj("list", list, "mark", mark));
            }
        });
    }

    private static void channel(String id, String name, int rank, String introduction) {
        // A card channel (160) takes the card's values.
        CHANNELS.put(id, StubServer.obj("sdk_name", name, "ico_url", "https://m.payapi.example/ico/" + id + ".png",
                "sdk_allow_money", "160".equals(id) ? "10,30,50,100" : "1-50000", "sdk_hand_money", "6,30,68,128", "sdk_rank", rank,
                "introduction", introduction, "sdk_finish_time", 6, "intro", name));
    }

    private static String payConfig() throws Exception {
        JSONObject channels = new JSONObject();
        String maintain = String.valueOf(StubServer.settings.get("pay.maintain"));
        for (String id : String.valueOf(StubServer.settings.get("pay.channels")).split(",")) {
            JSONObject channel = new JSONObject(CHANNELS.get(id).toString());
            if (id.equals(maintain)) {
                // Stat 0 with a window: under maintenance from an hour ago to an hour from now.
                long now = System.currentTimeMillis();
                channel.put("stat", 0).put("starttime", time(now - 3600000)).put("endtime", time(now + 3600000))
                        .put("shutdown", channel.getString("sdk_name") + " is under maintenance");
            } else {
                channel.put("stat", 1);
            }
            channels.put(id, channel);
        }
        return StubServer.ok(channels);
    }

    private static String time(long millis) {
        return new java.sql.Timestamp(millis).toString().replaceFirst("\\.\\d+$", "");
    }

    /**
     * Creates the order from the request: its pay id, and what its channel needs to take the
     * money. The 4399 coins exchange and a coupon that covers the order pay it at once; a coupon
     * must be locked to the order's mark. An order refused for the player's age carries the
     * limits of that age and the dialog's buttons.
     */
    private static String createOrder(StubServer.Call call) throws Exception {
        String stat = String.valueOf(StubServer.settings.get("pay.order_stat"));
        int money = Integer.parseInt(call.param("pay_money", "0"));
        if ("request_unusual".equals(stat) && StubServer.settings.remove(PASSED + call.param("uid", "")) != null) {
            stat = "success";
        }
        if (!"success".equals(stat)) {
            int limit = stat.endsWith("_16") ? 50 : stat.endsWith("_18") ? 100 : 0;
            return StubServer.obj("stat", stat, "msg", "Order not created: " + stat, "data", !stat.startsWith("idcard_") ? null
                    : StubServer.obj("one_limit_money", limit, "month_limit_money", 4 * limit, "button_num", 2,
                    "tips", stat.endsWith("_none") ? "Register your real name to pay " + money + "."
                            : "This order of " + money + " is over the " + limit + " one payment may be at your age.",
                    "button1_content", "Cancel", "button2_content", "I am an adult")).toString();
        }
        String ac = call.param("ac", "");
        List<String> lock = LOCKS.get(call.param("coupon_id", ""));
        if (call.params.containsKey("coupon_id") && (lock == null || !lock.get(0).equals(call.param("mark", "")))) {
            return StubServer.obj("stat", "coupon_invalid", "msg", "The coupon is not locked to this order").toString();
        }
        String payId = String.format("%d%06d", System.currentTimeMillis() / 1000, nextSerial());
        if ("exchange".equals(ac)) {
            int balance = InitRoutes.number("pay.balance");
            if (balance < money) {
                return StubServer.obj("stat", "not_affordable", "msg", "Not enough 4399 coins").toString();
            }
            StubServer.settings.put("pay.balance", balance - money);
            PAID.add(payId);
        } else if ("coupon".equals(ac)) {
            JSONObject coupon = userCoupon(call.param("coupon_id", ""));
            if (coupon == null || coupon.optInt("quota") < Integer.parseInt(call.param("use_money", "0"))) {
                return StubServer.obj("stat", "coupon_invalid", "msg", "The coupon cannot pay this order").toString();
            }
            PAID.add(payId);
        }
        ORDERS.put(payId, new HashMap<>(call.params));
        JSONObject order = StubServer.obj("stat", "success", "order", payId);
        switch ("coupon".equals(ac) || "exchange".equals(ac) ? ac : call.param("pay_type", "")) {
            case "exchange":
                order.put("ordernum", payId);
                break;
            case "coupon":
                break;
            case "77":
                order.put("params", "partner=\"2088000000000000\"&out_trade_no=\"" + payId
                        + "\"&subject=\"" + call.param("subject", "") + "\"&body=\"" + call.param("body", "")
                        + "\"&total_fee=\"" + money + "\"&notify_url=\"" + PAY_NOTIFY
                        + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"")
                        .put("sign", "stand-in");
                break;
            case "55":
                order.put("is_client_jump", 1).put("client_appid", "wx0000000000000000")
                        .put("gn_appid", "gh_000000000000").put("url", "pages/pay/index?porder=" + payId)
                        .put("env_version", "release");
                break;
            default:
                order.put("url", "https://pay.example/pay/h5.html?porder=" + payId + "&money=" + money);
        }
        return order.toString();
    }

    /** The order status the pay pages and the order sync read: upstat 1 once paid. */
    private static String display(String payId) {
        Map<String, String> order = ORDERS.get(payId);
        if (order == null) {
            return StubServer.obj("stat", "fail", "msg", "No order " + payId).toString();
        }
        return StubServer.obj("stat", "success", "porder", payId, "money", order.get("pay_money"),
                "upstat", isPaid(payId) ? 1 : 0).toString();
    }

    private static JSONObject userCoupon(String id) {
        JSONArray coupons = (JSONArray) StubServer.settings.get("pay.coupons");
        for (int i = 0; i < coupons.length(); i++) {
            if (id.equals(coupons.optJSONObject(i).optString("id"))) {
                return coupons.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean paidMark(String mark) {
        synchronized (ORDERS) {
            for (Map.Entry<String, Map<String, String>> order : ORDERS.entrySet()) {
                if (mark.equals(order.getValue().get("mark")) && isPaid(order.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean dlcPurchased(String productId) {
        synchronized (ORDERS) {
            for (Map.Entry<String, Map<String, String>> order : ORDERS.entrySet()) {
                if (productId.equals(DLC_MARKS.get(order.getValue().get("cp_mark"))) && isPaid(order.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static synchronized int nextSerial() {
        return ++serial;
    }
}
