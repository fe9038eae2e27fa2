/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 * Accounts: the login notice, the oauth requests (a state names a signed-in user, see
 * InitRoutes.SESSION), the web login page and its callback, oauth by refresh token, logout, the
 * captcha and SMS checks the oauth answers may ask for, one-key login labels, the bind phone page
 * and the notices after login.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

final class AccountRoutes {
    /** The web login page the oauth answer names (main and backup); a page with a login form. */
    static final String LOGIN_PAGE = "https://m.sdk-api.example/openapi/oauth-login.html";
    static final String LOGIN_PAGE_BACKUP = "https://lct-m.sdk-api.example/openapi/oauth-login.html";
    /** Where the login page sends the user's name once signed in; LoginWebFragment takes it over. */
    static final String CALLBACK = "https://m.sdk-api.example/openapi/oauth-callback.html";
    static final String BIND_PAGE = "https://m.sdk-api.example/openapi/bind-phone.html";
    static final String JIGSAW = "https://m.sdk-api.example/captcha/jigsaw.html";
    static final String CLICK = "https://api.sdk-vendor.example/captcha/click.html";
    static final String SM_PAGE = "https://m.sdk-api.example/captcha/sm.html";
    /** The prefix of the settings that hold what the stand-in issued (captcha ids, SMS codes). */
    static final String ISSUED = "issued.";

    private AccountRoutes() {
    }

