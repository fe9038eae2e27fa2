/*
 * Fills the label area of a pay channel list item with the rank's group text, coloured by whether
 * the rank is in maintenance, or hides the area when there is no text.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * Shows the label of a channel rank (its introduction) in the label area of its list item; a
 * rank in maintenance shows it greyed.
 */
class PayChannelStateRenderer {

    void bindChannelState(FrameLayout container, ChannelRank channel) {
        // Views are cleared first so a reused item does not keep the label of the rank it showed
        // before; an empty or null group then hides the area.
        container.removeAllViews();
        if (TextUtils.isEmpty(channel.group)) {
            container.setVisibility(View.GONE);
            return;
        }

        TextView label = new TextView(container.getContext());
        label.setText(channel.group);
        label.setTextColor(Res.getColor(channel.isInMtState()
                ? Res.color("m4399_rec_color_disabled") : Res.color("m4399_ope_color_ff5b45")));
        container.addView(label);
        container.setVisibility(View.VISIBLE);
    }
}
