/*
 * Initialization step that configures JUL logging. Log files and the logging.json settings path go
 * in a "log" folder under the SDK main directory. Each named module is declared with the modules
 * it depends on, and developer logging follows the flag given to the constructor. The activity
 * passed to start is not used.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.log.JUL;

import java.io.File;

/**
 * 初始化日志。
 */
public class LogInitializer extends OperateStep {
    private final boolean devLog;

    public LogInitializer(boolean devLog) {
        this.devLog = devLog;
    }

    private static final String[] logModules = {"Support", "Network", "Provider"};
    private static final String[] logModulesWithAuth = {
            "Support", "Network", "Provider", "Authentication"};

    @Override
    public void start(Activity activity) {
        final String logPath = AlContext.options().mainDir() + File.separator + "log";
        final JUL.Options options = new JUL.Options()
                .misc(logPath + File.separator + "logging.json")

                .withDepends("Account", logModulesWithAuth)
                .withDepends("Action", logModules)
                .withDepends("Aga", logModules)
                .withDepends("DLL", logModules)
                .withDepends("Fab", logModulesWithAuth)
                .withDepends("FaceVerify", logModules)
                .withDepends("Initialize", logModules)
                .withDepends("GameService", logModules)
                .withDepends("Pay", logModules)
                .withDepends("Record", logModules)
                .withDepends("Upgrade", logModules)
                .logDir(logPath)
                .buildType("release")
                .devLogEnabled(devLog);

        JUL.init(options);
    }
}
