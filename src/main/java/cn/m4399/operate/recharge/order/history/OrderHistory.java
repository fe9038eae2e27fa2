package cn.m4399.operate.recharge.order.history;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayDispatch;
import cn.m4399.operate.PayNotifyConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Keeps the history of the pay orders of one game in a local database.
 */
public class OrderHistory {
    /**
     * Bumping this does nothing on its own: tables are created by hand in OrderDb, not through a
     * versioned open helper.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "OrderHistory-v2.db";
    private static final Object LOCK = new Object();

    private final OrderDb db;
    private Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                if (callback != null) {
                    callback.onResult(msg.arg1);
                    callback = null;
                }
            }
            return false;
        }
    });

    /**
     * Opens the order table of one game.
     *
     * @param gameUid the uid of current game, to identify the order of each game
     * @param hours   the hours that OrderDb will store
     */
    public OrderHistory(String gameUid, int hours) {
        // Hours become milliseconds in an int, so 24 hours gives 86,400,000; anything above about
        // 596 hours overflows.
        db = new OrderDb(DB_NAME, "order_" + gameUid, hours * 60 * 60 * 1000);
    }

    /**
     * Create a new pay history record in the database.
     *
     * @param order The pay order
     */
    public void saveOrder(OrderModel order) {
        synchronized (LOCK) {
            // Orders without a payId are never stored, since payId is the table's primary key.
            if (!TextUtils.isEmpty(order.getPayId())) {
                db.insert(OrderDbModel.fromPayOrder(order));
            }
        }
    }

    /**
     * Delete the pay history record from database by payId.
     *
     * @param payId The payId
     */
    public void removeOrder(String payId) {
        synchronized (LOCK) {
            db.deleteByPayId(payId);
        }
    }

    OrderDbModel[] getAllOrders() {
        synchronized (LOCK) {
            return db.getAll();
        }
    }

    OrderDbModel[] getPendingOrders() {
        synchronized (LOCK) {
            return db.getPending();
        }
    }

    OrderDbModel[] getUnfinishedOrders() {
        synchronized (LOCK) {
            return db.getUnfinished();
        }
    }

    /**
     * Query the pay history records with the given mark.
     *
     * @return the matching records
     */
    public OrderDbModel[] findByMark(String mark) {
        synchronized (LOCK) {
            return db.queryByMark(mark);
        }
    }

    /**
     * Query the pay history records with the given status.
     *
     * @return the matching records
     */
    public OrderDbModel[] findByStatus(int status) {
        synchronized (LOCK) {
            return db.queryByStatus(status);
        }
    }

    /**
     * Update the status of the specified pay history record in the database.
     *
     * @param order The pay order
     */
    public void markDelivered(OrderModel order) {
        synchronized (LOCK) {
            // The deliver state is always written as 9 here, whatever the order's current deliver
            // state is.
            db.updateStatus(order.getPayId(), order.getStatus(), 9);
        }
    }

    /**
     * Update the order status exactly.
     *
     * @param payId         Order's payId
     * @param status        Order's status
     * @param deliverStatus The order's deliver state
     */
    public void updateStatus(String payId, int status, int deliverStatus) {
        synchronized (LOCK) {
            db.updateStatus(payId, status, deliverStatus);
        }
    }

    void checkAbnormalOrders(final @NonNull Callback callback) {
        // Only one callback is kept; a second call before the first result arrives replaces it,
        // and the first is never told.
        this.callback = callback;
        synchronized (LOCK) {
            final OrderDbModel[] abnormal = db.queryByStatus(2);
            if (abnormal == null || abnormal.length == 0) {
                // An empty or failed query still reports back, with a count of 0, on the main
                // thread.
                handler.obtainMessage(1, 0, 0).sendToTarget();
                return;
            }

            // The count reported is the number of status-2 orders found, not how many of them were
            // synced successfully.
            final int count = abnormal.length;
            PayDispatch.LOGGER.v("Found abnormal order: {0}", abnormal.length);
            new Thread() {
                @Override
                public void run() {
                    // The latch is counted down once per task, even when a task throws, so await
                    // always ends.
                    CountDownLatch latch = new CountDownLatch(count);
                    Executor executor = AlContext.executor();
                    for (OrderDbModel item : abnormal) {
                        executor.execute(new SyncTask(item, latch));
                    }

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // The result is posted from finally, so the callback still fires if the
                        // wait is interrupted.
                        handler.obtainMessage(1, count, 0).sendToTarget();
                    }
                }
            }.start();
        }
    }

    private class SyncTask implements Runnable {
        private final OrderDbModel order;
        private final CountDownLatch latch;

        SyncTask(OrderDbModel order, CountDownLatch latch) {
            this.order = order;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                JSONObject resp = Request.get()
                        .api(PayNotifyConfig.payNotifyUrl)
                        .params("ac", "display")
                        .params("porder", order.payId)
                        .execute().json();

                // Only a response with stat "success" and upstat 1 moves the order to status 0;
                // any other reply leaves it at 2.
                if (new JSONLint().same("success", "stat").same(1, "upstat").on(resp)) {
                    order.status = 0;
                    // This goes through OrderHistory.updateStatus and takes the shared LOCK, so it
                    // waits if another thread holds it.
                    updateStatus(order.payId, order.status, 9);
                }
            } finally {
                latch.countDown();
            }
        }
    }

    public interface Callback {
        void onResult(int abnormalCount);
    }
}
