/*
 * Runs one native library load per start() and reports it through the listener. The progress
 * dialog is kept apart from the load: start() neither shows nor hides it, so callers pair
 * ensureProgressDialog and dismissProgressDialog around it.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * Loads the native library behind {@link cn.m4399.operate.ffmpeg.Ffmpeg} off the main thread and
 * reports OK or BAD to the listener on the main thread.
 */
public class FfmpegLoader {
    private static final String FFMPEG_LIBRARY = "ffmpeg";

    private final Activity activity;
    private final AlListener<Void> listener;
    private ProgressDialog progressDialog;

    public FfmpegLoader(@NonNull Activity activity, @NonNull AlListener<Void> listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void start() {
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void ensureProgressDialog() {
        // Shows at most one dialog, and none while the activity is finishing. Repeat calls do
        // nothing more, and in the finishing case dismiss has nothing to close.
        if (progressDialog == null && !activity.isFinishing()) {
            progressDialog = ProgressDialog.show(activity, Res.string("m4399_ope_loading"));
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that a later ensureProgressDialog can show a new dialog.
            progressDialog = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                System.loadLibrary(FFMPEG_LIBRARY);
                return true;
            } catch (Throwable e) {
                RecordHelper.logger.e("Load native library {0} failed: {1}", FFMPEG_LIBRARY, e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            listener.onFinished(loaded ? AlResult.OK : AlResult.BAD);
        }
    }
}
