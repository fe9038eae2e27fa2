/*
 * Turns the server's configuration response into typed, read-only-style models, one per feature
 * module. The network layer first calls isSuccess to accept a response and parse to hold on to the
 * raw JSON. Later, initModels builds every module model from that JSON plus a separate prompt
 * object, then drops the raw JSON. Each module that extends SwitchableConfig takes its on/off flag
 * from the prompt object's entry for that module and its other settings from the raw config. The
 * shared helper optSubObject hands back an empty object for any missing section, so absent data
 * turns into defaults and never into null sections.
 */
package cn.m4399.operate.provider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Response model whose public fields are null until initModels and initPrompt have run. The two
 * are filled separately: initModels sets every module field except prompt, and initPrompt sets
 * only prompt.
 */
public class ConfigModel implements ResponseModel {

    /**
     * 游戏标识
     */
    public String gameKey;
    /**
     * 基本配置
     */
    public BasicConfig basic;
    /**
     * 统计功能（心跳等）配置
     */
    public StatisticsConfig statistics;
    /**
     * 更新功能配置
     */
    public UpdateConfig update;
    /**
     * 维护功能模块配置
     */
    public MaintainConfig maintain;
    /**
     * 登录模块配置
     */
    public LoginConfig login;
    /**
     * 防护中心（验证码等）配置
     */
    public ProtectConfig protect;
    /**
     * 游戏助手功能配置
     */
    public AssistConfig assist;
    /**
     * 游戏盒配置
     */
    public GameBoxConfig gamebox;
    /**
     * 支付模块配置
     */
    public PayConfig pay;
    /**
     * 其他运营功能配置
     */
    public OperateConfig2 operate;
    /**
     * 独家功能配置
     */
    public DuJiaConfig dujia;
    /**
     * 客服模块配置
     */
    public CustomerConfig customer;
    /**
     * 代金券配置
     */
    public CouponConfig coupon;
    /**
     * 防沉迷模块配置
     */
    public FcmConfig fcm;
    /**
     * 健康提示配置
     */
    public HealthConfig health;
    /**
     * 付费功能配置
     */
    public FuFeiConfig fufei;
    /**
     * 提示信息配置
     */
    public PromptConfig prompt;
    /**
     * 平板渠道（游戏盒购买校验）配置
     */
    public PadConfig pad;

    /**
     * Holds the response between parse and initModels. It is set to null at the end of initModels,
     * so a second initModels call builds every module from empty objects and gets only defaults.
     */
    private JSONObject rawConfig;

    /**
     * Never returns null. It gives back a fresh empty JSONObject when config is null, when the key
     * is missing, or when the value is not a JSON object, because org.json's optJSONObject returns
     * null in those cases. Callers can therefore chain lookups such as activate, then popup, then
     * btn_ok with no null checks, and every field read from an empty object takes its opt*
     * default.
     */
    @NonNull
    private static JSONObject optSubObject(@Nullable JSONObject config, String key) {
        if (config != null) {
            JSONObject subObject = config.optJSONObject(key);
            if (subObject != null) {
                return subObject;
            }
        }
        return new JSONObject();
    }

    /**
     * The HTTP status passed in as code is not used. Acceptance rests only on the body, which
     * JSONLint is asked to check for a code field equal to 200 and a non-empty result field.
     */
    @Override
    public boolean isSuccess(int code, JSONObject raw) {
        return new JSONLint().
                same(200, "code").
                notEmpty("result").
                on(raw);
    }

    /**
     * Only stores the reference and builds no models here, so the module fields stay null until
     * initModels is called with the prompt object.
     */
    @Override
    public void parse(JSONObject raw) {
        // 原始配置先暂存，在 initModels 中解析
        rawConfig = raw;
    }

