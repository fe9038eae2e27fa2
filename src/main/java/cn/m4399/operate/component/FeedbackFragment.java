/*
 * Shows a web complaint form in a full-screen HTML fragment with a navigation bar, a customer
 * service shortcut and exits that also close the user center. show2 stores the translucent flag in
 * a static field, loads the form address through ComplaintHelper, appends the SDK version and
 * starts this fragment in OperateActivity with a theme chosen by that flag. The same static flag
 * later drives isFullScreen, the entry and exit animations and the layout applied in
 * onViewCreated, so each instance sees the value from the latest show2 call.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.Navigation;

public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Shared by all instances and set only by show2.
     */
    private static boolean translucent;

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_uc_general_html");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
        // The page calls this handler under the name CommitComplaintsSuccess; a successful commit
        // finishes the activity.
        webView.addJsInterface(jsHandler, "CommitComplaintsSuccess");

        setupActivity(getActivity());

        jsHandler.setListener(new ComplaintsJSHandler.OnCommitListener() {
            @Override
            public void onCommitSuccess() {
                finishActivity();
            }
        });

        Navigation navigation = new Navigation(findView(Res.id("m4399_navigation_bar")))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }).title(getTitle());

        // The service icon opens customer service and the return item leaves the page.
        navigation.toolsLayout(
                Res.layout("m4399_ope_extension_nav_tools_iv_text"),
                // service item
                new Navigation.ToolItem(Res.id("m4399_ope_id_iv_service"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 接入客服
                        ConfigModel.CustomerConfig customerConfig =
                                SdkProvider.getInstance().getConfig().customer;
                        // Nothing happens when customer service is switched off in the SDK config.
                        if (!customerConfig.switched) {
                            return;
                        }
                        String url = customerConfig.enterUrl;
                        // The entry URL picks the fragment class: URLs containing the fixed API
                        // path use CustomerServiceFragment, all others CustomerServiceFragment54.
                        HtmlFullScreenFragment54.newCreator()
                                .clazz(url.contains("https://m.api.example/openapiv2/") ?
                                        CustomerServiceFragment.class : CustomerServiceFragment54.class)
                                .title(Res.string("m4399_ope_index_customer_service_web_title"))
                                .url(url)
                                .start(getActivity(), OperateActivity.class);
                    }
                }),
                // Return item
                new Navigation.ToolItem(Res.id("m4399_ope_id_tv_to_game"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitPage();
                            }
                        }));

        RelativeLayout root = (RelativeLayout) findView(Res.id("m4399_ope_id_rl_parent"));
        // Tapping the root layout exits the same way as the return item.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage();
            }
        });

        UserCenterLayout.applyLayout(getActivity(), findView(Res.id("m4399_ope_id_rl_parent")),
                translucent);
    }

    /**
     * Closes the user center before finishing, skipping that step when the fragment has no
     * activity.
     */
    private void exitPage() {
        if (null != getActivity()) {
            UserCenterLayout.closeUserCenter(getActivity());
        }
        finishActivity();
    }

    /**
     * Full-screen mode follows the translucent flag from show2.
     */
    @Override
    protected boolean isFullScreen() {
        return translucent;
    }

    /**
     * The fragment opens only when the complaint URL callback arrives, using the title and url
     * from result.data(); translucent picks Theme_Black_NoTitleBar_Fullscreen, otherwise the
     * translucent activity style.
     */
    public static void show2(final Activity parent, boolean translucent) {
        FeedbackFragment.translucent = translucent;
        ComplaintHelper.loadComplaintUrl(parent, "complaintAdd",
                new AlListener<ComplaintHelper.ComplaintResponse>() {
                    @Override
                    public void onFinished(
                            AlResult<ComplaintHelper.ComplaintResponse> result) {
                        ComplaintHelper.ComplaintResponse response = result.data();
                        HtmlFragment.Creator().clazz(FeedbackFragment.class).title(response.title)
                                .url(UrlUtils.appendQuery(response.url,
                                        "sdk_version=" + SdkProvider.getVersionName()
                                ))
                                .start(parent,
                                        FeedbackFragment.translucent ?
                                                android.R.style.Theme_Black_NoTitleBar_Fullscreen :
                                                Res.style(
                                                        "m4399.Operate.Theme.Activity.Translucent"),
                                        OperateActivity.class
                                );
                    }
                });
    }

    /**
     * In portrait and not translucent, the slide animation is set before super.onCreate so that it
     * applies to the activity's entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait()
                && !translucent) {
            //进入页面.动画
            getActivity().overridePendingTransition(
                    Res.anim("m4399_ope_dialog_slide_in_bottom"),
                    Res.anim("m4399_ope_dialog_slide_out_bottom")
            );
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * The same slide pair is applied after finishing, so the exit also animates in portrait when
     * not translucent.
     */
    @Override
    public void onActivityFinish() {
        super.onActivityFinish();
        if (getActivity() != null && OperateCenter.getInstance().getConfig().isPortrait()
                && !translucent) {
            getActivity().overridePendingTransition(
                    Res.anim("m4399_ope_dialog_slide_in_bottom"),
                    Res.anim("m4399_ope_dialog_slide_out_bottom")
            );
        }
    }
}
