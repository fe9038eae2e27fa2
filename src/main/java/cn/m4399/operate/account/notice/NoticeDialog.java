/*
 * Shows a notice response as a dialog, one item at a time, with its title, HTML body and optional
 * banner. When there is more than one item, the layout's vertical list or horizontal tab row lets
 * the user switch items. Every switch goes through showNotice, which sets the shared
 * selectedIndex; the adapters, tab styling and all analytics reports read that field. initViews
 * must bind titleView, contentWebView and bannerView before it calls showNotice(0), because
 * showNotice writes to those views. Each item's first display per dialog is reported once, and a
 * per-id preference records whether the item was ever shown before.
 */
package cn.m4399.operate.account.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also acts as an AlListener<String>, so a finished result string can be routed through UrlRouter
 * with this dialog.
 */
public class NoticeDialog extends AbsDialog implements AlListener<String> {
    /**
     * Set only when the list view exists and there are two or more items; otherwise it stays null
     * and only the list click handler uses it.
     */
    NoticeListAdapter listAdapter;
    /**
     * Supplies config (dark mode, reminder frequency) and the ordered items; selectedIndex and
     * shownIds both hold indices into items.
     */
    NoticeApi.NoticeResponse notice;
    /**
     * Wrapper whose inner web view is taken as contentWebView; its own progress bar is hidden in
     * initViews.
     */
    AlWebView messageView;
    NetworkImageView bannerView;
    TextView titleView;
    WebView contentWebView;
    ScrollView scrollView;
    /**
     * Index into notice.items of the item on screen. It starts at the int default 0 and only
     * showNotice changes it.
     */
    int selectedIndex;
    /**
     * Copied from notice.config.darkMode in initViews. It chooses between the dark and light
     * drawables and colors everywhere, including the adapters, so it must be set before any styled
     * view is built.
     */
    boolean isDark;
    // Record the shown announcements in one open
    List<Integer> shownIds = new ArrayList<>();

    /**
     * Builds the dialog on the activity from SdkProvider with a width, layout and translucent
     * theme. It only stores the response; views are bound later in initViews.
     */
    public NoticeDialog(NoticeApi.NoticeResponse notice) {
        super(SdkProvider.getInstance().getActivity(), new Builder()
                .width(Res.dimen("m4399_notice_dialog_width"))
                .layout(Res.layout("m4399_ope_notice_main_dialog"))
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
        );

        this.notice = notice;
    }

    /**
     * Makes the item at selectedIndex current and fills the title, body and banner from it. The
     * index must be valid for notice.items, because every step calls items.get without a bounds
     * check.
     */
    private void showNotice(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // The analytics report runs once per index per dialog instance. For example, going 0 → 2 →
        // 0 reports 0 and 2 only, because 0 is already in shownIds the second time.
        if (!shownIds.contains(selectedIndex)) {
            try {
                // The per-id preference defaults to true, so an id never recorded before reports
                // "first": true. The set below then stores false, so later reads of that key
                // report false.
                boolean showAlertType = SdkPreference.get(notice.items.get(this.selectedIndex).id, true);
                EventReporter.reportWithExtra(252,
                        new JSONObject()
                                .put("activity_id", notice.items.get(this.selectedIndex).id)
                                .put("activity_name", notice.items.get(this.selectedIndex).title)
                                .put("first", showAlertType)
                                .toString());
                if (showAlertType) {// First display of this notice; later displays are no longer first
                    SdkPreference.set(notice.items.get(this.selectedIndex).id, false);
                }
            } catch (Throwable throwable) {
                // A failure in reporting or in the preference is only logged. The index is still
                // added below, so the report is not retried for it in this dialog.
                AlLog.e(throwable, " exception: %s", throwable.getMessage());
            }
            shownIds.add(selectedIndex);
        }
        titleView.setText(notice.items.get(selectedIndex).title);

        ((View) contentWebView).setFocusable(false);
        ((View) contentWebView).setFocusableInTouchMode(false);
        // The content is wrapped into a full page and loaded with a null base URL. Taps on links
        // inside it go to the WebViewClient set in initViews.
        contentWebView.loadDataWithBaseURL(null,
                wrapHtml(notice.items.get(selectedIndex).content), "text/html", "utf-8", null);
        ((View) contentWebView).post(new Runnable() {
            @Override
            public void run() {
                adjustWebHeight();
            }
        });
        // show banner
        if (!TextUtils.isEmpty(notice.items.get(selectedIndex).banner.url)) {
            ((View) bannerView).setVisibility(View.VISIBLE);
            // The placeholder and error images follow the dark or light theme. The transformer
            // below gives the loaded bitmap rounded corners before it is set on bannerView.
            NetworkImageLoader.newInstance(3)
                    .url(notice.items.get(selectedIndex).banner.url)
                    .extraHeaders("referer", "4399")
                    .defaultImageResId(isDark ? Res.drawable("m4399_ope_coupon_dialog_banner_default_dark") : Res.drawable("m4399_ope_coupon_dialog_banner_default_light"))
                    .errorImageResId(isDark ? Res.drawable("m4399_ope_coupon_dialog_banner_error_dark") : Res.drawable("m4399_ope_coupon_dialog_banner_error_light"))
                    .transformer(new NetworkImageLoader.Transformer() {
                        @Override
                        public Drawable transform(BitmapDrawable image) {
                            Bitmap originBitmap = image.getBitmap();
                            RoundedBitmapDrawable roundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(Res.resource(), originBitmap);
                            roundedBitmapDrawable.setCornerRadius(DensityUtils.dpToPx(4.0F));
                            roundedBitmapDrawable.setAntiAlias(true);
                            roundedBitmapDrawable.setDither(true);
                            return roundedBitmapDrawable;
                        }
                    })
                    .into(bannerView);
        } else {
            ((View) bannerView).setVisibility(View.GONE);
        }
    }


