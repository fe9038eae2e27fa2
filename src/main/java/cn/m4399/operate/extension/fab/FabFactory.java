/*
 * Holds the small types used to set up the floating ball. FabBuilder carries the host activity and
 * two integer options. ConfigBuilder collects text and two flags, and build() copies them into a
 * FabConfig. ShowListener and HideListener are single-method callbacks.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

class FabFactory {

    /**
     * Starts a builder with x and y at zero. In FloatingBallManager, x picks the icon and y
     * becomes the shadow color, so the defaults give icon 0 and a shadow color of 0.
     */
    static FabBuilder builder(Activity activity) {
        return new FabBuilder(activity);
    }

    interface HideListener {
        void onHide();
    }

    /**
     * Only title, content, hint and the two flags are final and copied from the builder. startX,
     * startY, size and labels keep their defaults (0 and null) until something assigns them.
     */
    static class FabConfig {
        float startX;
        float startY;
        float size;
        String[] labels;
        final String title;
        final String content;
        final String hint;
        final boolean cancelable;
        final boolean dismissOnTouch;

        FabConfig(ConfigBuilder builder) {
            title = builder.title;
            content = builder.content;
            cancelable = builder.cancelable;
            dismissOnTouch = builder.dismissOnTouch;
            hint = builder.hint;
        }
    }

    static class FabBuilder {
        final Activity activity;
        int x = 0;
        int y = 0;

        FabBuilder(Activity activity) {
            this.activity = activity;
        }

        FabBuilder setX(int x) {
            this.x = x;
            return this;
        }

        FabBuilder setY(int y) {
            this.y = y;
            return this;
        }

    }

    static class ConfigBuilder {
        /**
         * Text fields start as empty strings and flags as false, so an unset field reaches
         * FabConfig as "" rather than null. A setter can still pass null.
         */
        String title = "";
        String content = "";
        String hint = "";
        boolean cancelable = false;
        boolean dismissOnTouch = false;

        ConfigBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        ConfigBuilder setContent(String content) {
            this.content = content;
            return this;
        }


        ConfigBuilder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        ConfigBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        ConfigBuilder setDismissOnTouch(boolean dismissOnTouch) {
            this.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /**
         * Each call creates a new FabConfig from the builder's current values. Setter calls made
         * later don't change configs that were already built.
         */
        FabConfig build() {
            return new FabConfig(this);
        }
    }

    interface ShowListener {
        void onShow();
    }

}
