/*
 * Base for SDK pages, built as DialogFragments that AbsActivity creates by reflection from a class
 * and an argument bundle. onCreateView first asks isContentValid, then inflates getLayoutRes into
 * rootView and calls initViews, so view lookups through findView only work after that. The host
 * forwards back presses and its finish to the fragment. In turn the fragment drives the host: it
 * switches pages, pops the back stack, finishes the host or changes its orientation, and each of
 * these does nothing when no activity is attached.
 */
package cn.m4399.operate.support.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.support.Reflect;

/**
 * Base of the SDK pages. Hosted by an AbsActivity, or shown as a dialog. The view comes from
 * getLayoutRes, then initViews runs; nothing is built when isContentValid fails.
 */
public abstract class AbsFragment extends DialogFragment {
    /**
     * Argument key read by getTitle; the value may be a String or an Integer resource id.
     */
    static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /**
     * Null until onCreateView inflates it, and it stays null when the content is not valid.
     */
    protected View rootView;

    /**
     * Returns null when the class cannot be instantiated.
     */
    public static AbsFragment create(Class<? extends AbsFragment> clazz, Bundle args) {
        // Arguments are set only on a created instance, so a failed instantiation returns null and
        // leaves args untouched.
        AbsFragment fragment = Reflect.newInstance(clazz);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    protected abstract int getLayoutRes();

    protected abstract void initViews();

    protected boolean isContentValid() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A page without valid content closes its host instead of showing.
        if (!isContentValid()) {
            finishActivity();
            return null;
        }
        rootView = inflater.inflate(getLayoutRes(), container, false);
        initViews();
        return rootView;
    }

    /**
     * The title argument is either a string or a string resource id.
     */
    protected String getTitle() {
        Bundle args = getArguments();
        Object title = args != null ? args.get(KEY_FRAGMENT_TITLE) : null;
        if (title instanceof Integer) {
            // An Integer is resolved through getString, and any other value is cast to String.
            // Nothing other than a String or an Integer may be stored under this key.
            return getString((Integer) title);
        }
        return (String) title;
    }

    /**
     * Back key of the host; true when handled here.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Goes back one page of the host, or finishes it on the first page.
     */
    protected void onNavigationBack() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Example: after one switchFragment with addToBackStack set to true, the count is 1, so
        // back returns to the earlier page. On the entry page the count is 0 and the activity
        // finishes.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    /**
     * Called by AbsActivity.finish after the host's finish, so a pending transition set here wins.
     */
    public void onActivityFinish() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void finishActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected void setOrientation(int orientation) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    protected void switchFragment(AbsFragment fragment, boolean addToBackStack) {
        // Only an AbsActivity host can switch pages. In any other host, or when detached, the call
        // does nothing.
        if (getActivity() instanceof AbsActivity) {
            ((AbsActivity) getActivity()).replaceFragment(fragment, addToBackStack);
        }
    }

    protected <T extends View> T findView(int id) {
        // Lookups go through rootView, so these helpers need onCreateView to have built it.
        return rootView.findViewById(id);
    }

    protected void setOnClick(int viewId, View.OnClickListener listener) {
        findView(viewId).setOnClickListener(listener);
    }

    protected void setText(int viewId, int textRes) {
        ((TextView) findView(viewId)).setText(textRes);
    }

    protected void setText3(int viewId, CharSequence text) {
        ((TextView) findView(viewId)).setText(text);
    }

    public void setVisibleOrInvisible(int viewId, boolean visible) {
        findView(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
