/*
 * Builds a channel model for a channel id string by looking up the model class in one of two alias
 * tables and instantiating it by reflection. Each model sets its layout, view inflater, confirm
 * text and confirm action in its no-argument constructor. Ids "222" and "160" form a two-step
 * flow: their channel-table model, NextStepPay, opens a level-1 ChannelFragment, and
 * AbsPayFragment then asks for TYPE_CARD and gets CardPay. An id missing from the chosen table
 * yields no model.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.CardPayPage;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.PayOrderPanel;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * A factory for building the MODEL of a channel by its channel id.
 */
public class ChmodFactory {
    public static final int TYPE_CHANNEL = 0;
    public static final int TYPE_CARD = 1;

    /**
     * Only "222" and "160" appear in both tables; all other listed ids go straight to ChannelPay.
     */
    private static final ChannelModelAlias CHANNEL_ALIAS = new ChannelModelAlias()
            .chain("0", ChannelPay.class)
            .chain("39", ChannelPay.class)
            .chain("54", ChannelPay.class)
            .chain("55", ChannelPay.class)
            .chain("77", ChannelPay.class)
            .chain("126", ChannelPay.class)
            .chain("136", ChannelPay.class)
            .chain("222", NextStepPay.class)
            .chain("160", NextStepPay.class);
    private static final ChannelModelAlias CARD_ALIAS = new ChannelModelAlias()
            .chain("222", CardPay.class)
            .chain("160", CardPay.class);

    @Nullable
    public ChannelModel create(String channelId, int type) {
        // Any type other than TYPE_CHANNEL selects the card table. For example, "39" gives
        // ChannelPay with TYPE_CHANNEL, but with TYPE_CARD opt falls back to null.
        ChannelModelAlias alias = type == TYPE_CHANNEL ? CHANNEL_ALIAS : CARD_ALIAS;
        ChannelModel model = (ChannelModel) Reflect.newInstance((Class) alias.opt(channelId, null));
        if (model != null) {
            // The id is set after construction because reflection uses the no-argument
            // constructors.
            model.setChannelId(channelId);
        }
        return model;
    }

    /**
     * A mapping of a channel and its MODEL.
     */
    private static class ChannelModelAlias extends ChainedMap {

        /**
         * Restricts values to ChannelModel subclasses; it stores them through the untyped parent
         * chain.
         */
        public ChannelModelAlias chain(String key, Class<? extends ChannelModel> clazz) {
            super.chain(key, clazz);
            return this;
        }

        @Override
        public ChainedMap chain(Object key, Object value) {
            // Routes untyped calls through the typed method, so a non-String key or a non-Class
            // value fails with ClassCastException.
            return chain((String) key, (Class) value);
        }
    }

    private static class ChannelPay extends ChannelModel {
        public ChannelPay() {
            layoutId = Res.layout("m4399_ope_pay_channel_fragment");
            inflator = new PayOrderPanel();
            confirmText = Res.string("m4399_ope_pay_now");
            confirmAction = new ChannelModel.PayAction() {
                @Override
                public void launch(AbsActivity activity,
                                   OrderModel order,
                                   AlListener<PayStatus> listener) {
                    ChannelPay.this.pay(activity, order, listener);
                }
            };
        }

        /**
         * Shared with CardPay through doPay. When checkBrokenState returns true, nothing is paid
         * and the listener is not called here.
         */
        protected final void pay(AbsActivity activity, OrderModel order,
                                 AlListener<PayStatus> listener) {
            if (!PayDispatch.getInstance().checkBrokenState(activity)) {
                getPayImpl().pay(activity, order, listener);
            }
        }
    }

    private static class NextStepPay extends ChannelPay {
        /**
         * Keeps ChannelPay's layout and inflater and replaces only the confirm text and action.
         */
        public NextStepPay() {
            confirmText = Res.string("m4399_ope_pay_next_step");
            confirmAction = new ChannelModel.PayAction() {
                @Override
                public void launch(AbsActivity activity,
                                   OrderModel order,
                                   AlListener<PayStatus> listener) {
                    Bundle args = new Bundle();
                    // Show next level pay fragment.
                    args.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, ChmodFactory.TYPE_CARD);
                    AbsFragment fragment = AbsFragment.create(ChannelFragment.class, args);
                    if (fragment == null) {
                        // Reports the error instead of navigating when the fragment cannot be
                        // created.
                        PayDispatch.getInstance().handleErrorCode(activity,
                                Res.string("m4399_ope_pay_channel_create_error"));
                    } else {
                        activity.replaceFragment(fragment, true);
                    }
                }
            };
        }
    }

    private static class CardPay extends ChannelPay {
        public CardPay() {
            layoutId = Res.layout("m4399_ope_pay_card_fragment");
            CardPayPage page;
            // A single page object serves as both inflater and confirm action, so the card form's
            // confirm goes through doPay and then the broken-state check in pay.
            inflator = page = new CardPayPage() {
                @Override
                public void doPay(AbsActivity activity,
                                  OrderModel order,
                                  AlListener<PayStatus> listener) {
                    CardPay.this.pay(activity, order, listener);
                }
            };
            confirmText = Res.string("m4399_ope_pay_confirm");
            // Compiles only because CardPayPage is also a ChannelModel.PayAction.
            confirmAction = page;
        }
    }
}
