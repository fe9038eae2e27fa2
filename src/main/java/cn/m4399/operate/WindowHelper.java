/*
 * Sizes, places and wires up the SDK's panel dialogs and activities: a bottom-docked strip when
 * the floating controller reports landscape, and a left-docked strip otherwise. Panel sizes come
 * from getDimension or getWindowDimension, which take fixed fractions of a static screen-size
 * cache that both share. Close buttons and short taps send two broadcasts whose actions carry the
 * game key. registerCloseReceiver listens for one of those actions and cancels a dialog or
 * finishes an activity. Notch handling measures the display cutout once per process and hands its
 * size to layout code through a listener.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;

import java.util.List;

/** 窗口布局相关工具方法 */
public class WindowHelper {
    /**
     * Both action strings append the game key from OperateCenter's config, so that config must be
     * ready before this class is first loaded. Games with different keys use different actions.
     */
    private static final String userCenterCloseAction =
            "new.handler.close.user.center"
                    + OperateCenter.getInstance().getConfig().getGameKey();
    private static final String viceCloseAction =
            "new.handler.close.vice"
                    + OperateCenter.getInstance().getConfig().getGameKey();

    /**
     * Screen-size cache shared by getDimension and getWindowDimension. Each value is replaced only
     * when a new reading differs from it by more than dpToPx(50), so small size changes leave the
     * layout as it was.
     */
    private static int cachedWidth;
    private static int cachedHeight;
    /**
     * Set through markSizeDirty to make getWindowDimension re-read the screen on its next call;
     * that refresh clears it again.
     */
    private static boolean sizeDirty;
    /**
     * Time of the last ACTION_DOWN on either parent view that layoutCloseButtons gives a touch
     * listener; one value is shared by every dialog set up that way.
     */
    private static long lastTouchTime;
    /**
     * Cutout size in pixels measured by fetchNotchHeight. Zero means not measured yet or no cutout
     * found; once it is nonzero it is returned without measuring again for the life of the
     * process.
     */
    private static int notchHeight = 0;

