/*
 * Single-method callback that receives a non-null AlResult carrying T.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public interface ResultCallback6<T> {

    void onResult(@NonNull AlResult<T> result);
}
