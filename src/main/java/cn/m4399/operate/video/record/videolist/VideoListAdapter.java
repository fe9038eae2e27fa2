/*
 * Wraps the shared list adapter so each row's checkbox matches the fragment: visible only in edit
 * mode and checked from checkStates at the row's position. The listener is removed before
 * setChecked and a new CheckChangeListener for this position is attached after. Recycled views
 * therefore never report the restored state or an old position.
 */
package cn.m4399.operate.video.record.videolist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.video.record.storage.StorageModel;

import java.util.List;

/**
 * Adapting to list items.
 * <p>
 * 适配自定义列表。
 */
class VideoListAdapter extends AlAdapter<StorageModel> {

    final BaseVideoListFragment fragment;

    VideoListAdapter(BaseVideoListFragment fragment, AbsListView view,
                     List<StorageModel> payload,
                     Class<? extends AlViewHolder<StorageModel>> holder,
                     int item) {
        super(view, payload, holder, item);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox indicator;
        convertView = super.getView(position, convertView, parent);
        indicator = convertView.findViewById(Res.id("m4399_record_video_indicator"));
        indicator.setVisibility(fragment.editMode ? View.VISIBLE : View.GONE);
        // 先移除监听，避免设置选中状态时触发回调。
        indicator.setOnCheckedChangeListener(null);
        // Grows checkStates when a row is requested at exactly its size; with size 3 and position
        // 3, false is appended.
        if (position == fragment.checkStates.size()) {
            fragment.checkStates.add(false);
        }
        indicator.setChecked(fragment.checkStates.get(position));
        indicator.setOnCheckedChangeListener(new CheckChangeListener(this, position));

        return convertView;
    }
}
