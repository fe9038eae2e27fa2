/*
 * Sets up the app's java.util.logging loggers and their configuration. A static block creates two
 * fixed loggers, a sketch logger at FINER and a developer logger turned off, and records their
 * names as reserved. getLogger wraps a platform Logger in a JULLogger and records every other
 * requested name. init creates the log directory, may open the developer logger, then builds a
 * configuration text from Options and loads it. resolveMisc picks the misc settings in a fixed
 * order, and getNewestLogFile reads the directory that init set.
 */
package cn.m4399.operate.support.log;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Log 的包装类
 * <hr/>
 * <p>
 * <ul>
 * <li>sLog: sketch log, 默认 FINER 级别</li>
 * <li>dLog: developer log, 默认关闭</li>
 * </ul>
 */
public class JUL {

    // 草图日志
    public static final JULLogger sLog;
    // 开发者日志
    public static final JULLogger dLog;
    /**
     * Filled in the static block only after both loggers exist; getLogger compares against the tag
     * constants rather than this set.
     */
    static final Set<String> reservedNames;
    // 模块名
    static final String TAG_OPERATE = "OPERATE";
    static final String TAG_SKETCH = "SKETCH";
    static final String TAG_DEVELOPER = "DEVELOPER";
    // 除保留名外创建过的日志器名
    protected static final Set<String> loggerNames = new ConcurrentSkipListSet<>();
    // 日志目录
    private static String logDirPath;

    static {
        // 草图日志
        sLog = JUL.getLogger(TAG_SKETCH);
        // 开发者日志
        dLog = JUL.getLogger(TAG_DEVELOPER);
        // 保留名
        reservedNames = new TreeSet<>();

        // 草图级别是开着的
        sLog.setLevel(Level.FINER);
        // setLevel here overrides whatever level getLogger chose. sLog ends at FINER, and dLog is
        // forced OFF even when OPERATE is verbose-loggable, until init opens it.
        reservedNames.add(TAG_SKETCH);
        // 开发者日志是可以关掉的
        dLog.setLevel(Level.OFF);
        reservedNames.add(TAG_DEVELOPER);
    }

    /**
     * 日志记录器。{@link JUL#TAG_OPERATE} 可打印 VERBOSE 时打开 FINER 级别。
     *
     * @param name 记录器名
     * @return 日志记录器
     */
    @NonNull
    public static JULLogger getLogger(@NonNull String name) {
        // Comparing names directly works even from the static block, where reservedNames is still
        // unassigned. loggerNames is initialized earlier in textual order, so it is already set at
        // that point.
        if (!name.equals(TAG_SKETCH) && !name.equals(TAG_DEVELOPER) && loggerNames != null) {
            loggerNames.add(name);
        }
        // Each call builds a new wrapper, even for a name seen before. The wrapper keeps its own
        // level, and its records pass to the named platform Logger, which is set as its parent.
        JULLogger logger = new JULLogger(Logger.getLogger(name));
        // Example: with log.tag.OPERATE set to VERBOSE, every new logger starts at FINER;
        // otherwise its level stays unset and the parent's level applies.
        if (Log.isLoggable(JUL.TAG_OPERATE, Log.VERBOSE)) {
            logger.setLevel(Level.FINER);
        }
        return logger;
    }

    /**
     * 初始化日志相关配置
     * <p>
     *
     * @param options 配置选项
     */
    public static void init(Options options) {
        // 日志目录
        if ((logDirPath = options.logDir) != null) {
            // logDirPath is assigned in the condition above even when the option is null, so a
            // later init without a directory makes getNewestLogFile return null again.
            File dir = new File(logDirPath);
            if (!dir.exists()) {
                // mkdirs also creates missing parents; its result is only logged, and init carries
                // on if it fails.
                boolean result = dir.mkdirs();
                sLog.i("Create log dir '{0}' success? {1}", logDirPath, result);
            }
        }
        // This can only open the developer logger; passing false leaves its current level and does
        // not close it again.
        if (options.devLogEnabled) {
            // 永久打开本地调试
            dLog.setLevel(Level.FINE);
        }
        sLog.i(options.toString());
        // 2. Load the built log config.
        LogConfigBuilder logConfigBuilder = new LogConfigBuilder(options.depends);
        // The config text is logged before loading, so the text actually applied appears in the
        // sketch log.
        String config = logConfigBuilder.buildConfig(options);
        sLog.i(config);

        // 初始化 java.util.logging 配置
        logConfigBuilder.loadConfig(config);
    }

