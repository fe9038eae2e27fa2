/*
 * Shows locally stored videos in a grid and lets the user select and delete them in an edit mode.
 * Subclasses supply the storage query, item layout, view holder class and a type number. initViews
 * loads the list once, and each later onResume schedules refreshList 800 ms later: it drops
 * entries whose files vanished or whose stored type differs, then pulls in one new file. The lists
 * videos and checkStates must stay index-aligned. The static selectedCount is shared with
 * CheckChangeListener, which moves it on each checkbox toggle. Thumbnails go into a static
 * LruCache that onDestroy clears.
 */
package cn.m4399.operate.video.record.videolist;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.LruCache;
import android.view.View;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.NotchScreenHelper;
import cn.m4399.operate.VideoEditLauncher;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.video.record.container.RecordContainer;
import cn.m4399.operate.video.record.storage.StorageModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Video list base page.
 * <p>
 * 本地视频列表基页面。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
abstract class BaseVideoListFragment extends AbsFullScreenFragment {

    /**
     * Count of entries from loadVideoArray whose files exist, recomputed by refreshDeleteCount;
     * static so the drafts view holder can read it to find the last row.
     */
    static int videoCount;
    /**
     * Index i holds the check state of videos.get(i); every add or remove on one list is mirrored
     * on the other at the same index.
     */
    List<Boolean> checkStates = new ArrayList<>(); // 复选框的状态
    List<StorageModel> videos = new ArrayList<>();  // 标记所有列表项的自定义 model。
    AlAdapter<StorageModel> adapter;
    boolean editMode = false;        // 是否为编辑模式
    /**
     * Static and shared with CheckChangeListener; loadData, select-all and deletion reset or
     * overwrite it rather than adjusting it.
     */
    static int selectedCount = 0;    // 选中的总个数。

    private GridView gridView;        // 列表。
    private TextView deleteButton; // 编辑模式下：删除按钮
    /**
     * Set in initViews so the next onResume skips the delayed refreshList; onResume then clears
     * it.
     */
    private boolean skipNextRefresh;
    private CheckBox selectAllBox;             // 选择全部。
    static LruCache<String, Bitmap> thumbnailCache;   // 图片缓存
    /**
     * Created in loadData and read by VideoViewHolder when decoding thumbnails.
     */
    static BitmapFactory.Options decodeOptions;

    /**
     * Capacity is in kilobytes: maxMemory / 1024 gives KB and a quarter is kept, so a 256 MB heap
     * gives 262144 KB and a 65536 KB cache.
     */
    static void createImageCache() {
        int cacheMemorySize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 取 1 / 4 用作缓存。
        thumbnailCache = new LruCache<String, Bitmap>(cacheMemorySize / 4) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measured in KB to match the capacity; a 200x100 ARGB_8888 bitmap has 800 row
                // bytes, so 800 * 100 / 1024 = 78.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    private void updateListBottomMargin() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        // Reserves 48 dp at the bottom of the grid while in edit mode and none otherwise.
        int bottomMargin = DensityUtils.dpToPx(editMode ? 48 : 0);
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        gridView.setLayoutParams(params);
    }

    /**
     * Styles the delete button from selectedCount, then syncs the select-all box: checked only
     * when every listed video is selected, unchecked when none or only some are; the isChecked
     * tests avoid redundant setChecked calls.
     */
    final void refreshDeleteButton() {
        if (selectedCount > 0) {
            deleteButton.setText(
                    Res.getString(Res.string("m4399_record_video_delete_count"), selectedCount));
            deleteButton.setBackgroundResource(Res.drawable("m4399_ope_ripple_r4_green"));
            deleteButton.setTextColor(Color.WHITE);
        } else {
            deleteButton.setText(Res.string("m4399_record_video_delete"));
            deleteButton.setBackgroundResource(Res.drawable("m4399_ope_shape_r4_gray"));
            deleteButton.setTextColor(Color.BLACK);
        }

        // With 3 videos, selectedCount 3 checks the box, while 2 or 0 unchecks it.
        if (selectedCount > 0 && selectedCount == videos.size() && !selectAllBox.isChecked()) {
            selectAllBox.setChecked(true);
        } else if (selectedCount <= 0 ||
                selectedCount != videos.size() && selectAllBox.isChecked()) {
            selectAllBox.setChecked(false);
        }
    }

