/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 * Anti-addiction, real name and face verification: the fcm and health conf sections, the identity
 * check (flex-index) and its pages, the adult check, the play-time heartbeat (signed with the
 * conf's fcm secret), the real-name form's labels and submit, and the face verification paths.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

final class AgaRoutes {
    /** The face verification results uploaded, by order number: "fv.result.<orderNo>" = 1 or 0. */
    private static final String FV_RESULT = "fv.result.";

    static final String PHONE_PAGE = "https://m.api.example/auth/phone.html";
    static final String IDCARD_PAGE = "https://m.api.example/auth/idcard.html";

    private AgaRoutes() {
    }

    static void register() {
        // The secret the heartbeat answers are signed with, as the conf gives it to the SDK.
        StubServer.settings.put("fcm.secret", "stand-in-fcm-secret");
        StubServer.settings.put("fcm.interval", 60);
        // Whether the identity check asks anything of a user whose real name is not accepted
        // (off: a plain game, also at login), its steps ("idcard", "phone" or "phone,idcard") and
        // its optional buttons.
        StubServer.settings.put("auth.required", false);
        StubServer.settings.put("auth.steps", "idcard");
        StubServer.settings.put("auth.skip", true);
        StubServer.settings.put("auth.close", true);
        // The popups the next heartbeats carry (a JSONArray of pop_config entries, a JSONObject of
        // other_popups), its code (0: 201 with popups, else 200) and its sign ("ok", "none", "bad").
        StubServer.settings.put("aga.popups", new JSONArray());
        StubServer.settings.put("aga.other_popups", new JSONObject());
        StubServer.settings.put("aga.code", 0);
        StubServer.settings.put("aga.sign", "ok");
        // Seconds of play before going offline (0: no limit): the heartbeat answers 202 with a countdown.
        StubServer.settings.put("aga.offline", 0);

        InitRoutes.CONF.put("fcm", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("ptid", "1", "do_logout", 0,
                        "secret", StubServer.settings.get("fcm.secret"),
                        "default_interval", InitRoutes.number("fcm.interval"),
                        "underage_retry_interval", 2, "underage_retry_times", 0);
            }
        });
        InitRoutes.CONF.put("health", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("url", "", "fail_times", 1, "config", StubServer.obj(
                        "title", "Play time check failed",
                        "content", "The play time service cannot be reached.",
                        "buttons", new JSONArray().put(StubServer.obj("name", "Quit game", "func", "kill_process"))
                                .put(StubServer.obj("name", "Retry", "func", "retry"))));
            }
        });

        // Identity check: passed (1) when not required or once the user's real name was
        // accepted, else the dialog config with its steps.
        StubServer.route("/openapiv2/flex-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject user = InitRoutes.session(call);
                if (user == null) {
                    return StubServer.fail(607, "Please log in");
                }
                if (!StubServer.flag("auth.required") || user.optInt("validateState") == 1) {
                    return StubServer.ok(StubServer.obj("status", 1));
                }
                JSONArray urls = new JSONArray();
                for (String step : String.valueOf(StubServer.settings.get("auth.steps")).split(",")) {
                    urls.put(StubServer.obj("type", step, "value", "phone".equals(step) ? PHONE_PAGE : IDCARD_PAGE));
                }
                JSONObject config = StubServer.obj("title", "Identity check",
                        "content", "Please verify your identity to go on playing.",
                        "tips", "Your data is only used for the identity check.",
                        "buttons", new JSONArray().put(StubServer.obj("name", "Verify now", "func", "verify", "url", urls)));
                if (StubServer.flag("auth.skip")) {
                    config.put("btn_skip", StubServer.obj("name", "Later", "func", "skip"));
                }
                if (StubServer.flag("auth.close")) {
                    config.put("btn_x", StubServer.obj("name", "Close", "func", "close"));
                }
                return StubServer.ok(StubServer.obj("status", 0, "config", config));
            }
        });
        StubServer.route("/auth/phone.html", page("Bind a phone number"));
        StubServer.route("/auth/idcard.html", page("Real-name registration"));

        // Adult check: code 200 for a user the platform knows as adult (the session's "adult",
        // set by an accepted real name of age).
        StubServer.route("/openapiv2/oauth-isAdult.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                JSONObject user = InitRoutes.session(call);
                return user != null && user.optBoolean("adult") ? StubServer.ok(null) : StubServer.fail(201, "Not an adult");
            }
        });

        // Play-time heartbeat (a GET; also the duration report), for the signed-in user of its uid
        // and access token. The answer is signed as the SDK checks it: md5 of the body without its
        // "sign" pair, followed by "{<fcm secret>}".
        StubServer.route("apps.game-platform.example/online/heartbeat", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject user = heartbeatUser(call.param("uid", ""), call.param("access_token", ""));
                String body;
                if (user == null) {
                    body = StubServer.fail(401, "Not logged in");
                } else {
                    JSONArray popups = (JSONArray) StubServer.settings.get("aga.popups");
                    int code = InitRoutes.number("aga.code");
                    if (code == 0) {
                        code = popups.length() > 0 ? 201 : 200;
                    }
                    int verified = user.optInt("validateState") == 1 ? 1 : 0;
                    JSONObject result = StubServer.obj("token", "heartbeat-" + user.optString("uid"),
                            "verify_status", verified, "idcard_status", verified);
                    if (popups.length() > 0) {
                        result.put("pop_config", popups).put("other_popups", StubServer.settings.get("aga.other_popups"));
                    }
                    int offline = InitRoutes.number("aga.offline");
                    if (offline > 0) {
                        code = 202;
                        JSONArray countdown = new JSONArray();
                        for (int moment : new int[]{60, 30}) {
                            countdown.put(StubServer.obj("type", 2, "moment", moment, "content", "Offline in " + moment + " s."));
                        }
                        result.put("time_remaining", offline - Math.max(0, Integer.parseInt(call.param("duration", "0"))))
                                .put("countdown", countdown).put("offline", StubServer.obj("type", 1, "content", "Play time is over.",
                                        "buttons", new JSONArray().put(StubServer.obj("name", "Quit game", "func", "kill_process"))));
                    }
                    body = StubServer.envelope(code, "success", result);
                }
                String sign = String.valueOf(StubServer.settings.get("aga.sign"));
                if ("none".equals(sign)) {
                    return body;
                }
                String md5 = md5(body + "{" + StubServer.settings.get("fcm.secret") + "}");
                return "{\"sign\":\"" + ("bad".equals(sign) ? md5(body) : md5) + "\"," + body.substring(1);
            }
        });

        // The real-name form's labels (label-index, by key).
        InitRoutes.LABELS.put("sdk_smrz_window_v2", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("title", "Real-name registration",
                        "label_name", "Name", "label_idcard", "ID number",
                        "input_name_placeholder", "Your real name",
                        "input_idcard_placeholder", "Your ID card number",
                        "tips", "Play time of players under 18 is limited.",
                        "close_button", StubServer.obj("name", "Close", "func", "close", "url", "close"),
                        "buttons", new JSONArray().put(StubServer.obj("name", "Submit", "func", "submit"))));
            }
        });
        InitRoutes.LABELS.put("sdk_smrz_window_ok", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("title", "Under 18",
                        "under_age_tip", "Players under 18 may only play at set hours.",
                        "btn_ok", StubServer.obj("name", "Submit anyway", "func", "retry"),
                        "btn_cancel", StubServer.obj("name", "Change", "func", "cancel")));
            }
        });

        // Real-name submit: accepted when the ID number is well formed (its check digit holds);
        // the verdict is kept for the user, so the user's oauth and the adult check read it.
        StubServer.route("/openapiv2/oauth-realname.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject user = InitRoutes.session(call);
                if (user == null) {
                    return StubServer.fail(607, "Please log in");
                }
                String name = decode(call.param("real_name", ""), "zExv8");
                String id = decode(call.param("id_serial", ""), "UPaGq");
                boolean accepted = !name.isEmpty() && validId(id);
                JSONObject info = StubServer.obj("idcard_state", accepted ? 1 : 0, "id_checked_real", accepted,
                        "idcard_editable", !accepted, "validateState", accepted ? 1 : 0);
                for (String key : new String[]{"idcard_state", "id_checked_real", "idcard_editable", "validateState"}) {
                    user.put(key, info.get(key));
                }
                StubServer.settings.put(InitRoutes.SESSION + call.param("state", ""), user.put("adult", accepted && adult(id)));
                return accepted ? StubServer.ok(StubServer.obj("id_info", info))
                        : StubServer.fail(10001, "The name and ID number do not match");
            }
        });

        // The signed-in user's refresh (UserProvider.refresh, after the real-name page): the
        // session's user, with what the platform now holds of the real name.
        StubServer.route("m.api.example/openapiv2/oauth.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject user = InitRoutes.session(call);
                return user == null ? StubServer.fail(607, "Please log in")
                        : StubServer.ok(user.put("state", call.param("state", "")));
            }
        });

        // Face verification status texts, by key (maintain, success, fail, limit).
        StubServer.route("/openapiv2/faceDetect-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String key = call.param("key", "");
                String title = "success".equals(key) ? "Face verification passed"
                        : "fail".equals(key) ? "Face verification failed"
                        : "limit".equals(key) ? "Face verification needed" : "Face verification under maintenance";
                String func = "maintain".equals(key) ? "exit_game" : "fv_exit_popup";
                return StubServer.ok(StubServer.obj("title", title,
                        "content", "Scene: " + call.param("type", ""),
                        "icon", "limit".equals(key) ? "face_detect" : "face_detect_" + key,
                        "buttons", new JSONArray().put(StubServer.obj("name", "OK", "func", func))));
            }
        });

        // Face verification order: 201 once the order passed, else the face SDK's arguments.
        StubServer.route("/facedetector/index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String order = call.param("orderNo", "");
                if ("1".equals(String.valueOf(StubServer.settings.get(FV_RESULT + order)))) {
                    return StubServer.envelope(201, "Already verified", StubServer.obj("isSuccess", 1));
                }
                return StubServer.ok(StubServer.obj("faceId", "face-" + order, "agreementNo", order,
                        "openApiAppId", call.param("appid", ""), "openApiAppVersion", "1.0.0",
                        "openApiNonce", call.param("time", ""), "openApiUserId", call.param("uid", ""),
                        "openApiSign", md5(order + call.param("time", "")), "verifyMode", "GRADE",
                        "keyLicence", "stand-in"));
            }
        });
        // Face verification result upload: 201 (created) records a pass; a failure is only kept.
        StubServer.route("/facedetector/index-result.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String passed = call.param("isSuccess", "0");
                StubServer.settings.put(FV_RESULT + call.param("orderNo", ""), passed);
                return "1".equals(passed) ? StubServer.envelope(201, "Created", null)
                        : StubServer.envelope(200, "Recorded: " + call.param("error_desc", ""), null);
            }
        });
        // Face verification query of an order ("uid" carries the order number).
        StubServer.route("/facedetector/api-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String order = call.param("uid", "");
                Object passed = StubServer.settings.get(FV_RESULT + order);
                if (passed == null) {
                    return StubServer.fail(404, "No verification for this order");
                }
                boolean ok = "1".equals(passed);
                return StubServer.envelope(ok ? 201 : 200, "success", StubServer.obj("orderNo", order,
                        "isSuccess", ok ? 1 : 0, "desc", ok ? "Passed" : "Not passed"));
            }
        });
        // Face verification tracking; not read.
        StubServer.route("/facedetector/monitor.html", StubServer.OK);
    }

    /** A copy of the signed-in user of this uid and access token, or null. */
    private static JSONObject heartbeatUser(String uid, String token) {
        synchronized (StubServer.settings) {
            for (Map.Entry<String, Object> entry : StubServer.settings.entrySet()) {
                if (entry.getKey().startsWith(InitRoutes.SESSION) && entry.getValue() instanceof JSONObject) {
                    JSONObject user = (JSONObject) entry.getValue();
                    if (uid.equals(user.optString("uid")) && token.equals(user.optString("access_token"))) {
                        return InitRoutes.json(user.toString());
                    }
                }
            }
        }
        return null;
    }

    private static StubServer.Route page(final String title) {
        return new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return "<html><body><h1>" + title + "</h1></body></html>";
            }
        };
    }

    /** The SDK sends base64(key + value). */
    private static String decode(String value, String key) {
        try {
            String plain = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            return plain.startsWith(key) ? plain.substring(key.length()) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** An 18-character ID number whose last character is its check digit. */
    static boolean validId(String id) {
        if (!id.matches("[1-9]\\d{16}[0-9Xx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
    }

    private static boolean adult(String id) {
        try {
            Date born = new SimpleDateFormat("yyyyMMdd").parse(id.substring(6, 14));
            Calendar of18 = Calendar.getInstance();
            of18.setTime(born);
            of18.add(Calendar.YEAR, 18);
            return !of18.getTime().after(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    static String md5(String text) throws Exception {
        return InitRoutes.md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
