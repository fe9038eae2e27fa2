/*
 * Decides whether to show the notice dialog and then moves on to the VIP notice fetch.
 * showIfNeeded skips the server call while a stored suppression flag and its expiry are still
 * valid. Otherwise it fetches notices, shows a NoticeDialog, and on dismiss acts on the "don't tip
 * again" box, either closing the notices on the server or storing the expiry locally. Each path
 * goes on to a VipNoticeManager fetch; the dialog path does so only once the dialog is dismissed.
 * The singleton also observes user changes so that a showing dialog is closed when the user model
 * changes.
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.ImageView;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StartupAdHelper;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.coupon.VipNoticeManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.Observable;
import java.util.Observer;

public class NoticeManager implements Observer {
    /**
     * Created eagerly; its constructor registers it as a user observer once, at class load.
     */
    private static final NoticeManager INSTANCE = new NoticeManager();
    private static final String KEY_EXPIRE_NOTICE = "key_expire_notice";
    private static final String KEY_EXPIRE_NOTICE_TIME = "key_expire_notice_time";
    /**
     * The dialog from the last successful fetch; update clears it after dismissing it.
     */
    NoticeDialog dialog;

    private NoticeManager() {
        SdkProvider.getInstance().addUserObserver(this);
    }

    public static NoticeManager getInstance() {
        return INSTANCE;
    }

    public void showIfNeeded() {
        // Ads are loaded on every call, whatever the notice outcome.
        StartupAdHelper.loadAds();
        // Time is compared in seconds: with a stored expire of 5000, a call at 4999 s skips the
        // fetch and goes straight to the VIP notice, while a call at 5000 s fetches again.
        if (!SdkPreference.get(KEY_EXPIRE_NOTICE, false) || System.currentTimeMillis() / 1000 >= SdkPreference.instance().getLong(KEY_EXPIRE_NOTICE_TIME, 0)) {
            NoticeApi.fetchNotices(new AlListener<NoticeApi.NoticeResponse>() {
                @Override
                public void onFinished(AlResult<NoticeApi.NoticeResponse> result) {
                    if (result.success()) {
                        final NoticeApi.NoticeResponse response = result.data();
                        dialog = new NoticeDialog(response);
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Looked up in onShow, once the dialog's views exist; if the view
                                // is missing, the dismiss handling of the box is skipped.
                                final ImageView selectBox = (ImageView) dialog.findViewById(Res.id("m4399_ope_id_cb_select_not_tip"));
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface d) {
                                        if (null != selectBox && selectBox.isSelected()) {
                                            // A value of 2 closes every notice from this response
                                            // on the server; any other value suppresses fetching
                                            // locally until the expire time.
                                            if (response.config.frequency.switched == 2) {
                                                NoticeApi.closeNotice(response.ids.toString());
                                            } else {
                                                // 保存过期时间，过期前不再请求公告接口
                                                SdkPreference.set(KEY_EXPIRE_NOTICE, true);
                                                SdkPreference.set(KEY_EXPIRE_NOTICE_TIME, response.config.frequency.expire);
                                            }
                                            // 打点上报
                                            EventReporter.report(166);
                                        }
                                        // Runs on every dismiss, whether or not the box was
                                        // ticked.
                                        new VipNoticeManager().fetchNotice();
                                        CouponManager.getInstance().countPopup();
                                    }
                                });
                            }
                        });
                        dialog.show();
                    } else {
                        new VipNoticeManager().fetchNotice();
                    }
                }
            });
        } else {
            new VipNoticeManager().fetchNotice();
        }
    }

    // 用户信息变更时关闭正在显示的公告弹窗
    @Override
    public void update(Observable o, Object arg) {
        // Only a UserModel argument closes the dialog; nulling it makes later updates ignore it.
        if (arg instanceof UserModel && null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
