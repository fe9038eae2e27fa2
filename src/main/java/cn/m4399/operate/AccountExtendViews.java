/*
 * Wires click listeners from custom button configs onto views inside the account-extension
 * container of an activity, matching each button to its view by its labelRes id.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.support.Res;

public class AccountExtendViews {

    /**
     * Looks up the container by resource name; if the activity's layout lacks it, the null parent
     * makes the binding a no-op.
     */
    public static void bindExtendViews(Activity activity, final AuthPageConfig.CustomButton[] views) {
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(Res.id("ct_account_extend_view_container"));
        bindExtendItems(viewGroup, views);
    }

    /**
     * Returns true whenever the parent exists and the array is non-empty, even if no item was
     * bound; items whose view is missing or whose listener is null are skipped.
     */
    public static boolean bindExtendItems(final ViewGroup parent, final AuthPageConfig.CustomButton[] views) {
        if (parent != null && views != null && views.length > 0) {
            for (AuthPageConfig.CustomButton item : views) {
                View view = parent.findViewById(item.labelRes);
                if (view != null && item.clickListener != null) {
                    view.setFocusable(true);
                    view.setClickable(true);
                    view.setOnClickListener(item.clickListener);
                }
            }
            return true;
        }
        return false;
    }
}
