/*
 * Handles a tap on one dialog row. It registers the item at the captured position and then
 * dismisses the dialog, so that position must still index the dialog's items.
 */
package cn.m4399.operate.account;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final AccountAdapter adapter;
    final int position;

    ItemClickListener(AccountAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.dialog.items.get(position).register();
        adapter.dialog.dismiss();
    }
}
