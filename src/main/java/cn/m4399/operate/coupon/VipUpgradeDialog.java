/*
 * Shows a VIP upgrade notice as a dialog built from NoticeData: a title, tips, a button and a grid
 * of benefit items bound through VipItemHolder. initViews stamps the current time into a JSON map
 * in preferences, fills the views and wires the clicks. The grid starts collapsed with drag
 * scrolling blocked. Tapping the equity text or the spread icon calls expandEquity, which flips
 * equityExpanded, reshapes the layout and sizes the grid. The close icon and the main button both
 * go through markRead, which reports the read to the server and dismisses the dialog; in connect
 * mode it also advances CouponManager's popup sequence.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class VipUpgradeDialog extends AbsDialog {
    private static final String VIP_READ_URL = "https://m.4399api.com/openapiv2/boxVip-read.html";
    /**
     * Copied from VipNoticeManager.needConnect when the dialog is built. It gates the
     * CouponManager calls in markRead and the user-center route of the main button.
     */
    private final boolean connectMode;
    private final VipNoticeManager.NoticeData notice;
    /**
     * Read by the grid's touch listener. Once true, drag moves reach the grid and it can scroll.
     */
    private boolean equityExpanded;

    VipUpgradeDialog(Activity activity, VipNoticeManager.NoticeData data, boolean connect) {
        super(activity, new Builder()
                .layout(Res.layout("m4399_ope_vip_upgrade_dialog"))
                .width(Res.dimen("m4399_operate_vip_upgrade_dialog_width"))
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
        connectMode = connect;
        notice = data;
        // The main button's ViceDialog opens on this owner activity.
        setOwnerActivity(activity);
    }

    private void markRead() {
        if (connectMode) {
            CouponManager.getInstance().countPopup();
            CouponManager.getInstance().requestPopup();
        }

        // The read report runs on a new thread and its response is not awaited, so dismiss happens
        // at once whatever the network result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChainedMap body = SdkProvider.getInstance().getUidParams();
                body.put("state", SdkProvider.getInstance().getUser().state);
                Request.post().api(VIP_READ_URL).body(body).execute();
            }
        }).start();

        dismiss();
    }

    private void expandEquity() {
        EventReporter.report(122);
        equityExpanded = true;
        // Hides the decorative views and both expand triggers, and shows the close icon.
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_stationery_bg"), false);
        setVisibleOrGone(Res.id("m4399_ope_vip_upgrade_tv_equity"), false);
        setVisibleOrGone(Res.id("m4399_ope_vip_upgrade_iv_spread"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_right_silk"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_ll_below"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_iv_stroke"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_iv_close"), true);

        GridView gridView = findViewById(Res.id("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(true);
        gridView.canScrollVertically(-1);
        fitGridHeight(gridView);
    }

    /**
     * Leaves the grid height unchanged when there is no adapter or fewer than 3 items. Above 9
     * items in portrait, or above 6 in landscape, the height is fixed at 308dp or 208dp and the
     * grid scrolls. Otherwise the height is the sum of one measured item per row plus 10dp per
     * row. Example: 7 items in 3 columns measures items 0, 3 and 6, giving three item heights plus
     * 30dp.
     */
    private void fitGridHeight(GridView gridView) {
        Adapter adapter = gridView.getAdapter();
        if (null == adapter) return;
        int adapterCount;
        if ((adapterCount = adapter.getCount()) < 3) return;

        // Get current layout
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        boolean portrait = OperateCenter.getInstance().getConfig().isPortrait();

        if (portrait && adapterCount > 9 || (!portrait && adapterCount > 6)) {
            params.height = portrait ? DensityUtils.dpToPx(308) : DensityUtils.dpToPx(208);
        } else {
            int totalHeight = 0;
            int columnNum = gridView.getNumColumns();
            for (int i = 0; i < adapter.getCount(); i += columnNum) {
                View listItem = adapter.getView(i, null, gridView);
                // MUST called for getting the correct measured height
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight() + DensityUtils.dpToPx(10);
            }
            params.height = totalHeight;
        }

        gridView.setLayoutParams(params);
    }

    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initViews() {
        try {
            JSONObject jsonObject;
            // The stored value is a JSON object. Key "1" is overwritten with the show time in
            // seconds, and other keys are kept. A stored value that is not valid JSON throws, is
            // caught, and leaves the preference unchanged.
            if (TextUtils.isEmpty(SdkPreference.get(CouponResponse.getConnectsKey(), null))) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(SdkPreference.get(CouponResponse.getConnectsKey(), null));
            }
            jsonObject.put("1", String.valueOf(System.currentTimeMillis() / 1000));
            SdkPreference.set(CouponResponse.getConnectsKey(), String.valueOf(jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setText(Res.id("m4399_ope_vip_upgrade_dialog_tv_title"), notice.title);
        setText(Res.id("m4399_ope_vip_upgrade_dialog_tv_desc"), notice.tips);
        setText(Res.id("m4399_ope_id_btn_vip_upgrade_get"), notice.buttonName);
        GridView gridView = findViewById(Res.id("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(false);
        List<JSONObject> data = new ArrayList<>();
        // Content order becomes grid order, and each entry is passed on as returned by
        // optJSONObject.
        for (int i = 0; i < notice.content.length(); ++i) {
            data.add(notice.content.optJSONObject(i));
        }
        int itemItem = Res.layout("m4399_ope_vip_upgrade_dialog_item");
        AlAdapter<JSONObject> adapter = new AlAdapter<>(gridView, data, VipItemHolder.class, itemItem);
        gridView.setAdapter(adapter);

        // Block scrolling until the equity list is expanded
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Consuming ACTION_MOVE stops the grid from scrolling, while taps still pass
                // through.
                return event.getAction() == MotionEvent.ACTION_MOVE && !equityExpanded;
            }
        });

        setOnClick(Res.id("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before any URL is opened. An empty buttonUrl ends the
                // click here, even when urlTab is set.
                markRead();
                EventReporter.report(123);
                if (TextUtils.isEmpty(notice.buttonUrl)) return;

                // Open web view to show the URL.
                if (connectMode && notice.tabButton) {
                    SdkProvider.getInstance().getFabController().reopenUserCenter(notice.urlTab, false);
                } else {
                    new ViceDialog(getOwnerActivity(), notice.buttonUrl,
                            true, 2, connectMode).show();
                }
            }
        });
        setOnClick(Res.id("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markRead();
            }
        });
        setOnClick(Res.id("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandEquity();
            }
        });
        setOnClick(Res.id("m4399_ope_vip_upgrade_iv_spread"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandEquity();
            }
        });
        EventReporter.report(164);
    }

    @Override
    protected void initData() {

    }
}