    /**
     * 加载有效的视频并重置选择状态。
     */
    private void loadData() {
        // New list instances are created here; the adapter is built afterwards in initViews from
        // this videos list, and later code edits both lists in place so the adapter keeps seeing
        // them.
        videos = new ArrayList<>();
        checkStates = new ArrayList<>();
        selectedCount = 0;
        for (StorageModel video : loadVideoArray()) {
            // Only entries whose files exist are listed, each starting unchecked.
            if (getContainer().storage.fileExists(video)) {
                videos.add(video);
                // 默认为没有选中状态。
                checkStates.add(false);
            }
        }
        // 创建图片缓存
        createImageCache();
        // 创建图片解码参数
        decodeOptions = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, so about one sixteenth
        // of the pixels.
        decodeOptions.inSampleSize = 4;

        editMode = false;
    }

    /**
     * Refresh the list of videos.
     * <p>
     * 刷新视频列表。
     */
    private void refreshList() {
        // Items whose stored type no longer matches listMode() are removed in the loop together
        // with their check states.
        // 清除已删除的
        Iterator<Boolean> states = checkStates.iterator();
        // Walking both iterators together and removing from each at once keeps the two lists
        // aligned; a picked row that is removed lowers selectedCount.
        Iterator<StorageModel> items = videos.iterator();
        while (states.hasNext() && items.hasNext()) {
            boolean picked = states.next();
            StorageModel model = items.next();

            // A missing file also has its stored entry deleted, not just its row.
            if (!getContainer().storage.fileExists(model)) {
                if (picked) {
                    selectedCount--;
                }
                states.remove();
                getContainer().storage.delete(model, true);
                items.remove();
            } else if (getContainer().storage.findByKey(model.getVideoPath()).getType() != listMode()) {
                if (picked) {
                    selectedCount--;
                }
                states.remove();
                items.remove();
            }
        }

        // An empty list hides the edit bar; otherwise the delete button and select-all box are
        // restyled for the new count.
        if (videos.size() == 0) {
            // 列表为空时隐藏编辑栏
            setVisibleOrInvisible(Res.id("m4399_record_video_rl_edit"), false);
        } else {
            refreshDeleteButton();
        }

        // empty pages
        setVisibleOrInvisible(Res.id("m4399_record_video_empty_content"),
                videos.size() == 0);

        updateEditButton(videos.size(), Res.id("m4399_record_id_nav_tv_edit"));
        // This may prepend one new entry, so it runs before notifyDataSetChanged.
        refreshDeleteCount();

        adapter.notifyDataSetChanged();
    }

    /**
     * loadData and refreshDeleteCount filter these entries by whether their files exist.
     */
    abstract public StorageModel[] loadVideoArray();

    abstract public int itemLayout();

    abstract public Class<? extends AlViewHolder<StorageModel>> viewHolderClass();

    /**
     * refreshList compares this with the type stored for each entry and drops rows whose type
     * differs.
     */
    abstract public int listMode();

