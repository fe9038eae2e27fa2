package cn.m4399.operate.support.adapter;

import android.view.View;

/**
 * Holds the views of one list item. AlAdapter makes it from its class through the no-arg
 * constructor, once per item view.
 */
public abstract class AlViewHolder<T> {

    /**
     * Called once, with the newly inflated item view.
     */
    protected abstract void onBindView(View itemView);

    /**
     * Called each time the item view shows the data at position.
     */
    protected abstract void onBindData(int position, Object data);
}
