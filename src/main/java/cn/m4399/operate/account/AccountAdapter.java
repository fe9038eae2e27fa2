/*
 * Binds one-key login entries as rows of the quick-auth dialog. The base adapter inflates and
 * fills each row, and this class then wires the row's login control so that a tap registers that
 * entry and closes the dialog.
 */
package cn.m4399.operate.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.m4399.operate.OneKeyLoginData;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;

import java.util.List;

class AccountAdapter extends AlAdapter<OneKeyLoginData> {
    /**
     * ItemClickListener reads the item list through this field and dismisses the dialog.
     */
    final QuickAuthDialog dialog;

    AccountAdapter(QuickAuthDialog dialog, AbsListView absListView, List data, Class viewHolder, int rawId) {
        super(absListView, data, viewHolder, rawId);
        this.dialog = dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);

        View login = convertView.findViewById(Res.id("m4399_ope_id_tv_login"));
        login.setOnClickListener(new ItemClickListener(this, position));

        return convertView;
    }
}
