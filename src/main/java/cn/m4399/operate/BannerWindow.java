/*
 * Shows one banner view at a time as a panel window over the provider's activity, with an optional
 * slide-in and a negative button that counts down to closing. Setters fill in the view and layout
 * parameters, then show adds the view through the activity's WindowManager. While the static
 * showing flag is set, further show calls push their banner onto TaskQueue instead. Each dismiss
 * removes the view, clears that flag and shows the next queued banner, so the queue drains one
 * banner per dismiss.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkPreference;

public class BannerWindow {
    /**
     * Cap for the persisted close counter: setNegativeCloseCounter increments it only while it is
     * below this value, so the count stops at 3.
     */
    public static final int MAX_CLOSE_COUNT = 3;
    public static final String CLOSE_COUNTER_KEY = "KEY_CLOSE_COUNTER";

    private final static long ONE_SECOND_MS = 1000;
    private final WindowManager.LayoutParams params;
    /**
     * Static, so it holds the value from the latest show on any instance; dismiss passes it to the
     * next queued banner instead of that banner's own setting.
     */
    private static boolean sAutoClose;

    private WindowManager windowManager;
    private View view;

    public boolean shown; // 该 banner 是否显示，当显示后置为 true
    /**
     * Set by showDelayed. It keeps show from applying the default margin when x is 0, and it makes
     * dismiss close this banner 5 seconds after showing it from the queue.
     */
    public boolean delayed;

    /**
     * Shared by every instance, so only one banner is in the window at a time; it is set after
     * addView succeeds and cleared in dismiss.
     */
    private static boolean sBannerShowing;

    private BannerWindow() {
        params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.END;
        params.windowAnimations = Res.style("m4399AnimBanner");
    }

    public static BannerWindow create() {
        return new BannerWindow();
    }

    /**
     * 滑入屏幕
     *
     * @param x 起始位置
     * @param y 最终位置
     */
    private void animateSlide(final int x, final int y) {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        final Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Each step adds an eighth of x, the banner width passed by show: with width 400
                // and a start of -400, x goes -350, -300 ... 0 in 8 steps, one every 20 ms.
                params.x += x / 8;
                // Anything at -1 or beyond snaps to the final position y, so a rounding overshoot
                // never lands past the target.
                params.x = params.x >= -1 ? y : params.x;
                try {
                    windowManager.updateViewLayout(view, params);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (params.x < -1) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        };

        handler.postDelayed(r, 10);
    }

    public BannerWindow setView(View view) {
        this.view = view;
        return this;
    }

    public BannerWindow setWindowAnimations(int windowAnimations) {
        this.params.windowAnimations = windowAnimations;
        return this;
    }

    public BannerWindow setGravity(int gravity) {
        params.gravity = gravity;
        return this;
    }

    public BannerWindow setWidth(int width) {
        params.width = width;
        return this;
    }

    public BannerWindow setX(int x) {
        params.x = x;
        return this;
    }

    public BannerWindow setPositiveListener(View.OnClickListener listener) {
        return setActionListener(Res.id("m4399_ope_id_banner_action_positive"), listener);
    }

    public void setPositiveButton(Spanned text, View.OnClickListener listener) {
        if (view != null) {
            TextView positive = (TextView) view.findViewById(Res.id("m4399_ope_id_banner_action_positive"));

            if (positive != null) {
                if (!TextUtils.isEmpty(text)) {
                    positive.setText(text);
                }

                positive.setOnClickListener(listener);
            }
        }
    }

    /**
     * fmt gets one long argument, the whole seconds left, and is rendered as HTML; for millis of 0
     * or less it is shown as plain text and a click just dismisses. With 5000 ms the label shows
     * 5, 4, 3, 2, 1 one second apart, and the tick after 1 dismisses one second later.
     */
    public BannerWindow setNegativeCountdown(final String fmt, long millis) {
        final TextView button = (TextView) view.findViewById(Res.id("m4399_ope_id_banner_action_negative"));
        if (button == null) {
            return this;
        }

        if (millis > 0) {
            // Integer division drops partial seconds; below 1000 ms the count starts at 0, so the
            // tick neither updates the text nor dismisses.
            final long seconds = millis / 1000;
            button.setText(Html.fromHtml(String.format(fmt, seconds)));

            final Runnable tick = new Runnable() {
                long remaining = seconds;
                @Override
                public void run() {
                    if (remaining > 1) {
                        button.setText(Html.fromHtml(String.format(fmt, --remaining)));
                        button.postDelayed(this, ONE_SECOND_MS);
                    } else if (remaining == 1) {
                        button.removeCallbacks(this);
                        dismissDelayed(1000);
                    }
                }
            };
            button.postDelayed(tick, ONE_SECOND_MS);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button.removeCallbacks(tick);
                    dismiss();
                }
            });
        } else {
            button.setText(fmt);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return this;
    }

    /**
     * Same countdown, but the label comes from the m4399_ope_close_count resource and there is no
     * branch for millis of 0 or less; with recordCount, a click also raises the persisted close
     * counter.
     */
    public BannerWindow setNegativeCloseCounter(long millis, final boolean recordCount) {
        final TextView button = (TextView) view.findViewById(Res.id("m4399_ope_id_banner_action_negative"));

        if (button != null) {
            final long seconds = millis / 1000;
            button.setText(Res.getString(Res.string("m4399_ope_close_count"), seconds));

            final Runnable tick = new Runnable() {
                long remaining = seconds;

                @Override
                public void run() {
                    if (remaining > 1) {
                        button.setText(Res.getString(Res.string("m4399_ope_close_count"), --remaining));
                        button.postDelayed(this, ONE_SECOND_MS);
                    } else if (remaining == 1) {
                        button.removeCallbacks(this);
                        dismissDelayed(1000);
                    }
                }
            };
            button.postDelayed(tick, ONE_SECOND_MS);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is read and written back plus one, so it goes 0, 1, 2, 3 and then
                    // stays.
                    if (recordCount && SdkPreference.get(CLOSE_COUNTER_KEY, 0) < MAX_CLOSE_COUNT) {
                        SdkPreference.set(CLOSE_COUNTER_KEY, SdkPreference.get(CLOSE_COUNTER_KEY, 0) + 1);
                    }
                    button.removeCallbacks(tick);
                    dismiss();
                }
            });
        }

        return this;
    }

    public BannerWindow setActionListener(int id, View.OnClickListener listener) {
        if (view != null) {
            View action = view.findViewById(id);
            if (action != null) {
                action.setOnClickListener(listener);
            }
        }

        return this;
    }

    @SuppressLint("WrongConstant")
    public BannerWindow show(boolean autoClose) {
        try {
            // Stored before the checks, so even a call that returns early changes the value that
            // dismiss later gives to queued banners.
            sAutoClose = autoClose;

            Activity activity = SdkProvider.getInstance().getActivity();
            if (this.view == null) {
                return this;
            }
            if (!AlChecker.isActivityValid(activity)) {
                return this;
            }
            windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);

            // only if there is similar banner not on show.
            if (!sBannerShowing) {
                if (windowManager != null) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL; // 设置window type
                    params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    params.format = PixelFormat.TRANSLUCENT; // 设置图片格式，效果为背景透明
                    params.token = activity.getWindow().getDecorView().getWindowToken();

                    int width = activity.getResources().getDimensionPixelOffset(Res.dimen("m4399_ope_banner_width"));
                    // A nonzero x from setX is kept; the default margin applies only to an x of 0
                    // on a banner not shown through showDelayed.
                    if (params.x == 0 && !delayed) {
                        params.x = activity.getResources().getDimensionPixelOffset(Res.dimen("m4399_ope_banner_margin_left"));
                    }
                    int finalX = params.x;

                    // The slide-in starts one banner width off its place, and animateSlide brings
                    // it to finalX.
                    if (sAutoClose) {
                        params.x = -width;
                    }

                    params.y = activity.getResources().getDimensionPixelOffset(Res.dimen("m4399_ope_banner_margin_left"));

                    // In portrait, move below the status bar on notched devices and on the ZTE A7000
                    if (OperateCenter.getInstance().getConfig().isPortrait()) {
                        if (NotchScreenHelper.getNotchWidth() != 0) {
                            params.y += NotchScreenHelper.getStatusBarHeight(activity);
                        } else {
                            if (Device.Model.equals("ZTE A7000")) {
                                params.y += NotchScreenHelper.getStatusBarHeight(activity);
                            }
                        }
                    }

                    params.setTitle("BannerNotification:" + System.currentTimeMillis());

                    windowManager.addView(view, params);
                    if (sAutoClose) {
                        animateSlide(width, finalX);
                    }
                    // Reached only if addView returns; if it throws, both flags stay false.
                    sBannerShowing = true;
                    shown = true;
                }
            } else {
                // Shown later, when the dismiss of the banner now on screen dequeues it.
                TaskQueue.getInstance().push(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Calls show(false) on the main thread after millis, so a delayed banner never slides in; if
     * another banner is up at that point, this one is queued.
     */
    public BannerWindow showDelayed(long millis) {
        delayed = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show(false);
            }
        }, millis);

        return this;
    }

    public BannerWindow dismiss() {
        // A banner not on screen leaves the shared flag and the queue alone, so repeated dismiss
        // calls do nothing.
        if (!shown) {
            return this;
        }
        if (windowManager != null && view != null) {
            try {
                windowManager.removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sBannerShowing = false; // 广告已被移除
        shown = false;

        // The flag was cleared just above, so this show adds the next banner rather than queueing
        // it again.
        final BannerWindow next = TaskQueue.getInstance().dequeue();
        if (next != null) {
            next.show(sAutoClose);

            // A delayed banner is closed automatically after 5 seconds
            if (next.delayed) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (next.shown) {
                            next.dismiss();
                        }
                    }
                }, 5000);
            }
        }

        return this;
    }

    public BannerWindow dismissDelayed(long millis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, millis);

        return this;
    }

    /**
     * The queue is cleared first so that dismiss has no banner to show next.
     */
    public void hideAll() {
        TaskQueue.getInstance().clear();
        dismiss();
    }
}
