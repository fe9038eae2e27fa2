/*
 * Top-level list of recorded videos from storage.listRecords. Its navigation bar holds an edit
 * toggle and a drafts button that opens DraftsFragment. refreshToolState shows the drafts button
 * outside edit mode or when the list is empty, and enables it only if some listPublished entry has
 * a file. It runs on every adapter data change and 800 ms after each resume. Back restores the
 * configured orientation and finishes the activity.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.storage.StorageModel;

/**
 * My videos.
 * <p>
 * 我的视频。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideoFragment extends BaseVideoListFragment {

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_record_list_my_video_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();

        new Navigation(rootView)
                .title(Res.string("m4399_record_menu_my_video"))
                .toolsLayout(Res.layout("m4399_record_list_nav_right_multiple_text"),
                        new Navigation.ToolItem(Res.id("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MyVideoFragment.super.toggleEditMode(true);
                                // The drafts button is hidden while in edit mode.
                                setVisibleOrInvisible(Res.id("m4399_record_id_nav_tv_drafts"), !MyVideoFragment.super.editMode);
                            }
                        }),
                        new Navigation.ToolItem(Res.id("m4399_record_id_nav_tv_drafts"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Replaces this page with the drafts list.
                                switchFragment(new DraftsFragment(), true);
                            }
                        })
                )
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyVideoFragment.this.onBackPressed();
                    }
                });

        // Every notifyDataSetChanged, from refreshList or a deletion, re-evaluates the drafts
        // button.
        MyVideoFragment.super.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                refreshToolState();
            }
        });

        // 可能长度为 0，单独初始化
        updateEditButton(super.videos.size(), Res.id("m4399_record_id_nav_tv_edit"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the drafts button on every resume, including the first, unlike the base
        // refresh.
        getContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshToolState();
            }
        }, 800);
    }

    @Override
    public boolean onBackPressed() {
        // Undoes the portrait lock set in initViews before finishing.
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        finishActivity();
        return true;
    }

    @Override
    public int itemLayout() {
        return Res.layout("m4399_record_list_my_video_item");
    }

    @Override
    public StorageModel[] loadVideoArray() {
        return getContainer().storage.listRecords();
    }

    @Override
    public int listMode() {
        return 0;
    }

    public void refreshToolState() {
        setVisibleOrInvisible(Res.id("m4399_record_id_nav_tv_drafts"),
                !super.editMode || super.videos.size() == 0);
        StorageModel[] arr = getContainer().storage.listPublished();
        boolean draftsExist = false;
        for (StorageModel model : arr) {
            if (getContainer().storage.fileExists(model)) {
                draftsExist = true;
                break;
            }
        }
        // Passing 1 or 0 only selects the enabled or disabled style, since updateEditButton only
        // tests for zero.
        updateEditButton(draftsExist ? 1 : 0, Res.id("m4399_record_id_nav_tv_drafts"));
    }

    @Override
    public Class<? extends AlViewHolder<StorageModel>> viewHolderClass() {
        return VideoViewHolder.class;
    }
}
