/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 * Start-up: config (conf-init, func-switch, conf), server check, version check, game protocol,
 * login agreement, labels, kick check, start-up ads, heartbeat, stats and crash reports.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class InitRoutes {
    /** The modules of func-switch, each on or off by the setting "switch.<module>". */
    static final String[] MODULES = {"statistics", "update", "maintain", "login", "protect", "assist",
            "gamebox", "pay", "operate", "dujia", "customer", "coupon", "fcm", "health", "fufei"};

    /** Sections of the conf answer by name; other Routes classes put theirs (a put replaces one). */
    static final Map<String, Section> CONF = new LinkedHashMap<>();

    /** Answers of label-index by its "key" parameter; other Routes classes put theirs. */
    static final Map<String, StubServer.Route> LABELS = new LinkedHashMap<>();

    /**
     * The signed-in users: the setting "session.<state>" holds the user (uid, username, nick ...)
     * whose login state that is. A sign-in puts one, as Game.initLoggedIn does for a saved user.
     */
    static final String SESSION = "session.";

    /**
     * Answer of the oauth paths for a state that names no signed-in user (no or a stale login);
     * the account routes put theirs.
     */
    static StubServer.Route oauthWithoutUser = new StubServer.Route() {
        @Override
        public String answer(StubServer.Call call) {
            return StubServer.fail(607, "Please log in");
        }
    };

    /** The heartbeat and action reports go here (conf statistics.collect_url). */
    static final String COLLECT_URL = "https://stats.sdk.example/playtime/collect.html";
    static final String MAINTAIN_URL = "https://m.4399api.com/maintain.html";

    interface Section {
        JSONObject answer(StubServer.Call call) throws Exception;
    }

    private InitRoutes() {
    }

    static void register() {
        for (String module : MODULES) {
            // A plain game: the update, maintenance, exclusive (activation) and paid modules and
            // the floating ball (assist) are off; a test turns one on.
            StubServer.settings.put("switch." + module,
                    !module.matches("update|maintain|dujia|fufei|assist"));
        }
        StubServer.settings.put("conf.error", false);
        StubServer.settings.put("lint.prompt", true);
        StubServer.settings.put("maintain.cancelable", false);
        StubServer.settings.put("login.single", false);
        // The game-box login the conf asks for: 0 none, 1 the box first when installed, 2 the box only.
        StubServer.settings.put("login.box", 0);
        // The login agreement in force; "" means none to agree to.
        StubServer.settings.put("login.protocol", "");
        StubServer.settings.put("pad.check", false);
        // The version code of the game's newest build on the platform; 0: none newer.
        StubServer.settings.put("game.version_code", 0);
        StubServer.settings.put("game_protocol.version", 1);
        StubServer.settings.put("abnormal", false);

        CONF.put("basic", new Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                JSONObject device = device(call);
                String gameKey = device.optString("GAME_KEY");
                return StubServer.obj("name", "Game " + gameKey, "package", device.optString("BID"),
                        "client_id", gameKey, "runtime", device.optString("RUNTIME"), "team", 0,
                        "body", "Game " + gameKey);
            }
        });
        CONF.put("statistics", new Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("collect_url", COLLECT_URL,
                        "click_url", "https://sdk-click1.4399api.com/c.jpg");
            }
        });
        CONF.put("update", new Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("switched", on("switch.update"), "auto_update", 0, "game_force", 0);
            }
        });
        CONF.put("maintain", new Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("state", on("switch.maintain"), "title", "Server maintenance",
                        "url", MAINTAIN_URL, "duration", 0, "cancelable", on("maintain.cancelable"));
            }
        });
        CONF.put("login", new Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("skip_login", 0, "auth_login", number("login.box") == 1 ? 1 : 0,
                        "only_auth_login", number("login.box") == 2 ? 1 : 0,
                        "single_login", on("login.single"), "is_show_age", 0,
                        "protocol", StubServer.settings.get("login.protocol"));
            }
        });
        CONF.put("protect", new Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("every_time", 0, "captcha_switch", 0, "captcha_type", 0);
            }
        });
        CONF.put("pad", new Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj("check_enabled", on("pad.check"));
            }
        });

        StubServer.route("/openapiv2/conf-init.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                JSONObject data = json(call.param("data", "{}"));
                if (StubServer.flag("conf.error")) {
                    return StubServer.fail(100, "Unknown game key: " + data.optString("GAME_KEY"));
                }
                // env_encrypt stays 0: the stand-in reads the plain "device" parameter.
                return StubServer.ok(StubServer.obj("env_encrypt", 0, "sdk_check", StubServer.obj(
                        "prompt_enabled", on("lint.prompt"),
                        "prompt_title", "SDK integration issues",
                        "prompt_message", "The SDK found these problems in the game's setup:",
                        "issues_url", "https://www.help-center.example/help/sdk_issues.html")));
            }
        });
        StubServer.route("/openapiv2/func-switch.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject switches = new JSONObject();
                for (String module : MODULES) {
                    switches.put(module, StubServer.obj("switch", on("switch." + module)));
                }
                return StubServer.ok(switches);
            }
        });
        StubServer.route("/openapiv2/conf.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject conf = new JSONObject();
                for (Map.Entry<String, Section> section : CONF.entrySet()) {
                    conf.put(section.getKey(), section.getValue().answer(call));
                }
                return StubServer.ok(conf);
            }
        });
        StubServer.route("/maintain.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return "<html><body><p>The game server is under maintenance.</p></body></html>";
            }
        });
        // ServerCheckLimiter: any answer is a reachable server.
        StubServer.route("/openapiv2/check.html", StubServer.OK);
        // Upgrade in the game box: 200 when the platform has a build newer than the one installed.
        StubServer.route("/openapiv2/check-version.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                int installed = Integer.parseInt(call.param("versioncode", "0"));
                return number("game.version_code") > installed
                        ? StubServer.ok(null) : StubServer.fail(10501, "No new version");
            }
        });
        // In-game upgrade (UpgradeChecker): the newest build ("upgrade.apk", its bytes) when its version
        // code ("game.version_code") is above the installed one; with a patch from the installed build
        // when the platform holds that build ("upgrade.base") and the md5 sent is its md5.
        StubServer.route("/openapiv2/upgrade-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                if (StubServer.flag("upgrade.error")) {
                    return StubServer.fail(500, "Upgrade service unavailable");
                }
                int installed = Integer.parseInt(call.param("versioncode", "0"));
                Object apk = StubServer.settings.get("upgrade.apk");
                if (number("game.version_code") <= installed || !(apk instanceof byte[])) {
                    return StubServer.fail(10501, "Up to date");
                }
                byte[] build = (byte[]) apk;
                String md5 = md5(build);
                StubServer.files.put("/upgrade/" + md5 + ".apk", build);
                JSONObject upgrade = StubServer.obj("title", "New version", "dateline", System.currentTimeMillis(),
                        "upgrade_msg", "Bug fixes and improvements.", "compel", on("upgrade.compel"),
                        "apk_version_name", "2." + number("game.version_code"),
                        "apk_version_code", number("game.version_code"),
                        "apk_md5", md5, "apk_size", size(build.length), "apk_size_byte", build.length,
                        "apk_url", "https://m.4399api.com/upgrade/" + md5 + ".apk",
                        "game_box_upgrade", on("upgrade.game_box"), "game_box_button_visibility", 1);
                Object base = StubServer.settings.get("upgrade.base");
                if (base instanceof byte[] && md5((byte[]) base).equals(call.param("md5", ""))) {
                    byte[] patch = xdelta3((byte[]) base, build);
                    String patchMd5 = md5(patch);
                    StubServer.files.put("/upgrade/" + patchMd5 + ".patch", patch);
                    upgrade.put("patch_version_name", "2." + number("game.version_code"))
                            .put("patch_md5", patchMd5).put("patch_size", size(patch.length))
                            .put("patch_size_byte", patch.length)
                            .put("patch_url", "https://m.4399api.com/upgrade/" + patchMd5 + ".patch");
                }
                return StubServer.ok(upgrade);
            }
        });
        StubServer.route("/openapiv2/gameProtocol-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                int version = number("game_protocol.version");
                if (Integer.parseInt(call.param("version", "0")) >= version) {
                    return StubServer.fail(160001, "No new game protocol");
                }
                return StubServer.ok(StubServer.obj("title", "Game user agreement",
                        "content", "Please read the game user agreement (version " + version + ").",
                        "version", version,
                        "buttons", buttons("Decline", null, "Accept", null),
                        "reject", StubServer.obj("content", "You must accept the agreement to play.",
                                "buttons", buttons("Quit game", null, "Read again", null))));
            }
        });
        StubServer.route("/openapiv2/gameProtocol-agree.html", StubServer.OK);
        // Login agreement: the dialog comes when the protocol the user agreed to is not the one in force.
        StubServer.route("/openapiv2/protocol-notice.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String protocol = String.valueOf(StubServer.settings.get("login.protocol"));
                if (protocol.equals(call.param("protocol", ""))) {
                    return StubServer.ok(null);
                }
                return StubServer.ok(StubServer.obj("title", "User agreement",
                        "content", "Please read the user agreement (" + protocol + ").",
                        "read", "I have read the user agreement.",
                        "buttons", buttons("Disagree", "cancel", "Agree", "ok")));
            }
        });
        StubServer.route("/openapiv2/protocol-agree.html", StubServer.OK);
        LABELS.put("sdk_login_popup", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("title", "Login required",
                        "content", "Please log in to go on playing.",
                        "buttons", new JSONArray().put(StubServer.obj("name", "Log in", "func", "login"))));
            }
        });
        StubServer.route("/openapiv2/label-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String key = call.param("key", "");
                StubServer.Route label = LABELS.get(key);
                return label != null ? label.answer(call) : StubServer.fail(404, "Unknown label: " + key);
            }
        });
        // Oauth of a login state: the user it belongs to (the saved user at start-up, AccountWebLogin).
        StubServer.route("m.4399api.com/openapiv2/oauth.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject user = session(call);
                return user == null ? oauthWithoutUser.answer(call)
                        : StubServer.ok(user.put("state", call.param("state", "")));
            }
        });
        // After the oauth the login checks the user's age: the session's user.
        StubServer.route("/openapiv2/oauth-isAdult.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                JSONObject user = session(call);
                return user != null && user.optBoolean("adult") ? StubServer.ok(null) : StubServer.fail(201, "Not an adult");
            }
        });
        // Anti-addiction heartbeat (GET, by uid and access token): an adult whose identity is checked plays on.
        StubServer.route("apps.game-platform.example/online/heartbeat", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                String uid = call.param("uid", ""), token = call.param("access_token", "");
                synchronized (StubServer.settings) {
                    for (Map.Entry<String, Object> entry : StubServer.settings.entrySet()) {
                        Object user = entry.getValue();
                        if (entry.getKey().startsWith(SESSION) && user instanceof JSONObject
                                && uid.equals(((JSONObject) user).optString("uid"))
                                && token.equals(((JSONObject) user).optString("access_token"))) {
                            boolean adult = ((JSONObject) user).optBoolean("adult");
                            return StubServer.ok(StubServer.obj("token", "heartbeat-" + uid, "interval", 60,
                                    "verify_status", adult ? 1 : 0, "idcard_status", adult ? 1 : 0));
                        }
                    }
                }
                return StubServer.fail(401, "Not logged in");
            }
        });
        // Kick check: code 105 tells the user the account is used elsewhere.
        StubServer.route("/openapiv2/oauth-abnormalCheck.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                if (!StubServer.flag("abnormal")) {
                    return StubServer.ok(null);
                }
                return StubServer.envelope(105, "Abnormal login", StubServer.obj(
                        "content", "Your account has logged in on another device.", "btn_ok", "OK", "time", 30));
            }
        });
        // Start-up ads: a test may put a JSONArray of ads under "startup_ads".
        StubServer.route("/openapiv2/startupAd-index.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                Object ads = StubServer.settings.get("startup_ads");
                return StubServer.ok(ads instanceof JSONArray ? ads : new JSONArray());
            }
        });
        StubServer.route("stats.sdk.example/playtime/collect.html", StubServer.OK);
        // Event and click beacons (sdk-click1.4399api.com, stats.example, stats.sdk.example); not read.
        StubServer.route("/c.jpg", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return "";
            }
        });
        // Error, stats and crash reports; only the HTTP status is read.
        StubServer.route("/openapiv2/report-index.html", StubServer.OK);
    }

    /** A copy of the signed-in user whose login state the call carries, or null. */
    static JSONObject session(StubServer.Call call) {
        Object user = StubServer.settings.get(SESSION + call.param("state", ""));
        return user instanceof JSONObject ? json(user.toString()) : null;
    }

    /** The device description of the base parameters ("device"), or of conf-init ("data"). */
    static JSONObject device(StubServer.Call call) {
        return json(call.param("device", call.param("data", "{}")));
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String size(long bytes) {
        return String.format(Locale.US, "%.1fM", bytes / 1048576f);
    }

    /** A VCDIFF patch from one build to another, made by Debian's xdelta3 as the platform makes them. */
    static byte[] xdelta3(byte[] from, byte[] to) throws Exception {
        File dir = Files.createTempDirectory("upgrade").toFile();
        File source = new File(dir, "from.apk"), target = new File(dir, "to.apk"), patch = new File(dir, "to.patch");
        Files.write(source.toPath(), from);
        Files.write(target.toPath(), to);
        Process xdelta3 = new ProcessBuilder("xdelta3", "-e", "-f", "-s", source.getPath(), target.getPath(), patch.getPath())
                .inheritIO().start();
        if (xdelta3.waitFor() != 0) {
            throw new IllegalStateException("xdelta3 failed");
        }
        byte[] out = Files.readAllBytes(patch.toPath());
        for (File f : new File[]{source, target, patch, dir}) {
            f.delete();
        }
        return out;
    }

    static int on(String setting) {
        return StubServer.flag(setting) ? 1 : 0;
    }

    static int number(String setting) {
        Object v = StubServer.settings.get(setting);
        return v == null ? 0 : Integer.parseInt(String.valueOf(v));
    }

    /** Two dialog buttons, each with a name and, where given, a func. */
    static JSONArray buttons(String first, String firstFunc, String second, String secondFunc) {
        return new JSONArray()
                .put(firstFunc == null ? StubServer.obj("name", first) : StubServer.obj("name", first, "func", firstFunc))
                .put(secondFunc == null ? StubServer.obj("name", second) : StubServer.obj("name", second, "func", secondFunc));
    }
}
