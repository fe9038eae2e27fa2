/*
 * Part of the stand-in for the game platform's API server (see StubServer): the paths of one area.
 * Game services: achievements, charts (ranking), friendships, cloud archive, and the exclusive
 * channel's activation (a licence check: it always refuses).
 *
 * The achievement, ranking and archive requests carry a signed body: the AES key and IV encrypted
 * with the game's RSA public key ("es", "eiv") and the JSON encrypted with them ("data"). The
 * matching private key is the test's, handed over as the setting "service.private_key"
 * (a java.security.PrivateKey). Archive answers are encrypted with the request's own key and IV
 * and signed (MD5withRSA) with that private key.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a test's fake game-service state in static maps and answers the platform routes from those
 * maps and from StubServer.settings. register() empties the maps, seeds the settings the routes
 * read, wraps any earlier InitRoutes "operate" and "login" sections so their answers gain
 * activation_check and a default user_domain, and then installs the routes, so it has to run
 * before any request. Achievement, chart and archive routes first decrypt the request through
 * signed(), which needs service.private_key. Archive answers go back through Signed.answer, using
 * the request's own key and IV. Friend routes track follows per "state" parameter, while users,
 * followers and the blacklist come from the settings.
 */
final class ServiceRoutes {
    /** Achievement steps of each role, by "gamekey/uid/server/role", then by achievement id. */
    private static final Map<String, Map<String, int[]>> ROLES = new LinkedHashMap<>();
    /** Scores of each chart, by ranking id, then by role id: {role_name, server, score}. */
    private static final Map<String, Map<String, String[]>> SCORES = new LinkedHashMap<>();
    /** Archives of each player, by "gamekey/uid", then by index: {title, data, updateTime}. */
    private static final Map<String, Map<Integer, String[]>> ARCHIVES = new LinkedHashMap<>();
    /** The platform users each player (by state) follows. */
    private static final Map<String, Set<String>> FOLLOWING = new LinkedHashMap<>();
    private static final int FOLLOWER_PAGE_SIZE = 20;

    private ServiceRoutes() {
    }

