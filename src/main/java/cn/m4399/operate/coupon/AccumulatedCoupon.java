/*
 * Builds the accumulated-login coupon popup. showReminderIfNeeded checks the coupon manager's
 * response and a "do not remind" preference kept per user and per activity, then shows either this
 * dialog or the new-coupon dialog; when this dialog is shown, the new-coupon dialog follows it.
 * CouponInfo parses the server JSON into a calendar of day flags and a list of day rewards, and
 * records the first unreached day and the first claimable day as 1-based positions. The dialog
 * lays the calendar out in a horizontal scroll, lists each day's coupons through DayViewHolder and
 * CouponItemHolder, and reports each day row once. Claim buttons hand off to ReceiveClickListener,
 * which calls requestCoupon, and dismissing with the checkbox selected writes the preference that
 * is read here.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 累计登录礼
 */
class AccumulatedCoupon {
    /**
     * Endpoint that requestCoupon posts claim requests to.
     */
    private static final String couponUrl = "https://m.couponapi.example/openapiv2/gbcoupon-get.html";

    /**
     * 展示累计登录礼弹窗，如果已设置"不再提示"且仍在不提示期限内，就直接展示新礼券弹窗
     */
    static void showReminderIfNeeded() {
        // Returns early when the manager forbids popups, so neither this dialog nor the new-coupon
        // dialog is shown.
        if (!CouponManager.getInstance().canShowPopup()) {
            return;
        }
        // Without accumulated-login info in type5Info, the flow goes straight to the new-coupon
        // dialog.
        if (CouponManager.getInstance().getResponse().type5Info != null) {
            // 已设置不再提示：没有期限，或者仍在不提示的天数内
            String reminder = SdkPreference.get(reminderKey(
                    CouponManager.getInstance().getResponse().type5Info.activityId), "");
            if (!TextUtils.isEmpty(reminder)) {
                // The stored value has the form "savedSeconds_days", as written by
                // AccumulatedLoginDialog.dismiss.
                String[] split = reminder.split("_");
                // The reminder stays suppressed if the value has no "_" part, which means no
                // limit, or if fewer than days*86400 seconds have passed since saving; e.g. saved
                // at 1000 with 3 days, it stays suppressed until 260200.
                boolean isNotReminded = split.length <= 1 || System.currentTimeMillis() / 1000 - Long.parseLong(split[0]) < Integer.parseInt(split[1]) * 86400L;
                if (isNotReminded) {
                    NewCouponDialogs.showNewCoupon();
                    return;
                }
            }
            // 展示累计登录专区的登录参与提醒
            AccumulatedLoginDialog couponDialog = new AccumulatedLoginDialog(SdkProvider.getInstance().getActivity(),
                    CouponManager.getInstance().getResponse().type5Info);
            // Chained on dismiss so the new-coupon dialog follows this one whichever button closed
            // it.
            couponDialog.setOnDismissListener(dialog -> NewCouponDialogs.showNewCoupon());
            couponDialog.show();
        } else {
            NewCouponDialogs.showNewCoupon();
        }
    }

    /**
     * The key holds both the current user's uid and the activity id, so a "do not remind" choice
     * applies to one account and one activity only.
     */
    static String reminderKey(String activityId) {
        return "key_coupon_login_reminder_" + SdkProvider.getInstance().getUser().uid + "_" + activityId;
    }


    /**
     * 类型2：限量
     * 类型3：通用
     * 其他：单一
     * @param type 礼券类型
     * @return 礼券类型文字的资源
     */
    static int getReportTitle(int type) {
        // The result is a string resource id, which callers turn into text with Res.getString for
        // event reports.
        int titleRes;
        switch (type) {
            case 2:
                titleRes = Res.string("m4399_ope_coupon_accumulated_report_limited");
                break;
            case 3:
                titleRes = Res.string("m4399_ope_coupon_accumulated_report_universal");
                break;
            default:
                titleRes = Res.string("m4399_ope_coupon_accumulated_report_single");
                break;
        }
        return titleRes;
    }

    /**
     * Claims one coupon: the user's uid parameters, cast to ChainedMap, get the login state and
     * coupon id added, and are then posted; the JSONModel result goes to callback, a
     * ReceiveCallback when called from ReceiveClickListener.
     */
    static void requestCoupon(String cid, AlListener<JSONModel> callback) {
        ChainedMap params = (ChainedMap) SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("cid", cid);
        Request.post()
                .api(couponUrl)
                .loggable(PayDispatch.LOGGER)
                .body(params)
                .execute(JSONModel.class, callback);
    }

