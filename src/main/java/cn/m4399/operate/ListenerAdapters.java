/*
 * Wraps a DataListener<Void> as an AlListener: a successful result with code 200 reports code 0,
 * anything else reports the result's own code, always with the message and null data.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.data.DataListener;

class ListenerAdapters {

    static <T> AlListener<T> toAlListener(final DataListener<Void> listener) {
        return new AlListener<T>() {
            @Override
            public void onFinished(AlResult<T> result) {
                if (result.success() && result.code() == 200) {
                    listener.onFinished(0, result.message(), null);
                } else {
                    listener.onFinished(result.code(), result.message(), null);
                }
            }
        };
    }
}