    /**
     * Sizes the container and the placeholder container for the current orientation, then makes
     * short taps on either parent close all panels. In landscape both containers span the width
     * and are getWindowDimension "height" plus 20 dp tall. In portrait they fill the height and
     * are "left" plus 16 dp wide, e.g. 371 + 48 = 419 px for a 1080 px cache if dpToPx(16) is 48.
     * It returns before adding touch listeners if either container or its layout params are
     * missing.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void layoutCloseButtons(final Dialog dialog) {
        final View container = dialog.findViewById(Res.id("m4399_ope_id_container"));
        final View closeView = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        final View placeholderContainer =
                dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        final View placeholderClose =
                dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));

        final boolean isLandscape = SdkProvider.getInstance().getFabController().isLandscape();

        Window window = dialog.getWindow();
        if (container == null || placeholderContainer == null) {
            return;
        }
        // The cast requires both containers to sit inside a RelativeLayout; any other parent type
        // throws ClassCastException here.
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        if (params == null) {
            return;
        }
        params.width =
                isLandscape
                        ? RelativeLayout.LayoutParams.MATCH_PARENT
                        : (getWindowDimension(window, "left") + DensityUtils.dpToPx(16));
        int buttonHeight;
        if (isLandscape) {
            buttonHeight = getWindowDimension(window, "height") + DensityUtils.dpToPx(20);
        } else {
            buttonHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        params.height = buttonHeight;
        container.setLayoutParams(params);

        RelativeLayout.LayoutParams placeholderParams =
                (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
        if (placeholderParams == null) {
            return;
        }
        placeholderParams.width =
                isLandscape
                        ? RelativeLayout.LayoutParams.MATCH_PARENT
                        : (getWindowDimension(window, "left") + DensityUtils.dpToPx(16));
        int placeholderHeight;
        if (isLandscape) {
            placeholderHeight = getWindowDimension(window, "height") + DensityUtils.dpToPx(20);
        } else {
            placeholderHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        placeholderParams.height = placeholderHeight;
        placeholderContainer.setLayoutParams(placeholderParams);

        // A tap closes only when ACTION_UP follows ACTION_DOWN within 200 ms. Returning false lets
        // the view's own onTouchEvent handle the event too.
        dialog.findViewById(Res.id("m4399_ope_id_parent"))
                .setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int action = event.getAction();
                                if (action == MotionEvent.ACTION_DOWN) {
                                    lastTouchTime = System.currentTimeMillis();
                                } else if (action == MotionEvent.ACTION_UP) {
                                    long elapsedTime = System.currentTimeMillis() - lastTouchTime;
                                    if (elapsedTime < 200) {
                                        broadcastCloseAll(dialog.getOwnerActivity());
                                    }
                                }
                                return false;
                            }
                        });

        // Same 200 ms tap rule for the placeholder side, sharing lastTouchTime with the listener
        // above.
        dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent"))
                .setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int action = event.getAction();
                                if (action == MotionEvent.ACTION_DOWN) {
                                    lastTouchTime = System.currentTimeMillis();
                                } else if (action == MotionEvent.ACTION_UP) {
                                    long elapsedTime = System.currentTimeMillis() - lastTouchTime;
                                    if (elapsedTime < 200) {
                                        broadcastCloseAll(dialog.getOwnerActivity());
                                    }
                                }
                                return false;
                            }
                        });

        // One LayoutParams object is given to both close views, so both get the same size: 64 x 20
        // dp in landscape, 16 x 48 dp in portrait.
        ViewGroup.LayoutParams params2 = placeholderClose.getLayoutParams();

        params2.width = DensityUtils.dpToPx(isLandscape ? 64 : 16);
        params2.height = DensityUtils.dpToPx(isLandscape ? 20 : 48);

        closeView.setLayoutParams(params2);
        placeholderClose.setLayoutParams(params2);
    }

    /**
     * Sets window gravity and size, sizes both close views alike, sets their alpha, and makes both
     * close views and the container broadcast close-all on click. Unlike the other layout methods,
     * it treats a cloud configuration as landscape. It reads sizes through getDimension, which
     * refreshes the cache on every call instead of waiting for an orientation change or the dirty
     * flag.
     */
    @SuppressLint("RtlHardcoded")
    public static void styleCloseButtons(
            final Dialog dialog, final boolean showPlaceholderClose) {
        Window window = dialog.getWindow();

        if (window == null) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();

        boolean isLandscape =
                OperateCenter.getInstance().getConfig().isForCloud()
                        || SdkProvider.getInstance().getFabController().isLandscape();

        // Landscape docks the window to the bottom edge, portrait to the left edge.
        params.gravity = isLandscape ? Gravity.BOTTOM : Gravity.LEFT;

        final View closeView = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        final View placeholderClose =
                dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        if (closeView == null || placeholderClose == null) {
            return;
        }
        // Both close views scroll their content half a dp horizontally, shifting what they draw
        // slightly left within their bounds.
        closeView.scrollTo(DensityUtils.dpToPx(0.5f), 0);
        placeholderClose.scrollTo(DensityUtils.dpToPx(0.5f), 0);

        int myWidth;
        if (isLandscape) {
            myWidth = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            // Portrait width is getDimension "viceWidth" plus half a dp on Android O and later,
            // e.g. 1080 - 371 - 222 = 487 px before that extra.
            myWidth =
                    getDimension(false, "viceWidth")
                            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? DensityUtils.dpToPx(0.5f) : 0);
        }
        params.width = myWidth;
        // Landscape height is 13/16 of the cached height plus 20 dp, minus the navigation bar
        // height only on one listed device model; portrait fills the height.
        params.height =
                isLandscape
                        ? getDimension(true, "height")
                        + DensityUtils.dpToPx(20)
                        - (Device.Model.equals("24129PN74C") ? getNavBarHeight() : 0)
                        : WindowManager.LayoutParams.MATCH_PARENT;
        // Any exception from setAttributes is ignored, and the window keeps its previous
        // attributes.
        try {
            window.setAttributes(params);
        } catch (Exception e) {
        }