    static void register() {
        synchronized (ROLES) {
            ROLES.clear();
            SCORES.clear();
            ARCHIVES.clear();
            FOLLOWING.clear();
        }
        // The game's achievements: {id, name, target step, hidden}.
        StubServer.settings.put("achievements", new JSONArray()
                .put(StubServer.obj("id", "first_win", "name", "First win", "target", 1, "hide", 0))
                .put(StubServer.obj("id", "collector", "name", "Collector", "target", 10, "hide", 0))
                .put(StubServer.obj("id", "secret", "name", "Secret room", "target", 1, "hide", 1)));
        // The game's charts: {id, name, order} ("desc": the highest score ranks first).
        StubServer.settings.put("charts", new JSONArray()
                .put(StubServer.obj("id", "1", "name", "High score", "order", "desc"))
                .put(StubServer.obj("id", "2", "name", "Fastest run", "order", "asc")));
        // Platform users by uid; the ones who follow the player; the player's blacklist.
        StubServer.settings.put("friends.users", StubServer.obj(
                "1001", "Alice", "1002", "Bob", "1003", "Carol", "1004", "Dave"));
        StubServer.settings.put("friends.followers", new JSONArray().put("1001").put("1002"));
        StubServer.settings.put("friends.black", new JSONArray().put("1004"));
        // The exclusive channel's activation: mode 2 asks for a CD key, any other mode is the
        // plain check. operate.activation_check is the switch of the whole gate.
        StubServer.settings.put("activation.check", false);
        StubServer.settings.put("activation.mode", 1);

        final InitRoutes.Section operate = InitRoutes.CONF.get("operate");
        InitRoutes.CONF.put("operate", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                JSONObject section = operate != null ? operate.answer(call) : new JSONObject();
                return section.put("activation_check", InitRoutes.on("activation.check"));
            }
        });
        // The platform user's avatar host as the game services hand it out (GameChart/Friendship.getPtUser).
        final InitRoutes.Section login = InitRoutes.CONF.get("login");
        InitRoutes.CONF.put("login", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) throws Exception {
                JSONObject section = login != null ? login.answer(call) : new JSONObject();
                if (!section.has("user_domain")) {
                    section.put("user_domain", StubServer.obj("s", "http://avatar.game-platform.example",
                            "r", "https://avatar.game-platform.example"));
                }
                return section;
            }
        });
        InitRoutes.CONF.put("dujia", new InitRoutes.Section() {
            @Override
            public JSONObject answer(StubServer.Call call) {
                return StubServer.obj(
                        "gift", new JSONArray().put(StubServer.obj("gift_id", "301", "type", 0,
                                "gift_url", "https://www.help-center.example/gift/301.html")),
                        "activity", new JSONArray().put(StubServer.obj("activity_id", "201", "type", 0,
                                "activity_url", "https://www.help-center.example/activity/201.html")),
                        "activate", StubServer.obj("mode", InitRoutes.number("activation.mode"), "kb_switch", 0,
                                "popup", StubServer.obj("title", "Activate the game",
                                        "btn_ok", StubServer.obj("name", "Open the game box")),
                                "popup_inside", StubServer.obj("code_label", "Activation code",
                                        "tips", "Enter the activation code of your account.",
                                        "btn_4399game", StubServer.obj("name", "Get a code", "func", "game",
                                                "url", "https://www.help-center.example/activation.html"),
                                        "btn_ok", StubServer.obj("name", "Activate", "func", "ok"))),
                        "switched", StubServer.obj("gift", 1, "activity", 1, "circle", 1, "update", 1, "active", 1));
            }
        });

        registerAchievements();
        registerCharts();
        registerFriends();
        registerArchive();
        registerActivation();
    }

    private static void registerAchievements() {
        StubServer.route("archive.4399api.com/achievement/initialize", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject data = signed(call).json;
                synchronized (ROLES) {
                    if (!ROLES.containsKey(roleKey(data))) {
                        ROLES.put(roleKey(data), new LinkedHashMap<String, int[]>());
                    }
                }
                return StubServer.ok(null);
            }
        });
        StubServer.route("archive.4399api.com/achievement/list", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject data = signed(call).json;
                JSONArray list = new JSONArray();
                synchronized (ROLES) {
                    // Without a role (the game's achievements) the entries carry no progress.
                    Map<String, int[]> steps = ROLES.get(roleKey(data));
                    JSONArray all = (JSONArray) StubServer.settings.get("achievements");
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject a = all.getJSONObject(i);
                        JSONObject item = StubServer.obj("achievement_id", a.getString("id"),
                                "achievement_name", a.getString("name"), "is_hide", a.getInt("hide"),
                                "target_step", a.getInt("target"),
                                "achievement_rarity", rarity(a.getString("id")));
                        if (steps != null) {
                            item.put("user_achievement", progress(steps, a.getString("id")));
                        }
                        list.put(item);
                    }
                }
                return StubServer.ok(StubServer.obj("list", list));
            }
        });
        for (final String mode : new String[]{"grow-steps", "make-steps", "reach"}) {
            StubServer.route("archive.4399api.com/achievement/" + mode, new StubServer.Route() {
                @Override
                public String answer(StubServer.Call call) throws Exception {
                    JSONObject data = signed(call).json;
                    String id = data.optString("achievement_id");
                    JSONObject achievement = achievement(id);
                    synchronized (ROLES) {
                        Map<String, int[]> steps = ROLES.get(roleKey(data));
                        if (steps == null) {
                            return StubServer.fail(404, "Role not initialized");
                        }
                        if (achievement == null) {
                            return StubServer.fail(404, "Unknown achievement: " + id);
                        }
                        int[] s = steps.get(id);
                        if (s == null) {
                            steps.put(id, s = new int[2]);
                        }
                        int step = data.optInt("step");
                        // grow-steps adds, make-steps sets, reach keeps the larger.
                        s[0] = "grow-steps".equals(mode) ? s[0] + step
                                : "make-steps".equals(mode) ? step : Math.max(s[0], step);
                        if (s[1] == 0 && s[0] >= achievement.getInt("target")) {
                            s[1] = (int) (System.currentTimeMillis() / 1000);
                        }
                        return StubServer.ok(StubServer.obj("achievement_rarity", rarity(id),
                                "user_achievement", progress(steps, id)));
                    }
                }
            });
        }
    }

    private static void registerCharts() {
        StubServer.route("archive.4399api.com/ranking/list", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject data = signed(call).json;
                JSONArray charts = (JSONArray) StubServer.settings.get("charts");
                JSONArray list = new JSONArray();
                for (int i = 0; i < charts.length(); i++) {
                    JSONObject c = charts.getJSONObject(i);
                    list.put(StubServer.obj("ranking_id", c.getString("id"), "ranking_name", c.getString("name"),
                            "game_key", data.optString("gamekey"), "interval", "week", "strategy", "best",
                            "order", c.getString("order"), "version", "1", "maintain", "0",
                            "expired_at", "2099-12-31 23:59:59", "activated_at", "2024-01-01 00:00:00"));
                }
                return StubServer.ok(StubServer.obj("list", list));
            }
        });
        StubServer.route("archive.4399api.com/ranking/update", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject data = signed(call).json;
                String chart = data.optString("ranking_id");
                if (chartOrder(chart) == null) {
                    return StubServer.fail(404, "Unknown chart: " + chart);
                }
                synchronized (SCORES) {
                    if (!SCORES.containsKey(chart)) {
                        SCORES.put(chart, new LinkedHashMap<String, String[]>());
                    }
                    SCORES.get(chart).put(data.optString("role_id"), new String[]{
                            data.optString("role_name"), data.optString("server"), data.optString("score")});
                }
                return StubServer.ok(null);
            }
        });
        StubServer.route("archive.4399api.com/ranking/range", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject data = signed(call).json;
                List<JSONObject> ranked = ranked(data.optString("ranking_id"));
                int size = Math.max(data.optInt("page_size"), 0);
                int from = Math.max(data.optInt("page") - 1, 0) * size;
                return chartItems(ranked, from, from + size);
            }
        });
        StubServer.route("archive.4399api.com/ranking/around", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                JSONObject data = signed(call).json;
                List<JSONObject> ranked = ranked(data.optString("ranking_id"));
                int at = -1;
                for (int i = 0; i < ranked.size(); i++) {
                    if (ranked.get(i).getString("role_id").equals(data.optString("role_id"))) {
                        at = i;
                    }
                }
                if (at < 0) {
                    return StubServer.fail(404, "Role not on the chart");
                }
                // "center" entries above the role and "range" entries below it.
                return chartItems(ranked, at - data.optInt("center"), at + data.optInt("range") + 1);
            }
        });
    }

    private static void registerFriends() {
        StubServer.route("/openapiv2/friend-following.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                return friends(following(call), list("friends.followers"));
            }
        });
        StubServer.route("/openapiv2/friend-list.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                Set<String> mutual = new LinkedHashSet<>(following(call));
                mutual.retainAll(list("friends.followers"));
                return friends(mutual, mutual);
            }
        });
        StubServer.route("/openapiv2/friend-follower.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                List<String> followers = list("friends.followers");
                int size = Integer.parseInt(call.param("page_size", String.valueOf(FOLLOWER_PAGE_SIZE)));
                int from = Math.max(Integer.parseInt(call.param("page", "1")) - 1, 0) * size;
                int to = Math.min(from + size, followers.size());
                JSONObject page = new JSONObject(friends(from < to ? followers.subList(from, to)
                        : new ArrayList<String>(), following(call)));
                page.getJSONObject("result").put("count", followers.size()).put("more", to < followers.size() ? 1 : 0);
                return page.toString();
            }
        });
        StubServer.route("/openapiv2/friend-blackList.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                return friends(list("friends.black"), new ArrayList<String>());
            }
        });
        StubServer.route("/openapiv2/friend-follow.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                String uid = call.param("uids", "");
                if (!users().has(uid)) {
                    return StubServer.fail(404, "No such user: " + uid);
                }
                following(call).add(uid);
                return StubServer.ok(null);
            }
        });
        StubServer.route("/openapiv2/friend-unfollow.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                return following(call).remove(call.param("uid", ""))
                        ? StubServer.ok(null) : StubServer.fail(404, "Not followed");
            }
        });
        StubServer.route("/openapiv2/friend-search.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                // By uid or by a part of the nick; rela: 1 followed, 2 a follower, 3 both.
                String key = call.param("uid", "");
                JSONObject users = users();
                JSONArray found = new JSONArray();
                for (String uid : keys(users)) {
                    if (!key.isEmpty() && (uid.equals(key) || users.getString(uid).contains(key))) {
                        int rela = (following(call).contains(uid) ? 1 : 0)
                                + (list("friends.followers").contains(uid) ? 2 : 0);
                        found.put(user(uid).put("rela", rela));
                    }
                }
                return StubServer.ok(found);
            }
        });
        StubServer.route("/openapiv2/friend-invite.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return call.param("to_uid", "").isEmpty()
                        ? StubServer.fail(400, "No user to invite") : StubServer.ok(null);
            }
        });
    }

    private static void registerArchive() {
        StubServer.route("archive.sdk.example/archive/api/save", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                Signed signed = signed(call);
                JSONObject data = signed.json;
                synchronized (ARCHIVES) {
                    String player = data.optString("gamekey") + "/" + data.optString("uid");
                    if (!ARCHIVES.containsKey(player)) {
                        ARCHIVES.put(player, new LinkedHashMap<Integer, String[]>());
                    }
                    ARCHIVES.get(player).put(data.getInt("index"), new String[]{data.getString("title"),
                            data.getString("data"), String.valueOf(System.currentTimeMillis() / 1000)});
                }
                return signed.answer(new JSONObject());
            }
        });
        StubServer.route("archive.sdk.example/archive/api/list", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                Signed signed = signed(call);
                JSONArray list = new JSONArray();
                for (Map.Entry<Integer, String[]> a : archives(signed.json).entrySet()) {
                    list.put(StubServer.obj("index", a.getKey(), "title", a.getValue()[0],
                            "updateTime", Integer.parseInt(a.getValue()[2])));
                }
                return signed.answer(StubServer.obj("list", list));
            }
        });
        StubServer.route("archive.sdk.example/archive/api/get", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) throws Exception {
                Signed signed = signed(call);
                int index = signed.json.getInt("index");
                String[] a = archives(signed.json).get(index);
                if (a == null) {
                    return StubServer.fail(404, "No archive at index " + index);
                }
                return signed.answer(StubServer.obj("index", index, "title", a[0],
                        "updateTime", Integer.parseInt(a[2]), "data", a[1]));
            }
        });
    }

    /** The licence server: it never allows the account and never accepts a CD key. */
    private static void registerActivation() {
        StubServer.route("/openapiv2/dujia-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.ok(StubServer.obj("allow", false, "need_check", false,
                        "config", StubServer.obj("content", "This account is not activated for the game.",
                                "buttons", new JSONArray().put(StubServer.obj("name", "OK", "func", "close")))));
            }
        });
        StubServer.route("/openapi/cdkey-check.html", new StubServer.Route() {
            @Override
            public String answer(StubServer.Call call) {
                return StubServer.fail(400, "Invalid activation code: " + call.param("cdkey", ""));
            }
        });
    }

    /** The decrypted signed body of a request, and its key and IV to answer with. */
    private static final class Signed {
        final JSONObject json;
        final SecretKeySpec key;
        final IvParameterSpec iv;

        Signed(JSONObject json, SecretKeySpec key, IvParameterSpec iv) {
            this.json = json;
            this.key = key;
            this.iv = iv;
        }

        /** The archive envelope: code 100, the data encrypted with the request's key and signed. */
        String answer(JSONObject result) throws Exception {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, key, iv);
            String data = Base64.getEncoder().encodeToString(
                    aes.doFinal(result.toString().getBytes(StandardCharsets.UTF_8)));
            Signature sig = Signature.getInstance("MD5withRSA");
            sig.initSign(privateKey());
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return StubServer.obj("code", 100, "message", "success", "data", data,
                    "sign", Base64.getEncoder().encodeToString(sig.sign())).toString();
        }
    }

    private static Signed signed(StubServer.Call call) throws Exception {
        Base64.Decoder base64 = Base64.getMimeDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey());
        SecretKeySpec key = new SecretKeySpec(rsa.doFinal(base64.decode(call.param("es", ""))), "AES");
        rsa.init(Cipher.DECRYPT_MODE, privateKey());
        IvParameterSpec iv = new IvParameterSpec(rsa.doFinal(base64.decode(call.param("eiv", ""))));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, key, iv);
        String json = new String(aes.doFinal(base64.decode(call.param("data", ""))), StandardCharsets.UTF_8);
        return new Signed(new JSONObject(json), key, iv);
    }

    private static PrivateKey privateKey() {
        Object key = StubServer.settings.get("service.private_key");
        if (!(key instanceof PrivateKey)) {
            throw new IllegalStateException("no service.private_key set");
        }
        return (PrivateKey) key;
    }

    private static String roleKey(JSONObject data) {
        return data.optString("gamekey") + "/" + data.optString("uid") + "/"
                + data.optString("server_id") + "/" + data.optString("role_id");
    }

    private static JSONObject achievement(String id) throws Exception {
        JSONArray all = (JSONArray) StubServer.settings.get("achievements");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** Over every role initialized: how many there are and how many completed the achievement. */
    private static JSONObject rarity(String id) {
        int completed = 0;
        for (Map<String, int[]> steps : ROLES.values()) {
            int[] s = steps.get(id);
            if (s != null && s[1] != 0) {
                completed++;
            }
        }
        return StubServer.obj("count_completed", completed, "count_all", ROLES.size());
    }

    private static JSONObject progress(Map<String, int[]> steps, String id) {
        int[] s = steps.get(id);
        return StubServer.obj("complete_time", s == null ? 0 : s[1], "step", s == null ? 0 : s[0]);
    }

    private static String chartOrder(String chart) throws Exception {
        JSONArray charts = (JSONArray) StubServer.settings.get("charts");
        for (int i = 0; i < charts.length(); i++) {
            if (charts.getJSONObject(i).getString("id").equals(chart)) {
                return charts.getJSONObject(i).getString("order");
            }
        }
        return null;
    }

    /** The chart's entries, best first by its order, each with its rank. */
    private static List<JSONObject> ranked(String chart) throws Exception {
        final boolean ascending = "asc".equals(chartOrder(chart));
        List<JSONObject> ranked = new ArrayList<>();
        synchronized (SCORES) {
            Map<String, String[]> scores = SCORES.get(chart);
            if (scores != null) {
                for (Map.Entry<String, String[]> e : scores.entrySet()) {
                    ranked.add(StubServer.obj("role_id", e.getKey(), "role_name", e.getValue()[0],
                            "role_avatar", "", "score", e.getValue()[2]));
                }
            }
        }
        Collections.sort(ranked, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = Float.compare(Float.parseFloat(a.optString("score")), Float.parseFloat(b.optString("score")));
                return ascending ? c : -c;
            }
        });
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).put("rank", String.valueOf(i + 1));
        }
        return ranked;
    }

    private static String chartItems(List<JSONObject> ranked, int from, int to) {
        JSONArray list = new JSONArray();
        for (int i = Math.max(from, 0); i < Math.min(to, ranked.size()); i++) {
            list.put(ranked.get(i));
        }
        return StubServer.ok(StubServer.obj("list", list));
    }

    private static Set<String> following(StubServer.Call call) {
        synchronized (FOLLOWING) {
            String state = call.param("state", "");
            if (!FOLLOWING.containsKey(state)) {
                FOLLOWING.put(state, Collections.synchronizedSet(new LinkedHashSet<String>()));
            }
            return FOLLOWING.get(state);
        }
    }

    private static JSONObject users() {
        return (JSONObject) StubServer.settings.get("friends.users");
    }

    private static List<String> list(String setting) throws Exception {
        JSONArray array = (JSONArray) StubServer.settings.get(setting);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    private static JSONObject user(String uid) {
        return StubServer.obj("pt_uid", uid, "nick", users().optString(uid),
                "sface", "https://www.help-center.example/avatar/" + uid + ".png");
    }

    /** A friend list: the users with dates, and "isfriend" for those on the other side too. */
    private static String friends(java.util.Collection<String> uids, java.util.Collection<String> other) throws Exception {
        JSONArray data = new JSONArray();
        for (String uid : new ArrayList<>(uids)) {
            data.put(user(uid).put("isfriend", other.contains(uid) ? "1" : "0")
                    .put("dateline", "2024-01-01").put("facetime", "2024-01-01"));
        }
        return StubServer.ok(StubServer.obj("data", data, "count", data.length()));
    }

    private static Map<Integer, String[]> archives(JSONObject data) {
        synchronized (ARCHIVES) {
            Map<Integer, String[]> a = ARCHIVES.get(data.optString("gamekey") + "/" + data.optString("uid"));
            return a == null ? new LinkedHashMap<Integer, String[]>() : new LinkedHashMap<>(a);
        }
    }
}
