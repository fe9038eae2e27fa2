/*
 * Contract for a loader that does slow work once per load call and reports its result through the
 * given listener.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;

/**
 * The time-costly part of an {@link ActivityTask}: it loads once per call and hands the result to
 * the listener.
 *
 * @param <T> Type of result
 */
public interface ResultLoader<T> {
    void load(@NonNull AlListener<T> listener);
}
