/*
 * Public asynchronous front for cloud archives. Each call submits a task to a shared cached thread
 * pool that calls ArchiveManager, then posts success or failure to the main thread through a
 * shared Handler. Failures arrive as a code and a message: 3 for
 * CloudArchiveResponseFailedException and 5 for any other exception. Null listeners are skipped.
 * The pool runs tasks concurrently in no set order, so a list, save or get submitted before init
 * has finished can fail as not initialized; callers should wait for init's success callback.
 */
package cn.m4399.operate.service.archive;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.Archive;
import cn.m4399.operate.SdkSession;
import cn.m4399.operate.TripleString;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiCloudArchive {
    /**
     * Static, so every instance shares the same worker pool and main-thread handler, while each
     * instance has its own manager and init flag.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each ApiCloudArchive gets a fresh manager, so a new instance starts uninitialized even if
     * another instance was inited.
     */
    private final ArchiveManager manager = new ArchiveManager();

    @Keep
    public interface OnSuccessNoDataListener {
        /**
         * 成功回调，无数据返回
         */
        void onSuccess();
    }

    @Keep
    public interface OnSuccessHaveDataListener<T> {
        /**
         * 成功回调，带有数据
         */
        void onSuccess(@NonNull T data);
    }

    /**
     * The codes passed to onFailure by this class are set in postException: 3 for server-reported
     * failures and 5 for everything else.
     */
    @Keep
    public interface OnFailureListener extends OperateCode {
        /**
         * 失败回调，附带错误码和错误信息
         *
         * @param code    错误码
         * @param message 错误描述
         */
        void onFailure(int code, @NonNull String message);
    }

    @Keep
    public interface OnUserChangedListener {
        /**
         * 登录用户已更改
         */
        void onUserChanged();
    }

    /**
     * 是否已经初始化
     *
     * @return true - 已初始化；false - 未初始化
     */
    public boolean isInited() {
        return manager.isInited();
    }

    /**
     * 初始化
     * <p>
     * 校验并保存公钥
     *
     * @param publicKey 公钥
     */
    public void init(@NonNull String publicKey,
                     @Nullable OnSuccessNoDataListener successListener,
                     @Nullable OnFailureListener failureListener,
                     @Nullable OnUserChangedListener userChangedListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success and the user-change observer are posted only when manager.init
                    // returns normally. A second init, an empty key or a key error goes to the
                    // failure listener instead.
                    manager.init(publicKey);
                    postSuccess(successListener);
                    // The observer is registered only after a successful init, so a failed init
                    // never reports user changes.
                    postUserChanged(userChangedListener);
                } catch (Exception e) {
                    SdkSession.LOGGER.e("cloud archive init failed", e);
                    postException(failureListener, e);
                }
            }
        });
    }

    public void listArchives(@NonNull final TripleString user,
                             @Nullable final OnSuccessHaveDataListener<List<Archive>> successListener,
                             @Nullable final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Archive> result = manager.list(user);
                    postSuccessWithData(successListener, result);
                } catch (Exception e) {
                    SdkSession.LOGGER.e("list archives failed", e);
                    postException(failureListener, e);
                }
            }
        });
    }

    public void saveArchive(@NonNull final TripleString user,
                            @NonNull final Archive archive,
                            @Nullable final OnSuccessNoDataListener successListener,
                            @Nullable final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.save(user, archive);
                    postSuccess(successListener);
                } catch (Exception e) {
                    SdkSession.LOGGER.e("submit archive failed", e);
                    postException(failureListener, e);
                }
            }
        });
    }

    public void getArchive(@NonNull final TripleString user,
                           final int index,
                           @Nullable final OnSuccessHaveDataListener<Archive> successListener,
                           @Nullable final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Archive result = manager.get(user, index);
                    postSuccessWithData(successListener, result);
                } catch (Exception e) {
                    SdkSession.LOGGER.e("get archive failed", e);
                    postException(failureListener, e);
                }
            }
        });
    }

    /**
     * Each post helper does nothing when its listener is null, so the background work still runs
     * but its outcome is dropped.
     */
    private <T> void postSuccessWithData(@Nullable final OnSuccessHaveDataListener<T> listener, @NonNull final T data) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(data);
                }
            });
        }
    }

    private void postSuccess(@Nullable final OnSuccessNoDataListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    private void postFailure(@Nullable final OnFailureListener listener, final int code, @Nullable final String message) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Concatenating with an empty string gives onFailure a non-null String even
                    // when the exception carried no message.
                    listener.onFailure(code, message + "");
                }
            });
        }
    }

    private void postException(@Nullable final OnFailureListener listener, @NonNull Exception e) {
        if (listener != null) {
            // For example, an IOException from a network error or a not-logged-in
            // IllegalStateException gives 5, while a CloudArchiveResponseFailedException gives 3.
            // The server's own code inside that exception is not passed on.
            int code = 5;
            if (e instanceof CloudArchiveResponseFailedException) {
                code = 3;
            }
            postFailure(listener, code, e.getMessage());
        }
    }

    private void postUserChanged(@Nullable final OnUserChangedListener listener) {
        if (listener != null) {
            // Only notifications whose argument is a UserModel trigger the callback, and other
            // arguments are ignored; nothing here removes this observer.
            SdkProvider.getInstance().addUserObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    if (arg instanceof UserModel) {
                        listener.onUserChanged();
                    }
                }
            });
        }
    }
}
