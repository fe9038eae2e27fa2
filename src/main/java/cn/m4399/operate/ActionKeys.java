/*
 * Holds dot-separated string keys that name steps of the SDK flow: initialisation, web and
 * authorised login, payment and third-party payment channels, operation pop-ups, game-box and page
 * launches, domain recovery, and FCM errors. The first segment groups a key by area, and later
 * segments narrow it to one step or error. Two payment keys are templates with a %s slot for a
 * channel name; for example, String.format(PAY_THIRD_LOAD_URL, "qq") gives
 * "pay.third.qq.load_url". The file holds no state and runs no logic.
 */
package cn.m4399.operate;

/**
 * Every field is a public static final String set from a literal, so each one is a compile-time
 * constant that Java copies into the classes using it. After a value is changed, those classes
 * must be recompiled to see the new value. The two template keys are only complete keys once they
 * have been formatted.
 */
public class ActionKeys {

    /**
     * 初始化配置
     */
    public static final String INIT_CONFIG = "init.config";

    /**
     * 初始化更新
     */
    public static final String INIT_UPDATE = "init.update";

    /**
     * 初始化检查
     */
    public static final String INIT_CHECK = "init.check";


    /**
     * 登录请求 url
     */
    public static final String LOGIN_WEB_REQUEST_URL = "login.web.request_url";

    /**
     * 登录验证主链接
     */
    public static final String LOGIN_WEB_VALIDATE_MAIN = "login.web.validate_main";

    /**
     * 登录验证备用链接
     */
    public static final String LOGIN_WEB_VALIDATE_BACKUP = "login.web.validate_backup";

    /**
     * 登录页面加载 url
     */
    public static final String LOGIN_WEB_LOAD_URL = "login.web.load_url";

    /**
     * 登录页面拦截 url
     */
    public static final String LOGIN_WEB_INTERCEPT_URL = "login.web.intercept_url";

    /**
     * 登录 callback
     */
    public static final String LOGIN_WEB_CALLBACK = "login.web.calllback";

    /**
     * 拉起登录授权 APP
     */
    public static final String LOGIN_AUTH_LAUNCH_APP = "login.auth.launch_app";

    /**
     * 登录授权刷新
     */
    public static final String LOGIN_AUTH_REFRESH_TOKEN = "login.auth.refresh_token";


    /**
     * 支付前置检测
     */
    public static final String PAY_PRECHECK = "pay.precheck";

    /**
     * 支付下单
     */
    public static final String PAY_ORDER = "pay.order";


    /**
     * qq 支付，拉端
     */
    public static final String PAY_THIRD_QQ_LAUNCH_APP = "pay.third.qq.launch_app";


    /**
     * 微信支付，跳转 scheme
     */
    public static final String PAY_THIRD_WECHAT_REQUEST_SCHEME = "pay.third.wechat.request_scheme";

    /**
     * 微信支付，拉起
     */
    public static final String PAY_THIRD_WECHAT_LAUNCH_APP = "pay.third.wechat.launch_app";

    /**
     * invoke_api
     */
    public static final String PAY_THIRD_INVOKE_API = "pay.third.%s.invoke_api";

    /**
     * load_url
     */
    public static final String PAY_THIRD_LOAD_URL = "pay.third.%s.load_url";


    /**
     * 运营提示框，打开
     */
    public static final String OPERATE_POPWINDOW_CREATE = "operate.popwindow.create";


    /**
     * 运营游戏匣子，拉起
     */
    public static final String OPERATE_GAMEBOX_LAUNCH_APP = "operate.gamebox.launch_app";

    /**
     * 运营跳转动作
     */
    public static final String OPERATE_ACTION_LAUNCH_APP = "operate.action.launch_app";


    /**
     * 运营加载页面
     */
    public static final String OPERATE_WEB_LOAD_URL = "operate.web.load_url";


    /**
     * 域名恢复
     */
    public static final String NET_DOMAIN_RECOVERY = "net.domain_recovery";

    /**
     * FCM 错误，登录
     */
    public static final String FCM_ERROR_LOGIN = "fcm.error.login";

    /**
     * FCM 错误，重试次数
     */
    public static final String FCM_ERROR_RETRY_TIMES = "fcm.error.retry.times";

    /**
     * FCM 错误，签名
     */
    public static final String FCM_ERROR_SIGN = "fcm.error.sign";

    /**
     * FCM 错误，配置加载
     */
    public static final String FCM_ERROR_CONFIG = "fcm.error.config";
}
