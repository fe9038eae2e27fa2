/*
 * Shows a three-step verification screen: network connected, a recent enough game box installed,
 * and the game paid for. refreshStatus derives steps 1 and 2 from live checks, and putting step 3
 * into state 2 makes updateItem start a spinner and launch the external check activity once. The
 * result comes back through onActivityResult, which either reports success, collapses the layout
 * and lets the animator listener finish the flow, or marks step 3 failed with an action matching
 * the result code. Each step is an int array whose state (item[3]) drives colors and visibility in
 * updateItem.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.GameBoxDownloader;

public class CheckFragment extends AbsFragment {
    // item: {序号, 标题, 操作文字, 状态}；状态 -1 未开始, 0 完成, 2 检查中, 3 失败
    private static int[][] items;
    /**
     * Result code of the last check run; STATE_NONE means no result since the last pause, which
     * refreshStatus treats as a cue to start a new check.
     */
    private int lastResult = PadCheckLauncher.STATE_NONE;
    private NetworkCheck networkReceiver;

    /**
     * Makes sure one check activity is launched per check; updateItem sets it when it starts one,
     * and onActivityResult clears it.
     */
    private boolean animationStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Versions are compared as strings with compareTo; an installed game box below
        // ORIENTATION_VERSION gets a portrait-locked screen with notch handling.
        if (!TextUtils.isEmpty(App.gameBoxVersionName()) && App.gameBoxVersionName().compareTo(PadCheckLauncher.ORIENTATION_VERSION) < 0) {
            this.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            NotchScreenHelper.applyToActivity(getActivity());
        }
    }

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        RelativeLayout verifyView = (RelativeLayout) findView(Res.id("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) verifyView.getLayoutParams();
        if (AlChecker.isActivityValid(getActivity())) {
            // The card is 304 dp wide in portrait (by config or by requested orientation) and 404
            // dp otherwise.
            params.width = OperateCenter.getInstance().getConfig().isPortrait()
                    || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ?
                    DensityUtils.dpToPx(304) : DensityUtils.dpToPx(404);
        }
        verifyView.setLayoutParams(params);

        setupItems();

        // Listens for connectivity and package install, replace and remove broadcasts so
        // NetworkCheck can react while the screen is open; registration and unregistration both
        // depend on the activity being valid.
        IntentFilter f = new IntentFilter();
        f.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        f.addAction(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_REPLACED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkCheck(this);
        if (AlChecker.isActivityValid(getActivity())) {
            getActivity().registerReceiver(networkReceiver, f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onActivityResult when returning from the check activity, so lastResult
        // already holds the fresh result and refreshStatus does not relaunch the check.
        refreshStatus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Launching the check activity pauses this fragment and clears lastResult; if the user
        // comes back without a result, the next onResume sees STATE_NONE and starts the check
        // again.
        lastResult = PadCheckLauncher.STATE_NONE;
    }

    @Override
    public boolean onBackPressed() {
        // Back quits the host through App.forceQuit instead of returning to the game, and true
        // consumes the event.
        App.forceQuit(SdkProvider.getInstance().getActivity());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AlChecker.isActivityValid(getActivity())) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Allows the next state-2 update to launch a new check.
        animationStarted = false;
        switch (requestCode) {
            case PadCheckLauncher.REQUEST_CHECK:
                // Starts from failure text with a retry action, which is what remains when data is
                // null or the code is unrecognized.
                items[2][1] = Res.string("m4399_pad_failure");
                items[2][2] = Res.string("m4399_pad_retry");
                items[2][3] = 3;
                if (data == null) {
                    updateItem(items[2]);
                    break;
                }

                // A missing extra reads as 0. For example, 3 means paid and goes to
                // showPaymentResult; 1 shows not-logged-in with a login action; 2 shows
                // not-purchased with a purchase action; any other value keeps the retry text.
                // lastResult later selects what the step-3 button does.
                int payResult = data.getIntExtra("result", 0);
                lastResult = payResult;
                if (payResult == 3) {
                    showPaymentResult(data.getStringExtra("report_url"), data.getStringExtra("uid"));
                } else {
                    if (payResult == 1) {
                        items[2][1] = Res.string("m4399_pad_un_login");
                        items[2][2] = Res.string("m4399_pad_login_now");
                    } else if (payResult == 2) {
                        items[2][1] = Res.string("m4399_pad_un_purchase");
                        items[2][2] = Res.string("m4399_pad_purchase_now");
                    }
                    items[2][3] = 3;
                    updateItem(items[2]);
                }
                break;
        }
    }

    void refreshStatus() {
        // Step 1 follows the network state; steps 2 and 3 are only re-evaluated while the network
        // is available, otherwise they keep their last display.
        if (AlChecker.isNetworkValid()) {
            items[0][1] = Res.string("m4399_pad_connected_network");
            items[0][3] = 0;
            updateItem(items[0]);

            String version = App.gameBoxVersionName();
            // Example: an installed version of "3.8.1" or above passes and marks step 2 done; an
            // empty name means no game box at all.
            if (!TextUtils.isEmpty(version) && version.compareTo(PadCheckLauncher.INSTALLED_BOX_VERSION) >= 0) {
                items[1][1] = Res.string("m4399_pad_installed_game_box");
                items[1][3] = 0;
                updateItem(items[1]);

                // 如果没有验证过支付
                if (lastResult == PadCheckLauncher.STATE_NONE) {
                    // State 2 makes updateItem show the spinner and launch the check activity,
                    // unless one was already launched for this check.
                    items[2][3] = 2;
                    updateItem(items[2]);
                }
            } else {
                boolean gbNotInstalled = TextUtils.isEmpty(version);
                // Action text is install when nothing is installed and upgrade when the version is
                // too low; the download click reads which one was set.
                items[1][1] = gbNotInstalled ? Res.string("m4399_pad_not_installed_game_box") : Res.string
                        ("m4399_pad_game_box_version_is_lower");
                items[1][2] = gbNotInstalled ? Res.string("m4399_pad_install_now") : Res
                        .string("m4399_pad_upgrade_now");
                items[1][3] = 3;
                updateItem(items[1]);

                items[2][1] = Res.string("m4399_pad_purchased");
                // Step 3 returns to not-started, so a result from an earlier check is not shown as
                // valid without a usable game box.
                items[2][3] = -1;
                updateItem(items[2]);
            }
        } else {
            items[0][1] = Res.string("m4399_pad_un_connect_network");
            items[0][3] = 3;
            updateItem(items[0]);
        }
    }

    private void setupItems() {
        // Row order matters: addItem appends rows and bindItem finds them by position item[0] - 1.
        items = new int[][]{
                {1, Res.string("m4399_pad_connect_network"), 0, -1},
                {2, Res.string("m4399_pad_install_game_box"), 0, -1},
                {3, Res.string("m4399_pad_purchased"), 0, -1}
        };

        addItem(items[0], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkCheck.openNetworkSettings(getContext());
            }
        });
        addItem(items[1], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares the current action string id with the upgrade string id to choose
                // between upgrading and a fresh install.
                new GameBoxDownloader().downloadGameBoxByRes(getActivity(), items[1][2] == Res
                        .string("m4399_pad_upgrade_now"), Res.string("m4399_ope_game_box_from_pad"));
            }
        });
        addItem(items[2], new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 1 opens login, 2 opens the game detail page, and STATE_PENDING (4)
                // restarts the check through state 2; other results do nothing.
                if (AlChecker.isNetworkValid()) {
                    if (lastResult == 1) {
                        PadCheckLauncher.openLogin(getContext());
                    } else if (lastResult == 2) {
                        PadCheckLauncher.openGameDetail(getContext());
                    } else if (lastResult == 4) {
                        // 重新发起检查
                        items[2][3] = 2;
                        updateItem(items[2]);
                    }
                } else {
                    ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                }
            }
        });
    }

    private void updateItem(int[] item) {

        int finishedRes = Res.color("m4399_pad_color_white_dedede");
        int numColorRes = Res.color("m4399_pad_color_black_de000000");
        int successVis = View.VISIBLE;
        int setActionVis = View.GONE;
        int rotateVis = View.VISIBLE;

        // State 3 gives red colors, shows the action button and hides the spinner and ok icon; 0
        // gives primary colors with the ok icon visible; -1 gives a gray title and no spinner; 2
        // keeps the defaults, so the spinner stays visible.
        switch (item[3]) {
            case 3:
                finishedRes = Res.color("m4399_ope_color_ff5b45");
                numColorRes = Res.color("m4399_ope_color_ff5b45");
                rotateVis = View.GONE;
                setActionVis = View.VISIBLE;
                successVis = View.GONE;
                break;
            case 0:
                finishedRes = Res.color("m4399_ope_color_primary");
                numColorRes = Res.color("m4399_ope_color_primary");
                rotateVis = View.GONE;
                break;
            case -1:
                numColorRes = Res.color("m4399_pad_color_gray_40000000");
                rotateVis = View.GONE;
                break;
        }

        // 填充数据
        View itemView = bindItem((LinearLayout) findView(Res.id("m4399_pad_id_ll_item")), item);

        ((GradientDrawable) (itemView.findViewById(Res.id("m4399_pad_tv_step")).getBackground()))
                .setColor(getResources().getColor(finishedRes));
        ((TextView) itemView.findViewById(Res.id("m4399_pad_tv_title")))
                .setTextColor(getResources().getColor(numColorRes));
        View viewSetAction = itemView.findViewById(Res.id("m4399_pad_tv_set_action"));
        viewSetAction.setVisibility(setActionVis);
        View imageRotate = itemView.findViewById(Res.id("m4399_pad_progress"));
        imageRotate.setVisibility(rotateVis);
        // Not-started rows leave the ok icon and the spinner animation untouched.
        if (item[3] != -1) {
            if (rotateVis == View.GONE) {
                itemView.findViewById(Res.id("m4399_pad_iv_ok")).setVisibility(successVis);
                imageRotate.clearAnimation();
            } else if (!animationStarted) {
                imageRotate.startAnimation(AnimationUtils.loadAnimation(getContext(), Res.anim
                        ("m4399_ope_rotate_refresh")));
                PadCheckLauncher.startCheckActivity(CheckFragment.this);
                animationStarted = true;
            }
        }
    }

    /**
     * Appends a freshly inflated row, then binds it by position, so items must be added in order
     * 1, 2, 3 for item[0] - 1 to find the matching child.
     */
    private void addItem(final int[] item, View.OnClickListener listener) {
        LinearLayout table = (LinearLayout) findView(Res.id("m4399_pad_id_ll_item"));
        View itemView = AlContext.inflate(Res.layout("m4399_pad_flow_item"));
        table.addView(itemView);
        // 初始化数据
        View item1View = bindItem(table, item);

        // 设置动作
        View viewSetAction = item1View.findViewById(Res.id("m4399_pad_tv_set_action"));
        viewSetAction.setOnClickListener(listener);

        // 修改最后一条的显示
        if (item[0] == 3) {
            // Row 3 is the last row, so its divider line is hidden.
            View v = table.getChildAt(item[0] - 1);
            v.findViewById(Res.id("m4399_ope_id_view_line")).setVisibility(View.GONE);
        }
    }

    private View bindItem(LinearLayout table, int[] item) {
        // Rows are found by position: the step number minus one.
        View itemView = table.getChildAt(item[0] - 1);
        ((TextView) itemView.findViewById(Res.id("m4399_pad_tv_step"))).setText(
                String.valueOf(item[0]));

        TextView title = (TextView) itemView.findViewById(Res.id("m4399_pad_tv_title"));
        // The title is capped at 126 dp in portrait and 172 dp otherwise, matching the narrower
        // and wider card widths set in initViews.
        title.setMaxWidth(OperateCenter.getInstance().getConfig().isPortrait()
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ?
                DensityUtils.dpToPx(126) : DensityUtils.dpToPx(172));
        title.setText(item[1]);
        TextView setActionTitle = (TextView) itemView.findViewById(Res.id("m4399_pad_tv_set_action"));
        // Zero marks a step with no action text yet, so the inflated default text stays.
        if (item[2] != 0) {
            setActionTitle.setText(item[2]);
        }
        View lineView = table.getChildAt(item[0] - 1).findViewById(Res.id("m4399_pad_line"));
        // The line view shows only once a step has left the not-started state.
        if (item[3] == -1) {
            lineView.setVisibility(View.GONE);
        } else {
            lineView.setVisibility(View.VISIBLE);
        }
        return itemView;
    }

    /**
     * Marks step 3 as paid, then after 500 ms starts heartbeat reporting to the returned URL for
     * the returned uid and begins collapsing the card.
     */
    private void showPaymentResult(String reportUrl, String uid) {
        // 发送数据上报
        final HeartbeatReporter reporter = new HeartbeatReporter();

        reporter.setApiUrl(reportUrl);
        reporter.setUid(uid);

        items[2][1] = Res.string("m4399_pad_purchased_this_game");
        items[2][3] = 0;
        updateItem(items[2]);

        // 播放收缩动画，然后结束界面
        findView(Res.id("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.startHeartbeat(getContext());

                collapseVerifyLayout();
            }
        }, 500);
    }

    private void collapseVerifyLayout() {
        final RelativeLayout layout = (RelativeLayout) findView(
                Res.id("m4399_pad_verify_layout"));
        // Converts 74 dp to pixels with rounding to the nearest pixel, e.g. density 2 gives 148.5,
        // which truncates to 148; the fixed fallback factor is used when the fragment is not
        // attached.
        float density = isAdded() ? getResources().getDisplayMetrics().density : 2.162162F;
        ValueAnimator verifyAnim = ValueAnimator.ofInt(layout.getMeasuredHeight(),
                (int) (density * 74.0F + 0.5f));
        verifyAnim.setDuration(500);
        // The listener swaps in the success views at the start of the animation and, once it ends,
        // finishes the flow.
        verifyAnim.addListener(new VerifyAnimatorListener(this, layout));
        verifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // Each frame writes the animated height back so the card shrinks from its measured
                // height over 500 ms.
                params.height = (Integer) animation.getAnimatedValue();
                layout.setLayoutParams(params);
            }
        });
        // 动画启动
        verifyAnim.start();
    }
}
