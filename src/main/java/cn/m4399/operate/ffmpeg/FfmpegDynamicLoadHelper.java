/*
 * Starts an FfmpegLoader load as soon as it is constructed and turns the loader's single result
 * into a status held in a small observable. Finish listeners can be added at any time: each new
 * observer is given the current status at once, so a listener added after the load ended still
 * gets the outcome. Listeners act only on the terminal SUCCESS or FAILURE states, and can have a
 * loader-owned progress dialog shown while they wait.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

public class FfmpegDynamicLoadHelper {
    private final StatusObservable statusObserver = new StatusObservable();
    private final FfmpegLoader loader;

    public FfmpegDynamicLoadHelper(@NonNull Activity actContext) {
        loader = new FfmpegLoader(actContext, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                statusObserver.setStatus(result.success() ? Status.SUCCESS : Status.FAILURE);
            }
        });

        startLoading();
    }

    private void startLoading() {
        // STARTED is set before loader.start(), so a loader that reports its result synchronously
        // inside start() is not then overwritten back to STARTED.
        statusObserver.setStatus(Status.STARTED);

        loader.start();
    }

    /**
     * 使用进度条
     */
    public void addFinishListener(@NonNull final AlListener<Void> finishListener) {
        addFinishListener(true, finishListener);
    }

    /**
     * 在非 UI 线程或不想显示进度条时用这里，showProgress 传 false
     */
    public void addFinishListener(final boolean showProgress,
                                  @NonNull final AlListener<Void> finishListener) {
        // The dialog is requested before the observer is added because addObserver calls update
        // immediately; if loading has already ended, the dialog is dismissed right away.
        if (showProgress) loader.ensureProgressDialog();

        statusObserver.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Status status = statusObserver.getStatus();
                if (status != Status.SUCCESS && status != Status.FAILURE) return;

                if (showProgress) loader.dismissProgressDialog();
                finishListener.onFinished((status == Status.SUCCESS) ?
                        AlResult.OK : AlResult.BAD);
            }
        });
    }

    private enum Status {
        NOT_START,
        STARTED,
        FAILURE,
        SUCCESS,
    }

    private static class StatusObservable extends Observable {
        private Status status = Status.NOT_START;

        /**
         * Observers run while this lock is held, so finish listeners execute synchronously on the
         * thread that sets the status.
         */
        public synchronized void setStatus(@NonNull Status status) {
            this.status = status;
            setChanged();
            notifyObservers(status);
        }

        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            // Gives the current status to the new observer under the same lock as setStatus, so a
            // status change cannot fall between registration and that first update.
            o.update(this, this.status);
        }

        public synchronized Status getStatus() {
            return status;
        }
    }
}