    static void register() {
        // The notice before login; true: one with agree / decline buttons.
        StubServer.settings.put("login.notice", false);
        // The one-key (carrier) login switch.
        StubServer.settings.put("login.one_key", false);
        // The check the login page's callback asks for before it signs the user in: 0 none, 2 jigsaw,
        // 3 click, 4 web, 5 blocked account, 1 (any other) SMS.
        StubServer.settings.put("login.verify", 0);
        // On: the oauth answers send the user out of the game (code 10225, the exit popup) instead.
        StubServer.settings.put("oauth.exit", false);
        // The bind phone page offered to users without a bound phone: "", "optional", "required".
        StubServer.settings.put("bind.phone", "");
        // The notices after login (a JSONArray of {id, title, content}), and their reminder switch.
        StubServer.settings.put("notices", new JSONArray());
        StubServer.settings.put("notices.reminder", 0);

        InitRoutes.LABELS.put("sdk_login_window", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                if (!StubServer.flag("login.notice")) {
                    return StubServer.ok(null);
                }
                return StubServer.ok(StubServer.obj("title", "Login notice",
                        "content", "Please read the notice before you log in.",
                        "read", "I have read the notice.",
                        "btn_ok", StubServer.obj("name", "Agree", "func", "ok"),
                        "btn_cancel", StubServer.obj("name", "Decline", "func", "cancel")));
            }
        });
        InitRoutes.LABELS.put("sdk_third_login_swith", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("func_switch", InitRoutes.on("login.one_key")));
            }
        });
        InitRoutes.LABELS.put("sdk_captcha_captcha", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("tips", "Prove you are not a robot"));
            }
        });
        InitRoutes.LABELS.put("sdk_captcha_sms", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("tips", "Verify with your phone to go on"));
            }
        });

        // No signed-in user for the state: the user logs in on the web page, which lists the names
        // that logged in on this device before.
        InitRoutes.oauthWithoutUser = new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String query = "?usernames=" + java.net.URLEncoder.encode(call.param("usernames", ""), "UTF-8");
                return StubServer.envelope(607, "Please log in", StubServer.obj(
                        "login_url", LOGIN_PAGE + query, "login_url_backup", LOGIN_PAGE_BACKUP + query,
                        "login_url_phone", LOGIN_PAGE + query + "&phone=1",
                        "login_url_backup_phone", LOGIN_PAGE_BACKUP + query + "&phone=1"));
            }
        };
        // Oauth of the person pages: the user of the state.
        StubServer.route("m.gameapi.example/openapiv2/oauth.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject user = InitRoutes.session(call);
                return user == null ? StubServer.fail(10230, "Please log in again")
                        : oauth(user.put("state", call.param("state", "")));
            }
        });
        StubServer.route("/openapi/oauth-login.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return "<html><body><p>Recent: " + call.param("usernames", "") + "</p>"
                        + "<form action=\"" + CALLBACK + "\" method=\"get\">"
                        + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                        + "<button type=\"submit\">Log in</button></form></body></html>";
            }
        });
        // The login page's callback: the user who signed in on it (with "phone" when signed in with
        // a phone number), once the check the setting "login.verify" asks for has passed.
        StubServer.route("/openapi/oauth-callback.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String name = call.param("username", "");
                if (name.isEmpty()) {
                    return StubServer.fail(10230, "Wrong user name or password");
                }
                int type = InitRoutes.number("login.verify");
                if (type != 0 && !passed(call.param("captcha", ""))) {
                    return verify(type, name);
                }
                return oauth(signIn(name, call.param("phone", "")));
            }
        });
        // Oauth by refresh token (game box, one-key login): the user the setting "refresh.<token>"
        // holds.
        StubServer.route("/openapiv2/oauth-getinfobyrefresh.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                Object user = StubServer.settings.get("refresh." + call.param("refresh_token", ""));
                if (!(user instanceof JSONObject)) {
                    return StubServer.fail(10230, "The login has expired, please log in again");
                }
                JSONObject u = (JSONObject) user;
                return oauth(signIn(u.getString("username"), u.optString("phone")));
            }
        });
        StubServer.route("/openapiv2/oauth-out.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                StubServer.settings.remove(InitRoutes.SESSION + call.param("state", ""));
                return StubServer.ok(null);
            }
        });

        // Jigsaw captcha: a background (the top third of a three times higher image) and a piece.
        StubServer.route("/captcha/jigsaw.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String id = issue("jigsaw", "");
                return StubServer.envelope(100, "success", StubServer.obj("captchaId", id,
                        "img", png(544, 306 * 3, new Color(0x88AACC)), "img2", png(60, 306, new Color(0xFFCC66))));
            }
        });
        // Web captcha page: the page reports to SmJsInterface.onSuccess({"pass":true,"rid":..}).
        StubServer.route("/captcha/sm.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return "<html><body><button onclick=\"SmJsInterface.onSuccess('{&quot;pass&quot;:true,"
                        + "&quot;rid&quot;:&quot;sm-1&quot;}')\">Verify</button></body></html>";
            }
        });
        StubServer.route("/captcha/jigsaw-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return check(call, "jigsaw");
            }
        });
        // Click captcha: the characters to tap in order.
        StubServer.route("/captcha/click.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String id = issue("click", "");
                return StubServer.envelope(100, "success", StubServer.obj("captchaId", id,
                        "img", png(544, 306, new Color(0xCCDDEE)), "text", "A B C D"));
            }
        });
        StubServer.route("/captcha/click-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject v = new JSONObject(call.param("v", "{}"));
                if (v.optJSONArray("c") == null || v.getJSONArray("c").length() != 4) {
                    return StubServer.fail(101, "Tap the four characters");
                }
                return check(call, "click");
            }
        });
        // SMS check: a phone number (encoded as the key "TiXOU" followed by it) gets an image code;
        // that code sends an SMS code; the SMS code verifies the phone.
        StubServer.route("/openapiv2/oauth-captcha.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                if (call.params.containsKey("phone") && phone(call).length() != 11) {
                    return StubServer.envelope(10211, "Wrong phone number", StubServer.obj("config",
                            StubServer.obj("content", "This phone number cannot be used.",
                                    "buttons", new JSONArray().put(StubServer.obj("name", "OK")))));
                }
                String code = String.valueOf(1000 + (int) (Math.random() * 9000));
                String id = issue("image", code);
                return StubServer.ok(StubServer.obj("captcha_id", id, "image", png(96, 44, new Color(0xEEEEEE))));
            }
        });
        StubServer.route("/openapiv2/oauth-smPhoneSms.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String phone = phone(call);
                if (phone.length() != 11) {
                    return StubServer.fail(10211, "Wrong phone number");
                }
                Object code = StubServer.settings.get(ISSUED + call.param("captcha_id", ""));
                if (code == null || !code.equals(call.param("captcha_code", ""))) {
                    return StubServer.fail(10212, "Wrong picture code");
                }
                StubServer.settings.put(ISSUED + "sms." + phone, String.valueOf(100000 + (int) (Math.random() * 900000)));
                return StubServer.ok(null);
            }
        });
        StubServer.route("/openapiv2/oauth-doPhoneValidate.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String phone = phone(call);
                Object code = StubServer.settings.get(ISSUED + "sms." + phone);
                if (code == null || !code.equals(call.param("sms_code", ""))) {
                    return StubServer.fail(10213, "Wrong SMS code");
                }
                StubServer.settings.put(ISSUED + "token.sms-" + phone, "sms");
                return StubServer.envelope(200, "Phone verified", null);
            }
        });

        // One-key login page labels: the two other ways to log in and the privacy links.
        StubServer.route("/openapiv2/oauth-oneKeyEnter.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj(
                        "buttons", new JSONArray()
                                .put(StubServer.obj("name", "Account login", "url", LOGIN_PAGE))
                                .put(StubServer.obj("name", "Phone login", "url", LOGIN_PAGE + "?phone=1")),
                        "agreement_checked", 0,
                        "privacies", new JSONArray().put(StubServer.obj("name", "User agreement",
                                "url", "https://m.sdk-api.example/openapi/agreement.html")),
                        "pre_protocol", "I have read and agree to "));
            }
        });
        StubServer.route("/openapi/bind-phone.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return "<html><body><form><input name=\"phone\"/><input name=\"code\"/>"
                        + "<button onclick=\"bindPhoneCallback.onResult(1, 'Bound')\">Bind</button>"
                        + "</form></body></html>";
            }
        });

        StubServer.route("/openapiv2/complaint-noticeList.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                JSONArray notices = (JSONArray) StubServer.settings.get("notices");
                if (notices.length() == 0) {
                    return StubServer.ok(null);
                }
                int reminder = InitRoutes.number("notices.reminder");
                return StubServer.ok(StubServer.obj("config", StubServer.obj("dark_mode", 0,
                        "frequency", StubServer.obj("switch", reminder, "text", "Don't show again today",
                                "expire", System.currentTimeMillis() / 1000 + 86400)),
                        "list", notices));
            }
        });
        StubServer.route("/openapiv2/complaint-closeNoticeList.html", StubServer.OK);
    }

    /**
     * Signs the user in: a login state that names the user, kept as a session. A phone given marks
     * the user's phone as bound.
     */
    static JSONObject signIn(String name, String phone) throws Exception {
        String uid = String.valueOf(10000 + (name.hashCode() & 0x7fffffff) % 90000);
        String state = "state-" + uid;
        JSONObject user = StubServer.obj("uid", uid, "username", name, "nick", "Nick " + name,
                "account_type", "4399", "greeting", "Welcome back, " + name,
                "access_token", "token-" + uid, "adult", true,
                "phone_bound", phone.isEmpty() ? 0 : 1,
                "bindedphone", phone.isEmpty() ? "" : phone.substring(0, 3) + "****" + phone.substring(7));
        StubServer.settings.put(InitRoutes.SESSION + state, user);
        return new JSONObject(user.toString()).put("state", state);
    }

    /**
     * An oauth answer with the user; a user without a bound phone is sent to the bind phone page
     * when the setting "bind.phone" offers it.
     */
    static String oauth(JSONObject user) throws Exception {
        if (StubServer.flag("oauth.exit")) {
            return StubServer.envelope(10225, "Exit the game", StubServer.obj("type", 3, "config", StubServer.obj(
                    "content", user.optString("username") + " may not play now.",
                    "buttons", new JSONArray().put(StubServer.obj("name", "Exit", "func", "exit_popup")))));
        }
        JSONObject answer = new JSONObject(StubServer.ok(user));
        String bind = String.valueOf(StubServer.settings.get("bind.phone"));
        if (!bind.isEmpty() && user.optInt("phone_bound") != 1) {
            JSONObject event = StubServer.obj("type", "redirect", "title", "Bind your phone",
                    "url", StubServer.obj("type", "phone", "value", BIND_PAGE + "#/bind"));
            if ("optional".equals(bind)) {
                event.put("btn_skip", StubServer.obj("name", "Skip"));
            }
            answer.put("connects", StubServer.obj("event", event));
        }
        return answer.toString();
    }

    /** The check to pass before the login: 101 with what to show, or 104 for a blocked account. */
    static String verify(int type, String name) {
        String url = type == 2 ? JIGSAW : type == 3 ? CLICK : type == 4 ? SM_PAGE : "";
        JSONObject result = StubServer.obj("type", type, "captcha_url", url, "ab_id", "ab-" + name,
                "config", type == 5
                        ? StubServer.obj("title", "This account is blocked",
                        "btn_ok", StubServer.obj("name", "OK", "func", "exit_popup"))
                        : StubServer.obj("title", "Security check"));
        return type == 5 ? StubServer.envelope(104, "This account is blocked", result)
                : StubServer.envelope(101, "Please verify", result);
    }

    /** Whether the "captcha" the SDK sends carries a token the stand-in issued for a passed check. */
    static boolean passed(String captcha) throws Exception {
        if (captcha.isEmpty()) {
            return false;
        }
        JSONObject value = new JSONObject(captcha);
        if ("2".equals(value.optString("type"))) {
            return "true".equals(value.optString("pass")) && !value.optString("rid").isEmpty();
        }
        String token = "1".equals(value.optString("type"))
                ? "sms-" + value.optString("phone") : value.optString("v_token");
        return StubServer.settings.containsKey(ISSUED + "token." + token);
    }

    /** A captcha check: a token for a captcha id the stand-in issued, once. */
    static String check(StubServer.Call call, String kind) {
        String id = call.param("captchaId", "");
        if (!kind.equals(StubServer.settings.remove(ISSUED + id)) || call.param("v", "").isEmpty()) {
            return StubServer.fail(101, "Verification failed");
        }
        String token = "token-" + id;
        StubServer.settings.put(ISSUED + "token." + token, kind);
        return StubServer.envelope(100, "success", StubServer.obj("token", token));
    }

    /** Keeps what was issued under a new id (for a captcha image: its code, else its kind). */
    static String issue(String kind, String code) {
        String id = kind + "-" + System.nanoTime();
        StubServer.settings.put(ISSUED + id, code.isEmpty() ? kind : code);
        StubServer.settings.put(ISSUED + kind, id);
        return id;
    }

    /** The phone of an SMS request, sent as base64 of the key "TiXOU" followed by the number. */
    static String phone(StubServer.Call call) {
        String raw = new String(Base64.getDecoder().decode(call.param("phone", "")), StandardCharsets.UTF_8);
        return raw.startsWith("TiXOU") ? raw.substring(5) : "";
    }

    /** A plain image in one colour, as base64 PNG. */
    static String png(int w, int h, Color color) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