    /**
     * Must run after parse. The prompt argument is required non-null because SwitchableConfig
     * reads from it directly. Building GameBoxConfig here also pushes the gamebox basic section to
     * GameBoxDownloader as a side effect.
     */
    void initModels(@NonNull JSONObject prompt) {
        // The game key comes from the OperateCenter instance's local configuration, not from the
        // server response.
        gameKey = OperateCenter.getInstance().getConfig().getGameKey();
        basic = new BasicConfig(rawConfig, "basic");
        statistics = new StatisticsConfig(rawConfig, prompt, "statistics");
        update = new UpdateConfig(rawConfig, prompt, "update");
        maintain = new MaintainConfig(rawConfig, prompt, "maintain");
        login = new LoginConfig(rawConfig, prompt, "login");
        protect = new ProtectConfig(rawConfig, prompt, "protect");
        assist = new AssistConfig(rawConfig, prompt, "assist");
        gamebox = new GameBoxConfig(rawConfig, prompt, "gamebox");
        // Pay and FuFei are built from the prompt object alone, so all they carry is the switch
        // flag for their key.
        pay = new PayConfig(prompt, "pay");
        operate = new OperateConfig2(rawConfig, prompt, "operate");
        dujia = new DuJiaConfig(rawConfig, prompt, "dujia");
        customer = new CustomerConfig(rawConfig, prompt, "customer");
        coupon = new CouponConfig(rawConfig, prompt, "coupon");
        fcm = new FcmConfig(rawConfig, prompt, "fcm");
        health = new HealthConfig(rawConfig, prompt, "health");
        fufei = new FuFeiConfig(prompt, "fufei");
        // Pad reads only the raw config and takes no prompt, so it has no switch flag of its own.
        pad = new PadConfig(rawConfig, "pad");

        // 就一次使用这块配置信息，用完就丢弃
        rawConfig = null;
    }

    /**
     * Separate from initModels. PromptConfig reads top-level prompt keys, while the modules read
     * per-key sub-objects of the same prompt object.
     */
    void initPrompt(@NonNull JSONObject prompt) {
        this.prompt = new PromptConfig(prompt);
    }

    /**
     * Prints rawConfig as it is at call time, which shows as null once initModels has finished.
     */
    @Override
    public @NonNull String toString() {
        return "ConfigModelNew{" +
                "basic=" + basic +
                ", statistics=" + statistics +
                ", update=" + update +
                ", maintain=" + maintain +
                ", login=" + login +
                ", protect=" + protect +
                ", assist=" + assist +
                ", gamebox=" + gamebox +
                ", pay=" + pay +
                ", operate=" + operate +
                ", dujia=" + dujia +
                ", customer=" + customer +
                ", coupon=" + coupon +
                ", fcm=" + fcm +
                ", rawConfig=" + rawConfig +
                '}';
    }

    /**
     * Plain game identity settings taken from the basic section. It is not switchable, and every
     * string defaults to "" and team to 0 when the section or key is absent.
     */
    public static class BasicConfig {
        public final String name;
        public final String packageName;
        public final String clientId;
        public final String runtime;
        public final int team;
        public final String body;

        BasicConfig(JSONObject config, String key) {
            JSONObject basic = optSubObject(config, key);

            name = basic.optString("name");
            packageName = basic.optString("package");
            clientId = basic.optString("client_id");
            runtime = basic.optString("runtime");
            team = basic.optInt("team");
            body = basic.optString("body");
        }

        @Override
        public @NonNull String toString() {
            return "Basic{" +
                    "gameName='" + name + '\'' +
                    ", gamePackage='" + packageName + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", runtime='" + runtime + '\'' +
                    ", team='" + team + '\'' +
                    '}';
        }
    }

    /**
     * Heartbeat and collection settings. The switch comes from the prompt object's statistics
     * entry, and the timing values from the raw statistics section.
     */
    public static class StatisticsConfig extends SwitchableConfig {
        public final String collectUrl;
        public final int heartbeatTime;
        public final int watcherTime;
        public final int foregroundTime;
        public final String clickUrl;

        StatisticsConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject statistics = optSubObject(config, key);

            collectUrl = statistics.optString("collect_url");
            // The fallbacks 50, 5 and 30 apply when a key is absent or not numeric. For example, a
            // section holding only heartbeat_time 20 yields heartbeatTime 20, watcherTime 5 and
            // foregroundTime 30.
            heartbeatTime = statistics.optInt("heartbeat_time", 50);
            watcherTime = statistics.optInt("watcher_time", 5);
            foregroundTime = statistics.optInt("foreground_time", 30);
            clickUrl = statistics.optString("click_url");
        }

