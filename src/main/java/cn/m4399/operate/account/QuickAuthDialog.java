/*
 * Shows a dialog that lists one-key login entries for the user to choose from. onCreate fills in
 * the title, a tip with the entry count, and a list backed by AccountAdapter whose rows
 * AccountItemHolder binds. The close button cancels the dialog, while choosing a row registers
 * that entry and dismisses the dialog through ItemClickListener.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.OneKeyLoginData;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class QuickAuthDialog extends AlertDialog {
    private final String title;
    /**
     * Package-visible because ItemClickListener looks entries up by row position, so the list
     * order is also the display order.
     */
    final List<OneKeyLoginData> items;

    public QuickAuthDialog(@NonNull Context context, String title, List<OneKeyLoginData> items) {
        super(context, Res.style("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout("m4399_ope_quick_auth"));

        TextView titleTv = (TextView) findViewById(Res.id("m4399_ope_id_tv_title"));
        titleTv.setText(title);

        TextView infoTv = (TextView) findViewById(Res.id("m4399_ope_id_tv_content"));
        // The tip string is formatted with the number of entries as its argument.
        infoTv.setText(Res.getString(Res.string("m4399_ope_account_quick_auth_choice_tip"), items.size()));

        ListView lv = (ListView) findViewById(Res.id("m4399_ope_id_lv"));
        // padding bottom
        LinearLayout nilView = new LinearLayout(getContext());
        // The 20dp is scaled by the display density, so at density 2.0 it is 40px. The int cast
        // drops fractions, so 52.5px at density 2.625 becomes 52.
        nilView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getContext().getResources().getDisplayMetrics()));
        // The footer is added before setAdapter, which ListView required before API 19.
        lv.addFooterView(nilView);
        lv.setAdapter(new AccountAdapter(this, lv, items, AccountItemHolder.class,
                Res.layout("m4399_ope_quick_auth_item")));

        findViewById(Res.id("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so that a registered OnCancelListener is notified;
                // dismiss alone would skip it.
                cancel();
            }
        });
    }

    /**
     * onBindView looks up and caches the row's views, and onBindData then fills them for each
     * position. The cached fields must be set before bindItem uses them.
     */
    private static class AccountItemHolder extends AlViewHolder {
        private NetworkImageView avatar;
        private TextView titleView;
        private TextView latestLabel;

        @Override
        protected void onBindView(View view) {
            avatar = (NetworkImageView) view.findViewById(Res.id("m4399_ope_id_img_avatar"));
            titleView = (TextView) view.findViewById(Res.id("m4399_ope_id_tv_title"));
            latestLabel = (TextView) view.findViewById(Res.id("m4399_ope_id_tv_latest_label"));
        }

        protected void bindItem(int position, OneKeyLoginData item) {
            // Loads the avatar from the URL that getExpiry returns and sends a referer header. The
            // default avatar shows while loading and on error.
            NetworkImageLoader.newInstance(3)
                    .url(item.getExpiry())
                    .extraHeaders("referer", "4399")
                    .defaultImageResId(Res.drawable("m4399_ope_avatar_default"))
                    .errorImageResId(Res.drawable("m4399_ope_avatar_default"))
                    .transformer(new NetworkImageLoader.Transformer() {
                        @Override
                        public Drawable transform(BitmapDrawable origin) {
                            Bitmap bitmap = origin.getBitmap();
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                                    Res.resource(), bitmap);
                            // A radius at least half the width turns a square bitmap into a
                            // circle. For example, a 96px-wide bitmap gets radius 96.
                            rounded.setCornerRadius(bitmap.getWidth());
                            rounded.setAntiAlias(true);
                            rounded.setDither(true);

                            return rounded;
                        }
                    })
                    .into(avatar);
            // The row title shows the value of getAccessToken.
            titleView.setText(item.getAccessToken());
            // Only the first row shows the latest label. INVISIBLE rather than GONE keeps the same
            // layout for the other rows.
            latestLabel.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        protected void onBindData(int position, Object data) {
            bindItem(position, (OneKeyLoginData) data);
        }
    }
}
