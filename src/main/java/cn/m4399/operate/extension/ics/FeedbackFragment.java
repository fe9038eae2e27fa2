/*
 * Full-screen web page for submitting feedback, opened once its address has been fetched. When the
 * page reports a successful submission through the CommitComplaintsSuccess bridge, the hosting
 * activity is finished. The navigation bar offers three controls: back, a service button that
 * calls onNavigationBack, and a return-to-game button that closes the user center and finishes the
 * activity.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.UserCenterLayout;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.Navigation;

/**
 * User feedback.
 */
public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Does nothing when the activity is gone or AlChecker rejects it, so a tap that arrives after
     * teardown is ignored.
     */
    private void exitToGame() {
        Activity activity = getActivity();
        if (AlChecker.isActivityValid(activity)) {
            UserCenterLayout.closeUserCenter(activity);
            activity.finish();
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        ComplaintsJSHandler complaintsHandler = new ComplaintsJSHandler();
        // The name given here is the one the page's script must call to report a successful
        // submission.
        webView.addJsInterface(complaintsHandler, "CommitComplaintsSuccess");
        complaintsHandler.setListener(new ComplaintsJSHandler.OnCommitListener() {
            @Override
            public void onCommitSuccess() {
                finishActivity();
            }
        });

        // The back arrow runs the fragment's own back handling, and the two tool items in the
        // extra layout either go back through onNavigationBack or leave to the game.
        new Navigation(findView(Res.id("m4399_navigation_bar")))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                })
                .title(getTitle())
                .toolsLayout(Res.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new Navigation.ToolItem(Res.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onNavigationBack();
                                    }
                                }),
                        new Navigation.ToolItem(Res.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exitToGame();
                                    }
                                })
                );
    }
}
