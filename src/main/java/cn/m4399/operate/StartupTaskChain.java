package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;

/**
 * The chain of startup tasks.
 */
public abstract class StartupTaskChain {

    private final ArrayList<OperateStep> tasks = new ArrayList<>();

    public void addTask(OperateStep next) {
        tasks.add(next);
    }

    /**
     * Starts the tasks in list order. A task that is already done reports an interruption and
     * skips it and every later task.
     */
    public void runTasks(Activity activity, OperateConfig config) {
        if (tasks.isEmpty()) {
            return;
        }

        for (int i = 0; i < tasks.size(); i++) {
            final OperateStep task = tasks.get(i);
            if (task.isDone()) {
                onInterrupted();
                break;
            }
            // 明确注入不同实现需要的参数
            if (task instanceof SdkInitializer) {
                // Only these task types get a config or callback. The callback is attached only to
                // the SdkProvider task, so success and failure are reported by that task alone.
                task.setConfig(config);
            }
            if (task instanceof SdkProvider) {
                task.setCallback(new AlListener<Void>() {
                    @Override
                    public void onFinished(AlResult<Void> result) {
                        if (result.success()) {
                            onSucceeded();
                        } else {
                            onFailed();
                        }
                    }
                });
            }
            // start is called without waiting, so later tasks may start before earlier ones
            // finish.
            task.start(activity);
        }
    }

    /**
     * Notified when the SDK provider task finishes with failure.
     */
    public abstract void onInterrupted();

    /**
     * Notified when the SDK provider task finishes with failure.
     */
    public abstract void onFailed();

    /**
     * Notified when the SDK provider task finishes with success.
     */
    public abstract void onSucceeded();
}