    /**
     * 得到最新一条 JUL 日志文件
     * <p>
     *
     * @return 日志文件路径
     */
    public static String getNewestLogFile() {
        if (logDirPath == null) {
            return null;
        }
        File logDir = new File(logDirPath);
        // The pattern must match the whole name, and the dot before txt is unescaped. For example
        // jul-app-0.txt matches and app.txt does not.
        File[] files = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.matches("jul-.*-.*.txt");
            }
        });

        if (null == files || files.length <= 0) {
            // Returns null if this abstract pathname does not denote a directory,
            // or if an I/O error occurs.
            return null;
        }
        // Keeps the file with the greatest lastModified. On a tie the earlier file in the listing
        // wins, because only a strictly newer time replaces it.
        File latest = files[0];
        for (File file : files) {
            if (file.lastModified() > latest.lastModified()) {
                latest = file;
            }
        }
        return latest.getAbsolutePath();
    }

    /**
     * JUL 配置信息
     */
    public static class Options {

        // 依赖的日志配置
        Map<String, List<String>> depends = new HashMap<>();
        // 本地日志目录路径。不存在，就新建
        String logDir;
        // 构建模式
        String buildType = "release";
        boolean devLogEnabled = false; // 默认不打开本地调试

        // The misc configs
        private JSONObject miscJson = new JSONObject();

        // The local config file path.
        String miscPath;

        /**
         * Returns null when the path is null, the file is not accessible, the content is empty or
         * it does not parse, so resolveMisc falls through to the next source. Stripping \r, \n and
         * \t also removes them inside string values.
         */
        private JSONObject readMiscFile(String path) {
            JSONObject json;
            if (path != null) {
                File file = new File(path);
                if (SdkFileIO.accessible(file)) {
                    String content = SdkFileIO.read(file);
                    if (!TextUtils.isEmpty(content)) {
                        // Remove the invisible charset: \r \n \t.
                        try {
                            json = new JSONObject(content.replaceAll("[\r\n\t]", ""));
                            return json;
                        } catch (JSONException e) {
                            sLog.w("Try read local misc file but failed: {0}", e.getMessage());
                        }
                    }
                }
            }
            return null;
        }

        private JSONObject defaultMisc() {
            // Uses the same OPERATE verbose property as getLogger and yields a level of finer plus
            // a console_handler level of finer. The literal always parses; the catch only covers
            // the checked exception.
            if (Log.isLoggable(JUL.TAG_OPERATE.toUpperCase(), Log.VERBOSE)) {
                try {
                    return new JSONObject("{\"level\":\"finer\",\"console_handler\":{\"level\":\"finer\"}}");
                } catch (JSONException e) {
                    return null;
                }
            }
            return null;
        }

        // Apply the misc config manually
        public Options misc(JSONObject json) {
            this.miscJson = json;
            return this;
        }

        // Apply the misc config file automatically
        public Options misc(String path) {
            this.miscPath = path;
            return this;
        }

        /**
         * Order: the verbose property, then the file at miscPath, then the object set by
         * misc(JSONObject), which starts as an empty JSONObject. Example: with OPERATE not verbose
         * and no miscPath, the built object is returned.
         */
        JSONObject resolveMisc() {
            JSONObject json;

            // System property first.
            if ((json = defaultMisc()) != null) {
                return json;
            }

            // Local file then for developing.
            if ((json = readMiscFile(miscPath)) != null) {
                return json;
            }

            // Apply the built misc config.
            return this.miscJson;
        }

        public Options withDepends(Map<String, List<String>> depends) {
            this.depends = depends;
            return this;
        }

        /**
         * Adds into the current map, which after withDepends(Map) is the caller's own map.
         * Arrays.asList gives a fixed-size list backed by tags.
         */
        public Options withDepends(String category, String[] tags) {
            this.depends.put(category, Arrays.asList(tags));
            return this;
        }

        public Options devLogEnabled(boolean devLogEnabled) {
            this.devLogEnabled = devLogEnabled;
            return this;
        }

        public Options logDir(String logDir) {
            this.logDir = logDir;
            return this;

        }

        public Options buildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            // devLogEnabled and miscPath are not part of this text.
            return "Options{" +
                    "misc=" + miscJson +
                    ", withDepends=" + depends +
                    ", logDir='" + logDir + '\'' +
                    ", buildType='" + buildType + '\'' +
                    '}';
        }
    }
}
