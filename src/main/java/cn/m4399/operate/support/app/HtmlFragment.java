/*
 * DialogFragment host for an AlWebView page, configured entirely through argument Bundle keys that
 * the nested Creator fills. onCreate copies the progress style and entry URL from the arguments.
 * initViews then builds the navigation and installs the web client and the file-choosing chrome
 * client, and onViewCreated starts the load, so all views exist before loading begins. A load
 * error swaps in an error view that is inflated once and offers retry and a settings shortcut.
 * Creator can show the fragment as a dialog, place it in an AbsActivity, or launch it in its own
 * activity.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.FileChooseWebChromeClient;
import cn.m4399.operate.support.component.webview.UrlErrorHandler;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlFragment extends AbsFragment implements UrlErrorHandler {
    /**
     * Argument keys that Creator writes and this fragment reads; both sides must use identical
     * strings.
     */
    static final String KEY_ENTRY_URL = "HtmlFragment.KEY_ENTRY_URL";
    static final String KEY_NAVIGATION = "HtmlFragment.KEY_NAVIGATION";

    protected String entryUrl;

    public AlWebView webView;
    protected Navigation navigation;
    protected FileChooseWebChromeClient chromeClient;
    protected View errorView;
    /**
     * Read from the arguments in isContentValid, defaulting to 0, and passed to the web view in
     * initViews.
     */
    protected int progressStyle;

    /**
     * Starts a fresh argument builder for this fragment or a subclass.
     */
    public static Creator Creator() {
        return new Creator();
    }

    /**
     * With no arguments at all the mode is 2, so there is no bar. Arguments without the key
     * default to 0, an outside bar. The stub must be inflated before Navigation wraps rootView,
     * and only an outside bar takes a non-empty title.
     */
    private Navigation createNavigation() {
        // 1: navigation bar inside, 0: outside, anything else: no navigation bar
        int navigation = getArguments() != null
                ? getArguments().getInt(KEY_NAVIGATION, 0)
                : 2;
        if (navigation == 1 || navigation == 0) {
            boolean inside = navigation == 1;
            int id = inside
                    ? Res.id("m4399_webview_stub_inside_nav")
                    : Res.id("m4399_webview_stub_outside_nav");
            ViewStub stub = (ViewStub) findView(id);
            stub.inflate();

            Navigation nav = new Navigation(rootView);
            String title = getTitle();
            if (!inside && !TextUtils.isEmpty(title)) {
                nav.title(title);
            }
            return nav;
        }
        return new Navigation.PlaceholderNavigation(getContext());
    }

    /**
     * Back closes the fragment instead of walking web history.
     */
    final void bindBackAction() {
        navigation.backAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlFragment.this.closeFragment();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called to copy progressStyle and entryUrl from the arguments before any views are built.
        isContentValid();
        setStyle(STYLE_NORMAL, AlContext.activityTheme());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // webView stays null if views were never created. Otherwise the inner native WebView is
        // destroyed together with the fragment.
        if (webView != null) {
            WebView webView = (WebView) this.webView.findViewById(Res.id("m4399_native_webview"));
            if (webView != null) {
                webView.destroy();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // When shown as a dialog it cannot be cancelled by the back key; closing goes through
        // closeFragment.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(AlContext.options().dialogAnim);
        }
        return dialog;
    }

    @Override
    protected boolean isContentValid() {
        // Without an app context it returns false and leaves progressStyle and entryUrl unset.
        if (AlContext.appContext() == null) {
            return false;
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            progressStyle = bundle.getInt("HtmlFragment.kEY_PROGRESS_STYLE", 0);
            // A missing URL becomes an empty string rather than null.
            entryUrl = bundle.getString(KEY_ENTRY_URL, "");
        }
        return true;
    }

    @SuppressWarnings("unused")
    protected void closeFragment() {
        if (getDialog() != null) {
            dismiss();
        } else {
            onNavigationBack();
        }
    }

    @Override
    protected int getLayoutRes() {
        return Res.layout("m4399_ope_support_fragment_html");
    }

    @Override
    protected void initViews() {
        navigation = createNavigation();
        webView = (AlWebView) findView(Res.id("m4399_webview_parent"));
        webView.setProgressStyle(progressStyle);
        webView.setWebViewClient(new HtmlFragmentWebClient(this, getContext(), webView));
        chromeClient = new FileChooseWebChromeClient(this, webView);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading starts only once the view hierarchy exists, with this fragment handling URL
        // errors.
        webView.loadUrl(entryUrl, this, createInterceptors());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a recreated view inflates its own error stub instead of reusing a view
        // from the old hierarchy.
        errorView = null;
    }

    protected UrlInterceptor[] createInterceptors() {
        return new UrlInterceptor[]{};
    }

    @SuppressWarnings("MethodDoesntCallSuperMethod")
    @Override
    public boolean onBackPressed() {
        // Always returns false, so this fragment never consumes the back press.
        return false;
    }

    @Override
    public void onUrlError(String oriUrl, String finalUrl) {
        // The error view is inflated once and cached. Back is rebound to close the fragment, the
        // body retries the entry URL, and the header opens system settings.
        if (errorView == null) {
            ViewStub errorViewStub = (ViewStub) findView(Res.id("m4399_webview_stub_error_view"));
            errorView = errorViewStub.inflate();
        }

        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        bindBackAction();
        errorView.findViewById(Res.id("m4399_webview_error_view_container")).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    webView.reloadUrl(entryUrl);
                }
            }
        );
        errorView.findViewById(Res.id("m4399_webview_error_view_header")).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every activity result is forwarded to the chrome client; no request codes are checked
        // here.
        chromeClient.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Replaces the client set in initViews, so it has an effect only after the views exist; a null
     * webView or null listener is ignored. The new client keeps the same navigation handling and
     * also notifies the listener when a page starts.
     */
    protected void setLoadListener(AlListener<Void> listener) {
        if (webView != null && listener != null) {
            webView.setWebViewClient(
                new HtmlFragmentLoadWebClient(this, getContext(), webView, listener)
            );
        }
    }

    /**
     * Fluent builder that writes arguments into a single Bundle and selects the fragment class,
     * then creates, shows, adds, replaces or launches the fragment.
     */
    public static class Creator {
        protected final Bundle args;
        protected Class<? extends HtmlFragment> fragmentClass = HtmlFragment.class;

        protected Creator() {
            args = new Bundle();
        }

        public Creator clazz(Class<? extends HtmlFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            return this;
        }

        public Creator url(String url) {
            args.putString(KEY_ENTRY_URL, url);
            return this;
        }

        public Creator title(String title) {
            // Writes under the title key that AbsFragment reads. The string and resource forms
            // share that key, so the later call replaces the earlier one.
            args.putString("AbsFragment.KEY_FRAGMENT_TITLE", title);
            return this;
        }

        public Creator title(Integer titleRes) {
            args.putInt("AbsFragment.KEY_FRAGMENT_TITLE", titleRes);
            return this;
        }

        public Creator navigation(int nav) {
            args.putInt(KEY_NAVIGATION, nav);
            return this;
        }

        public Creator progress(int progressStyle) {
            args.putInt("HtmlFragment.kEY_PROGRESS_STYLE", progressStyle);
            return this;
        }

        public AbsFragment create() {
            return AbsFragment.create(fragmentClass, args);
        }

        public void show(FragmentActivity activity) {
            // Shown through the fragment manager, tagged with the fragment class name.
            AbsFragment fragment = create();
            ((DialogFragment) fragment).show(
                activity.getSupportFragmentManager(), fragmentClass.getName()
            );
        }

        /**
         * Does nothing unless the activity is an AbsActivity, which also covers null.
         */
        public void replace(@Nullable FragmentActivity activity, boolean addToBackStack) {
            if (activity instanceof AbsActivity) {
                ((AbsActivity) activity).replaceFragment(create(), addToBackStack);
            }
        }

        public void add(@Nullable FragmentActivity activity) {
            if (activity instanceof AbsActivity) {
                ((AbsActivity) activity).addFragment(create());
            }
        }

        public void start(
                Activity activity, Class<? extends AbsActivity> ctrlActivityClass) {
            // Defaults to a full-screen black theme with no title bar.
            start(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen,
                ctrlActivityClass
            );
        }

        public void start(
                Activity activity, int theme,
                Class<? extends AbsActivity> ctrlActivityClass) {
            // Launches ctrlActivityClass, carrying the fragment class, the theme and these same
            // arguments.
            AbsActivity.Launcher(activity, ctrlActivityClass)
                .fragment(fragmentClass)
                .theme(theme)
                .args(args)
                .start();
        }
    }
}
