/*
 * Lazily created singleton, built through a holder class on first getInstance, that opens the game
 * box forum page. showGameBox returns without doing anything when the remote config switch for the
 * game box is off, and otherwise launches the page with a trace resource on the UI thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

public class GameBoxEntry {

    private GameBoxEntry() {

    }

    @NonNull
    public static GameBoxEntry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static class InstanceHolder {
        private static final GameBoxEntry INSTANCE = new GameBoxEntry();
    }

    public boolean isGameBoxEnabled() {
        return SdkProvider.getInstance().getConfig().gamebox.switched;
    }

    public void showGameBox(@NonNull Activity activity) {
        if (!isGameBoxEnabled()) {
            return;
        }
        new GameBoxIntentBuilder()
                .setTraceResource(Res.string("m4399_ope_game_box_from_ea"))
                .forumPage()
                .launchOnUiThread(activity);
    }
}