    static class CouponInfo extends CouponResponse.CouponConfig {
        @Override
        public void parse(JSONObject jObject) {
            // Inherited fields such as config are read only after the superclass has parsed the
            // same object.
            super.parse(jObject);
            // 配置信息
            if (config != null) {
                // Missing keys become empty strings and 0 days through optString and optInt.
                activityTime = config.optString("activity_time");
                activityId = config.optString("id");
                notReminding = config.optString("not_reminding");
                notRemindingDays = config.optInt("not_reminding_days");
            }
            // 日历部分
            JSONObject daysJson = jObject.optJSONObject("days");
            if (daysJson != null) {
                // Days are added in the order keys() yields them; firstUnachievedDay is the
                // 1-based position of the first false flag, e.g. true, true, false gives 3, and it
                // stays 0 if every day is reached.
                for (Iterator<String> it = daysJson.keys(); it.hasNext(); ) {
                    String day = it.next();
                    boolean achieve = daysJson.optBoolean(day);
                    DayFlag dayFlag = new DayFlag();
                    dayFlag.update(day, achieve);
                    dayFlags.add(dayFlag);
                    if (firstUnachievedDay == 0 && !achieve) {
                        firstUnachievedDay = dayFlags.size();
                    }
                }
            }
            // 累计登录礼券
            JSONObject couponsJson = jObject.optJSONObject("coupons");
            if (couponsJson != null) {
                //遍历
                for (Iterator<String> it = couponsJson.keys(); it.hasNext(); ) {
                    // Entries that are not JSON objects are skipped, so list positions count only
                    // parsed days.
                    JSONObject couponJson = couponsJson.optJSONObject(it.next());
                    DayReward dayReward = new DayReward();
                    if (couponJson != null) {
                        dayReward.parse(couponJson);
                        dayRewards.add(dayReward);
                        int index = dayRewards.size() - 1;
                        // 记录第一个可以领取礼券的位置
                        for (int i = 0; i < dayRewards.get(index).coupons.size(); i++) {
                            if (firstClaimableDay == 0 && dayRewards.get(index).coupons.get(i).status == 1) {
                                firstClaimableDay = dayRewards.size();
                            }
                        }
                    }
                }
            }
        }

        /**
         * One calendar dot, with the day label taken from the JSON key and whether that day was
         * reached.
         */
        static class DayFlag {
            String day;
            boolean achieved;

            public void update(String day, boolean achieve) {
                this.day = day;
                this.achieved = achieve;
            }
        }

        /**
         * One row of the coupon list: a day label, whether the day was reached, and that day's
         * coupons parsed from its "coupons" array.
         */
        static class DayReward {
            String dayLabel;
            boolean achieved;
            ArrayList<CouponItem> coupons = new ArrayList<>();

            void parse(JSONObject dayItem) {
                dayLabel = dayItem.optString("day");
                achieved = dayItem.optBoolean("achieve");
                JSONArray array = dayItem.optJSONArray("coupons");
                if (array != null) {
                    for (int i = 0; i < array.length(); ++i) {
                        CouponResponse.CouponConfig.CouponItem coupon = new CouponResponse.CouponConfig.CouponItem();
                        coupon.parse(array.optJSONObject(i));
                        coupons.add(coupon);
                    }
                }
            }
        }

        ArrayList<DayReward> dayRewards = new ArrayList<>();
        ArrayList<DayFlag> dayFlags = new ArrayList<>();
        String activityId;
        String activityTime;
        String notReminding;
        int notRemindingDays;
        /**
         * 0 means no claimable day; otherwise it is a 1-based position, which initViews converts
         * to an index with firstClaimableDay - 1.
         */
        int firstClaimableDay = 0;
        /**
         * Same convention: 0 when every day is reached, else the 1-based position of the first
         * unreached day.
         */
        int firstUnachievedDay;
    }