    /**
     * Resets the web view height to WRAP_CONTENT so it resizes to the newly loaded content inside
     * scrollView. About 50 ms later it scrolls back to the top, so each newly selected item starts
     * at its beginning.
     */
    private void adjustWebHeight() {
        // adjust height.
        ViewGroup.LayoutParams params = ((View) contentWebView).getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentWebView.setLayoutParams(params);
        ((View) contentWebView).postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 50);
    }

    /**
     * Lays out a single-row horizontal grid with one column per item. The row width is 79dp per
     * item, which is the 71dp column plus the 8dp spacing. For example, 3 items give a 237dp row,
     * while the columns and two gaps fill 229dp.
     */
    private void setupGridView(GridView gridView) {
        int size = notice.items.size();
        int verticalSpacing = DensityUtils.dpToPx(79 * size);
        int columnWidth = DensityUtils.dpToPx(71);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(verticalSpacing, DensityUtils.dpToPx(23.0F));
        gridView.setLayoutParams(param);  //设置GirdView布局参数,横向布局的关键
        gridView.setColumnWidth(columnWidth);// 设置列表项宽
        gridView.setHorizontalSpacing(DensityUtils.dpToPx(8.0F));  // 设置列表项横向间距
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size); // 设置列数量=列表集合数
        NoticeGridAdapter adapter = new NoticeGridAdapter(notice.items);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The refresh requested here runs after this handler returns, by which time
                // showNotice has already moved selectedIndex to the tapped position.
                adapter.notifyDataSetChanged();
                showNotice(position);
                try {
                    EventReporter.reportWithExtra(251,
                            new JSONObject()
                                    .put("activity_id", notice.items.get(selectedIndex).id)
                                    .put("activity_name", notice.items.get(selectedIndex).title)
                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                    .toString());
                } catch (Throwable throwable) {
                    AlLog.e(throwable, " exception: %s", throwable.getMessage());
                }
            }
        });
        gridView.setAdapter(adapter);
    }

    /**
     * Puts the raw content, inserted as is without escaping, into a body with a device-width,
     * non-zoomable viewport. The reset stylesheet removes margins and padding, left-aligns text,
     * and uses word-break: break-all so long unbroken strings wrap instead of widening the page.
     */
    private String wrapHtml(String value) {
        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n" +
                "    <title>img</title>\n" +
                "    <style>\n" +
                "        * {\n" +
                "            margin: 0;\n" +
                "            padding: 0;\n" +
                "            box-sizing: border-box;\n" +
                "            text-align: left;\n" +
                "            white-space: normal;\n" +
                "            word-break: break-all;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" + value +
                "</body>\n" +
                "</html>";
    }

    /**
     * Binds and themes the views, then sets up the reminder toggle, link and banner actions, and
     * whichever navigation the layout contains. It then shows item 0 and stretches the window.
     */
    @Override
    protected void initViews() {
        // With a null response isDark stays false. Later steps still read notice.config and
        // notice.items.
        if (notice != null) {
            isDark = notice.config.darkMode;
        }
        LinearLayout llRoot = findViewById(Res.id("m4399_ope_id_fll_notice"));
        ImageView closeView = findViewById(Res.id("m4399_ope_id_base_dialog_iv_close"));
        scrollView = findViewById(Res.id("m4399_ope_id_sc_notice"));
        if (isDark) {
            llRoot.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_bg_dark")));
            closeView.setImageDrawable(Res.getDrawable(Res.drawable("m4399_ope_notice_dialog_close_bg_dark")));
            ((View) scrollView).setEnabled(false);
        } else {
            llRoot.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_bg_light")));
            closeView.setImageDrawable(Res.getDrawable(Res.drawable("m4399_ope_notice_dialog_close_bg_light")));
            ((View) scrollView).setEnabled(true);
        }
        final ImageView checkBox = findViewById(Res.id("m4399_ope_id_cb_select_not_tip"));

        // A switched value of 0 means no "don't remind" option, so the container is hidden and its
        // text is left unset. Any other value shows it with the configured text.
        boolean isNoReminder = notice.config.frequency.switched == 0;
        setVisibleOrInvisible(Res.id("m4399_ope_id_cb_select_container"), !isNoReminder);
        if (!isNoReminder) {
            setText2(Res.id("m4399_ope_id_tv_select_not_tip"), notice.config.frequency.text);
        }
        setOnClick(Res.id("m4399_ope_id_cb_select_container"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only flips the check image's selected state and reports it; nothing in
                // this class reads that state back.
                boolean selected = checkBox.isSelected();
                checkBox.setSelected(!selected);
                try {
                    EventReporter.reportWithExtra(251,
                            new JSONObject()
                                    .put("activity_id", notice.items.get(selectedIndex).id)
                                    .put("activity_name", notice.items.get(selectedIndex).title)
                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_no_reminder")))
                                    .toString());
                } catch (Throwable throwable) {
                    AlLog.e(throwable, " exception: %s", throwable.getMessage());
                }
            }
        });

        // Event 165 is reported on every view initialization, before any item is displayed.
        EventReporter.report(165);

        titleView = findViewById(Res.id("m4399_ope_id_atv_notice_title"));
        if (isDark) {
            titleView.setTextColor(Res.getColor(Res.color("m4399_ope_color_F8E5C5")));
        } else {
            titleView.setTextColor(Res.getColor(Res.color("m4399_ope_color_FF8266")));
        }
        messageView = findViewById(Res.id("m4399_ope_id_atv_notice_message"));
        messageView.setTranslate();
        ((View) messageView).findViewById(Res.id("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        contentWebView = ((View) messageView).findViewById(Res.id("m4399_native_webview"));
        // Every link navigation in the body is consumed by returning true, so the web view never
        // leaves the notice. Instead, the current item's enter action, if it has one, is launched,
        // and the clicked URL itself is not used.
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                JSONObject enterJson = notice.items.get(selectedIndex).enter;
                if (enterJson != null) {
                    ActionHelper.ActionModel model;
                    model = new ActionHelper.ActionModel();
                    model.parse(enterJson);
                    ActionHelper.launchAction(SdkProvider.getInstance().getActivity(), model);
                }
                try {
                    EventReporter.reportWithExtra(251,
                            new JSONObject()
                                    .put("activity_id", notice.items.get(selectedIndex).id)
                                    .put("activity_name", notice.items.get(selectedIndex).title)
                                    .put("operate", Res.getString(Res.string("m4399_ope_report_notice_dialog_operate_jump2box")))
                                    .toString());
                } catch (Throwable throwable) {
                    AlLog.e(throwable, " exception: %s", throwable.getMessage());
                }
                return true;
            }
        });

        bannerView = findViewById(Res.id("m4399_ope_id_niv_notice"));
        // Tapping the banner does the same as tapping a link in the body: it launches the selected
        // item's enter action and reports event 251 with the same fields.
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject enterJson = notice.items.get(selectedIndex).enter;
                if (enterJson != null) {
                    ActionHelper.ActionModel model;
                    model = new ActionHelper.ActionModel();
                    model.parse(enterJson);
                    ActionHelper.launchAction(SdkProvider.getInstance().getActivity(), model);
                }
                try {
                    EventReporter.reportWithExtra(251,
                            new JSONObject()
                                    .put("activity_id", notice.items.get(selectedIndex).id)
                                    .put("activity_name", notice.items.get(selectedIndex).title)
                                    .put("operate", Res.getString(Res.string("m4399_ope_report_notice_dialog_operate_jump2box")))
                                    .toString());
                } catch (Throwable throwable) {
                    AlLog.e(throwable, " exception: %s", throwable.getMessage());
                }
            }
        });

        ListView listView;
        if (notice != null) {
            listView = (ListView) findViewById(Res.id("m4399_ope_id_list_notice"));
            if (listView != null) {
                if (isDark) {
                    listView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_list_bg_dark")));
                } else {
                    listView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_notice_list_bg_light")));
                }
                // 定义一个列表
                List<NoticeApi.NoticeResponse.NoticeItem> list = new ArrayList<>(notice.items);
                // With zero or one item the list is hidden and no adapter is created. With more
                // items the banner height is fixed at 60dp.
                if (list.size() <= 1) {
                    listView.setVisibility(View.GONE);
                } else {
                    ((View) bannerView).getLayoutParams().height = DensityUtils.dpToPx(60.0F);
                    listAdapter = new NoticeListAdapter(getContext(), list);
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // 获取到listview的可见区域的位置
                            Rect listRect = new Rect();
                            listView.getHitRect(listRect);
                            // 获取到当前点击的item的可见区域的位置
                            Rect itemRect = new Rect();
                            view.getHitRect(itemRect);
                            // Scrolls when the tapped row is clipped: not visible at all, cut off
                            // above the list, or below its bottom. For example, with the list
                            // bottom at 400 and the row spanning 370–430, the row's bottom 430 is
                            // greater than 400, so the list scrolls to it.
                            if (!view.getGlobalVisibleRect(new Rect()) || itemRect.top < 0 || itemRect.bottom > listRect.bottom) {
                                // 表示这个item没有显示完全，需要自动滑动，滑动到完全显示为止
                                listView.smoothScrollToPosition(listView.getPositionForView(view));
                            }
                            // The redraw requested here happens on a later layout pass, after
                            // showNotice has updated selectedIndex, so the rows render the new
                            // selection.
                            listAdapter.notifyDataSetChanged();
                            showNotice(position);

                            try {
                                EventReporter.reportWithExtra(251,
                                        new JSONObject()
                                                .put("activity_id", notice.items.get(selectedIndex).id)
                                                .put("activity_name", notice.items.get(selectedIndex).title)
                                                .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                                .toString());
                            } catch (Throwable throwable) {
                                AlLog.e(throwable, " exception: %s", throwable.getMessage());
                            }

                        }
                    });
                }
            }

            // The tab row is built by inflating one view per item into ll inside the horizontal
            // scroll view. The grid view found here only decides whether this branch runs; no
            // adapter is set on it.
            final GridView gridView = (GridView) findViewById(Res.id("m4399_ope_id_gridview_notice"));
            final HorizontalScrollView horizontalScrollView = findViewById(Res.id("m4399_ope_id_hs_notice"));
            if (gridView != null) {
                final LinearLayout ll = findViewById(Res.id("m4399_ope_id_ll_notice"));
                // view的可见区域位置
                final Rect visibleRect = new Rect();
                // Before each draw, visibleRect is refreshed with the on-screen visible area of
                // the tab container, which the tab click handler compares edges against. Returning
                // true lets drawing continue.
                ll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        ll.getGlobalVisibleRect(visibleRect);
                        return true;
                    }
                });

                // A single item needs no tabs, so the whole row is hidden.
                if (notice.items.size() <= 1) {
                    ll.setVisibility(View.GONE);
                } else {
                    final List<View> viewList = new ArrayList<>();
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    for (int i = 0; i < notice.items.size(); i++) {
                        View view = inflater.inflate(Res.layout("m4399_ope_notice_grid_item"), null);
                        TextView tvContent = view.findViewById(Res.id("m4399_ope_id_tv_content"));
                        if (isDark) {
                            view.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_dark")));
                            tvContent.setTextColor(Res.getColorStateList(Res.color("ct_notic_dark_text_selector")));
                        } else {
                            view.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_light")));
                            tvContent.setTextColor(Res.getColorStateList(Res.color("ct_notic_light_text_selector")));
                        }

                        // While the tabs are built, selectedIndex still holds its default 0, so
                        // the first tab starts selected and bold.
                        view.setSelected(selectedIndex == i);
                        tvContent.setTypeface(null, selectedIndex == i ? Typeface.BOLD : Typeface.NORMAL);
                        tvContent.setText(notice.items.get(i).subTitle);

                        // Each tab except the first gets an 8dp left gap, and the last gets a 16dp
                        // right margin. For example, with 3 tabs: tab 0 has no margins, tab 1 has
                        // left 8, and tab 2 has left 8 and right 16.
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(23.0F));
                        if (i != 0) {
                            param.leftMargin = DensityUtils.dpToPx(8.0F);
                        }
                        if (i == notice.items.size() - 1) {
                            param.rightMargin = DensityUtils.dpToPx(16.0F);
                        }

                        // The tag holds the item index. The click handler reads it to choose the
                        // item and to restyle the tabs.
                        view.setTag(i);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int index = (int) v.getTag();

                                Rect vr = new Rect();
                                // 判断view是否完全显示，如果没有完全显示，滚动HorizontalScrollView view的可见区域位置
                                v.getGlobalVisibleRect(vr);
                                // A visible width below the full width means the tab is clipped at
                                // one edge of the container. If its left edge matches the
                                // container's visible left, it scrolls left by the hidden part; if
                                // its right edge matches, it scrolls right. For example, a 100px
                                // tab with 60px visible at the right edge scrolls by 40.
                                int vw = vr.right - vr.left;
                                if (vw < v.getWidth()) {
                                    if (vr.left == visibleRect.left) {
                                        horizontalScrollView.smoothScrollBy(-(v.getWidth() - vw), 0);
                                    } else if (vr.right == visibleRect.right) {
                                        horizontalScrollView.smoothScrollBy((v.getWidth() - vw), 0);
                                    }
                                }

                                showNotice(index);

                                try {
                                    EventReporter.reportWithExtra(251,
                                            new JSONObject()
                                                    .put("activity_id", notice.items.get(selectedIndex).id)
                                                    .put("activity_name", notice.items.get(selectedIndex).title)
                                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                                    .toString());
                                } catch (Throwable throwable) {
                                    AlLog.e(throwable, " exception: %s", throwable.getMessage());
                                }

                                // After selectedIndex changes, every tab is restyled: only the tab
                                // whose tag equals selectedIndex is selected and bold.
                                for (int j = 0; j < viewList.size(); j++) {
                                    View v1 = viewList.get(j);
                                    TextView tv = v1.findViewById(Res.id("m4399_ope_id_tv_content"));
                                    if ((int) v1.getTag() == selectedIndex) {
                                        v1.setSelected(true);
                                        tv.setTypeface(null, Typeface.BOLD);
                                    } else {
                                        v1.setSelected(false);
                                        tv.setTypeface(null, Typeface.NORMAL);
                                    }
                                }
                            }
                        });
                        ll.addView(view, param);
                        viewList.add(view);
                    }
                }
            }
            // The first item is always shown once the views are bound, even when the navigation is
            // hidden. This needs at least one item in notice.items.
            showNotice(0);
        }
        // The window fills the screen both ways behind the translucent theme.
        Window dialogWindow = this.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The close button dismisses first and then reports using selectedIndex, which is still valid
     * after dismissal. updateWindowWidth is inherited from AbsDialog.
     */
    @Override
    protected void initData() {
        setOnClick(Res.id("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                try {
                    EventReporter.reportWithExtra(251,
                            new JSONObject()
                                    .put("activity_id", notice.items.get(selectedIndex).id)
                                    .put("activity_name", notice.items.get(selectedIndex).title)
                                    .put("btn_type", Res.getString(Res.string("m4399_ope_report_notice_dialog_btn_close")))
                                    .toString());
                } catch (Throwable throwable) {
                    AlLog.e(throwable, " exception: %s", throwable.getMessage());
                }
            }
        });

        updateWindowWidth();
    }


    @Override
    public void onFinished(AlResult<String> ret) {
        UrlRouter.handleUrl(SdkProvider.getInstance().getActivity(), this, ret.data());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back dismisses directly and consumes the key, without the close report that the close
        // button sends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById. The grid adapter never
     * sets divider.
     */
    public static final class ViewHolder {
        TextView text;
        View divider;
    }

    /**
     * Row state is derived from dialog.selectedIndex when each row is bound, so calling
     * notifyDataSetChanged after selectedIndex changes restyles every row.
     */
    public class NoticeListAdapter extends ArrayAdapter<NoticeApi.NoticeResponse.NoticeItem> {
        final NoticeDialog dialog;

        public NoticeListAdapter(Context context, List<NoticeApi.NoticeResponse.NoticeItem> objects) {
            super(context, 0, objects);
            dialog = NoticeDialog.this;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Theme styling is applied only when a row is inflated. Recycled rows keep it, and
            // isDark does not change after initViews.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_notice_list_item"), null);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(Res.id("m4399_ope_id_tv_content"));
                holder.divider = convertView.findViewById(Res.id("m4399_ope_id_divider"));
                if (isDark) {
                    convertView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_dark")));
                    holder.text.setTextColor(Res.getColorStateList(Res.color("ct_notic_dark_text_selector")));
                    holder.divider.setBackground(Res.getDrawable(Res.color("m4399_ope_color_575a7e")));
                } else {
                    convertView.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_light")));
                    holder.text.setTextColor(Res.getColorStateList(Res.color("ct_notic_light_text_selector")));
                    holder.divider.setBackground(Res.getDrawable(Res.color("m4399_ope_color_ffbdae")));
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // press color
            convertView.setPressed(dialog.selectedIndex == position);
            // selected state
            convertView.setEnabled(dialog.selectedIndex == position);
            holder.text.setEnabled(dialog.selectedIndex == position);
            holder.text.setTypeface(null, dialog.selectedIndex == position ? Typeface.BOLD : Typeface.NORMAL);
            holder.text.setText(getItem(position).subTitle);
            // The divider is hidden above row 0, on the selected row and on the row right after
            // it. For example, with selectedIndex 2, rows 0, 2 and 3 have no divider and rows 1, 4
            // and onward show one.
            if (position == 0 || dialog.selectedIndex == position || dialog.selectedIndex == (position - 1)) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Adapter for the grid built in setupGridView. Like the list, it marks the selection only by
     * enabling the selected cell's text.
     */
    public class NoticeGridAdapter extends BaseAdapter {
        final List<NoticeApi.NoticeResponse.NoticeItem> notices;
        final NoticeDialog dialog;

        public NoticeGridAdapter(List<NoticeApi.NoticeResponse.NoticeItem> notices) {
            super();
            dialog = NoticeDialog.this;
            this.notices = notices;
        }

        public NoticeApi.NoticeResponse.NoticeItem getNotice(int i) {
            return notices.get(i);
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object getItem(int i) {
            return getNotice(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is simply the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(Res.layout("m4399_ope_notice_grid_item"), null);
                holder = new ViewHolder();
                holder.text = view.findViewById(Res.id("m4399_ope_id_tv_content"));
                // The text is set selected once at inflation. After that, selection is shown only
                // through the enabled state below.
                holder.text.setSelected(true);
                if (isDark) {
                    holder.text.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_dark")));
                    holder.text.setTextColor(Res.getColorStateList(Res.color("ct_notic_dark_text_selector")));
                } else {
                    holder.text.setBackground(Res.getDrawable(Res.drawable("m4399_ope_ripple_border_radius_notice_light")));
                    holder.text.setTextColor(Res.getColorStateList(Res.color("ct_notic_light_text_selector")));
                }
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Only the cell at selectedIndex is enabled, so its selector color differs from the
            // others.
            if (selectedIndex == i) {
                holder.text.setEnabled(true);
            } else {
                holder.text.setEnabled(false);
            }
            holder.text.setText(getNotice(i).subTitle);
            return view;
        }
    }
}
