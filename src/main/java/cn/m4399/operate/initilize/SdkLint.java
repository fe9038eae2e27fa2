/*
 * Runs a fixed series of manifest and packaging checks against the host app and reports the ones
 * that fail. The constructor captures the package manager, package name, target SDK and a test
 * mask read from a file. runLint then runs each inner check in order; a failing check adds an
 * Issue to the shared IssueCollector. Finally reportIssues may show a dialog, sends the issues as
 * JSON through ErrorReporter and logs a formatted text. Each mask bit forces one check to record
 * its issue without inspecting the package, in the bit order listed in readLintMask.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.provider.ConfigModel.PromptConfig;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Help to diagnose the configuration of SDK and report.
 */
public class SdkLint {
    final String packageName;
    final PromptConfig config;
    final int targetSdkVersion;
    final boolean debuggable;
    /**
     * Parsed once in the constructor and tested by hasFlag in every check.
     */
    final int lintMask;
    final PackageManager packageManager;
    /**
     * Shared by all inner checks; the order of its issues is the order in which runLint runs the
     * checks.
     */
    final IssueCollector output;

    /**
     * Everything the checks need is read here, mask included, so editing the flag file affects
     * only an SdkLint built afterwards.
     */
    public SdkLint(Context app, boolean debuggable, @NonNull PromptConfig config) {
        this.packageManager = app.getPackageManager();
        this.packageName = app.getPackageName();
        this.targetSdkVersion = app.getApplicationInfo().targetSdkVersion;
        this.debuggable = debuggable;
        this.lintMask = readLintMask();

        this.config = config;
        this.output = new IssueCollector();
    }

