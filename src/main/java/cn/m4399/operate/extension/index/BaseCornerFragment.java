/*
 * Base for the user center's full-screen web pages shown in OperateActivity. A static fullScreen
 * flag, shared by every instance, decides the layout mode and whether slide-from-bottom animations
 * play in portrait. When the view is created it adds the accountAction bridge and makes a tap on
 * the outer layout close the user center. It also registers an application-level receiver for the
 * user-center close broadcast, which finishes the hosting activity; onDestroy unregisters that
 * receiver. AccountActionJsInterface lets a page report a forced logout along with a toast
 * message.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;

import org.json.JSONObject;

/**
 * Base html fragment of the user center.
 */
public class BaseCornerFragment extends HtmlFullScreenFragment {
    /**
     * Static, so one value applies to every instance and to the animation checks in onCreate and
     * onActivityFinish; setting it affects later pages too.
     */
    protected static boolean fullScreen;
    private BroadcastReceiver receiver;

    /**
     * closeAndBack goes to the creator's navigation setting and rightId to its start call, along
     * with the target activity class.
     */
    protected static void startFragment(Activity activity,
                                        Class<? extends HtmlFragment> fragment,
                                        int closeAndBack,
                                        int rightId,
                                        String title,
                                        String url) {
        Creator().clazz(fragment)
                .title(title).navigation(closeAndBack)
                .url(url)
                .start(activity, rightId, OperateActivity.class);
    }

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_uc_general_html");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The slide animation is set before super.onCreate and only for portrait pages that are
        // not full screen; other pages open with the default transition.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait()
                && !fullScreen) {
            getActivity().overridePendingTransition(
                    Res.anim("m4399_ope_dialog_slide_in_bottom"),
                    Res.anim("m4399_ope_dialog_slide_out_bottom"));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        webView.addJsInterface(new AccountActionJsInterface(), "accountAction");
        setupActivity(getActivity());
        // Registered on the application rather than the activity, so it stays active until
        // onDestroy unregisters it.
        if (getActivity() != null) {
            Activity activity = getActivity();
            registerCloseReceiver(activity);
        }

        // A click on the parent layout closes the user center.
        RelativeLayout parent = (RelativeLayout) findView(Res.id("m4399_ope_id_rl_parent"));
        // A tap on the outer layout closes the user center through exitToGame.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToGame();
            }
        });

        // Size and placement of the page depend on the shared fullScreen flag.
        UserCenterLayout.applyLayout(getActivity(), parent, fullScreen);
    }

    protected void exitToGame() {
        if (getActivity() != null) {
            UserCenterLayout.closeUserCenter(getActivity());
        }
    }

    @Override
    protected boolean isFullScreen() {
        return fullScreen;
    }

    private void registerCloseReceiver(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Errors while finishing are printed and swallowed, so a broadcast that arrives
                // during teardown does not crash the app.
                try {
                    finishActivity();
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        };
        // From API 33 registration takes an export flag; RECEIVER_EXPORTED lets the receiver
        // accept the close broadcast from any sender.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication().registerReceiver(receiver, UserCenterLayout.closeFilter(), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(receiver, UserCenterLayout.closeFilter());
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering keeps a second pass from unregistering again,
        // which would throw IllegalArgumentException.
        if (receiver != null && getActivity() != null) {
            getActivity().getApplication().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        // Uses the same condition as onCreate, so the closing transition matches the opening one.
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait()
                && !fullScreen) {
            getActivity().overridePendingTransition(
                    Res.anim("m4399_ope_dialog_slide_in_bottom"),
                    Res.anim("m4399_ope_dialog_slide_out_bottom"));
        }
    }

    /**
     * Handle login error on
     * <ul>
     * <li>user logged out</li>
     * <li>token expired</li>
     * <li>the game logged in or out</li>
     * </ul>
     */
    @Keep
    public static class AccountActionJsInterface {
        @JavascriptInterface
        public void kickOut(String data) {
            // Malformed JSON is caught and printed, and in that case no logout handling happens.
            try {
                JSONObject jsonObject = new JSONObject(data);
                // Uses the SDK's current activity rather than one tied to this page, and passes a
                // fixed code plus the page's toast text; a missing toast field gives an empty
                // string.
                AccountApi.handleLoginError(SdkProvider.getInstance().getActivity(),
                        606,
                        jsonObject.optString("toast"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
