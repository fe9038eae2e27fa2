/*
 * Handles the result of the post-verification account check. A failed check is shown as a toast.
 * Any other result broadcasts the close-dialog action, resets login state on full success and
 * stops anti-addiction.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;

import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.aga.anti.CloseDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

class PostBindListener implements AlListener<PopupConfig2> {

    final UserLoginListener userLoginListener;

    PostBindListener(UserLoginListener userLoginListener) {
        this.userLoginListener = userLoginListener;
    }

    @Override
    public void onFinished(AlResult<PopupConfig2> popup) {
        if (AccountResultChecks.isLoginFailed(popup)) {
            ActivityExt.toast(popup.message());
        } else {
            // 广播通知关闭对话框
            Intent intent = new Intent(CloseDialog.closeAction);
            // The fragment may already be detached, so getActivity() can be null and the broadcast
            // is then skipped.
            if (userLoginListener.fragment.getActivity() != null) {
                userLoginListener.fragment.getActivity().sendBroadcast(intent);
            }
            // Login state is reset only on a full success. Other non-failed results skip this step
            // but still stop anti-addiction below.
            if (AccountResultChecks.isLoginSuccess(popup)) {
                AccountResultChecks.resetLoginState();
            }
            // Anti-addiction is stopped for every non-failed result, not only for a full login
            // success.
            SdkProvider.getInstance().getAntiCheat().stop();
        }
    }
}
