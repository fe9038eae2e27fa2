/*
 * Video list variant whose entries come from storage.listPublished, with an item layout that adds
 * an edit time and a divider to each row. initViews runs the base setup, builds the navigation bar
 * with an edit toggle and a back action, then styles the edit button and pulls in any unlisted
 * file.
 */
package cn.m4399.operate.video.record.videolist;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.storage.StorageModel;

/**
 * Draft box.
 * <p>
 * 草稿箱。
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DraftsFragment extends BaseVideoListFragment {

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_record_list_drafts_fragment");
    }

    @Override
    protected void initViews() {
        super.initViews();

        new Navigation(rootView)
                .title(Res.string("m4399_record_my_video_drafts"))
                .toolsLayout(Res.layout("m4399_record_list_nav_right_multiple_text"),
                        new Navigation.ToolItem(Res.id("m4399_record_id_nav_tv_edit"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Passing true clears the visible checkboxes when edit mode is
                                // entered.
                                DraftsFragment.super.toggleEditMode(true);
                            }
                        })
                )
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DraftsFragment.this.onNavigationBack();
                    }
                });
        // Runs after the navigation tools are set up, since that is where the edit button's id is
        // bound.
        updateEditButton(super.videos.size(), Res.id("m4399_record_id_nav_tv_edit"));
        refreshDeleteCount();
    }

    @Override
    public int itemLayout() {
        return Res.layout("m4399_record_list_drafts_item");
    }

    @Override
    public StorageModel[] loadVideoArray() {
        return getContainer().storage.listPublished();
    }

    @Override
    public int listMode() {
        // refreshList keeps only entries whose stored type equals this value.
        return 1;
    }

    private static class DraftsViewHolder extends VideoViewHolder {

        TextView editTimeView;

        View divider;

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);

            editTimeView = view.findViewById(Res.id("m4399_record_drafts_item_edit_time"));
            divider = view.findViewById(Res.id("m4399_id_divider_h"));
        }

        @Override
        protected void bindItem(int position, StorageModel payload) {
            super.bindItem(position, payload);

            // Shows the update time as a full date and time.
            editTimeView.setText(AlText.toDate(payload.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss"));
            // Hides the divider on the row at videoCount - 1, so with 5 existing files row 4 has
            // none.
            divider.setVisibility(position == videoCount - 1 ?
                    View.GONE : View.VISIBLE);
        }


        @Override
        protected void onBindData(int position, Object data) {
            bindItem(position, (StorageModel) data);
        }
    }

    @Override
    public Class<? extends AlViewHolder<StorageModel>> viewHolderClass() {
        return DraftsViewHolder.class;
    }
}
