/*
 * Builds and posts a status-bar notification telling the player whether a recharge order succeeded
 * or failed. notifyDelivery takes the current activity from the SDK provider and stops if it is
 * not valid. It then builds the notification and posts it through the system notification manager,
 * logging any exception instead of throwing it. build picks success or failure wording by whether
 * the order status is 0. Before Android O it uses the compat builder; from O on it first registers
 * a low-importance channel keyed by the package name. A static counter shared by all instances
 * numbers each notification.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;

/**
 * Send notification on the status bar.
 */
class OrderNotifier {
    /**
     * Shared by every build call and incremented before use, so the first notification gets number
     * 1 and the next gets 2.
     */
    private static int notifyCount = 0;

    static void notifyDelivery(OrderDbModel model) {
        Activity activity = SdkProvider.getInstance().getActivity();
        if (!AlChecker.isActivityValid(activity)) {
            PayDispatch.LOGGER.e("Notify delivering goods failed: Activity not valid");
            return;
        }

        // A throwaway instance is enough, since build keeps no per-instance state besides the
        // static counter.
        final Notification notification = new OrderNotifier().build(activity, model);
        if (notification == null) {
            return;
        }

        try {
            NotificationManager manager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The id passed is the number set by build, so repeated deliveries stack up
                // rather than update one entry.
                manager.notify(notification.number, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getAppIcon(Context context) {
        try {
            // Returns the app's launcher icon resource id, or 0 when the package lookup fails;
            // build decodes this id into the large icon.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String buildTicker(boolean isPayed) {
        int resId =
                isPayed ? Res.string("m4399_ope_pay_ntf_ticker_text_success")
                        : Res.string("m4399_ope_pay_ntf_ticker_text_failed");
        // The ticker text is formatted with the current user's name, so getUser must return a
        // non-null user here.
        String subject = SdkProvider.getInstance().getUser().name;
        return Res.getString(resId, subject);
    }

    private String buildTitle(boolean isPayed) {
        int resId =
                isPayed ? Res.string("m4399_ope_pay_ntf_content_title_success")
                        : Res.string("m4399_ope_pay_ntf_content_title_failed");
        return Res.getString(resId);
    }

    private String buildContent(String goods, boolean isPayed) {
        int fmtRes = isPayed ? Res.string("m4399_ope_pay_ntf_content_success_text")
                : Res.string("m4399_ope_pay_ntf_content_failed_text");
        // Every "+" in the commodity text is replaced by the localized "and" string before
        // formatting, so a commodity like "Gold+Gem" lists its two items joined by that word, with
        // no spaces added.
        goods = goods.replace("+", Res.getString(Res.string("m4399_ope_pay_ntf_content_and")));
        return Res.getString(fmtRes, goods);
    }

    Notification build(Context context, OrderDbModel model) {
        // Status 0 counts as paid, which is the value SyncTask writes after the server confirms an
        // order.
        boolean isPayed = (model.status == 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            return builder.setTicker(buildTicker(isPayed))
                    .setSmallIcon(Res.drawable("m4399_ope_pay_small_ftnn_logo"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            getAppIcon(context)))
                    .setContentTitle(buildTitle(isPayed))
                    .setContentText(buildContent(model.commodity, isPayed))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++notifyCount)
                    .build();
        } else {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String pkgName = context.getPackageName();
            // The channel id is the package name and its visible name is the ticker text. Creating
            // a channel again with the same id reuses the existing one instead of adding a second.
            NotificationChannel channel = new NotificationChannel(pkgName, buildTicker(isPayed),
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(context, pkgName);
            // Unlike the pre-O branch, this one sets no ticker, large icon, default sound or
            // vibration, or auto-cancel.
            return builder.setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(Res.drawable("m4399_ope_pay_small_ftnn_logo"))
                    .setContentTitle(buildTitle(isPayed))
                    .setContentText(buildContent(model.commodity, isPayed))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++notifyCount)
                    .build();
        }
    }
}
