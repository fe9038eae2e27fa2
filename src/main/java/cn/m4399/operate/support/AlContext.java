/*
 * Holds process-wide SDK state in static fields: the application context, the configured Options,
 * user and property providers, and a lazily built thread pool. Constructing an Options stores its
 * context as the application context if none is held yet. init then records those options, sets
 * the log level and starts network, downloader and optional crash support. Accessors for user,
 * properties and options return empty defaults when nothing was supplied, so callers always get
 * non-null values. None of this static state is synchronized.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.crash.CrashInterceptor;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Headers;
import cn.m4399.operate.support.network.NetworkContext;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.UserAgent;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlContext {
    public static JULLogger supportLog = JUL.getLogger("Support");
    /**
     * Set only by the Options constructor, and only while it is still null. It is package-private,
     * so other support classes read it directly.
     */
    static Context applicationContext;
    private static final int DEFAULT_POOL_SIZE = 3;
    /**
     * Bounds for computePoolSize: at least 5 and at most 12 threads.
     */
    private static final int MIN_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 12;
    private static ExecutorService executorService;
    private static Options globalOptions;
    private static UserContainer userContainer;
    private static PropertyContainer propertyContainer;

    public static void initLog(String tagPrefix, String buildType) {
        AlLog.init(tagPrefix, buildType);
    }

    public static void init(Options options) {
        // Once both options and context are set, later init calls return here, so options passed
        // later never replace the first ones.
        if (globalOptions != null && applicationContext != null) {
            return;
        }

        JUL.sLog.v("{0}", options);
        globalOptions = options;

        // The level chosen here depends on whether initLog already enabled debug output, so
        // initLog is expected to run before init.
        AlLog.setDebuggable(options.debuggable);

        // Support for network.
        if (options.recoveryDomainMatrix != null) {
            // With a domain matrix, network setup also gets the API vector, the main directory and
            // the listener. options() already returns the options just stored, so mainDir() may
            // create the directory at this point.
            NetworkContext.init(applicationContext,
                    options.recoveryDomainMatrix, options.checkApiVector,
                    options().mainDir(),
                    options().domainChangedListener);
        } else {
            NetworkContext.init(applicationContext);
        }
        WebkitDownloader.init(applicationContext);

        // Support for crash
        if (options.uploadCrash) {
            CrashInterceptor.init();
        }
    }

    public static String version() {
        return "1.1.0+37";
    }

    public static void withUser(UserContainer container) {
        userContainer = container;
    }

    @NonNull
    public static UserContainer user() {
        // The empty default is created once and kept, so later calls share it until withUser
        // replaces it.
        if (userContainer == null) {
            userContainer = new UserContainer() {
                @Override
                public String name() {
                    return "";
                }

                @Override
                public String id() {
                    return "";
                }

                @Override
                public String state() {
                    return "";
                }
            };
        }

        return userContainer;
    }

    public static void withProperty(PropertyContainer container) {
        propertyContainer = container;
    }

    public static PropertyContainer properties() {
        PropertyContainer property;
        // Unlike user(), this default is not stored, so each call without a container builds a new
        // empty one.
        if ((property = propertyContainer) == null) {
            property = new PropertyContainer() {
                @Override
                public String deviceId() {
                    return "";
                }
            };
        }
        return property;
    }

    public static Context appContext() {
        return applicationContext;
    }

    public static int activityTheme() {
        return options().themeId;
    }

    public static boolean isDebugBuildType() {
        // This reads globalOptions directly, so it relies on init having run. Calling
        // equalsIgnoreCase on the literal tolerates a null build type.
        return "debug".equalsIgnoreCase(globalOptions.sdkBuildType);
    }

    public static Options options() {
        // Before init, a throwaway Options is returned. Its null context leaves applicationContext
        // unchanged, and its fields hold defaults such as an empty authority and zero theme and
        // animation ids.
        if (globalOptions == null) {
            return new Options(null);
        }
        return globalOptions;
    }

    public static NetworkImageLoader imageLoader() {
        return NetworkImageLoader.defaultLoader();
    }

    private static int computePoolSize() {
        // Four threads per core, clamped to 5..12. One core gives 4, raised to 5. Two cores give
        // 8, kept as is. Four or more cores give 16 or more, cut to 12.
        int size = Runtime.getRuntime().availableProcessors() * 4;
        if (size < MIN_POOL_SIZE) {
            size = MIN_POOL_SIZE;
        }

        size = Math.min(size, MAX_POOL_SIZE);

        return size;
    }

    public static ExecutorService executor() {
        // The pool is built on the first call and reused afterwards; it is never shut down here.
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(computePoolSize());
        }
        return executorService;
    }

    public static LayoutInflater inflater() {
        return LayoutInflater.from(applicationContext);
    }

    public static View inflate(int layoutResId) {
        // Inflating with no parent means the root view's XML layout params are not applied.
        return inflater().inflate(layoutResId, null);
    }

    /**
     * Builder-style configuration in which each setter returns this so calls can be chained. The
     * constructor also seeds the shared application context.
     */
    public static class Options {
        public final List<UserAgent> userAgents = new ArrayList<>();
        public String appId;
        public String sdkProgramName;
        public String sdkDisplayName;
        public String sdkVersion;
        public String sdkBuildType;
        public String authority = "";
        public boolean ignoreSslError = false;
        public boolean debuggable;
        public boolean uploadCrash = false;
        public int themeId;
        public boolean compatNotchScreen;
        public int startInAnim;
        public int startOutAnim;
        public int finishInAnim;
        public int finishOutAnim;
        public int dialogAnim;

        public String[][] recoveryDomainMatrix;
        public String[] checkApiVector;
        public DomainRecovery.Listener domainChangedListener;
        private String mainDirPath;

        public Options(Context appContext) {
            // Only the first non-null context is kept. Later Options never replace it, and new
            // Options(null) leaves it untouched.
            if (applicationContext == null) {
                applicationContext = appContext;
            }
        }

        public Options appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options sdkProgramName(String sdkProgramName) {
            this.sdkProgramName = sdkProgramName;
            return this;
        }

        public Options sdkDisplayName(String sdkDisplayName) {
            this.sdkDisplayName = sdkDisplayName;
            return this;
        }

        public Options sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options sdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        /**
         * Computes the path lazily: the external files dir, or the internal files dir when that is
         * null, plus sdkProgramName as a subfolder. The path is cached only when SdkFileIO.mkdirs
         * reports success. Otherwise null is returned, and the next call tries again.
         */
        public String mainDir() {
            if (TextUtils.isEmpty(mainDirPath)) {
                File baseDir = applicationContext.getExternalFilesDir(null);
                if (baseDir == null) {
                    baseDir = applicationContext.getFilesDir();
                }

                if (SdkFileIO.mkdirs(baseDir, sdkProgramName)) {
                    mainDirPath = baseDir.getAbsolutePath() + File.separator + sdkProgramName;
                }
            }
            return mainDirPath;
        }

        /**
         * An explicit path bypasses the lazy computation, because mainDir() only builds a path
         * while the cached one is empty.
         */
        public Options mainDir(String mainDir) {
            mainDirPath = mainDir;
            return this;
        }

        public Options authority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        /**
         * Agents accumulate in call order, so repeated calls add entries instead of replacing
         * them.
         */
        public Options userAgent(UserAgent userAgent) {
            this.userAgents.add(userAgent);
            return this;
        }

        /**
         * The header string is produced by Headers, not assembled here from userAgents.
         */
        public String userAgent() {
            return Headers.userAgent();
        }

        public Options ignoreSslError(boolean ignoreSslError) {
            this.ignoreSslError = ignoreSslError;
            return this;
        }

        public Options uploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public Options recoveryDomainGroup(String[][] recoveryDomainMatrix,
                                           String[] apiVector, @NonNull DomainRecovery.Listener listener) {
            // These three values travel together, and init passes them to NetworkContext only when
            // the matrix is non-null.
            this.recoveryDomainMatrix = recoveryDomainMatrix;
            this.checkApiVector = apiVector;
            this.domainChangedListener = listener;
            return this;
        }

        public Options theme(int themeId) {
            this.themeId = themeId;
            return this;
        }

        public Options compatNotchScreen(boolean compat) {
            compatNotchScreen = compat;
            return this;
        }

        public Options startInAnim(int anim) {
            this.startInAnim = anim;
            return this;
        }

        public Options startOutAnim(int anim) {
            this.startOutAnim = anim;
            return this;
        }

        public Options finishInAnim(int anim) {
            this.finishInAnim = anim;
            return this;
        }

        public Options finishOutAnim(int anim) {
            this.finishOutAnim = anim;
            return this;
        }

        public Options dialogAnim(int anim) {
            this.dialogAnim = anim;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            // mainDir shows the cached path, so it prints null until mainDir() has computed it.
            return "Options{"
                    + "appContext=" + applicationContext
                    + ", appId='" + appId + '\''
                    + ", authority='" + authority + '\''
                    + ", sdkName='" + sdkProgramName + '\''
                    + ", sdkVersion='" + sdkVersion + '\''
                    + ", sdkBuildType='" + sdkBuildType + '\''
                    + ", mainDir='" + mainDirPath + '\''
                    + ", userAgent='" + userAgent() + '\''
                    + ", uploadCrash=" + uploadCrash
                    + ", ignoreSslError=" + ignoreSslError
                    + ", debuggable=" + debuggable
                    + '}';
        }
    }

    public interface UserContainer {
        String name();

        String id();

        String state();
    }

    public interface PropertyContainer {
        String deviceId();
    }
}
