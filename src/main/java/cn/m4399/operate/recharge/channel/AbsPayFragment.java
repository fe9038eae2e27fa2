/*
 * Base of the pay fragments. Its validity check pulls the current order from PayDispatch, reads
 * the page level from the arguments, and builds the matching channel model through ChmodFactory.
 * The content is invalid when the order, the arguments or the model is missing.
 */
package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.component.AbsFullScreenFragment;

/**
 * Provide Frame of the channel fragment.
 */
public abstract class AbsPayFragment extends AbsFullScreenFragment {
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    int fragmentLevel;
    OrderModel order;
    ChannelModel channel;

    @Override
    protected boolean isContentValid() {
        order = PayDispatch.getInstance().getRechargeOrder();
        if (order == null || getArguments() == null) {
            return false;
        }

        // A missing level reads as 0, which is TYPE_CHANNEL; ChmodFactory treats every value other
        // than 0 as the card table.
        fragmentLevel = getArguments().getInt(KEY_FRAGMENT_LEVEL, 0);
        channel = new ChmodFactory().create(order.getChannelId(), fragmentLevel);
        return channel != null;
    }
}
