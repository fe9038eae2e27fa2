/*
 * Feeds a list of items to an AbsListView, inflating each row view once and reusing it later
 * through the view's tag, which carries a holder created by reflection. getView binds a holder's
 * views when a row is first inflated and binds its data on every call. An optional prediction
 * decides which rows can be clicked. setDefaultItem and setItemChecked mark one row through the
 * list view's single-choice state, and append grows the same list and refreshes the view.
 */
package cn.m4399.operate.support.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.Reflect;

import java.util.List;

/**
 * Adapts a list to an AbsListView: each item view is inflated from itemLayout and bound by a new
 * holder of the given class. The list view is put into single choice mode, so one item can be
 * shown checked.
 */
public class AlAdapter<T> extends BaseAdapter {
    private final AbsListView listView;
    private final List<T> data;
    private final Class<? extends AlViewHolder> holderClass;
    private final int itemLayout;
    /**
     * Null means every row is enabled; areAllItemsEnabled and isEnabled both read it.
     */
    private Prediction<T> enablePrediction;

    public AlAdapter(AbsListView listView, List<T> data, Class<? extends AlViewHolder> holderClass,
                     int itemLayout) {
        this.listView = listView;
        this.data = data;
        this.holderClass = holderClass;
        this.itemLayout = itemLayout;
        // Single-choice mode means checking one row through setItemChecked clears any earlier
        // check.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot and not the item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlViewHolder holder;
        // A null convertView means a fresh row: it is inflated, and a holder is created and bound.
        // The holder is kept in the tag so a recycled view skips both steps.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
            holder = Reflect.newInstance(holderClass);
            holder.onBindView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AlViewHolder) convertView.getTag();
        }
        // Data is bound on every call, fresh or recycled, because a recycled view still shows its
        // previous row.
        holder.onBindData(position, getItem(position));
        return convertView;
    }

    /**
     * Items the prediction refuses are shown but cannot be clicked.
     */
    public void setEnablePrediction(Prediction<T> prediction) {
        enablePrediction = prediction;
        // The refresh makes the list ask isEnabled again for the rows it shows.
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return enablePrediction == null;
    }

    @Override
    public boolean isEnabled(int position) {
        return enablePrediction == null || enablePrediction.test(getItem(position));
    }

    public void setItemChecked(int position) {
        listView.setItemChecked(position, true);
    }

    /**
     * Checks the first item the prediction accepts, if any.
     */
    public void setDefaultItem(Prediction<T> prediction) {
        // Example: with items A, B, C and a prediction that accepts B and C, only B at position 1
        // is checked. If nothing matches, the current check is left as it was.
        for (int i = 0; i < getCount(); i++) {
            if (prediction.test(getItem(i))) {
                setItemChecked(i);
                return;
            }
        }
    }

    public void append(List<T> more) {
        // The list passed to the constructor is changed in place, so any caller holding it sees
        // the new items too.
        data.addAll(more);
        notifyDataSetChanged();
    }
}