        ViewGroup.LayoutParams params2 = placeholderClose.getLayoutParams();

        params2.width = DensityUtils.dpToPx(isLandscape ? 64 : 16);
        params2.height = DensityUtils.dpToPx(isLandscape ? 20 : 48);

        closeView.setLayoutParams(params2);
        placeholderClose.setLayoutParams(params2);

        // Alpha 0 hides the buttons from sight while they still take space and receive clicks.
        closeView.setAlpha(showPlaceholderClose ? 1.0f : 0.0f);
        placeholderClose.setAlpha(showPlaceholderClose ? 1.0f : 0.0f);

        closeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowHelper.broadcastCloseAll(dialog.getOwnerActivity());
                    }
                });
        dialog.findViewById(Res.id("m4399_ope_id_container"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WindowHelper.broadcastCloseAll(dialog.getOwnerActivity());
                            }
                        });
        placeholderClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowHelper.broadcastCloseAll(dialog.getOwnerActivity());
                    }
                });
    }

    /**
     * Does the same window setup as styleCloseButtons, but sizes come from getWindowDimension and
     * the work runs inside a fetchNotchHeight callback so the notch size can shift the window.
     * That callback can run at once with the cached or zero notch size, then again after the decor
     * view posts its measurement. Each run recomputes and reapplies the same params object. Close
     * view sizing, alpha and click wiring run synchronously once the fetch call returns.
     */
    @SuppressLint("RtlHardcoded")
    public static void layoutDialogWithCutout(
            final Dialog dialog,
            final boolean isExpanded,
            final boolean showPlaceholderClose,
            int keyboardState) {
        Window window = dialog.getWindow();

        if (window == null) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();

        boolean isLandscape = SdkProvider.getInstance().getFabController().isLandscape();

        params.gravity = isLandscape ? Gravity.BOTTOM : Gravity.LEFT;

        final View closeView = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        final View placeholderClose =
                dialog.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        fetchNotchHeight(
                window,
                new AlListener<Integer>() {
                    @Override
                    public void onFinished(AlResult<Integer> result) {
                        // Only a portrait window with keyboardState 1 is shifted right by the
                        // notch size; every other case adds no offset.
                        int oneDpFix = 0;
                        if (keyboardState == 1 && !isLandscape) {
                            oneDpFix = result.data();
                        }
                        // An expanded window lets touches outside it reach the windows behind and
                        // sets one more raw flag. It is placed at x = notch offset + "left", minus
                        // half a dp on Android O and later for two listed brands and one listed
                        // model. E.g. with no notch and a 1080 px cache, x = 371.
                        if (isExpanded) {
                            window.setFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                            window.setFlags(0x00040000, 0x00040000);
                            params.x =
                                    oneDpFix
                                            + getWindowDimension(window, "left")
                                            - (Build.BRAND.equals("HUAWEI")
                                            || Build.BRAND.equals("HONOR")
                                            || Device.Model.equals("24129PN74C")
                                            ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? DensityUtils.dpToPx(0.5f)
                                            : 0)
                                            : 0);
                        } else {
                            // Returning here also skips the width and height below, so a missing
                            // close view leaves the collapsed window's size unchanged.
                            if (closeView == null || placeholderClose == null) {
                                return;
                            }
                            closeView.scrollTo(DensityUtils.dpToPx(0.5f), 0);
                            placeholderClose.scrollTo(DensityUtils.dpToPx(0.5f), 0);
                        }

                        int myWidth;
                        if (isLandscape) {
                            myWidth = WindowManager.LayoutParams.MATCH_PARENT;
                        } else {
                            // "viceWidth" comes from getWindowDimension here. The cache refreshes
                            // only after an orientation change, with an empty cache, or after
                            // markSizeDirty(true).
                            myWidth =
                                    getWindowDimension(window, "viceWidth")
                                            + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? DensityUtils.dpToPx(0.5f)
                                            : 0);
                        }
                        params.width = myWidth;
                        params.height =
                                isLandscape
                                        ? getWindowDimension(window, "height")
                                        + DensityUtils.dpToPx(20)
                                        - (Device.Model.equals("24129PN74C")
                                        ? getNavBarHeight()
                                        : 0)
                                        : WindowManager.LayoutParams.MATCH_PARENT;
                        try {
                            window.setAttributes(params);
                        } catch (Exception e) {
                        }
                    }
                });
        // These checks guard the synchronous part; inside the callback, only the collapsed branch
        // checks the views.
        if (closeView == null || placeholderClose == null) {
            return;
        }

        ViewGroup.LayoutParams params2 = placeholderClose.getLayoutParams();

        params2.width = DensityUtils.dpToPx(isLandscape ? 64 : 16);
        params2.height = DensityUtils.dpToPx(isLandscape ? 20 : 48);

        closeView.setLayoutParams(params2);
        placeholderClose.setLayoutParams(params2);

        closeView.setAlpha(showPlaceholderClose ? 1.0f : 0.0f);
        placeholderClose.setAlpha(showPlaceholderClose ? 1.0f : 0.0f);

        closeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowHelper.broadcastCloseAll(dialog.getOwnerActivity());
                    }
                });
        dialog.findViewById(Res.id("m4399_ope_id_container"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WindowHelper.broadcastCloseAll(dialog.getOwnerActivity());
                            }
                        });
        placeholderClose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowHelper.broadcastCloseAll(dialog.getOwnerActivity());
                    }
                });
    }

    /**
     * Lays out the same close views inside an activity rather than a dialog. Landscape docks the
     * window to the bottom, makes the parent close all panels on click, and sizes the container to
     * "height" plus 20 dp. Portrait pads both containers by the "left" and "right" offsets, e.g.
     * 371 px and 222 px for a 1080 px cache if dpToPx(16) is 48. Only a null activity returns
     * early, so the layout must contain every id looked up here.
     */
    public static void adjustActivityLayout(final Activity activity) {
        if (activity == null) {
            return;
        }
        final View container = activity.findViewById(Res.id("m4399_ope_id_container"));
        View closeView = activity.findViewById(Res.id("m4399_ope_id_iv_close"));
        final View placeholderContainer =
                activity.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        View placeholderClose =
                activity.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"));
        // Both offsets are read before the branch; they are 0 in landscape, where the formulas
        // drop the side margins.
        int offsetLeft = getWindowDimension(activity.getWindow(), "left");
        int offsetRight = getWindowDimension(activity.getWindow(), "right");

        boolean isLandscape = SdkProvider.getInstance().getFabController().isLandscape();

        if (isLandscape) {
            Window window = activity.getWindow();
            activity.findViewById(Res.id("m4399_ope_id_parent"))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WindowHelper.broadcastCloseAll(activity);
                                }
                            });
            WindowManager.LayoutParams params = window.getAttributes();
            window.setGravity(Gravity.BOTTOM);
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            ViewGroup.LayoutParams params2 = container.getLayoutParams();
            params2.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Container height is 13/16 of the cached height plus 20 dp, minus the navigation bar
            // height only on the one listed model.
            params2.height = getWindowDimension(window, "height")
                    + DensityUtils.dpToPx(20) - (Device.Model.equals("24129PN74C") ? getNavBarHeight() : 0);
            container.setLayoutParams(params2);
        } else {
            container.setPadding(offsetLeft, 0, offsetRight, 0);
            placeholderContainer.setPadding(offsetLeft, 0, offsetRight, 0);
        }
        closeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowHelper.broadcastCloseAll(activity);
                    }
                });
        // This lookup uses the same id as placeholderClose above, so it finds the same view.
        activity.findViewById(Res.id("m4399_ope_id_iv_placeholder_close"))
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WindowHelper.broadcastCloseAll(activity);
                            }
                        });

        ViewGroup.LayoutParams params = placeholderClose.getLayoutParams();

        params.width = DensityUtils.dpToPx(isLandscape ? 64 : 16);
        params.height = DensityUtils.dpToPx(isLandscape ? 20 : 48);

        closeView.setLayoutParams(params);
        placeholderClose.setLayoutParams(params);
    }

    /**
     * vis goes straight to setVisibility, so it takes View.VISIBLE, View.INVISIBLE or View.GONE. A
     * missing placeholder parent is ignored.
     */
    public static void setPlaceholderVisibility(final Dialog dialog, int vis) {
        View parent =
                dialog.findViewById(Res.id("m4399_ope_id_placeholder_parent"));
        if (parent != null) {
            parent.setVisibility(vis);
        }
    }

    /**
     * Above 99, the placeholder container leaves the layout and the real close view is shown. At
     * 99 or below, the placeholder container shows and the close view turns invisible but keeps
     * its space. E.g. 100 gives GONE and VISIBLE; 99 gives VISIBLE and INVISIBLE.
     */
    public static void updateCloseVisibility(final Dialog dialog, int modifyAge) {
        View companion = dialog.findViewById(Res.id("m4399_ope_id_placeholder_container"));
        if (companion != null) {
            companion.setVisibility(modifyAge > 99 ? View.GONE : View.VISIBLE);
        }
        View closeView = dialog.findViewById(Res.id("m4399_ope_id_iv_close"));
        if (closeView != null) {
            closeView.setVisibility(modifyAge > 99 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns one named pixel size for the panel layout, always re-reading the screen first.
     * isLandscape comes from the caller, not the floating controller. In landscape, "left",
     * "right" and "mainRight" are 0, and "width" and "viceWidth" are the full cached width. In
     * portrait, with a 1080 x 2400 cache and dpToPx(16) of 48: "left" is 1080*11/32 = 371, "right"
     * is 270 - 48 = 222, "viceWidth" is 487, "width" is 858 and "mainRight" is 661. Unknown names
     * return 0, and a null name throws NullPointerException from the string switch.
     */
    public static int getDimension(boolean isLandscape, String dimensionType) {
        if (Math.abs(Res.screenWidth() - cachedWidth) > DensityUtils.dpToPx(50)) {
            cachedWidth = Res.screenWidth();
        }
        int actualHeight = Res.screenHeight();
        if (isLandscape) {
            // In landscape the larger of the two screen readings is used as the height. In
            // portrait, a height reading larger than the width is stored straight into the cached
            // width, with no 50 dp threshold.
            if (actualHeight < Res.screenWidth()) {
                actualHeight = Res.screenWidth();
            }
        } else {
            if (actualHeight > Res.screenWidth()) {
                cachedWidth = actualHeight;
            }
        }
        if (Math.abs(actualHeight - cachedHeight) > DensityUtils.dpToPx(50)) {
            cachedHeight = actualHeight;
        }
        // For a cloud config in landscape, the cache is swapped whenever width exceeds height,
        // leaving the smaller value as the width. The swap stays in the shared cache for later
        // calls of both methods.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            if (isLandscape) {
                if (cachedWidth > cachedHeight) {
                    int tempValue = cachedWidth;
                    cachedWidth = cachedHeight;
                    cachedHeight = tempValue;
                }
            }
        }
        int widthScaleValueForLeftAndViceWidth =
                isLandscape ? 0 : cachedWidth * 11 / 32;
        int widthOffsetValueForRightAndMainRight =
                isLandscape ? 0 : cachedWidth / 4 - DensityUtils.dpToPx(16);
        switch (dimensionType) {
            case "width":
                return cachedWidth - widthOffsetValueForRightAndMainRight;
            case "height":
                // Height is split into a 13/16 panel and a 3/16 padding, e.g. 1950 px and 450 - 60
                // = 390 px for a 2400 px cache if dpToPx(20) is 60.
                return cachedHeight * 13 / 16;
            case "heightPadding":
                return cachedHeight * 3 / 16 - DensityUtils.dpToPx(20);
            case "mainRight":
                return (isLandscape ? 0 : cachedWidth - widthScaleValueForLeftAndViceWidth - DensityUtils.dpToPx(16));
            case "left":
                return widthScaleValueForLeftAndViceWidth;
            case "right":
                return widthOffsetValueForRightAndMainRight;
            case "viceWidth":
                return cachedWidth
                        - widthScaleValueForLeftAndViceWidth
                        - widthOffsetValueForRightAndMainRight;
        }
        return 0;
    }

    /**
     * Uses the same size formulas as getDimension, but orientation comes from the floating
     * controller. The screen is re-read only when the cache is empty, the controller reports an
     * orientation change, or markSizeDirty(true) was called. checkOrientationChanged is skipped
     * while the cache is empty because of short-circuit evaluation. Otherwise calls return values
     * from the cached width and height, so panels keep one size until one of those triggers fires.
     */
    public static int getWindowDimension(Window window, String dimensionType) {
        boolean isLandscape = SdkProvider.getInstance().getFabController().isLandscape();
        if (cachedWidth == 0
                || SdkProvider.getInstance().getFabController().checkOrientationChanged(true)
                || sizeDirty) {
            if (Math.abs(Res.screenWidth() - cachedWidth) > DensityUtils.dpToPx(50)) {
                cachedWidth = Res.screenWidth();
            }
            int actualHeight = Res.screenHeight();
            if (isLandscape) {
                if (actualHeight < Res.screenWidth()) {
                    actualHeight = Res.screenWidth();
                }
            } else {
                if (actualHeight > Res.screenWidth()) {
                    cachedWidth = actualHeight;
                }
            }
            if (Math.abs(actualHeight - cachedHeight) > DensityUtils.dpToPx(50)) {
                cachedHeight = actualHeight;
            }
            sizeDirty = false;
        }
        // The cloud-landscape swap runs on every call, outside the refresh block.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            if (isLandscape) {
                if (cachedWidth > cachedHeight) {
                    int tempValue = cachedWidth;
                    cachedWidth = cachedHeight;
                    cachedHeight = tempValue;
                }
            }
        }
        int widthScaleValueForLeftAndViceWidth =
                isLandscape ? 0 : cachedWidth * 11 / 32;
        int widthOffsetValueForRightAndMainRight =
                isLandscape ? 0 : cachedWidth / 4 - DensityUtils.dpToPx(16);
        switch (dimensionType) {
            case "width":
                return cachedWidth - widthOffsetValueForRightAndMainRight;
            case "height":
                return cachedHeight * 13 / 16;
            case "heightPadding":
                return cachedHeight * 3 / 16 - DensityUtils.dpToPx(20);
            case "mainRight":
                return (isLandscape ? 0 : cachedWidth - widthScaleValueForLeftAndViceWidth - DensityUtils.dpToPx(16));
            case "left":
                return widthScaleValueForLeftAndViceWidth;
            case "right":
                return widthOffsetValueForRightAndMainRight;
            case "viceWidth":
                return cachedWidth
                        - widthScaleValueForLeftAndViceWidth
                        - widthOffsetValueForRightAndMainRight;
        }
        return 0;
    }

    /**
     * true makes the next getWindowDimension call re-read the screen; false cancels a pending
     * refresh.
     */
    public static void markSizeDirty(boolean isDirty) {
        sizeDirty = isDirty;
    }

    private static void sendUserCenterClosed(Activity activity) {
        Intent intent = new Intent(userCenterCloseAction);
        activity.sendBroadcast(intent);
    }

    public static void sendViceClosed(Activity activity) {
        Intent intent = new Intent(viceCloseAction);
        activity.sendBroadcast(intent);
    }

    /**
     * Sends the user-center action and then the vice action, so receivers registered for either
     * category react to every close.
     */
    public static void broadcastCloseAll(Activity activity) {
        sendUserCenterClosed(activity);
        sendViceClosed(activity);
    }

    /**
     * Creates a receiver that finishes the activity when dialog is null and cancels the dialog
     * otherwise. It is registered on the application context with the filter for the given
     * category, adding RECEIVER_EXPORTED on API 33 and later. Because the application holds it,
     * the receiver outlives the activity until the returned object is passed to
     * unregisterCloseReceiver.
     */
    public static BroadcastReceiver registerCloseReceiver(
            final Activity activity, final Dialog dialog, String category) {
        BroadcastReceiver receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Throwables from finish or cancel are printed and not rethrown.
                        try {
                            if (dialog == null) {
                                activity.finish();
                            } else {
                                dialog.cancel();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getApplication()
                    .registerReceiver(
                            receiver, buildCloseFilter(category), Context.RECEIVER_EXPORTED);
        } else {
            activity.getApplication().registerReceiver(receiver, buildCloseFilter(category));
        }
        return receiver;
    }

    /**
     * A null activity or receiver does nothing. Unregistering a receiver that is not registered
     * throws IllegalArgumentException, which is printed here and not rethrown.
     */
    public static void unregisterCloseReceiver(Activity activity, BroadcastReceiver receiver) {
        if (activity == null || receiver == null) {
            return;
        }
        try {
            activity.getApplication().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "userCenter" and "vice" each pick one action. Any other category gives a filter with no
     * actions, so a receiver registered with it never fires; a null category throws
     * NullPointerException from the switch.
     */
    public static IntentFilter buildCloseFilter(String category) {
        IntentFilter result = new IntentFilter();
        switch (category) {
            case "userCenter":
                result.addAction(userCenterCloseAction);
                break;
            case "vice":
                result.addAction(viceCloseAction);
                break;
        }
        return result;
    }

    /**
     * Shows and sizes the notch spacer view on Android P and later, hiding it below P or when the
     * floating controller reports landscape. The window is set to lay out into short-edge cutouts.
     * landscape == 1 then switches the decor to stable fullscreen layout and shows the spacer; any
     * other value clears those two flags and hides it. The spacer's width becomes the cutout size
     * reported by fetchNotchHeight.
     */
    public static void setupNotch(
            final Window window, final int landscape) {
        if (window == null) {
            return;
        }
        final View notch = window.findViewById(Res.id("m4399_ope_id_notch"));
        if (notch == null) {
            return;
        }
        boolean isLandscape = SdkProvider.getInstance().getFabController().isLandscape();
        if (!hasNotchApi() || isLandscape) {
            notch.setVisibility(View.GONE);
            return;
        }
        try {
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        } catch (Exception ignore) {
        }

        View decor = window.getDecorView();
        if (landscape == 1) {
            // Value 1 replaces all system UI flags with the two layout flags; the else branch
            // keeps every other flag and clears only those two.
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(
                    decor.getSystemUiVisibility()
                            & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
        }
        notch.setVisibility(
                landscape == 1 ? View.VISIBLE : View.GONE);

        fetchNotchHeight(
                window,
                new AlListener<Integer>() {
                    @Override
                    public void onFinished(AlResult<Integer> result) {
                        // This can run twice: first with the cached or zero size, then with the
                        // measured one.
                        ViewGroup.LayoutParams params2 = notch.getLayoutParams();
                        params2.width = result.data();
                        params2.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        notch.setLayoutParams(params2);
                    }
                });
    }

    /**
     * Hides the status and navigation bars with sticky immersive mode in portrait. Landscape, as
     * reported by the floating controller, or a null window leaves the window unchanged.
     */
    public static void setImmersive(Window window) {
        if (SdkProvider.getInstance().getFabController().isLandscape()) {
            return;
        }
        if (window != null) {
            window.getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * DisplayCutout and layoutInDisplayCutoutMode were added in API 28 (P).
     */
    @SuppressLint("AnnotateVersionCheck")
    private static boolean hasNotchApi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Reports the cutout size to the listener. Below P, with a null window, or once a nonzero size
     * is cached, it answers synchronously exactly once. Otherwise it posts a lookup to the decor
     * view, which reads the root window insets after the view is attached, and also answers
     * synchronously with the current value, zero. If the lookup finds a cutout, the listener is
     * called a second time with the measured size.
     */
    public static void fetchNotchHeight(
            final Window window, final AlListener<Integer> listener) {
        if (!hasNotchApi() || window == null || notchHeight != 0) {
            listener.onFinished(new AlResult<Integer>(AlResult.OK, notchHeight));
            return;
        }
        final View decor = window.getDecorView();
        decor.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // With no insets, no cutout or no bounding rects, notchHeight stays zero
                        // and the second callback is skipped.
                        WindowInsets insets = decor.getRootWindowInsets();
                        if (insets == null) {
                            return;
                        }
                        DisplayCutout cutout = insets.getDisplayCutout();
                        if (cutout == null) {
                            return;
                        }
                        List<Rect> rects = cutout.getBoundingRects();
                        if (rects == null || rects.size() <= 0) {
                            return;
                        }
                        // Only the first bounding rect is used: its height in landscape and its
                        // width in portrait, e.g. a rect from left 0 to right 80 gives 80 in
                        // portrait.
                        notchHeight =
                                SdkProvider.getInstance().getFabController().isLandscape()
                                        ? rects.get(0).bottom - rects.get(0).top
                                        : rects.get(0).right
                                        - rects.get(0).left;
                        listener.onFinished(
                                new AlResult<Integer>(AlResult.OK, notchHeight));
                    }
                });
        listener.onFinished(new AlResult<Integer>(AlResult.OK, notchHeight));
    }

    /**
     * Returns the navigation bar height in pixels from the platform "navigation_bar_height" dimen.
     * If that is missing or zero and the platform "config_showNavigationBar" flag is true, it
     * falls back to the override height; otherwise it returns 0.
     */
    private static int getNavBarHeight() {
        Context context = AlContext.appContext();
        int result = 0;
        int resourceId =
                context.getResources()
                        .getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        if (result == 0) {
            // falls back to the override height when the system shows a navigation bar
            if ((resourceId =
                    context.getResources().getIdentifier("config_showNavigationBar", "bool", "android"))
                    > 0
                    && context.getResources().getBoolean(resourceId)) {
                result = getNavBarOverrideHeight(context);
            }
        }
        return result;
    }

    /**
     * Reads the platform "config_navBarOverrideHeight" dimen. A missing resource, or any exception
     * while reading, gives 0.
     */
    private static int getNavBarOverrideHeight(Context context) {
        int navBarOverrideHeight = 0;

        try {
            int resourceId =
                    context.getResources()
                            .getIdentifier(
                                    "config_navBarOverrideHeight", "dimen", "android");
            if (resourceId > 0) {
                navBarOverrideHeight =
                        context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return navBarOverrideHeight;
    }

    /**
     * In portrait on Lollipop and later, clears translucent navigation and lets the window draw a
     * transparent navigation bar. In portrait on KitKat, it only adds the translucent flag. From
     * Android Q on, it turns off status and navigation bar contrast enforcement in both
     * orientations. A null window does nothing.
     */
    public static void applyTransparentBars(Window window) {
        if (window == null) {
            return;
        }
        boolean isLandscape = SdkProvider.getInstance().getFabController().isLandscape();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!isLandscape) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isLandscape) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Returns the default display's rotation as one of the Surface.ROTATION_ constants, 0 to 3 in
     * 90 degree steps, read through the application context.
     */
    public static int getDisplayRotation() {
        WindowManager wm = (WindowManager) AlContext.appContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }
}
