/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 * User centre, floating ball, quit, share, comment, game box and in-game actions: the quit dialog
 * entries, actions by key, the ball's red dot, custom prompt and new complaint message, complaint
 * and feedback pages, share menus, comment prompts, activity and gift code checks, and the conf
 * sections these read (assist, gamebox, operate, customer).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

final class CenterRoutes {
    /** The game box app's package, which the game box intents name. */
    static final String BOX_PACKAGE = "com.m4399.gamecenter";
    /** The game box installer the conf gives (gamebox.basic.apk_download_url); HEAD and GET answer. */
    static final String BOX_APK_URL = "https://sdk.example/gamebox/gamecenter.apk";
    /** The pages the conf and game-geturl give; WebViews under Robolectric load nothing. */
    static final String USER_CENTER_URL = "https://m.api.example/usercenter/index.html";
    static final String CUSTOMER_URL = "https://m.api.example/openapiv2/customer-index.html";
    static final String COMPLAINT_URL = "https://m.4399api.com/complaint/report.html";
    static final String FEEDBACK_URL = "https://m.4399api.com/complaint/feedback.html";
    static final String COMPLAINT_LIST_URL = "https://m.gameapi.example/complaint/list.html";
    static final String SHARE_PICTURE_URL = "https://api.example/share/picture.png";

    private CenterRoutes() {
    }

