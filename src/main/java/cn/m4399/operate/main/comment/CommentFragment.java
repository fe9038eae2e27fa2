/*
 * Opens the game's detail page in GameBox, at tab index 3, through a router intent that carries
 * the user's uid, token and device id. If nothing handles that intent, it offers a GameBox
 * download instead. The launch happens in onCreate and the fragment has no view. When GameBox
 * returns, the outcome goes to the provider's logout listener, which CommentDialog sets, and the
 * host activity is finished.
 */
package cn.m4399.operate.main.comment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.UrlBuilder;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;

/**
 * Fragment to open the comment page of the game in GameBox.
 */

public class CommentFragment extends OperateFragment {
    /**
     * GameBox versions at or above this one have their comment state confirmed remotely after
     * returning.
     */
    private static final String GAME_BOX_VERSION_THRESHOLD = "6.7.0.0";

    private void launchGameBoxComment() {
        final Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");

        SdkProvider provider = SdkProvider.getInstance();
        // Without a gamebox config there is no box id to open, so nothing is launched and the
        // activity is not finished.
        if (provider.getConfig() == null || provider.getConfig().gamebox == null) {
            return;
        }

        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", provider.getConfig().gamebox.boxId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra("client_id", provider.getConfig().basic.clientId);
        intent.putExtra("access_token", provider.getUser().accessToken);
        intent.putExtra("device_id", provider.deviceId());
        // The trace extra is added only when the intent resolves. Otherwise the activity is
        // finished, and then the download prompt is shown on the SDK's activity.
        if (AlChecker.isIntentSupported(intent)) {
            intent.putExtra("intent_external_trace", new UrlBuilder().appendSegment(
                    getString(Res.string("m4399_ope_comment_trace"))).build());
            AlLog.d("Use GameBox Intent, action=[%s]", intent.getAction());
            startActivityForResult(intent, 0);
        } else {
            finishActivity();
            new GameBoxDownloader().downloadGameBoxFromUrlRes(SdkProvider.getInstance().getActivity(),
                    Res.getString(Res.string("m4399_ope_game_box_down_msg_ask")), false,
                    Res.string("m4399_ope_comment_trace"));
        }
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchGameBoxComment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (ActionHelper.compareVersion(App.gameBoxVersionName(), GAME_BOX_VERSION_THRESHOLD) >= 0) {
            SdkProvider.getInstance().getCommentProvider().checkRemote(new AlListener<Void>() {
                @Override
                public void onFinished(AlResult<Void> data) {
                    SdkProvider.getInstance().getLogoutListener().onFinished(
                            data.success() ? AlResult.OK : AlResult.BAD);
                }
            });
        } else {
            SdkProvider.getInstance().getLogoutListener().onFinished(AlResult.OK);
        }

        // Called right after the check is started, without waiting for its callback.
        finishActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return null;
    }
}
