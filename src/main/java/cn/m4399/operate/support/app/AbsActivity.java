/*
 * Hosts SDK pages in a single activity. The Launcher packs the entry fragment's class name, an
 * optional theme and the fragment arguments into the intent, and onCreate turns them back into an
 * AbsFragment shown in the content area. Later pages are swapped in with replaceFragment or added
 * on top with addFragment. The back key goes first to the top visible AbsFragment, and finish
 * plays the exit animation from the options before telling every AbsFragment that the host is
 * closing.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;

import java.io.Serializable;
import java.util.List;

/**
 * Host of the SDK pages: shows the entry fragment named in the intent, in the intent's theme.
 */
public class AbsActivity extends FragmentActivity {
    /**
     * Intent extra keys shared by Launcher, which writes them, and onCreate, which reads them.
     */
    static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    static final String KEY_FRAGMENT_ARGS = "AbsActivity.KEY_FRAGMENT_ARGS";

    public static Launcher Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new Launcher(activity, activityClass);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The intent's theme wins over the default from AlContext; when both are zero the activity
        // keeps the theme it already has.
        int theme = intent.getIntExtra(KEY_ACTIVITY_THEME, AlContext.activityTheme());
        if (theme != 0) {
            setTheme(theme);
        }
        // super.onCreate runs after setTheme because the theme has to be in place before the
        // window and views are created.
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            AbsFragment fragment = null;
            try {
                String name = intent.getStringExtra(KEY_ENTRY_FRAGMENT);
                // A missing name or an unknown class throws here. Any exception leaves fragment
                // null, so the activity finishes instead of showing an empty screen.
                fragment = AbsFragment.create(Class.forName(name).asSubclass(AbsFragment.class),
                        intent.getBundleExtra(KEY_FRAGMENT_ARGS));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fragment == null) {
                finish();
                return;
            }
            // The entry page is not put on the back stack, so pressing back on it falls through
            // and finishes the activity.
            replaceFragment(fragment, false);
        }
    }

    public void replaceFragment(AbsFragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss lets a page switch happen even after onSaveInstanceState. The
        // cost is that the switch is lost if the activity is later restored from saved state.
        transaction.commitAllowingStateLoss();
    }

    public void addFragment(AbsFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * The top-most visible page, or null.
     */
    public AbsFragment findVisibleFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Walks from the last fragment to the first, so later-added fragments are taken as on top.
        // For example, after addFragment the added page is found before the entry page.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof AbsFragment && fragment.isVisible()) {
                return (AbsFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        AbsFragment fragment = findVisibleFragment();
        // Default back handling is skipped only when the visible page returns true.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        AlContext.Options options = AlContext.options();
        // The animation is set after super.finish, which is where a pending transition for
        // finishing takes effect.
        overridePendingTransition(options.finishInAnim, options.finishOutAnim);
        // Every AbsFragment is told, whether it is visible or not.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AbsFragment) {
                ((AbsFragment) fragment).onActivityFinish();
            }
        }
    }

    public static class Launcher {
        private final Activity activity;
        private final Intent intent;
        /**
         * Collects the fragment arguments until start, which puts them into the intent as one
         * bundle.
         */
        private final Bundle args = new Bundle();

        Launcher(Activity activity, Class<? extends AbsActivity> activityClass) {
            this.activity = activity;
            this.intent = new Intent(activity, activityClass);
        }

        public Launcher fragment(Class<? extends AbsFragment> fragmentClass) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragmentClass.getName());
            return this;
        }

        public Launcher theme(int theme) {
            intent.putExtra(KEY_ACTIVITY_THEME, theme);
            return this;
        }

        public Launcher args(Bundle args) {
            // Keys that are already present are overwritten by the bundle passed in.
            this.args.putAll(args);
            return this;
        }

        public Launcher arg(String key, Serializable value) {
            args.putSerializable(key, value);
            return this;
        }

        /**
         * Starts with the start transition of the options.
         */
        public void start() {
            intent.putExtra(KEY_FRAGMENT_ARGS, args);
            ActivityExt.start(activity, intent);
        }
    }
}