    static void register() {
        // The game's ids on the game box; forums 0 means the game has no forum.
        StubServer.settings.put("gamebox.box_id", 61022);
        StubServer.settings.put("gamebox.forums_id", 30158);
        StubServer.settings.put("gamebox.circle_id", 2247);
        // The quit dialog lists the game box entries unless this is set (then only its title).
        StubServer.settings.put("exit.empty", false);
        // Whether the ball has something new for the user (red dot).
        StubServer.settings.put("reddot", true);
        // The id of the newest complaint message; "" when there is none.
        StubServer.settings.put("complaint.message_id", "1");
        // Whether the user has commented on the game in the game box (comment-check).
        StubServer.settings.put("comment.done", false);
        // The ball's custom prompt: "" for none, else its page url (enter_uc opens it in the user centre).
        StubServer.settings.put("prompt.url", USER_CENTER_URL + "#/gift");
        StubServer.settings.put("prompt.enter_uc", true);
        // Activity and gift codes the server knows, a Collection under "codes.<activity or gift id>"
        // that a test puts; none by default, so every code is refused.

        merge("assist", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                return new JSONObject().put("enter_url", USER_CENTER_URL).put("setting", StubServer.obj(
                        "step1", "Flip the device over to show the ball again.",
                        "step2", "The ball shows again when the game starts next time.",
                        "gray", "https://sdk.example/assist/flip.png",
                        "light", "https://sdk.example/assist/restart.png"));
            }
        });
        merge("gamebox", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                JSONObject tips = StubServer.obj(
                        "game_box_game_forum_msg", "Install the game box to visit the game forum.",
                        "game_box_gift_bag_msg", "Install the game box to get the game's gifts.",
                        "game_box_user_raiders_msg", "Install the game box to read the game's guides.",
                        "game_box_website_msg", "Install the game box to see the game's page.",
                        "game_box_empty_description", "Install the game box to play more games.",
                        "game_box_down_msg_ask", "Install the game box?",
                        "game_box_coupon_tip", "Install the game box to use your coupons.",
                        "game_box_quit_title", "See you soon",
                        "game_box_qa", "Install the game box to ask other players.");
                JSONObject basic = new JSONObject()
                        .put("box_id", InitRoutes.number("gamebox.box_id"))
                        .put("forums_id", InitRoutes.number("gamebox.forums_id"))
                        .put("circle_id", InitRoutes.number("gamebox.circle_id"))
                        .put("download_url", BOX_APK_URL)
                        .put("apk_download_url", BOX_APK_URL)
                        .put("tips", tips)
                        .put("download", StubServer.obj("title", "Game box",
                                "tips", "Install the game box?",
                                "buttons", InitRoutes.buttons("Later", null, "Install", null)));
                return new JSONObject().put("basic", basic)
                        .put("gift", StubServer.obj("action", BOX_PACKAGE + ".action.GIFT_LIST"));
            }
        });
        merge("operate", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                return new JSONObject().put("share_switch", 1).put("comment_switch", 1);
            }
        });
        merge("customer", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                return new JSONObject().put("enter_url", CUSTOMER_URL).put("config", new JSONObject());
            }
        });

        StubServer.route("/openapiv2/exit-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                boolean empty = StubServer.flag("exit.empty");
                String[][] entries = {
                        {"Game forum", "Chat with other players", "forum", "gamehub/forum"},
                        {"Gifts", "Get the game's gift packs", "gift", "gift/list"},
                        {"Coupons", "Coupons for your next top-up", "coupon", "coupon/center"},
                        {"Guides", "Tips from other players", "strategy", "gamedetail/activity"},
                        {"Events", "The game's events", "activities", "activities/list"}};
                JSONArray list = new JSONArray();
                for (int i = 0; !empty && i < entries.length; i++) {
                    list.put(new JSONObject().put("type", i + 1)
                            .put("title", entries[i][0]).put("desc", entries[i][1])
                            .put("key", "exit_" + entries[i][2])
                            .put("action_type", "box")
                            .put("action_args", boxAction(entries[i][3], "exit_" + entries[i][2]))
                            .put("fallback_type", "download")
                            .put("fallback_args", download()));
                }
                return StubServer.ok(new JSONObject()
                        .put("title", "<b>Leaving already?</b>")
                        .put("empty_title", "Quit the game?")
                        .put("isEmpty", empty ? 1 : 0)
                        .put("list", list)
                        .put("left_button", StubServer.obj("name", "Quit", "func", ""))
                        .put("right_button", StubServer.obj("name", "Stay", "func", "")));
            }
        });
        // The action a key stands for: a JSONObject a test puts under "action.<key>"
        // (action_type, action_args, fallback_type, fallback_args).
        StubServer.route("/openapiv2/enter-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String key = call.param("key", "");
                Object action = StubServer.settings.get("action." + key);
                if (!(action instanceof JSONObject)) {
                    return StubServer.fail(404, "No action for " + key);
                }
                return StubServer.ok(new JSONObject(action.toString()).put("key", key));
            }
        });
        InitRoutes.LABELS.put("sdk_enter_default", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                return StubServer.ok(new JSONObject().put("fallback_args", download()));
            }
        });
        StubServer.route("/openapiv2/game-reddot.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.flag("reddot"));
            }
        });
        StubServer.route("/openapiv2/assist-prompt.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String url = String.valueOf(StubServer.settings.get("prompt.url"));
                if (url.isEmpty()) {
                    return StubServer.fail(404, "No prompt");
                }
                // "time" marks the prompt seen once: one a day.
                return StubServer.ok(new JSONObject()
                        .put("time", new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))
                        .put("title", "New gift").put("content", "A gift pack is waiting for you.")
                        .put("url", url).put("enterUc", StubServer.flag("prompt.enter_uc")));
            }
        });
        StubServer.route("/openapiv2/complaint-newinformation.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String id = String.valueOf(StubServer.settings.get("complaint.message_id"));
                return id.isEmpty() ? StubServer.fail(404, "No new message")
                        : StubServer.ok(new JSONObject().put("id", id));
            }
        });
        // The complaint message list (ApiRequest, type complaintList).
        StubServer.route("m.gameapi.example/openapiv2/game-geturl.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                if (!"complaintList".equals(call.param("type", ""))) {
                    return StubServer.fail(404, "Unknown page");
                }
                return StubServer.ok(new JSONObject().put("url", COMPLAINT_LIST_URL + "?state=" + call.param("state", "")));
            }
        });
        // The report and feedback pages (ComplaintHelper, type complaint or complaintAdd).
        StubServer.route("m.4399api.com/openapiv2/game-geturl.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String type = call.param("type", "");
                String state = "?state=" + call.param("state", "");
                if ("complaint".equals(type)) {
                    return StubServer.ok(new JSONObject().put("title", "Report").put("url", COMPLAINT_URL + state));
                } else if ("complaintAdd".equals(type)) {
                    return StubServer.ok(new JSONObject().put("title", "Feedback").put("url", FEEDBACK_URL + state));
                }
                return StubServer.fail(404, "Unknown page");
            }
        });
        StubServer.route("/openapiv2/share.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject game = InitRoutes.device(call);
                JSONObject detail = new JSONObject()
                        .put("4399", new JSONObject().put("feed", item("Feed", "feed"))
                                .put("group", item("Group", "group")).put("pm", item("Message", "pm")))
                        .put("other", new JSONObject().put("make", item("Picture", "make"))
                                .put("qq", item("QQ", "qq")).put("qzone", item("Qzone", "qzone"))
                                .put("wxhy", item("WeChat", "wxhy")).put("wxpyq", item("Moments", "wxpyq")));
                JSONObject pic = new JSONObject()
                        .put("4399", new JSONObject().put("feed", item("Feed", "feed")))
                        .put("other", new JSONObject().put("save", item("Save", "save"))
                                .put("qq", item("QQ", "qq")).put("wxhy", item("WeChat", "wxhy")))
                        .put("url", SHARE_PICTURE_URL);
                // The picture it names: a small solid PNG.
                StubServer.files.put(URI.create(SHARE_PICTURE_URL).getPath(),
                        Base64.getDecoder().decode(AccountRoutes.png(16, 16, new Color(0xCCDDEE))));
                JSONObject tips = StubServer.obj("title", "Share the game",
                        "not_gamebox", "Install the game box to share",
                        "not_qq", "QQ is not installed", "not_qq_space", "QQ is not installed",
                        "not_weixin", "WeChat is not installed",
                        "save_success", "Saved to the gallery", "save_fail", "Could not save the picture",
                        "share_success", "Shared");
                // config goes to the game box as it is (a string).
                return StubServer.ok(new JSONObject().put("detail", detail).put("pic", pic).put("share", tips)
                        .put("config", new JSONObject().put("game_key", game.optString("GAME_KEY"))
                                .put("title", "Come and play").toString()));
            }
        });
        // result true: the user has already commented.
        StubServer.route("/openapiv2/comment-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                boolean done = StubServer.flag("comment.done");
                return StubServer.envelope(200, done ? "You have already commented, thank you" : "Not commented yet", done);
            }
        });
        // type 1 is asked by the user (manual), type 2 by the SDK's own prompt (auto).
        StubServer.route("/openapiv2/comment.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject prompt = new JSONObject().put("times", 2).put("total_times", 3).put("cycle", 60)
                        .put("content", "Enjoying the game? <b>Tell other players</b> in the game box.")
                        .put("btn_x", new JSONObject())
                        .put("buttons", new JSONArray().put(StubServer.obj("name", "Comment now", "func", "comment"))
                                .put(StubServer.obj("name", "Not now", "func", "cancel"))
                                .put(StubServer.obj("name", "Later", "func", "later")));
                return StubServer.ok(new JSONObject()
                        .put("1".equals(call.param("type", "")) ? "manual" : "auto", prompt)
                        .put("comment", StubServer.obj("not_comment", "No comment found yet",
                                "comment_success", "Thank you for your comment")));
            }
        });
        StubServer.route("/openapiv2/dujiaActivityCode-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return checkCode(call.param("activity_id", ""), call.param("code", ""));
            }
        });
        StubServer.route("/openapiv2/dujiaGiftCode-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return checkCode(call.param("gift_id", ""), call.param("code", ""));
            }
        });
        StubServer.route("sdk.example/gamebox/gamecenter.apk", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                // An empty body answers here, unlike a real download of the game box installer,
                // which gives the APK file's bytes, so a client that reads this download gets zero
                // bytes.
                return "";
            }
        });
    }

    /** Puts a conf section, adding its fields to those another area's routes put under that name. */
    private static void merge(String name, final InitRoutes.Section mine) {
        final InitRoutes.Section prior = InitRoutes.CONF.get(name);
        InitRoutes.CONF.put(name, new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                JSONObject section = prior == null ? new JSONObject() : prior.answer(call);
                JSONObject add = mine.answer(call);
                for (Iterator<String> keys = add.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    section.put(key, add.get(key));
                }
                return section;
            }
        });
    }

    private static String checkCode(String id, String code) {
        if (code.isEmpty()) {
            return StubServer.fail(10001, "Please enter the code");
        }
        Object known = StubServer.settings.get("codes." + id);
        if (known instanceof Collection && ((Collection<?>) known).contains(code)) {
            return StubServer.envelope(200, "Code " + code + " accepted", null);
        }
        return StubServer.fail(10002, "Code " + code + " is not valid");
    }

    /** A game box page (router intent) of the game. */
    private static JSONObject boxAction(String router, String trace) throws Exception {
        return new JSONObject().put("action", BOX_PACKAGE + ".action.ROUTER").put("package", BOX_PACKAGE)
                .put("extra", new JSONObject().put("routerUrl", router)
                        .put("game_id", InitRoutes.number("gamebox.box_id"))
                        .put("intent_external_trace", trace))
                .put("location", trace);
    }

    /** The download of the game box (fallback of the box actions). */
    static JSONObject download() throws Exception {
        return new JSONObject().put("url", BOX_APK_URL).put("package", BOX_PACKAGE)
                .put("title", "Game box").put("prompt", "Install the game box to open this page.")
                .put("positive_text", "Install").put("negative_text", "Later");
    }

    private static JSONObject item(String name, String func) {
        return StubServer.obj("name", name, "func", func);
    }
}
