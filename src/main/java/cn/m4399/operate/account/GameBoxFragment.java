/*
 * Headless fragment that hands login to the game box's authorization screen. When the SDK config
 * and app context are ready, it turns off finish animations and asks OauthHelper to start the game
 * box with the action from its arguments. The reply arrives in onActivityResult and is passed back
 * to the same OauthHelper. When they are not ready, it rebuilds AlContext from default options,
 * shows a broken-state toast, and reports failure code 5 to LoginManager. It then finishes. Any
 * exception in onCreate is printed and swallowed.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * 通过游戏盒子授权登录，不显示任何视图。
 */
public class GameBoxFragment extends OperateFragment {
    private final OauthHelper oauthHelper = new OauthHelper();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // No view is created, so getLayoutRes returns 0 and initViews does nothing.
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccountApi.LOG.v("GameBoxFragment created at {0}", System.currentTimeMillis());

        OperateConfig config = OperateCenter.getInstance().getConfig();
        // 全局异常捕获
        try {
            // Both the operate config and a ready app context are needed to launch the game box.
            // Otherwise the recovery branch runs.
            if (config != null && getProvider().isAppContextReady()) {
                Bundle arguments = getArguments();
                // With zero finish animations, the host activity closes without a visible
                // transition once authorization returns.
                AlContext.options().finishInAnim(0).finishOutAnim(0);
                if (arguments != null) {
                    // The literal "LoginRelayFragment.KEY_ACTION_OAUTH" is the argument key. The
                    // default action string is used when that key is absent.
                    oauthHelper.startGameBox(this, arguments.getString(
                            "LoginRelayFragment.KEY_ACTION_OAUTH",
                            "com.m4399.gamecenter.action.OAUTH"
                    ));
                } else {
                    // With no arguments, nothing is launched and no result is reported to
                    // LoginManager.
                    AccountApi.LOG.v("GameBoxFragment onCreate getArguments is null");
                }
            } else {
                // A context is needed to build options. Without one, this branch only logs.
                if (getContext() != null) {
                    // Options are built from the application context, not the activity.
                    AlContext.Options options = new AlContext.Options(getContext().getApplicationContext());
                    // The appId is null and notch compatibility is off when config is missing. The
                    // rest are fixed SDK defaults.
                    options.appId(config == null ? null : config.getGameKey())
                            .sdkProgramName(SdkProvider.MODULE_NAME)
                            .sdkDisplayName(Res.getString(Res.string("m4399_ope_init_prompt_sdk_name")))
                            .sdkVersion(SdkProvider.getVersionName())
                            .sdkBuildType("release").authority("operate")
                            .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                            .startInAnim(Res.anim("m4399_ope_support_slide_in_right"))
                            .startOutAnim(Res.anim("m4399_ope_support_slide_out_left"))
                            .finishInAnim(Res.anim("m4399_ope_support_slide_in_left"))
                            .finishOutAnim(Res.anim("m4399_ope_support_slide_out_right"))
                            .dialogAnim(Res.style("m4399.Anim.Slide"))
                            .compatNotchScreen(config != null && config.compatNotch())
                            .uploadCrash(true);
                    AlContext.init(options);

                    ActivityExt.toast(Res.string("m4399_error_broken_state"));
                    // Failure code 5 ends this login attempt, so the caller is not left waiting
                    // after the fragment finishes.
                    LoginManager.getInstance().onOauthResult(new AlResult<OauthModel>(5, false, Res.string("m4399_error_broken_state")));

                    finishActivity();
                } else {
                    AccountApi.LOG.v("GameBoxFragment onCreate getContext is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountApi.LOG.v("GameBoxFragment onActivityResult at {0}", System.currentTimeMillis());
        // The result is forwarded with the host activity, so OauthHelper can finish the exchange
        // that startGameBox began.
        oauthHelper.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }
}
