/*
 * Singleton step that sets up AlContext once per process. It uses the game key, the SDK name and
 * version, a user agent built from saved environment settings, animations and domain-recovery
 * groups. It then registers a user container and SdkProvider as a property source. start returns
 * early once the initialized flag is set.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.PublicSetting;

/**
 * To initialize the SDK context: AlContext.
 */
public class SdkInitializer extends OperateStep {
    private final static SdkInitializer INSTANCE = new SdkInitializer();
    private final static JULLogger LOGGER = JUL.getLogger("Initialize");

    private final static String[][] DOMAIN_GROUPS = {
            {"sdk-main.example", "sdk-backup.example"},
            {"fcm-main.example", "fcm-backup.example"},
            {"stat-main.example", "stat-backup.example"},
            {"login-main.example", "login-backup.example"}
    };
    private final static String[] CHECK_URLS = new String[]{
            "https://sdk-main.example/resource/openapiv2/check.html"
    };

    /**
     * Set only at the end of start, so if setup throws before that point, the next start call
     * tries again.
     */
    private boolean initialized;

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    private SdkInitializer() {
    }

    /**
     * Builds the user agent with the environment flags.
     */
    private static UserAgent buildUserAgent() {
        int env = PublicSetting.get("server_environment_key", 0);
        int branch = PublicSetting.get("server_branch_key", 0);
        int fcm = PublicSetting.get("fcm_environment_key", 0);

        String agent = "Sampleandroid SampleOperateSDK";

        if (env == 1) {
            agent += " Environment:Test";
        } else if (env == 2) {
            agent += " Environment:Lct";
        } else if (env == 3) {
            agent += " Environment:Gray";
        }

        if (branch == 1) {
            agent += "-x";
        } else if (branch == 2) {
            agent += "-y";
        }

        if (fcm == 1) {
            agent += " Environment:fcm_test";
        } else if (fcm == 2) {
            agent += " Environment:fcm_beiyong";
        } else if (fcm == 3) {
            agent += " Environment:fcm_lct";
        }

        return new UserAgent(agent);
    }

    @Override
    public void start(Activity activity) {
        if (initialized) {
            return;
        }

        OperateConfig config = getConfig2();
        LOGGER.v(config);

        // Builds the options from the application context, not the activity. A second userAgent
        // call follows the built one.
        AlContext.init(new AlContext.Options(activity.getApplicationContext())
                .appId(config.getGameKey())
                // SDK info
                .sdkProgramName(SdkProvider.MODULE_NAME)
                .sdkDisplayName(Res.getString(Res.string("m4399_ope_init_prompt_sdk_name")))
                .sdkVersion(SdkProvider.getVersionName())
                .sdkBuildType("release")
                .authority("operate")
                .userAgent(buildUserAgent())
                .userAgent(OneKeyLoginManager.getInstance().getUserAgent())
                .theme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                // Animation.
                .startInAnim(Res.anim("m4399_ope_support_slide_in_right"))
                .startOutAnim(Res.anim("m4399_ope_support_slide_out_left"))
                .finishInAnim(Res.anim("m4399_ope_support_slide_in_left"))
                .finishOutAnim(Res.anim("m4399_ope_support_slide_out_right"))
                .dialogAnim(Res.style("m4399.Anim.Slide"))
                // behavior flags
                .compatNotchScreen(config.compatNotch())
                .uploadCrash(true)
                .recoveryDomainGroup(DOMAIN_GROUPS, CHECK_URLS, new DomainRecovery.Listener() {
                    @Override
                    public void onChanged(String prev, String current) {
                        // Each domain switch is reported with the previous and current domain.
                        new ErrorReporter().setAction("net.domain_recovery")
                                .addParam("prev", prev)
                                .addParam("current", current)
                                .report();
                    }
                })
        );
        // Each method reads SdkProvider's current user when called, so later logins are reflected
        // without registering again.
        AlContext.withUser(new AlContext.UserContainer() {
            @Override
            public String name() {
                return SdkProvider.getInstance().getUser().name;
            }

            @Override
            public String id() {
                return SdkProvider.getInstance().getUser().uid;
            }

            @Override
            public String state() {
                return SdkProvider.getInstance().getUser().state;
            }
        });

        AlContext.withProperty(SdkProvider.getInstance());
        initialized = true;
    }
}
