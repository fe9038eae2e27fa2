/*
 * Wraps the navigation bar view found under a root view, setting its visibility, title, back and
 * close buttons, and a tool area inflated from a ViewStub. Setters return this so calls can be
 * chained. PlaceholderNavigation builds an empty RelativeLayout bar instead and ignores the back
 * and close calls, since that bar holds none of those child views.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

public class Navigation {

    /**
     * Mode constants for where the bar sits; they are not read in this class.
     */
    public static final int NAVIGATION_OUTSIDE = 0;
    public static final int NAVIGATION_INSIDE = 1;
    public static final int NAVIGATION_NONE = 2;

    private final ViewGroup mNavigationBar;

    public Navigation(View root) {
        mNavigationBar = root.findViewById(Res.id("m4399_navigation_bar"));
    }

    private View inflateTools(int layoutId) {
        // A ViewStub can inflate only once and then leaves the hierarchy, so a second toolsLayout
        // call on the same bar gets null here.
        ViewStub customTool = mNavigationBar.findViewById(Res.id("m4399_nav_tools_container"));
        customTool.setLayoutResource(layoutId);
        return customTool.inflate();
    }

    public void useNavigation(boolean showNav) {
        mNavigationBar.setVisibility(showNav ? View.VISIBLE : View.GONE);
    }

    public Navigation backAction(View.OnClickListener listener) {
        mNavigationBar.findViewById(Res.id("m4399_nav_return")).setOnClickListener(listener);

        return this;
    }

    public Navigation closeAction(View.OnClickListener listener) {
        final View close = mNavigationBar.findViewById(Res.id("m4399_nav_close"));
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(listener);

        return this;
    }

    /**
     * Unlike closeAction, this tolerates a bar without a close view.
     */
    public Navigation noCloseAction() {
        final View close = mNavigationBar.findViewById(Res.id("m4399_nav_close"));
        if (close != null) {
            close.setVisibility(View.GONE);
        }
        return this;
    }

    public Navigation title(Object title) {
        final TextView navTitle = mNavigationBar.findViewById(Res.id("m4399_nav_title"));
        // Integer titles are string resource ids and Strings are shown as they are; any other
        // type, including null, leaves the title unchanged.
        if (title instanceof Integer) {
            navTitle.setText((int) title);
        } else if (title instanceof String) {
            navTitle.setText(String.valueOf(title));
        }

        return this;
    }

    public Navigation toolsLayout(int layoutId, View.OnClickListener listener) {
        final View toolLayout = inflateTools(layoutId);
        toolLayout.setOnClickListener(listener);
        return this;
    }

    public Navigation toolsLayout(int layoutId, ToolItem... items) {
        final View toolLayout = inflateTools(layoutId);
        // Items whose id is not in the inflated layout are skipped silently.
        for (ToolItem item : items) {
            final View tool = toolLayout.findViewById(item.id);
            if (tool == null) {
                continue;
            }
            tool.setOnClickListener(item.listener);
        }

        return this;
    }

    /**
     * Pairs a view id inside the tools layout with the click listener to attach to it.
     */
    public static class ToolItem {
        final int id;
        final View.OnClickListener listener;

        public ToolItem(int id, View.OnClickListener l) {
            this.id = id;
            this.listener = l;
        }
    }

    static class PlaceholderNavigation extends Navigation {

        public PlaceholderNavigation(Context context) {
            super(createNavigationBar(context));
        }

        private static ViewGroup createNavigationBar(Context context) {
            final RelativeLayout navBar = new RelativeLayout(context);
            // Gives the bare layout the same id a real bar has.
            navBar.setId(Res.id("m4399_navigation_bar"));
            return navBar;
        }

        @Override
        public Navigation backAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation closeAction(View.OnClickListener listener) {
            return this;
        }

        @Override
        public Navigation noCloseAction() {
            return this;
        }
    }
}