    /**
     * Dialog for the accumulated-login activity; its coupon list adapter is created in initViews
     * and refreshed in onWindowFocusChanged.
     */
    private static class AccumulatedLoginDialog extends cn.m4399.operate.coupon.CouponDialog {
        private AlAdapter<CouponInfo.DayReward> adapter;
        private final CouponInfo couponInfo;
        /**
         * Holds the positions of list rows already reported, so repeated getView calls report each
         * day at most once per dialog.
         */
        private final ArrayList<Integer> reportedDays = new ArrayList<>();

        /**
         * The same CouponInfo goes to the parent dialog and is kept here for the calendar, the
         * list and the reminder handling.
         */
        private AccumulatedLoginDialog(Activity activity, CouponInfo couponInfo) {
            super(activity, new AbsDialog.Builder()
                    .width(Res.dimen("m4399_ope_coupon_accumulated_dialog_width"))
                    .layout(Res.layout("m4399_ope_coupon_accumulated_login_dialog")), couponInfo);
            this.couponInfo = couponInfo;
        }

        /**
         * 设置日历的宽度
         *
         * @param calendarLength 日历的长度
         */
        private void layoutDays(int calendarLength, GridView gridView) {
            // 设置滑动的范围 因为日历最大显示7天，> 7天需要显示一部分，大于7 一部分也要加大变宽
            int standardWindow = Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_hs_gv_width")) - Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width"));
            // 设置内部单个item的宽度
            int step = standardWindow;
            // HorizontalScrollView内部gridView总的宽度
            int gridViewWidth;
            // Up to 7 days share the window with calendarLength - 1 gaps, e.g. window 300, dot 20
            // and 4 days give step 100 and width 320; with more days the step is window/6 so about
            // 7 dots fit and the rest scroll, e.g. 10 days give step 50 and width 470.
            if (calendarLength <= 7) {
                // 如果 calendarLength = 1 标准宽度/0会异常
                if (calendarLength > 1) {
                    step = standardWindow / (calendarLength - 1);
                }
                gridViewWidth = standardWindow + Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width"));
            } else {
                step = standardWindow / 6;
                gridViewWidth = step * (calendarLength - 1) + Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width"));
            }
            // Fixed width, NO_STRETCH and one column per day keep all dots in a single row that
            // the HorizontalScrollView can scroll.
            gridView.setLayoutParams(new LinearLayout.LayoutParams(gridViewWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            gridView.setColumnWidth(step);
            gridView.setStretchMode(GridView.NO_STRETCH);
            gridView.setNumColumns(calendarLength);
        }

        /**
         * Called from each list getView; returns at once for positions already in reportedDays.
         */
        private void reportDay(int position) {
            if (reportedDays.contains(position)) {
                return;
            }
            try {
                // The position is recorded before the events are built, so a JSONException does
                // not cause the day to be reported again on the next getView.
                reportedDays.add(position);
                ArrayList<CouponResponse.CouponConfig.CouponItem> coupons = couponInfo.dayRewards.get(position).coupons;
                for (int i = 0; i < coupons.size(); ++i) {
                    JSONObject item = new JSONObject()
                            .put("coupon_id", coupons.get(i).couponIds)
                            .put("coupon_name", coupons.get(i).name)
                            .put("coupon_type", Res.getString(getReportTitle(coupons.get(i).type)))
                            .put("btn_type", getButtonText(coupons.get(i)));
                    // Event 168 is sent once per coupon of the day, with its ids, name, type text
                    // and the button text from getButtonText.
                    EventReporter.reportWithExtra(168, item.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private String getButtonText(CouponResponse.CouponConfig.CouponItem coupon) {
            String buttonText;
            // Maps status to report text: 4 is ran out, 5 and 9 are not reached, 3 is already
            // claimed, and 1 or any other status uses the server's buttonText.
            switch (coupon.status) {
                case 4:
                    buttonText = Res.getString(Res.string("m4399_ope_coupon_accumulated_ran_out_already"));
                    break;
                case 5:
                case 9:
                    buttonText = Res.getString(Res.string("m4399_ope_coupon_accumulated_no_reached"));
                    break;
                case 3:
                    buttonText = Res.getString(Res.string("m4399_ope_coupon_accumulated_get_already"));
                    break;
                case 1:
                default:
                    buttonText = coupon.buttonText;
            }
            return buttonText;
        }

        @Override
        protected void initViews() {
            super.initViews();
            // 使其滚动，变成一个有限高度，超出就滚动
            ((CouponExpandedLayout) findViewById(Res.id("m4399_ope_coupon_accumulated_fl"))).setMaxHeight(Res.dimen("m4399_ope_coupon_accumulated_max_height"));
            setText2(Res.id("m4399_ope_coupon_accumulated_dialog_tv_desc"), couponInfo.activityTime); // 副标题
            setText2(Res.id("m4399_ope_id_coupon_no_reminding"), couponInfo.notReminding);
            // 日历布局
            GridView gridView = findViewById(Res.id("m4399_ope_coupon_accumulated_gridview"));
            // The calendar adapter binds DayFlag items through DotViewHolder and hides the
            // connector line after the final dot.
            gridView.setAdapter(new AlAdapter<CouponInfo.DayFlag>(gridView, couponInfo.dayFlags, DotViewHolder.class,
                    Res.layout("m4399_ope_coupon_accumulated_days_dot")) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (position == gridView.getCount() - 1) {
                        // 最后一天的时候，隐藏分割线
                        View viewLine = view.findViewById(Res.id("m4399_ope_coupon_accumulated_view_line"));
                        viewLine.setVisibility(View.GONE);
                    }
                    return view;
                }
            });
            // Column sizing runs after setAdapter and uses the same dayFlags count.
            layoutDays(couponInfo.dayFlags.size(), gridView);
            // 日历刷新
            HorizontalScrollView horizontalScrollView = findViewById(Res.id("m4399_ope_coupon_accumulated_hs"));
            // Posted so the scroll runs after layout, once the scroll view has measured content to
            // move through.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    int refreshSize = couponInfo.dayFlags.size();
                    // Scrolls only when there are more than 7 days and the first unreached day is
                    // past the second, or every day is reached.
                    if (refreshSize > 7) {
                        if (couponInfo.firstUnachievedDay > 2 || couponInfo.firstUnachievedDay == 0) {
                            int refreshLastPosition;
                            // Target index: near the end (first unreached >= size - 5) or all
                            // reached uses size - 6, otherwise first unreached - 2, then one less;
                            // e.g. 10 days with first unreached 4 give 1, and all reached gives 3.
                            if (couponInfo.firstUnachievedDay >= refreshSize - 5 || couponInfo.firstUnachievedDay == 0) {
                                refreshLastPosition = refreshSize - 6;
                            } else {
                                refreshLastPosition = couponInfo.firstUnachievedDay - 2;
                            }
                            // 再往前偏移一个位置
                            refreshLastPosition = refreshLastPosition - 1;
                            // 滑动的距离等于，滑动的位置*每一个item宽度
                            int refreshLength = refreshLastPosition * (Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width")) + Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_line_width")));
                            // The distance is the index times one dot plus one connector line,
                            // plus a 2dp offset.
                            horizontalScrollView.smoothScrollTo(refreshLength + DensityUtils.dpToPx(2), 0);
                        }
                    }
                }
            });
            // 礼券展示列表
            GridView couponListView = (GridView) findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            // 最后一项底部留白的高度
            final int padding;
            padding = DensityUtils.dpToPx(20);
            // List rows are DayReward items bound through DayViewHolder, and each getView also
            // reports its row.
            adapter = new AlAdapter<CouponInfo.DayReward>(couponListView, couponInfo.dayRewards, DayViewHolder.class,
                    Res.layout("m4399_ope_coupon_accumulated_days_label_item")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // 列表项显示时上报
                    reportDay(position);
                    View convertGetView = super.getView(position, convertView, parent);
                    // 隐藏最后一个分割线
                    View divider = convertGetView.findViewById(Res.id("m4399_ope_login_id_ll_arrow_divider"));
                    // Divider and padding are set on every bind, both ways, because a recycled
                    // view may still carry the last row's settings.
                    divider.setVisibility(position == couponListView.getCount() - 1 ? View.GONE : View.VISIBLE);
                    // 最后一个的padding值
                    convertGetView.setPadding(0, 0, 0, position == couponListView.getCount() - 1 ? padding : 0);
                    return convertGetView;
                }
            };
            couponListView.setAdapter(adapter);
            // Jumps the list to the first claimable day; 1 is already the top row and 0 means
            // none, so neither moves the list.
            if (couponInfo.firstClaimableDay > 1) {
                couponListView.setSelection(couponInfo.firstClaimableDay - 1);
            }

            try {
                // Event 167 marks the dialog as shown for this activity id.
                EventReporter.reportWithExtra(167, new JSONObject().put("activity_id", couponInfo.activityId).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sets the manager's current coupon type to 5, the type whose info this dialog shows.
            CouponManager.getInstance().setCouponType(5);
        }

        @Override
        protected void initData() {
            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), v -> {
                // dismiss runs first so the not-remind choice is saved before the button action;
                // the event is 172 without a result listener and 173 with one.
                dismiss();
                EventReporter.report(CouponManager.getInstance().getResultListener() == null ? 172 : 173);
                handleButtonAction(null, couponInfo.buttonFunc, couponInfo.buttonUrl, true);
            });
            setOnClick(Res.id("m4399_ope_id_iv_coupon_close"), v -> {
                // Closing reports 170, and dismiss still applies the not-remind checkbox.
                dismiss();
                EventReporter.report(170);
            });
            setOnClick(Res.id("m4399_ope_id_coupon_select_container"), v -> {
                ImageView view = findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
                // Only toggles the checkbox's selected state; dismiss reads it, and nothing is
                // saved before then.
                view.setSelected(!view.isSelected());
            });
        }

        @Override
        public void dismiss() {
            // Both click handlers go through here, so the checkbox is read whichever of them
            // closes the dialog.
            boolean isSelected = ((ImageView) findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"))).isSelected();
            if (isSelected) {
                EventReporter.report(171);
                // SharedPreferences
                String reminder = System.currentTimeMillis() / 1000 + "_" + couponInfo.notRemindingDays;
                SdkPreference.set(reminderKey(couponInfo.activityId), reminder);
                // When the connects preference exists, "5:activityId" is appended to its
                // comma-separated not_reminding list, e.g. "5:a" becomes "5:a,5:b"; errors are
                // printed and ignored.
                if (!TextUtils.isEmpty(SdkPreference.get(CouponResponse.getConnectsKey(), ""))) {
                    try {
                        JSONObject preference = new JSONObject(SdkPreference.get(CouponResponse.getConnectsKey(), null));
                        String notReminding = preference.optString("not_reminding");
                        String notRemindingCurrent = "5:" + couponInfo.activityId;
                        notReminding = TextUtils.isEmpty(notReminding) ? notRemindingCurrent : notReminding + "," + notRemindingCurrent;
                        preference.put("not_reminding", notReminding);
                        SdkPreference.set(CouponResponse.getConnectsKey(), String.valueOf(preference));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached even when saving throws, so the dialog still closes.
            super.dismiss();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Rebinding when focus returns redraws rows, which picks up coupon statuses changed by
            // claims while another window was on top.
            if (hasFocus) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds one day row: a label styled by whether the day was reached, and a nested grid of that
     * day's coupons.
     */
    private static class DayViewHolder extends AlViewHolder {
        private ExpandedGridView couponGrid;
        private TextView dayLabel;

        @Override
        protected void onBindView(View view) {
            dayLabel = view.findViewById(Res.id("m4399_ope_id_btn_days_first"));
            couponGrid = view.findViewById(Res.id("m4399_ope_coupon_accumulated_gv_list"));
        }

        protected void bindDay(int position, CouponInfo.DayReward dayItem) {
            dayLabel.setText(dayItem.dayLabel);
            dayLabel.setTextColor(Res.getColor(dayItem.achieved ? Res.color("m4399_ope_color_ffffff") : Res.color("m4399_ope_coupon_accumulated_days_text")));
            dayLabel.setBackgroundResource(dayItem.achieved ? Res.drawable("m4399_ope_coupon_layer_accumulated_days_label_reach_bg") : Res.drawable("m4399_ope_coupon_layer_accumulated_days_label_bg"));

            // A new adapter is built on each bind, so a recycled row shows only the coupons of the
            // day now bound to it.
            AlAdapter<CouponResponse.CouponConfig.CouponItem> adapter = new AlAdapter<>(
                    couponGrid,
                    dayItem.coupons,
                    CouponItemHolder.class,
                    Res.layout("m4399_ope_coupon_accumulated_coupon_item")
            );
            couponGrid.setAdapter(adapter);
        }

        @Override
        protected void onBindData(int position, Object data) {
            bindDay(position, (CouponInfo.DayReward) data);
        }
    }

    /**
     * Binds one coupon in a day row and wires its claim button; ReceiveCallback also uses
     * operationView and applyGradient to update the button after a claim.
     */
    static class CouponItemHolder extends CouponViewHolder {
        TextView operationView;
        private TextView descView2;

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            operationView = view.findViewById(Res.id("m4399_ope_coupon_accumulated_tv_operation"));
            descView2 = view.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
        }

        @Override
        protected void bindItem(int position, CouponResponse.CouponConfig.CouponItem couponItem) {
            super.bindItem(position, couponItem);
            // Status 3 shows as claimed with gradient text, 4 as ran out, and any other status
            // shows the server's button text.
            if (couponItem.status == 3) {
                operationView.setText(Res.string("m4399_ope_coupon_accumulated_get_already"));
                applyGradient(operationView);
            } else if (couponItem.status == 4) {
                operationView.setText(Res.string("m4399_ope_coupon_accumulated_ran_out_already"));
            } else {
                operationView.setText(couponItem.buttonText);
            }
            // An empty buttonText hides the button for every status.
            operationView.setVisibility(TextUtils.isEmpty(couponItem.buttonText) ? View.GONE : View.VISIBLE);
            // Any status but 1 makes the button unclickable; 9 also hides it and shows
            // checkFalseMsg; 5 and 4 get the unused style and the others the already-received
            // style.
            if (couponItem.status != 1) {
                // 领取按钮隐藏，显示描述信息
                if (couponItem.status == 9) {
                    operationView.setVisibility(View.GONE);
                    descView2.setVisibility(View.VISIBLE);
                    descView2.setText(couponItem.checkFalseMsg);
                }
                operationView.setClickable(false);
                operationView.setTextColor(Res.getColor(couponItem.status == 5 || couponItem.status == 4 ?
                        Res.color("m4399_ope_color_ffffff") :
                        Res.color("m4399_ope_coupon_accumulated_receive_text")));
                operationView.setBackgroundResource(couponItem.status == 5 || couponItem.status == 4 ?
                        Res.drawable("m4399_ope_coupon_shape_accumulated_receive_unuse") :
                        Res.drawable("m4399_ope_coupon_layer_accumulated_receive_already"));
            }
            // The listener is attached for every status, and ReceiveClickListener itself ignores
            // clicks unless the status is 1.
            operationView.setOnClickListener(new ReceiveClickListener(this, couponItem));
        }

        void applyGradient(TextView textView) {
            if (textView == null) {
                return;
            }
            // The gradient runs from the origin to (16dp, 36dp) between the start and end colours
            // and clamps beyond that; it is painted into the text through the paint's shader.
            LinearGradient gradient = new LinearGradient(0, 0, DensityUtils.dpToPx(16), DensityUtils.dpToPx(36),
                    Res.getColor(Res.color("m4399_ope_coupon_login_receive_start")),
                    Res.getColor(Res.color("m4399_ope_coupon_login_receive_end")),
                    Shader.TileMode.CLAMP);
            textView.getPaint().setShader(gradient);
            // The view redraws so the new shader shows.
            textView.invalidate();
        }

        @Override
        protected void onBindData(int position, Object data) {
            bindItem(position, (CouponResponse.CouponConfig.CouponItem) data);
        }
    }

    /**
     * Binds one calendar dot; only reached days change the dot, text colour and line colour, and
     * the others keep the layout's defaults.
     */
    private static class DotViewHolder extends AlViewHolder {
        TextView dotLabel;
        View line;

        @Override
        protected void onBindView(View view) {
            dotLabel = view.findViewById(Res.id("m4399_ope_coupon_accumulated_point_item"));
            line = view.findViewById(Res.id("m4399_ope_coupon_accumulated_view_line"));
        }

        protected void bindDot(int position, CouponInfo.DayFlag dotItem) {
            dotLabel.setText(dotItem.day);
            if (dotItem.achieved) {
                dotLabel.setBackgroundResource(Res.drawable("m4399_ope_coupon_layer_accumulated_dot_reach"));
                dotLabel.setTextColor(Res.getColor(Res.color("m4399_ope_coupon_accumulated_days_reach_text")));
                line.setBackgroundColor(Res.getColor(Res.color("m4399_ope_coupon_accumulated_days_line")));
            }
        }

        @Override
        protected void onBindData(int position, Object data) {
            bindDot(position, (CouponInfo.DayFlag) data);
        }
    }
}
