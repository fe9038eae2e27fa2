/*
 * Sizes the user-center page panel from window dimensions that WindowHelper gives, and wires the
 * close-all broadcast that every user-center page registers for with closeFilter.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.IntentFilter;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.Res;

/**
 * The user-center pages over the game: their panel layout and the broadcast that closes them all.
 */
public class UserCenterLayout {

    /**
     * Closes every user-center page; each page listens with {@link #closeFilter()}.
     */
    public static void closeUserCenter(Activity activity) {
        WindowHelper.broadcastCloseAll(activity);
    }

    public static IntentFilter closeFilter() {
        return WindowHelper.buildCloseFilter("userCenter");
    }

    /**
     * Lays the page content (m4399_ope_id_ll_container) out inside parent as the user-center
     * panel: a bottom panel in portrait, a panel right of the main user center in landscape. A
     * full-screen page keeps the whole window. The rest of parent is left for the caller's
     * tap-to-close.
     */
    public static void applyLayout(Activity activity, View parent, boolean fullScreen) {
        View container = parent.findViewById(Res.id("m4399_ope_id_ll_container"));
        // Full-screen pages, a null activity or a layout without the container are left untouched.
        if (fullScreen || activity == null || container == null) {
            return;
        }
        Window window = activity.getWindow();
        // The cast needs the container to sit in a RelativeLayout, which the ALIGN_PARENT_BOTTOM
        // rule below also relies on.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Portrait spans the width with a computed height pinned to the bottom; landscape takes a
        // computed width at full height, pushed right by a computed left margin.
        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.height = WindowHelper.getWindowDimension(window, "height");
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            params.width = WindowHelper.getWindowDimension(window, "viceWidth");
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.leftMargin = WindowHelper.getWindowDimension(window, "left");
        }
        // Setting the params again is what makes the view lay out with the changed values.
        container.setLayoutParams(params);
    }
}
