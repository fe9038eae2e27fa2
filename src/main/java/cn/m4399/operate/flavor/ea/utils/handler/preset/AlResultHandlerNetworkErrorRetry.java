/*
 * Acts as a result-chain step that intercepts only network-error results, showing a retry dialog
 * whose button runs the supplied action; every other result, failed or not, closes the dialog if
 * it is open and continues to next.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;

public class AlResultHandlerNetworkErrorRetry<T> extends NetworkErrorDialog
        implements ResultHandler<T> {
    public AlResultHandlerNetworkErrorRetry(@NonNull Activity context, @NonNull final ActionCallback action) {
        super(context, new AbsDialog.Builder()
                .positiveButton(Res.string("m4399_action_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.onAction();
                    }
                })
        );
    }

    @Override
    public void onResult(@NonNull AlResult<T> result, @NonNull ResultCallback<T> next) {
        if (result.isNetworkError()) {
            // A repeated network error while the dialog is already up produces a toast instead of
            // a second show.
            if (isShowing()) {
                ActivityExt.toast(Res.string("m4399_ope_network_error"));
            } else {
                show();
            }
            return;
        }

        // Non-network failures also reach here, so they are passed on rather than retried.
        if (isShowing()) dismiss();

        next.onResult(result);
    }
}
