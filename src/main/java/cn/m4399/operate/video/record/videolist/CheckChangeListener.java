/*
 * Per-row checkbox listener: writes the new state into the fragment's checkStates at its fixed
 * position, moves the shared selectedCount by one, then restyles the delete button and select-all
 * box.
 */
package cn.m4399.operate.video.record.videolist;

import android.widget.CompoundButton;

/**
 * The selected event of item check box.
 */
class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final VideoListAdapter adapter;
    final int position;

    CheckChangeListener(VideoListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        adapter.fragment.checkStates.set(position, checked);
        if (checked) {
            ++BaseVideoListFragment.selectedCount;
        } else {
            --BaseVideoListFragment.selectedCount;
        }
        adapter.fragment.refreshDeleteButton();
    }
}
