/*
 * Binds a list of share item entities to an AbsListView, handing the view, data, row holder class
 * and layout resource straight to AlAdapter.
 */
package cn.m4399.operate.main.share;

import android.widget.AbsListView;

import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;

import java.util.List;

class ItemAdapter extends AlAdapter<ShareModel.ItemEntity> {
    ItemAdapter(AbsListView view, List<ShareModel.ItemEntity> data,
            Class<? extends AlViewHolder<ShareModel.ItemEntity>> holder, int layout) {
        super(view, data, holder, layout);
    }
}
