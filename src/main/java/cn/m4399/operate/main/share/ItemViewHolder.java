/*
 * Fills one share-list row: onBindView looks up the icon and name views by resource id, then
 * onBindData casts each item and sets its icon resource and name.
 */
package cn.m4399.operate.main.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

class ItemViewHolder extends AlViewHolder<ShareModel.ItemEntity> {
    private ImageView iconView;
    private TextView nameView;

    @Override protected void onBindView(View view) {
        iconView = (ImageView) view.findViewById(Res.id("m4399_ope_share_item_iv"));
        nameView = (TextView) view.findViewById(Res.id("m4399_ope_share_item_tv"));
    }

    protected void bind(int index, ShareModel.ItemEntity share) {
        iconView.setImageResource(share.icon);
        nameView.setText(share.name);
    }

    /**
     * bind writes into the fields set by onBindView, so the views must be looked up before any
     * data is bound.
     */
    @Override protected void onBindData(int idx, Object data) {
        bind(idx, (ShareModel.ItemEntity) data);
    }
}
