/*
 * Mutable holder for a Context and a debug flag, set through chained setters that return the same
 * instance; values stay null and false until set.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 上下文与调试开关的配置选项
 */
public final class ConfigBuilder {
    private Context context;
    private boolean debug;

    public ConfigBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public ConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebug() {
        return debug;
    }
}