    /**
     * Parses the file content as a base-2 number. For example, "101" becomes 5 and forces the
     * debuggable and resizeable_activity rules. Empty content, or text that is not binary, gives
     * 0, so every rule runs its normal check.
     */
    private int readLintMask() {
        // Mock values for [ debuggable, FileProvider, resizeable_activity, activities_required,
        // services_required, permissions_required, assets_required ] for testing, from the lowest bit.
        // 1 forces the lint rule to fail, 0 leaves the rule to its normal check.
        String flag = SdkFileIO.read(AlContext.options().mainDir() + "/sdk_lint_flag");
        try {
            if (TextUtils.isEmpty(flag)) {
                return 0;
            }
            AlLog.v("sdk lint mock flag red: %s", flag);
            return Integer.parseInt(flag.trim(), 2);
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * True only if every bit of masker is set in lintMask; with the single-bit masks used here,
     * this is a plain bit test.
     */
    private boolean hasFlag(int masker) {
        return (lintMask & masker) == masker;
    }

    /**
     * Each check adds at most one Issue, and their boolean results are ignored, so a failing check
     * never stops the later ones. The elapsed time covers the checks and the reporting.
     */
    void runLint(Activity act) {
        final long startTime = System.currentTimeMillis();
        AlLog.v("Start of SdkLint: %s", this);

        List<LintCheck> checks = new ArrayList<>();
        checks.add(new DebugFlagCheck());
        checks.add(new FileProviderCheck());
        checks.add(new ActivitySizeModeCheck());
        checks.add(new ActivitiesRequiredCheck());
        checks.add(new ServicesRequiredCheck());
        checks.add(new PermissionsRequiredCheck());
        checks.add(new AssetsRequiredCheck());

        for (LintCheck check : checks) {
            check.check();
        }

        reportIssues(act);

        final Long cost = System.currentTimeMillis() - startTime;
        AlLog.v("End of SdkLint, consumed(ms): %s", cost);
    }

    /**
     * Does nothing when no check failed. Otherwise, only the dialog depends on promptEnabled; the
     * ErrorReporter call and the error log happen on every run that has issues.
     */
    void reportIssues(Activity act) {
        if (output.issues.size() > 0) {
            if (config.promptEnabled) {
                final IssuesDialog result = new IssuesDialog(act, output.issues, config);
                result.show();
            }

            new ErrorReporter()
                    .setAction("init.check")
                    .addParam("issues", output.toJson())
                    .report();

            final String errors = output.format(config);
            AlLog.e("SDK Lint Result: %s", errors);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "SdkLint{" +
                "pkgName='" + packageName + '\'' +
                ", targetSdkVersion=" + targetSdkVersion +
                ", debuggable=" + debuggable +
                ", mask=" + lintMask +
                ", output=" + output +
                '}';
    }

    /**
     * Returns true when the rule passes and false once an issue is recorded, because
     * IssueCollector.add returns false.
     */
    private interface LintCheck {
        boolean check();
    }

    private class DebugFlagCheck implements LintCheck {

        @Override
        public boolean check() {
            // Passes only for a non-debuggable build with mask bit 0x01 clear; either condition
            // alone records the issue.
            if (!debuggable && !hasFlag(0x01)) {
                return true;
            }

            Issue issue = new Issue(
                    "debuggable_flag",
                    Res.string("m4399_ope_init_issue_debug_state_subject"),
                    Res.string("m4399_ope_init_issue_debug_state_desc"));
            return output.add(issue);
        }
    }

    private class FileProviderCheck implements LintCheck {
        private static final String PROVIDER_CLASS = "cn.m4399.operate.OpeFileProvider";

        @Override
        public boolean check() {
            final String authority = packageName + ".operate.FileProvider";
            // The provider class and the expected authority fill the description's format
            // arguments; for example, package "a.b" gives authority "a.b.operate.FileProvider".
            final Issue issue = new Issue(
                    "file_provider",
                    Res.string("m4399_ope_init_issue_file_provider_subject"),
                    Res.string("m4399_ope_init_issue_file_provider_desc"),
                    PROVIDER_CLASS,
                    authority);
            if (hasFlag(0x02)) {
                return output.add(issue);
            }

            // Only apps targeting API 24 (N) or later are checked; lower targets pass unless the
            // mask forces the issue.
            if (targetSdkVersion >= Build.VERSION_CODES.N
                    && !PackageChecks.hasOwnFileProvider(packageManager, packageName)) {
                return output.add(issue);
            }
            return true;
        }
    }

    private class ActivitySizeModeCheck implements LintCheck {

        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "activity_size_mode",
                    Res.string("m4399_ope_init_issue_activity_size_mode_subject"),
                    Res.string("m4399_ope_init_issue_activity_size_mode_desc"));
            if (hasFlag(0x04)) {
                return output.add(issue);
            }

            // This check is gated on the device's API level rather than the app's target, so below
            // N it passes unless the mock bit is set.
            if (Device.SDK_INT >= Build.VERSION_CODES.N
                    && !PackageChecks.isResizeableActivity(packageManager, packageName)) {
                return output.add(issue);
            }
            return true;
        }
    }

    private class ActivitiesRequiredCheck implements LintCheck {
        /**
         * Fully qualified class names compared with the manifest's activity names; adding a name
         * here makes its absence a reported issue.
         */
        private final String[] activities = new String[]{
                "cn.m4399.operate.component.OperateActivity",
                "cn.m4399.operate.recharge.RechargeActivity",
                "com.alipay.sdk.app.H5PayActivity",
                "cn.com.chinatelecom.account.sdk.ui.AuthActivity",
                "cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity",
                "cn.m4399.operate.account.onekey.cu.CuLoginActivity",
                "cn.m4399.operate.account.onekey.cu.CuPrivacyContentActivity",
                "com.cmic.gen.sdk.view.GenLoginAuthActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceGuideActivity",
                "com.tencent.cloud.huiyansdkface.facelight.ui.FaceProtocalActivity"
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "activities_required",
                    Res.string("m4399_ope_init_issue_activity_required_subject"),
                    Res.string("m4399_ope_init_issue_activity_required_desc"));
            // The forced path lists every required activity as a detail, while the real path lists
            // only those reported missing.
            if (hasFlag(0x08)) {
                return output.add(issue.addDetails(activities));
            }

            final List<String> missing = PackageChecks
                    .getMissingActivities(packageManager, packageName, activities);
            if (missing.size() != 0) {
                return output.add(issue.addDetails(missing));
            }
            return true;
        }
    }

    private class ServicesRequiredCheck implements LintCheck {
        private final String[] services = new String[]{
                "cn.m4399.operate.video.record.container.RecordService",
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "services_required",
                    Res.string("m4399_ope_init_issue_service_required_subject"),
                    Res.string("m4399_ope_init_issue_service_required_desc"));
            if (hasFlag(0x10)) {
                return output.add(issue.addDetails(services));
            }

