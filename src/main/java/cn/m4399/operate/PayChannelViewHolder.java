/*
 * Row holder for the payment channel list: onBindView finds the icon, name, label container and
 * radio views once and creates a state renderer, and onBindData casts each item to ChannelRank and
 * binds it. Unsupported channels are drawn at half opacity, and a channel whose first leaf is "0"
 * shows its name followed by the recharge amount, each part in its own color and size.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.network.NetworkImageView;

class PayChannelViewHolder extends AlViewHolder {
    NetworkImageView icon;
    TextView name;
    FrameLayout labelContainer;
    ImageView radio;

    PayChannelStateRenderer stateRenderer;

    /**
     * The amount is cast to int first, so any value at or below -1 keeps the plain name, while a
     * fraction such as -0.5 truncates to 0 and is shown.
     */
    private CharSequence formatNameWithYoubi(String originName) {
        final int youbiAmount = (int) PayDispatch.getInstance().getRechargeAmount();
        if (youbiAmount <= -1) {
            return originName;
        }

        CharSequence youbiAmountStr = Res.getString(
                Res.string("m4399_ope_pay_channel_youbi_value_formatter"), youbiAmount);
        // The name part is drawn at 14sp and the amount part at 12sp, each with its own color
        // span.
        return AlText.spanFormat(Res.string("m4399_ope_pay_channel_youbi_name_formatter"),
                new Pair<>(originName, new CharacterStyle[]{
                        new ForegroundColorSpan(Color.parseColor("#de000000")),
                        new AbsoluteSizeSpan(spToPx(14))}),
                new Pair<>(youbiAmountStr, new CharacterStyle[]{
                        new ForegroundColorSpan(Color.parseColor("#66000000")),
                        new AbsoluteSizeSpan(spToPx(12))}));
    }

    /**
     * Sp units follow the display's scaled density, so the spans track the user's font size; the
     * cast truncates the pixel value toward zero.
     */
    private static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                Res.resource().getDisplayMetrics());
    }

    @Override
    protected void onBindView(View itemView) {
        icon = itemView.findViewById(Res.id("m4399_ope_pay_channel_ico"));
        name = itemView.findViewById(Res.id("m4399_ope_pay_channel_name"));
        labelContainer = itemView.findViewById(
                Res.id("m4399_ope_pay_channel_label_container"));

        radio = itemView.findViewById(Res.id("m4399_ope_pay_channel_radio"));

        // One renderer per holder, reused for every channel bound to this row.
        stateRenderer = new PayChannelStateRenderer();
    }

    protected void bindChannel(int position, ChannelRank channel) {
        boolean isSupported = channel.isSupported();
        // The same opacity is applied to icon, name and radio so a whole unsupported row looks
        // dimmed.
        icon.setAlpha(isSupported ? 1.0f : 0.5f);
        name.setAlpha(isSupported ? 1.0f : 0.5f);
        radio.setAlpha(isSupported ? 1.0f : 0.5f);

        icon.setImageUrl(channel.url);
        // firstLeaf must not be null here, since equals is called on it.
        name.setText(channel.firstLeaf().equals("0") ?
                formatNameWithYoubi(channel.name) : channel.name);

        stateRenderer.bindChannelState(labelContainer, channel);
    }

    @Override
    protected void onBindData(int position, Object data) {
        // Items in this list must be ChannelRank, or the cast throws ClassCastException.
        bindChannel(position, (ChannelRank) data);
    }
}
