/*
 * Abstracts the surface hosting the suspension view: sizing, alpha, bound queries, context, and
 * posting or cancelling tasks.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;

interface ViewHost {
    void setAlpha(int alpha);

    void setSize(int width, int height);

    int getLeftBound();

    int getTopBound();

    int getRightBound();

    int getBottomBound();

    int getWidth();

    int getHeight();

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable r, long delayMillis);

    Context getContext();

    boolean removeCallbacks(Runnable task);
}
