/*
 * Acts as a result-chain step that stops on any failed result. A failure shows a non-cancelable
 * confirm dialog whose retry button runs the supplied action, and the chain goes no further. A
 * successful result closes the dialog if it is still open and hands the result to the next
 * callback.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class AlResultHandlerFailureRetry<T> extends ConfirmDialog implements ResultHandler<T> {
    public AlResultHandlerFailureRetry(@NonNull Activity atContext, @NonNull final ActionCallback action) {
        super(atContext, new AbsDialog.Builder()
                        .width(Res.dimen("m4399_dialog_width_304"))
                        .title(Res.string("m4399_ea_al_result_handler_failure_dialog_title"))
                        .cancelable(false)
                        .positiveButton(Res.string("m4399_action_retry"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                action.onAction();
                            }
                        })
                , Res.string("m4399_ea_al_result_handler_failure_dialog_message")
        );
    }

    @Override
    public void onResult(@NonNull AlResult<T> aResult, @NonNull ResultCallback<T> next) {
        if (!aResult.success()) {
            // next is never called for a failure, so callers only move on once a later result
            // succeeds; showing again while already shown just keeps the same dialog up.
            show();
            return;
        }

        if (isShowing()) dismiss();

        next.onResult(aResult);
    }
}