            final List<String> missing = PackageChecks
                    .getMissingServices(packageManager, packageName, services);
            if (missing.size() != 0) {
                return output.add(issue.addDetails(missing));
            }
            return true;
        }
    }

    private class PermissionsRequiredCheck implements LintCheck {
        private static final String REQUEST_INSTALL_PERMISSION =
                "android.permission.REQUEST_INSTALL_PACKAGES";
        private static final String READ_STORAGE_PERMISSION =
                "android.permission.READ_EXTERNAL_STORAGE";
        private final String[] permissions = new String[]{
                "android.permission.INTERNET",
                "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CHANGE_NETWORK_STATE",
                "android.permission.CHANGE_WIFI_STATE",
                "android.permission.GET_TASKS",
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue(
                    "permissions_required",
                    Res.string("m4399_ope_init_issue_permission_required_subject"),
                    Res.string("m4399_ope_init_issue_permission_required_desc"));
            // The forced path lists only the six base permissions, not the target-dependent ones.
            if (hasFlag(0x20)) {
                return output.add(issue.addDetails(permissions));
            }

            // The six base permissions are always required. REQUEST_INSTALL_PACKAGES is added for
            // targets from O (26), and READ_EXTERNAL_STORAGE for targets below TIRAMISU (33). For
            // example, target 34 with only INTERNET requested reports the other five base
            // permissions plus REQUEST_INSTALL_PACKAGES.
            List<String> missing = new ArrayList<>();
            List<String> requested = PackageChecks.getRequestedPermissions(packageManager, packageName);
            for (String perm : permissions) {
                if (!requested.contains(perm)) {
                    missing.add(perm);
                }
            }
            if (targetSdkVersion >= Build.VERSION_CODES.O
                    && !requested.contains(REQUEST_INSTALL_PERMISSION)) {
                missing.add(REQUEST_INSTALL_PERMISSION);
            }
            if (targetSdkVersion < Build.VERSION_CODES.TIRAMISU
                    && !requested.contains(READ_STORAGE_PERMISSION)) {
                missing.add(READ_STORAGE_PERMISSION);
            }
            if (missing.size() > 0) {
                return output.add(issue.addDetails(missing));
            }
            return true;
        }
    }

    private class AssetsRequiredCheck implements LintCheck {
        private final String[] assets = new String[]{
                "m4399_ope_fab_hide_animation.gif",
                "models/face-tracker-v001/yt_model_config.ini",
        };

        @Override
        public boolean check() {
            final Issue issue = new Issue("assets_required",
                    Res.string("m4399_ope_init_issue_assets_required_subject"),
                    Res.string("m4399_ope_init_issue_assets_required_desc"));
            if (hasFlag(0x40)) {
                return output.add(issue.addDetails(assets));
            }
            // Paths are relative to the assets root, including the nested model path.
            List<String> missing = PackageChecks.getMissingAssets(assets);
            if (missing.size() > 0) {
                return output.add(issue.addDetails(missing));
            }
            return true;
        }
    }

    /**
     * Holds one failed rule: anchor names it in the JSON and in the URL fragment, name and desc
     * are resolved strings, and details collects one tab-indented line per item.
     */
    static class Issue {
        String anchor;
        String name;
        String desc;
        private final StringBuilder details = new StringBuilder();

        /**
         * Both strings are resolved at construction, and format is applied only to desc.
         */
        Issue(String anchor, @StringRes int name, @StringRes int desc, Object... format) {
            this.anchor = anchor;
            this.name = getString(name);
            this.desc = getString(desc, format);
        }

        private String getString(@StringRes int key, Object... format) {
            return Res.getString(key, format);
        }

        /**
         * For example, url "U" with anchor "file_provider" gives "U#file_provider".
         */
        String anchorOf(String url) {
            return url + "#" + anchor;
        }

        /**
         * Each item becomes a new line starting with a tab. Calls accumulate, and returning this
         * lets a check add details inline inside output.add.
         */
        Issue addDetails(Iterable<? extends CharSequence> details) {
            for (CharSequence detail : details) {
                this.details.append("\n\t").append(detail);
            }
            return this;
        }

        Issue addDetails(String[] details) {
            for (CharSequence detail : details) {
                this.details.append("\n\t").append(detail);
            }
            return this;
        }
    }

    static class IssueCollector {
        List<Issue> issues = new ArrayList<>();

        /**
         * Returns false every time, and that value becomes the result of every failing check.
         */
        boolean add(Issue issue) {
            issues.add(issue);
            return false;
        }

        /**
         * Serialises the anchor, name and desc of each issue in collection order; details are left
         * out. Any JSON failure yields the text "{}" instead of an array.
         */
        String toJson() {
            try {
                JSONArray issuesJson = new JSONArray();
                for (int i = 0; i < issues.size(); ++i) {
                    Issue issue = issues.get(i);
                    JSONObject issueJson = new JSONObject();
                    issueJson.put("anchor", issue.anchor);
                    issueJson.put("name", issue.name);
                    issueJson.put("desc", issue.desc);
                    issuesJson.put(i, issueJson);
                }
                return issuesJson.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /**
         * Builds the log text: the prompt title, then for each issue a line "name: url#anchor",
         * followed by a tab-indented description and any detail lines.
         */
        String format(PromptConfig config) {
            final StringBuilder sb = new StringBuilder(config.promptTitle);
            for (int i = 0; i < issues.size(); ++i) {
                final Issue issue = issues.get(i);
                sb.append("\n")
                        .append(issue.name).append(": ")
                        .append(issue.anchorOf(config.issuesUrl))
                        .append("\n\t").append(issue.desc);
                // details already begins each item with a newline and a tab, so it is appended as
                // it is.
                if (issue.details.length() != 0) {
                    sb.append(issue.details);
                }
            }
            return sb.toString();
        }
    }
}
