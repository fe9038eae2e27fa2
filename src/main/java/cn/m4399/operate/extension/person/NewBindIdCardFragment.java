/*
 * Hosts an identity-binding web page in a translucent activity and, once the page reports success,
 * refreshes the user and re-runs the anti-addiction account check. launch stores the caller's
 * listener in a static field and starts the fragment. The page talks back through send on the
 * AppBridge interface, which sets bindSuccess and may close the activity. onDestroy then calls
 * syncUserInfo when bindSuccess is set, and that call fires the stored listener once and clears
 * it.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.CornerLinearLayout;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.WindowHelper;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.OauthRequester;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBindIdCardFragment extends HtmlFragment {
    private boolean bindSuccess;
    /**
     * Static so the listener set in launch is still there for the instance that finishes; a new
     * launch replaces it, and it is set to null after it fires once.
     */
    private static AlListener<Void> callback;
    private BroadcastReceiver receiver;

    /**
     * The listener is stored before starting, because the fragment reads it only later, from
     * syncUserInfo.
     */
    public static void launch(Activity activity, String title, String url, AlListener<Void> callback) {
        NewBindIdCardFragment.callback = callback;

        HtmlFragment.Creator().clazz(NewBindIdCardFragment.class).title(title)
                .navigation(0)
                .url(url)
                .start(activity, Res.style("m4399.Operate.ViceDialog.Theme"), OperateActivity.class);
    }

    private void syncUserInfo() {
        // Only a successful refresh continues; a failed refresh shows its message and leaves the
        // stored listener in place.
        SdkProvider.getInstance().refreshUser(new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                if (result.success()) {
                    SdkProvider.getInstance().getAntiCheat().checkAccount(result.data(), false, true, new AlListener<PopupConfig2>() {
                        @Override
                        public void onFinished(AlResult<PopupConfig2> result) {
                            // A login failure only shows a toast; any other result stops
                            // anti-addiction, resetting login state first on success.
                            if (AccountResultChecks.isLoginFailed(result)) {
                                ActivityExt.toast(result.message());
                            } else {
                                if (AccountResultChecks.isLoginSuccess(result)) {
                                    AccountResultChecks.resetLoginState();
                                }
                                SdkProvider.getInstance().getAntiCheat().stop();
                            }
                        }
                    });
                    // The listener gets OK and is cleared whatever the anti-addiction result is,
                    // so it fires at most once per launch.
                    if (callback != null) {
                        callback.onFinished(AlResult.OK);
                        callback = null;
                    }
                } else {
                    ActivityExt.toast(result.message());
                }
            }
        });
    }

    /**
     * Acts only on API 26. It makes the window background transparent, clears the decor
     * background, then uses reflection to read the activity's options and call the hidden
     * convertToTranslucent with a null listener. The listener parameter type is found by scanning
     * Activity's nested classes for a name containing TranslucentConversionListener. Any
     * reflection failure is caught and only printed.
     */
    private void fixApi26Translucent(Activity activity) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> cl = null;
            for (Class<?> c : classes) {
                if (c.getSimpleName().contains("TranslucentConversionListener")) {
                    cl = c;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", cl, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_uc_new_bind_id_layout");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (getActivity() != null) {
            // Zero animations make the open transition instant; onActivityFinish does the same on
            // close.
            getActivity().overridePendingTransition(0, 0);
        }
        fixApi26Translucent(getActivity());

        // With no model or an invalid user the host activity is finished; codes 606 to 609 then go
        // to the login-error handler and other failures to a toast.
        OauthRequester.requestOauth(new AlListener<OauthModel>() {
            @Override
            public void onFinished(AlResult<OauthModel> result) {
                OauthModel model = result.data();
                if (model == null || !model.userValid()) {
                    finishActivity();
                    if (result.code() == 606 ||
                            result.code() == 607 ||
                            result.code() == 608 ||
                            result.code() == 609) {
                        AccountApi.handleLoginError(SdkProvider.getInstance().getActivity(), result.code(), result.message());
                    } else {
                        ActivityExt.toast(result.message());
                    }
                }
            }
        });
        webView.addJsInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
        // Unregistered in onDestroy; the null second argument means no dialog is tied to this
        // receiver.
        receiver = WindowHelper.registerCloseReceiver(getActivity(), null, "vice");
        // In portrait configuration WindowHelper adjusts the activity layout; otherwise both close
        // buttons are hidden, corner clipping is turned off on both containers and the window
        // attribute size is set to MATCH_PARENT.
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            WindowHelper.adjustActivityLayout(getActivity());
        } else {
            findView(Res.id("m4399_ope_id_iv_close")).setVisibility(View.GONE);
            findView(Res.id("m4399_ope_id_iv_placeholder_close")).setVisibility(View.GONE);
            ((CornerLinearLayout) findView(Res.id("m4399_ope_id_cl_placeholder_container"))).setClipDisabled(true);
            ((CornerLinearLayout) findView(Res.id("m4399_ope_id_cl_container"))).setClipDisabled(true);
            if (getActivity() != null) {
                Window window = getActivity().getWindow();
                WindowManager.LayoutParams param = window.getAttributes();
                param.width = WindowManager.LayoutParams.MATCH_PARENT;
                param.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        }
        CircleProgressController.apply((ImageView) findView(Res.id("m4399_id_iv_cpb")),
                Res.getColor(Res.color("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // After the page loads, the host window gets the inset-decor and in-screen layout flags,
        // the same pair ViceDialog sets in show.
        setLoadListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                if (getActivity() != null) {
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                }
            }
        });
    }

    @JavascriptInterface
    @Keep
    public void send(String json) {
        // Messages are JSON with a name and an optional params object. The three sec: names, for
        // example {"name":"sec:realname/updated"}, mark success but keep the page open. Any other
        // message whose params.ok is the string "1", such as {"params":{"ok":"1"}}, marks success
        // and finishes the activity. Malformed JSON is printed and ignored.
        try {
            JSONObject jo = new JSONObject(json);
            JSONObject params = jo.optJSONObject("params");
            String name = jo.optString("name", "");
            if ("sec:abroad/realname/success".equals(name)
                    || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                bindSuccess = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                bindSuccess = true;
                finishActivity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, and only after send reported success, so closing without
        // binding leaves the listener unfired.
        if (bindSuccess) {
            syncUserInfo();
        }
        super.onDestroy();
        if (receiver != null) {
            WindowHelper.unregisterCloseReceiver(getActivity(), receiver);
            receiver = null;
        }
    }

    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }
}