    /**
     * 提示确认后，删除选中的视频并更新列表。
     *
     * @param adapter - 列表适配器
     */
    private void confirmDelete(final AlAdapter<StorageModel> adapter) {
        // 提示
        AbsDialog dlg = new ConfirmDialog(getActivity(),
                new AbsDialog.Builder()
                        .title(Res.string("m4399_record_video_is_delete_title"))
                        .negativeButton(Res.string("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .positiveButton(Res.string("m4399_record_video_delete"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 自定义列表。
                                        Iterator<Boolean> states = checkStates.iterator();
                                        Iterator<StorageModel> items = videos.iterator();
                                        while (states.hasNext() && items.hasNext()) {
                                            boolean picked = states.next();
                                            StorageModel model = items.next();

                                            // Picked rows are removed from storage and from both
                                            // lists in the same pass, so indices stay aligned.
                                            if (picked) {
                                                // 移除选中状态
                                                states.remove();
                                                // 从存储中删除。
                                                getContainer().storage.delete(model, true);

                                                // 用于列表更新
                                                items.remove();
                                            }
                                        }

                                        // 更新至初始状态。
                                        selectedCount = 0;
                                        // Because the visible indicators mark edit mode, toggling
                                        // here leaves it; passing false still runs on an empty
                                        // list, since the early return in toggleEditMode needs
                                        // reset to be true.
                                        toggleEditMode(false);
                                        updateEditButton(videos.size(), Res.id("m4399_record_id_nav_tv_edit"));
                                        refreshDeleteCount();

                                        // 更新列表。
                                        setVisibleOrInvisible(Res.id("m4399_record_video_empty_content"),
                                                videos.size() == 0);
                                        adapter.notifyDataSetChanged();

                                        dialog.dismiss();
                                    }
                                }),
                Res.string("m4399_record_video_is_delete_content"));
        dlg.show();
    }

    @Override
    protected void initViews() {
        // Forces portrait; MyVideoFragment restores the configured orientation on back.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        NotchScreenHelper.applyToActivity(this.getActivity());

        // Set before loading so the first onResume does not refresh data that was just loaded.
        skipNextRefresh = true;
        // 载数据
        loadData();

        // 列表
        gridView = findView(Res.id("m4399_record_video_grid_videos"));
        // The adapter holds the same videos list instance, so in-place edits show after
        // notifyDataSetChanged.
        adapter = new VideoListAdapter(BaseVideoListFragment.this,
                gridView,
                videos,
                viewHolderClass(),
                itemLayout());
        gridView.setAdapter(adapter);
        // A transparent drawable removes the default selector highlight.
        gridView.setSelector(new ColorDrawable(0));    // 去除不必要的阴影。
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private long lastClickTime;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // In edit mode a tap flips the row's checkbox, whose CheckChangeListener updates
                // checkStates and selectedCount.
                if (editMode) {
                    CheckBox indicator = view.findViewById(Res.id("m4399_record_video_indicator"));
                    indicator.setChecked(!indicator.isChecked());
                } else {
                    if (AlChecker.isActivityValid(getActivity())) {
                        long now = SystemClock.elapsedRealtime();
                        // Opens the editor only if more than 1000 ms passed since the last click,
                        // and lastClickTime moves on every click; clicks at 5000, 5600 and 6400 ms
                        // open only the first, since 6400 - 5600 = 800.
                        if (now - lastClickTime > 1000) {
                            VideoEditLauncher.startVideoEdit(getActivity(),
                                    videos.get(pos).getVideoPath(),
                                    getContainer().storage.newVideoPath());
                        }

                        lastClickTime = now;
                    }
                }
            }
        });

        // 删除按钮
        deleteButton = findView(Res.id("m4399_ope_record_video_delete"));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when no video is selected.
                if (selectedCount > 0) {
                    confirmDelete(adapter);
                }
            }
        });

        // 选择所有
        selectAllBox = findView(Res.id("m4399_record_video_all_select"));
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            boolean allSelected;
            CheckBox lastBox;

            @Override
            public void onClick(View v) {
                // Reads the box's state after the click has toggled it.
                allSelected = selectAllBox.isChecked();
                for (int i = 0; i < gridView.getChildCount(); i++) {
                    View item = gridView.getChildAt(i);
                    CheckBox indicator = item.findViewById(Res.id("m4399_record_video_indicator"));
                    lastBox = indicator;
                    // Each setChecked fires the row's CheckChangeListener, so selectedCount moves
                    // here, but it is overwritten just below.
                    indicator.setChecked(allSelected);
                }

                if (allSelected) {
                    selectedCount = checkStates.size();
                } else {
                    selectedCount = 0;
                }

                refreshDeleteButton();

                // Only visible rows were updated above; off-screen rows take their state from
                // checkStates when getView binds them.
                for (int i = 0; i < checkStates.size(); ++i) {
                    // 更新列表项选中状态
                    checkStates.set(i, allSelected);
                }
            }
        });

        setVisibleOrInvisible(Res.id("m4399_record_video_empty_content"),
                videos.size() == 0);
        // 为底部填充栏添加 windowInset 变化监听器（仅在 Android 15 及以上）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Pads the root's bottom by the system window inset and consumes the insets so they
            // are not applied again below it.
            rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    int insetBottom = insets.getSystemWindowInsetBottom();
                    v.setPadding(
                            v.getPaddingLeft(),
                            v.getPaddingTop(),
                            v.getPaddingRight(),
                            insetBottom
                    );
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The 800 ms delay is posted through the container; the first resume after initViews skips
        // it.
        if (!skipNextRefresh) {
            getContainer().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            }, 800);
        }
        skipNextRefresh = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Asks the system to resend insets so the listener set in initViews pads the root
            // again.
            rootView.requestApplyInsets();
        }
    }

    @Override
    public void onDestroy() {
        // 销毁图片缓存
        if (thumbnailCache != null) {
            // Clears the shared static cache; VideoViewHolder rebuilds it if it finds it null.
            thumbnailCache.evictAll();
            thumbnailCache = null;
        }
        super.onDestroy();
    }

    /**
     * size is only compared with zero, so callers may pass a count or just 1 or 0.
     */
    void updateEditButton(int size, int id) {
        TextView edit = findView(id);
        boolean listEmpty = (size == 0);
        edit.setClickable(!listEmpty);
        edit.setTextColor(Res.getColor(listEmpty
                ? Res.color("m4399_ope_color_bbbbbb")
                : Res.color("m4399_ope_color_333333")));
        edit.setBackground(listEmpty ? null : Res.getDrawable(Res.drawable("m4399_ope_support_ripple_border_radius_grey")));
        // Only the edit button changes its text; other ids keep theirs.
        if (id == Res.id("m4399_record_id_nav_tv_edit")) {
            edit.setText(listEmpty || !editMode
                    ? Res.getString(Res.string("m4399_record_video_edit"))
                    : Res.getString(Res.string("m4399_action_cancel")));
        }
    }

    void toggleEditMode(boolean reset) {
        // With reset true an empty list is left untouched.
        if (videos.size() <= 0 && reset) {
            return;
        }
        // 由外层发起，切换显隐性，此处状态与显隐性相反
        editMode = gridView.findViewById(Res.id("m4399_record_video_indicator")) != null
                && gridView.findViewById(Res.id("m4399_record_video_indicator"))
                .getVisibility() == View.GONE;

        // 修改导航栏的“编辑|取消”按钮文本
        setText3(Res.id("m4399_record_id_nav_tv_edit"),
                Res.getString(editMode
                        ? Res.string("m4399_action_cancel")
                        : Res.string("m4399_record_video_edit")));

        // 修改各列表项的选择框显示与否
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View item = gridView.getChildAt(i);
            CheckBox indicator = item.findViewById(Res.id("m4399_record_video_indicator"));
            indicator.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Unchecking on entry fires CheckChangeListener, which lowers selectedCount once for
            // each box that was checked.
            if (editMode && reset) {
                indicator.setChecked(false);
            }
        }

        // 修改编辑栏的显隐性
        setVisibleOrInvisible(Res.id("m4399_record_video_rl_edit"), editMode);
        // An empty list hides the edit bar even in edit mode.
        if (videos.size() == 0) {
            setVisibleOrInvisible(Res.id("m4399_record_video_rl_edit"), false);
        }

        updateListBottomMargin();

        refreshDeleteButton();
    }

    void refreshDeleteCount() {
        // Counts existing files afresh each call.
        videoCount = 0;
        for (StorageModel video : loadVideoArray()) {
            if (getContainer().storage.fileExists(video)) {
                videoCount++;
            }
        }

        // If more files exist on disk than are listed, only the first existing unlisted entry from
        // storage is prepended, so one new item is shown per call.
        if (videoCount > videos.size()) {
            for (StorageModel video : loadVideoArray()) {
                if (getContainer().storage.fileExists(video) && !isListed(video)) {
                    // Inserted at index 0 in both lists to keep them aligned.
                    videos.add(0, video);
                    checkStates.add(0, false);
                    break;
                }
            }
        }
    }

    private boolean isListed(StorageModel video) {
        for (StorageModel listed : videos) {
            // Entries are matched by video path string, in a linear scan.
            if (video.getVideoPath().equals(listed.getVideoPath())) {
                return true;
            }
        }
        return false;
    }

    RecordContainer getContainer() {
        return RecordContainer.getInstance();
    }

}
