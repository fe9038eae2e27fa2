/*
 * Base for a step run against a host activity: it holds the step's callback and config, plus a
 * done flag that markDone sets and nothing here clears.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlListener;

public abstract class OperateStep {
    private AlListener<Void> callback;
    private OperateConfig config;
    private boolean done;

    public abstract void start(Activity host);

    boolean isDone() {
        return done;
    }

    void markDone() {
        this.done = true;
    }

    public AlListener<Void> getCallback() {
        return callback;
    }

    public void setCallback(AlListener<Void> callback) {
        this.callback = callback;
    }

    /**
     * Returns the config given to setConfig, or null before one is set.
     */
    public OperateConfig getConfig2() {
        return config;
    }

    public void setConfig(OperateConfig config) {
        this.config = config;
    }
}
