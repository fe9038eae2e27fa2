/*
 * Decides whether the pad payment check runs and holds the shared state CheckFragment uses.
 * loadGamePackage must run before launchCheck; until then gameBoxPackage is null and the check is
 * skipped. launchCheck either opens CheckFragment in OperateActivity and keeps the caller's
 * listener for VerifyDelayedFinish to call later, or calls that listener straight away. The
 * remaining helpers build the intents CheckFragment sends to the game box.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.persist.PublicSetting;

public class PadCheckLauncher {
    static final int STEP_NETWORK = 1;
    static final int STEP_GAME_BOX = 2;
    static final int STEP_PAID = 3;
    static final int STATE_PENDING = 4;
    static final int STATE_NONE = -1;
    static final int REQUEST_CHECK = 2;
    /**
     * Both version strings are compared with String.compareTo against App.gameBoxVersionName.
     */
    static final String INSTALLED_BOX_VERSION = "3.8.1";
    static final String ORIENTATION_VERSION = "6.3.0.37";
    static String gameBoxPackage;
    /**
     * Set by launchCheck and called with AlResult.OK by VerifyDelayedFinish after a passed check;
     * the back key in CheckFragment force-quits instead of calling it.
     */
    static AlListener<Void> resultListener;

    public static void loadGamePackage(Activity atContext) {
        // Falls back to the host's own package name when no value is stored.
        gameBoxPackage = PublicSetting.get("game_package_name_key", atContext.getPackageName());
    }

    public static boolean isCheckRequired() {
        return gameBoxPackage != null &&
                SdkProvider.getInstance().getConfig().pad.checkEnabled;
    }

    public static void launchCheck(Activity atContext, AlListener<Void> jump) {
        if (isCheckRequired()) {
            resultListener = jump;

            AbsActivity.Launcher(atContext, OperateActivity.class)
                    .fragment(CheckFragment.class).start();
        } else {
            jump.onFinished(AlResult.OK);
        }
    }

    static void startCheckActivity(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gameBoxPackage);
        // The orientation extra is added only when the game is configured for landscape and the
        // installed game box is at least ORIENTATION_VERSION.
        if (!OperateCenter.getInstance().getConfig().isPortrait()) {
            if (App.gameBoxVersionName().compareTo(ORIENTATION_VERSION) >= 0) {
                intent.putExtra("orientation", 0);
            }
        }
        // CheckFragment.onActivityResult handles this request code.
        fragment.startActivityForResult(intent, REQUEST_CHECK);
    }

    static void openLogin(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gameBoxPackage));
        context.startActivity(intent);
    }
}