        @Override
        public @NonNull String toString() {
            return "Statistics{" +
                    "switched=" + switched +
                    ", collectUrl='" + collectUrl + '\'' +
                    ", heartbeatTime=" + heartbeatTime +
                    ", watcherTime=" + watcherTime +
                    ", clickUrl=" + clickUrl +
                    "} " + super.toString();
        }
    }

    /**
     * Update settings. This class narrows the inherited switch with a second flag from the raw
     * update section.
     */
    public static class UpdateConfig extends SwitchableConfig {
        public final boolean autoUpdate;
        public final boolean gameForce;
        public final UpdateTip tip;

        UpdateConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject update = optSubObject(config, key);

            // Both flags must be on. A prompt switch of 1 with a raw switched of 0 or missing
            // gives false, and a raw switched of 1 cannot turn on a module whose prompt switch is
            // off.
            switched = switched && (update.optInt("switched", 0) == 1);
            autoUpdate = 1 == update.optInt("auto_update", 0);
            gameForce = 1 == update.optInt("game_force", 0);
            // update_tip may be absent. UpdateTip copes with a null argument and then keeps its
            // empty-string and zero defaults.
            tip = new UpdateTip(update.optJSONObject("update_tip"));
        }

        @Override
        public @NonNull String toString() {
            return "Update{" +
                    "switched=" + switched +
                    ", autoUpdate=" + autoUpdate +
                    ", gameForce=" + gameForce +
                    "} " + super.toString();
        }

        /**
         * Texts for the update prompt. Fields start as "" and installCount as 0, and they are
         * overwritten only when the update_tip object exists; missing keys inside it also read as
         * "".
         */
        public static class UpdateTip {
            public String title = "";
            public String button = "";
            public String leftButton = "";
            public String rightButton = "";
            public String cardTitle = "";
            public int installCount;

            UpdateTip(JSONObject json) {
                if (json != null) {
                    title = json.optString("title");
                    button = json.optString("button");
                    leftButton = json.optString("left_button");
                    rightButton = json.optString("right_button");
                    cardTitle = json.optString("card_title");
                    installCount = json.optInt("install_count");
                }
            }
        }
    }

    /**
     * 维护功能模块的配置，包括以下字段：
     *   "state": 是否进行维护
     *       0: 未维护
     *       1: 正在维护
     *   "title": 维护描述
     *   "url"：维护页面地址
     *   "duration"：维护时长
     *   "cancelable"：是否可以关闭维护提示
     */
    public static class MaintainConfig extends SwitchableConfig {
        /**
         * True only when the raw state value is exactly 1. Missing, 0 or any other number means no
         * maintenance.
         */
        public final boolean state;
        public final String title;
        public final String url;
        public final int duration;
        public final boolean cancelable;

        MaintainConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject maintainObj = optSubObject(config, key);

            state = maintainObj.optInt("state", 0) == 1;
            title = maintainObj.optString("title");
            url = maintainObj.optString("url");
            duration = maintainObj.optInt("duration");
            cancelable = maintainObj.optInt("cancelable", 0) == 1;
        }

        @Override
        public @NonNull String toString() {
            return "Maintain{" +
                    "switched=" + switched +
                    ", state=" + state +
                    ", title='" + title + '\'' +
                    ", url='" + url + '\'' +
                    ", duration=" + duration +
                    ", cancelable=" + cancelable +
                    "} " + super.toString();
        }
    }

    /**
     * Login options. Each boolean is true only for the value 1, and the domain pair is set only
     * when user_domain is present.
     */
    public static class LoginConfig extends SwitchableConfig {
        public final boolean skipLogin;
        public final boolean authLogin;
        public final boolean onlyAuthLogin;
        public final boolean singleLogin;
        public final boolean isShowAge;
        public final String protocol;
        public String userDomainS, userDomainR;

        LoginConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject login = optSubObject(config, key);

            skipLogin = 1 == login.optInt("skip_login", 0);
            authLogin = 1 == login.optInt("auth_login", 0);
            onlyAuthLogin = 1 == login.optInt("only_auth_login", 0);
            singleLogin = 1 == login.optInt("single_login", 0);
            isShowAge = 1 == login.optInt("is_show_age", 0);
            protocol = login.optString("protocol");
            // userDomainS and userDomainR stay null, not "", when user_domain is missing or not an
            // object, so callers must handle null.
            JSONObject userDomain = login.optJSONObject("user_domain");
            if (userDomain != null) {
                userDomainS = userDomain.optString("s");
                userDomainR = userDomain.optString("r");
            }
        }

        @Override
        public @NonNull String toString() {
            return "Login{" +
                    "switched=" + switched +
                    ", authLogin=" + authLogin +
                    ", onlyAuthLogin=" + onlyAuthLogin +
                    ", skipLogin=" + skipLogin +
                    ", isShowAge=" + isShowAge +
                    "} " + super.toString();
        }
    }

    /**
     * Captcha and anti-abuse settings from the protect section, with the switch taken from the
     * prompt object.
     */
    public static class ProtectConfig extends SwitchableConfig {
        public final int everyTime;
        public final boolean kickCheckEnabled;
        public final int captchaType;

        ProtectConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject protect = optSubObject(config, key);

            everyTime = protect.optInt("every_time");
            // captcha_switch is read twice and compared against two values. Values 2 and 3 turn
            // the kick check on, while 0, 1, a missing key or any other number leave it off.
            kickCheckEnabled = 3 == protect.optInt("captcha_switch") ||
                    2 == protect.optInt("captcha_switch");
            captchaType = protect.optInt("captcha_type");
        }

        @Override
        public @NonNull String toString() {
            return "Protect{" +
                    "everyTime=" + everyTime +
                    ", kickCheckEnabled=" + kickCheckEnabled +
                    ", captchaType=" + captchaType +
                    "} " + super.toString();
        }
    }

    /**
     * Entry URL plus optional setting texts. The four setting strings remain null when the setting
     * object is absent.
     */
    public static class AssistConfig extends SwitchableConfig {
        public final String enterUrl;
        public String step1, step2, gray, light;

        AssistConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject assist = optSubObject(config, key);

            enterUrl = assist.optString("enter_url");
            // Only a JSON object counts here. A setting value of another type leaves step1, step2,
            // gray and light null.
            JSONObject setting = assist.optJSONObject("setting");
            if (setting != null) {
                step1 = setting.optString("step1");
                step2 = setting.optString("step2");
                gray = setting.optString("gray");
                light = setting.optString("light");
            }
        }

        @Override
        public @NonNull String toString() {
            return "Assist{" +
                    "enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Game box integration settings, read from four sub-sections: basic, circle, raiders and gift.
     * Any missing sub-section yields "" or 0 for its fields.
     */
    public static class GameBoxConfig extends SwitchableConfig {
        public final int boxId;

        public final int forumsId;
        public final boolean hasForums;
        public final int circleId;

        public final String downloadUrl;
        public final String apkDownloadUrl;

        public final String circleAction;
        public final String circleWap;

        public final String raiderAction;
        public final String raiderWap;

        public final String giftAction;
        public final String giftWap;

        GameBoxConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);

            JSONObject gamebox = optSubObject(config, key);
            // Nested lookup on an already-safe object, so a gamebox section without basic still
            // produces zero ids and empty URLs.
            JSONObject basic = optSubObject(gamebox, "basic");

            boxId = basic.optInt("box_id");

            forumsId = basic.optInt("forums_id");
            // Derived rather than read. A forums_id of 0, whether missing or sent as 0, or a
            // negative value means no forums.
            hasForums = forumsId > 0;
            circleId = basic.optInt("circle_id");

            downloadUrl = basic.optString("download_url");
            apkDownloadUrl = basic.optString("apk_download_url");

            JSONObject circle = optSubObject(gamebox, "circle");
            circleAction = circle.optString("action");
            circleWap = circle.optString("wap");

            JSONObject raiders = optSubObject(gamebox, "raiders");
            raiderAction = raiders.optString("action");
            raiderWap = raiders.optString("wap");

            JSONObject gift = optSubObject(gamebox, "gift");
            giftAction = gift.optString("action");
            giftWap = gift.optString("wap");

            // Constructing this model also hands the basic section to a new GameBoxDownloader.
            // That call runs during initModels every time the model is built, including with an
            // empty basic object.
            new GameBoxDownloader().loadConfig(basic);
        }

        @Override
        public @NonNull String toString() {
            return "GameBox{" +
                    "boxId=" + boxId +
                    ", forumsId=" + forumsId +
                    ", circleId=" + circleId +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", apkDownloadUrl='" + apkDownloadUrl + '\'' +
                    ", circleAction='" + circleAction + '\'' +
                    ", circleWap='" + circleWap + '\'' +
                    ", raiderAction='" + raiderAction + '\'' +
                    ", raiderWap='" + raiderWap + '\'' +
                    ", giftAction='" + giftAction + '\'' +
                    ", giftWap='" + giftWap + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * Carries only the switch flag. The constructor's config argument is the prompt object passed
     * in by initModels, not the raw config.
     */
    public static class PayConfig extends SwitchableConfig {
        public PayConfig(JSONObject config, String key) {
            super(config, key);
        }

        @Override
        public @NonNull String toString() {
            return "Pay{" +
                    "switched=" + switched +
                    "} " + super.toString();
        }
    }

    /**
     * Flags for other operating features. Each flag is true only when its raw value is 1.
     */
    public static class OperateConfig2 extends SwitchableConfig {
        public final boolean activationCheck;
        public final boolean shareSwitch;
        public final boolean commentSwitch;

        OperateConfig2(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject operate = optSubObject(config, key);

            activationCheck = 1 == operate.optInt("activation_check", 0);
            shareSwitch = 1 == operate.optInt("share_switch", 0);
            commentSwitch = 1 == operate.optInt("comment_switch", 0);
        }

        @Override
        public @NonNull String toString() {
            return "Operate{" +
                    "switched=" + switched +
                    ", activationCheck=" + activationCheck +
                    ", shareSwitch=" + shareSwitch +
                    ", commentSwitch=" + commentSwitch +
                    "} " + super.toString();
        }
    }

    /**
     * Exclusive-feature settings: gift and activity lists, an activation popup tree, and
     * per-feature switches. Unlike other modules, these sub-switches default to on.
     */
    public static class DuJiaConfig extends SwitchableConfig {
        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;

        public static final int STATUS_ONE = 1;
        public static final int STATUS_TWO = 2;
        public static final int STATUS_THREE = 3;
        public static final int STATUS_FOUR = 4;
        public static final int STATUS_FIVE = 5;

        public final boolean activitySwitched;
        public final List<DuJiaActivity> activityList = new ArrayList<>();
        public final boolean activateSwitched;
        public final int activateMode;
        public final boolean activateKbSwitch;
        public final String popupTitle;
        public final String popupBtnText;
        public final String popupBtnUrl;
        public final String codeLabel;
        public final String tips;
        public final String getCdkBtnText;
        public final String getCdkFunc;
        public final int getCdkOpenType;
        public final String getCdkCircleId;
        public final String getCdkForumsId;
        public final String getCdkTid;
        public final String getCdkUrl;
        public final int getCdkGiftId;
        public final String getCdkGiftUrl;
        public final int getCdkActivityId;
        public final String getCdkActivityUrl;
        public final String btnOkText;
        public final String btnOkFunc;
        public final boolean giftSwitched;
        public final List<DuJiaGift> giftList = new ArrayList<>();
        public final boolean circleSwitched;
        public final boolean updateSwitched;

        DuJiaConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject dujia = optSubObject(config, key);

            // Elements that are not JSON objects are skipped rather than failing. An array of one
            // object, a string and another object gives a list of two gifts, in array order.
            JSONArray giftListJarr = dujia.optJSONArray("gift");
            if (giftListJarr != null) {
                for (int i = 0; i < giftListJarr.length(); i++) {
                    JSONObject gift = giftListJarr.optJSONObject(i);
                    if (gift != null) {
                        giftList.add(new DuJiaGift(gift));
                    }
                }
            }

            JSONArray activityListJarr = dujia.optJSONArray("activity");
            if (activityListJarr != null) {
                for (int i = 0; i < activityListJarr.length(); i++) {
                    JSONObject activity = activityListJarr.optJSONObject(i);
                    if (activity != null) {
                        activityList.add(new DuJiaActivity(activity));
                    }
                }
            }

            // Deep chain activate, then popup or popup_inside, then the button objects.
            // optSubObject makes every level safe, so any missing level gives "" strings and 0
            // ints for everything below it.
            JSONObject activate = optSubObject(dujia, "activate");
            activateMode = activate.optInt("mode");
            activateKbSwitch = 1 == activate.optInt("kb_switch", 0);
            JSONObject popup = optSubObject(activate, "popup");
            popupTitle = popup.optString("title");
            JSONObject btnOk = optSubObject(popup, "btn_ok");
            popupBtnText = btnOk.optString("name");
            popupBtnUrl = btnOk.optString("url", "");
            JSONObject popupInside = optSubObject(activate, "popup_inside");
            codeLabel = popupInside.optString("code_label");
            tips = popupInside.optString("tips");
            JSONObject btn4399Game = optSubObject(popupInside, "btn_4399game");
            getCdkBtnText = btn4399Game.optString("name");
            getCdkFunc = btn4399Game.optString("func");
            getCdkOpenType = btn4399Game.optInt("open_type");
            getCdkCircleId = btn4399Game.optString("circle_id");
            getCdkForumsId = btn4399Game.optString("forums_id");
            getCdkTid = btn4399Game.optString("tid");
            getCdkUrl = btn4399Game.optString("url");
            getCdkActivityId = btn4399Game.optInt("activity_id");
            getCdkActivityUrl = btn4399Game.optString("activity_url");
            getCdkGiftId = btn4399Game.optInt("gift_id");
            getCdkGiftUrl = btn4399Game.optString("gift_url");
            JSONObject btnInnerOk = optSubObject(popupInside, "btn_ok");
            btnOkText = btnInnerOk.optString("name");
            btnOkFunc = btnInnerOk.optString("func");

            // Each sub-switch is off only when its value is a number other than 1. A missing
            // switched object or key leaves the feature on, so an empty dujia section enables all
            // five.
            JSONObject sw = optSubObject(dujia, "switched");
            giftSwitched = sw.optInt("gift", 1) == 1;
            activitySwitched = sw.optInt("activity", 1) == 1;
            circleSwitched = sw.optInt("circle", 1) == 1;
            updateSwitched = sw.optInt("update", 1) == 1;
            // activateSwitched is read from the key "active", not "activate".
            activateSwitched = sw.optInt("active", 1) == 1;
        }

        /**
         * True only when mode equals MODE_TWO. A missing mode reads as 0, which matches neither
         * MODE_ONE nor MODE_TWO.
         */
        public boolean isActivateModeTwo() {
            return MODE_TWO == activateMode;
        }

        @Override
        public @NonNull String toString() {
            return "DuJia{" +
                    "activitySwitched=" + activitySwitched +
                    ", activityList=" + activityList +
                    ", activateSwitched=" + activateSwitched +
                    ", activateMode=" + activateMode +
                    ", activateKbSwitch=" + activateKbSwitch +
                    ", activatePopupTitle='" + popupTitle + '\'' +
                    ", activatePopupBtnText='" + popupBtnText + '\'' +
                    ", activatePopupBtnUrl='" + popupBtnUrl + '\'' +
                    ", activateCodeLabel='" + codeLabel + '\'' +
                    ", activateTips='" + tips + '\'' +
                    ", activateGetCdkBtnText='" + getCdkBtnText + '\'' +
                    ", activateGetCdkFunc='" + getCdkFunc + '\'' +
                    ", activateGetCdkOpenType=" + getCdkOpenType +
                    ", activateGetCdkCircleId='" + getCdkCircleId + '\'' +
                    ", activateGetCdkForumsId='" + getCdkForumsId + '\'' +
                    ", activateGetCdkTid='" + getCdkTid + '\'' +
                    ", activateGetCdkUrl='" + getCdkUrl + '\'' +
                    ", activateGetCdkGiftId=" + getCdkGiftId +
                    ", activateGetCdkGiftUrl='" + getCdkGiftUrl + '\'' +
                    ", activateGetCdkActivityId=" + getCdkActivityId +
                    ", activateGetCdkActivityUrl='" + getCdkActivityUrl + '\'' +
                    ", activateBtnOkText='" + btnOkText + '\'' +
                    ", activateBtnOkFunc='" + btnOkFunc + '\'' +
                    ", giftSwitched=" + giftSwitched +
                    ", giftList=" + giftList +
                    ", circleSwitched=" + circleSwitched +
                    ", updateSwitched=" + updateSwitched +
                    '}';
        }
    }

    /**
     * Customer service entry URL plus optional QQ and telephone payment contacts. Either contact
     * stays null unless its object is present under pay.
     */
    public static class CustomerConfig extends SwitchableConfig {
        public final String enterUrl;
        public PayEntity qqPay, telPay;

        CustomerConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject customer = optSubObject(config, key);

            enterUrl = customer.optString("enter_url");

            // Each contact is created only when its own object exists, so a pay object holding
            // just qq leaves telPay null.
            JSONObject payObj = customer.optJSONObject("pay");
            if (payObj != null) {
                JSONObject qqObj = payObj.optJSONObject("qq");
                if (qqObj != null) {
                    (qqPay = new PayEntity()).load(qqObj);
                }

                JSONObject telObj = payObj.optJSONObject("tel");
                if (telObj != null) {
                    (telPay = new PayEntity()).load(telObj);
                }
            }
        }

        @Override
        public @NonNull String toString() {
            return "Customer{" +
                    "switched=" + switched +
                    ", enterUrl='" + enterUrl + '\'' +
                    "} " + super.toString();
        }

        /**
         * Title and value pair for one contact. Note that name is loaded from the "value" key.
         */
        public static class PayEntity {
            public String title, name;

            private void load(JSONObject obj) {
                title = obj.optString("title");
                name = obj.optString("value");
            }

            @Override
            public @NonNull String toString() {
                return "PayEntity{" +
                        "title='" + title + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }
        }
    }

    /**
     * Coupon entry URLs. The original and v2 URLs are read independently, and each falls back to
     * "".
     */
    public static class CouponConfig extends SwitchableConfig {
        public final String myEnterUrl;
        public final String myEnterUrlV2;
        public final String moreEnterUrl;
        public final String moreEnterUrlV2;


        CouponConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject coupon = optSubObject(config, key);

            myEnterUrl = coupon.optString("my_enter_url");
            moreEnterUrl = coupon.optString("more_enter_url");

            myEnterUrlV2 = coupon.optString("my_enter_url_v2");
            moreEnterUrlV2 = coupon.optString("more_enter_url_v2");
        }

        @Override
        public @NonNull String toString() {
            return "Coupon{" +
                    "switched=" + switched +
                    ", myEnterUrl='" + myEnterUrl + '\'' +
                    ", moreEnterUrl='" + moreEnterUrl + '\'' +
                    ", myEnterUrlV2='" + myEnterUrlV2 + '\'' +
                    ", moreEnterUrlV2='" + moreEnterUrlV2 + '\'' +
                    "} " + super.toString();
        }

    }

    /**
     * Anti-addiction settings. Field initialisers supply the defaults, and the constructor
     * overwrites them only when the server sends usable values.
     */
    public static class FcmConfig extends SwitchableConfig {
        public final String ptId;
        /**
         * Keeps this initial string unless a non-empty secret arrives. hasSecret is how callers
         * can tell whether the server supplied one.
         */
        public String secret = "{FCM_SECRET_PLACEHOLDER}";
        public boolean hasSecret;
        public boolean doLogout;
        public int defaultInterval = 75;
        public int underageRetryInterval = 2;
        public int underageRetryTimes;

        FcmConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject fcmObj = optSubObject(config, key);

            ptId = fcmObj.optString("ptid");
            doLogout = fcmObj.optInt("do_logout") == 1;
            String secret = fcmObj.optString("secret");
            // A server secret is stored wrapped in braces. For example, abc is stored as {abc} and
            // hasSecret becomes true.
            if (!TextUtils.isEmpty(secret)) {
                this.secret = "{" + secret + "}";
                hasSecret = true;
            }
            // Only positive values replace the defaults. A default_interval of 0, a missing key or
            // -5 keeps 75, while 120 replaces it. underage_retry_interval follows the same rule
            // with default 2.
            int interval = fcmObj.optInt("default_interval", 0);
            if (interval > 0) {
                defaultInterval = interval;
            }
            interval = fcmObj.optInt("underage_retry_interval", 0);
            if (interval > 0) {
                underageRetryInterval = interval;
            }
            // No positive check here, so a missing key gives 0 and a negative server value is kept
            // as sent.
            underageRetryTimes = fcmObj.optInt("underage_retry_times", 0);
        }

        @Override
        public @NonNull String toString() {
            return "Fcm{" +
                    "switched=" + switched +
                    ", ptId=" + ptId +
                    "} " + super.toString();
        }
    }

    /**
     * Health tip settings. title, content and buttons remain null unless the config object is
     * present.
     */
    public static class HealthConfig extends SwitchableConfig {
        public final String url;
        public final int failTimes;

        public String title, content;
        public ButtonEntity[] buttons;

        HealthConfig(JSONObject config, JSONObject prompt, String key) {
            super(prompt, key);
            JSONObject fcmObj = optSubObject(config, key);

            url = fcmObj.optString("url");
            failTimes = fcmObj.optInt("fail_times");

            JSONObject tip = fcmObj.optJSONObject("config");
            if (tip != null) {
                title = tip.optString("title");
                content = tip.optString("content");

                // The array length sets the button count, one ButtonEntity per element in order.
                // When the buttons array is absent, buttons stays null rather than becoming an
                // empty array.
                JSONArray buttons = tip.optJSONArray("buttons");
                if (buttons != null) {
                    int size = buttons.length();
                    this.buttons = new ButtonEntity[size];
                    for (int i = 0; i < size; i++) {
                        this.buttons[i] = new ButtonEntity();
                        this.buttons[i].load(buttons.optJSONObject(i));
                    }
                }
            }
        }

        @Override
        public @NonNull String toString() {
            return "Health{" +
                    "switched=" + switched +
                    ", url='" + url + '\'' +
                    ", title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", buttons=" + Arrays.toString(buttons) +
                    '}';
        }

        /**
         * A single tip button, holding the function identifier and the label read from func and
         * name.
         */
        public static class ButtonEntity {
            public String func;
            public String name;

            private void load(JSONObject obj) {
                this.func = obj.optString("func");
                this.name = obj.optString("name");
            }

            @Override
            public @NonNull String toString() {
                return "ButtonEntity{" +
                        "action='" + func + '\'' +
                        ", name='" + name + '\'' +
                        '}';
            }
        }
    }

    /**
     * Carries only the pad purchase check flag. It is not switchable and does not read the prompt
     * object.
     */
    public static class PadConfig {
        public final boolean checkEnabled;

        /**
         * Reads straight from the main config. The paid check is on only for check_enabled equal
         * to 1; a missing key or any other value leaves it off.
         */
        PadConfig(JSONObject config, String key) {
            JSONObject pad = optSubObject(config, key);

            checkEnabled = 1 == pad.optInt("check_enabled", 0);
        }

        @Override
        public @NonNull String toString() {
            return "Pad{" +
                    "checkEnabled=" + checkEnabled +
                    '}';
        }
    }

    /**
     * Like PayConfig, this carries just the switch read from the prompt object's fufei entry.
     */
    public static class FuFeiConfig extends SwitchableConfig {
        FuFeiConfig(JSONObject config, String key) {
            super(config, key);
        }

        @Override
        public @NonNull String toString() {
            return "FuFei{" +
                    "switched=" + switched +
                    "} " + super.toString();
        }
    }

    /**
     * Global prompt settings read from top-level keys of the prompt object. promptEnabled is true
     * only for prompt_enabled equal to 1, and the strings default to "".
     */
    public static class PromptConfig {
        public final boolean promptEnabled;
        public final String promptTitle;
        public final String promptMessage;
        public final String issuesUrl;

        public PromptConfig(@NonNull JSONObject prompt) {
            promptEnabled = 1 == prompt.optInt("prompt_enabled", 0);
            promptTitle = prompt.optString("prompt_title");
            promptMessage = prompt.optString("prompt_message");
            issuesUrl = prompt.optString("issues_url");
        }
    }

    /**
     * One entry of the dujia activity array. The id stays a string, and type defaults to 0 when
     * absent.
     */
    public static class DuJiaActivity {
        public static final int TYPE_ZERO = 0;
        public static final int TYPE_ONE = 1;
        public final String id;
        public final String url;
        public final int type;

        DuJiaActivity(JSONObject activity) {
            id = activity.optString("activity_id");
            url = activity.optString("activity_url");
            type = activity.optInt("type");
        }

        @Override
        public @NonNull String toString() {
            return "DuJiaActivity{" +
                    "id='" + id + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * One entry of the dujia gift array. giftId is kept as a string, and type defaults to 0.
     */
    public static class DuJiaGift {
        public static final int TYPE_ZERO = 0;
        public static final int TYPE_ONE = 1;
        public final String giftId;
        public final String url;
        public final int type;

        DuJiaGift(JSONObject gift) {
            giftId = gift.optString("gift_id");
            url = gift.optString("gift_url");
            type = gift.optInt("type");
        }

        @Override
        public @NonNull String toString() {
            return "DuJiaGift{" +
                    "id='" + giftId + '\'' +
                    ", url='" + url + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Base for modules that can be turned on or off. It reads the flag from prompt.key.switch, and
     * prompt must not be null because the constructor calls it directly.
     */
    private static class SwitchableConfig {
        public boolean switched;

        public SwitchableConfig(JSONObject prompt, String key) {
            // A missing entry, a non-object entry or a switch value other than 1 leaves the module
            // off. For example, {"pay":{"switch":1}} turns pay on, and {"pay":{"switch":2}} leaves
            // it off.
            JSONObject module = prompt.optJSONObject(key);
            if (module != null) {
                switched = 1 == module.optInt("switch", 0);
            } else {
                switched = false;
            }
        }
    }
}
