package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.persist.SdkPreference;

/**
 * Per-user preference flags for the floating ball.
 */
public class FabPreferences {
    private static final String KEY_FIRST_CREATE = "key_first_create_ball";

    private static final String KEY_PROMPT_NOTICE = "key_has_prompt_notice";
    private static final String KEY_CLICKED_BALL = "key_has_clicked_ball";
    private static final String KEY_CLICK_NEW_MSG = "key_has_click_new_msg";

    /**
     * Keys are suffixed with the uid, so each user keeps separate flags.
     */
    private String clickedBallKey() {
        return KEY_CLICKED_BALL + "_" + getProvider().getUser().uid;
    }

    private String firstCreateKey() {
        return KEY_FIRST_CREATE + "_" + getProvider().getUser().uid;
    }

    private String newMsgKey() {
        return KEY_CLICK_NEW_MSG + "_" + getProvider().getUser().uid;
    }

    private String promptNoticeKey(String date) {
        return KEY_PROMPT_NOTICE + "_" + getProvider().getUser().uid + "_" + date;
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * Returns true the first time it is called for the current user, false afterwards.
     *
     * @return whether this is the first creation
     */
    boolean consumeFirstCreate() {
        // The default is true, so the first call for a user returns true and stores false. Every
        // later call returns false.
        boolean hasCreated = SdkPreference.get(firstCreateKey(), true);
        if (hasCreated) {
            SdkPreference.set(firstCreateKey(), false);
        }
        return hasCreated;
    }

    public boolean isNewMsgRead(String date) {
        // Reads as read only when the stored date equals the given one. A null date throws.
        return date.equals(SdkPreference.get(newMsgKey(), null));
    }

    void markNewMsg(String date) {
        SdkPreference.set(newMsgKey(), date);
    }

    /**
     * Mark notice as prompted; returns whether it had been prompted before.
     */
    boolean markPromptShown(String date) {
        // The key includes the date, so the notice prompts once per user per date string.
        boolean shown = SdkPreference.get(promptNoticeKey(date), false);
        if (!shown) {
            SdkPreference.set(promptNoticeKey(date), true);
        }
        return shown;
    }

    /**
     * Set floating ball clicked for the current user.
     */
    void markBallClicked() {
        SdkPreference.set(clickedBallKey(), true);
    }

    /**
     * Get whether user has clicked ball or not.
     *
     * @return true if the user has not clicked the ball yet
     */
    boolean isBallUnclicked() {
        return !SdkPreference.get(clickedBallKey(), false);
    }
}
