/*
 * Base class for one payment channel's settings: subclasses fill in the layout, view inflater,
 * confirm text and confirm action. setChannelId stores the id and also looks up the matching
 * channel in the shared pay config. The OrderFlow for the channel is built lazily from the id on
 * first request.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.app.AbsActivity;

public abstract class ChannelModel {
  protected String channelId;
  protected int layoutId;
  protected PayPage inflator;
  protected int confirmText;
  protected PayAction confirmAction;
  protected PayChannel channelInfo;

  private OrderFlow payImpl;

  /**
   * The pay config must already be loaded, since the channel is looked up through PayDispatch at
   * call time.
   */
  public void setChannelId(String channelId) {
    this.channelId = channelId;
    channelInfo = PayDispatch.getInstance().getPayConfig().findChannel(channelId);
  }

  public int getLayoutId() {
    return layoutId;
  }

  public PayPage getViewInflater() {
    return inflator;
  }

  public int getConfirmText() {
    return confirmText;
  }

  public PayAction getConfirmAction() {
    return confirmAction;
  }

  /**
   * Built once from whatever channelId is set at the first call; a later setChannelId does not
   * rebuild it.
   */
  public OrderFlow getPayImpl() {
    if (payImpl == null) {
      payImpl = OrderFlow.create(channelId);
    }

    return payImpl;
  }

  @NonNull
  @Override
  public String toString() {
    return "ChannelModel{" +
        "id='" + channelId + '\'' +
        ", layoutId=" + layoutId +
        ", inflator=" + inflator.getClass().getName() +
        ", confirmText=" + confirmText +
        ", confirmAction=" + confirmAction.getClass().getName() +
        ", payImpl=" + payImpl +
        '}';
  }

  public interface PayAction {
    void launch(AbsActivity activity, OrderModel orderModel, AlListener<PayStatus> payStatusListener);
  }
}
