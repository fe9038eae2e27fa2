package cn.m4399.operate;

import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.Res;

/**
 * Describe the message for agreements in the one-click login dialog.
 */
public class PrivacyMessage {
    private String text;
    @StringRes
    private int textRes;
    /**
     * Never null: constructors keep the empty array when passed null varargs.
     */
    private PrivacyItem[] items = new PrivacyItem[0];

    /**
     * You can create a user agreement dialog based on this protocol.
     * <p>
     * E.g.
     * First, declare the following protocol objects.
     * <pre class="prettyprint"><code>
     * PrivacyMessage.PrivacyItem item1
     *                = new PrivacyMessage.PrivacyItem("some text$$", Color.RED);
     * PrivacyMessage.PrivacyLink link1
     *                = new PrivacyMessage.PrivacyLink("link-name-1", Color.CYAN, "http://link.com");
     * PrivacyMessage.OperatorPrivacyItem linkLast
     *                = new PrivacyMessage.OperatorPrivacyItem(Color.CYAN);
     * PrivacyMessage privacy = new PrivacyMessage("str1 %1$s, str2, %2$s"，item1， link1, linkLast);
     * </code></pre>
     * </p>
     * <p>
     * 第二步，构造函数的第一个参数制定为消息模板
     * 注意 SDK 会为[你]动态填充其中的内容，并且严格按照顺序进行。
     * </p>
     *
     * @param text   text, for example: "str1 %1$s, str2 %2$s %3$s， str3"
     * @param params Privacy text or privacy links
     */
    public PrivacyMessage(String text, PrivacyItem... params) {
        this.text = text;
        if (params != null) {
            this.items = params;
        }
    }

    /**
     * You can create a user agreement dialog based on this protocol.
     * <p>
     * E.g.
     * First, declare the following protocol objects.
     * <pre class="prettyprint"><code>
     * PrivacyMessage.PrivacyItem item1
     *                = new PrivacyMessage.PrivacyItem(R.string.some_text1, Color.RED);
     * PrivacyMessage.PrivacyLink link1
     *                = new PrivacyMessage.PrivacyLink(R.string.link_name_1, Color.CYAN, R.string.link_url_1);
     * PrivacyMessage.OperatorPrivacyItem linkLast
     *                = new PrivacyMessage.OperatorPrivacyItem(Color.CYAN);
     * PrivacyMessage privacy = new PrivacyMessage(R.string.format, item1, link1, linkLast);
     * </code></pre>
     * </p>
     * <p>
     * The first parameter is the template of message, and remember that the SDK would fill a dynamic
     * string into it and keep the number of arguments as same as the template here you declares.
     * In the example above, there are 1 privacy item and 2 privacy links, so that the string
     * template should accept 3 arguments, like "some text%1$s, %2$s %3$s". The SDK will automatically
     * choose and create the color and text according to the type of the items, and follow the
     * sequence of argument you used in constructor.
     * </p>
     *
     * @param template       text template, for example: "str1 %1$s, str2 %2$s %3$s， str3"
     * @param privacyItems Privacy text or privacy links
     */
    public PrivacyMessage(@StringRes int template, PrivacyItem... privacyItems) {
        this.textRes = template;
        if (privacyItems != null) {
            this.items = privacyItems;
        }
    }

    /**
     * Get a text string from the resources and format it.
     */
    private static String formatString(int idResource, Object... params) {
        return Res.getString(idResource, params);
    }

    /**
     * Get a color from the resources.
     */
    private static int getColor(int color) {
        // 0 means no color and is returned as is rather than looked up as a resource.
        if (color == 0) {
            return color;
        }
        return Res.getColor(color);
    }

    /**
     * This method checks whether the user added a protocol of the operator.
     *
     * @return 0 if there are no items or an operator item exists, else the string resource of the error.
     */
    public final int checkOperatorPrivacy() {
        if (items.length == 0) {
            return 0;
        }

        for (PrivacyItem pi: items) {
            if (pi instanceof OperatorPrivacyItem) {
                return 0;
            }
        }

        return Res.string("m4399_login_error_no_operator_privacy");
    }

    public String getText() {
        return text;
    }

    public int getTextRes() {
        return textRes;
    }

    public PrivacyItem[] getItems() {
        return items;
    }

    /**
     * Generic privacy message item.
     */
    public static class PrivacyItem {
        protected final String text;
        protected final int color;

        /**
         * Create a protocol item.
         *
         * @param text  Privacy message
         * @param color Color for item text
         */
        public PrivacyItem(String text, int color) {
            this.text = text;
            this.color = color;
        }


        /**
         * Create a protocol item.
         *
         * @param text  Resource of the Privacy message
         * @param color Color resource of color for item text
         */
        public PrivacyItem(@StringRes int text, @ColorRes int color) {
            // Resolves the resources at construction, so the text and color are fixed from then
            // on.
            this.text = formatString(text);
            this.color = PrivacyMessage.getColor(color);
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }
    }

    public static class PrivacyLink extends PrivacyItem {
        protected final String url;

        /**
         * Create a link item to help the user view the privacy protocol.
         *
         * @param name  The text of link
         * @param color link color
         * @param url   Privacy url.
         */
        public PrivacyLink(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        /**
         * Create a link item to help the user view the privacy protocol.
         *
         * @param name  Resource of the link name
         * @param color Color id of link
         * @param url   Resource of privacy url.
         */
        public PrivacyLink(@StringRes int name, @ColorRes int color, @StringRes int url) {
            super(name, color);
            this.url = formatString(url);
        }

        public String getUrl() {
            return url;
        }

        @NonNull
        @Override
        public String toString() {
            return "Privacy{" +
                    "name='" + text + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * The privacy protocol for operator.
     */
    public static class OperatorPrivacyItem extends PrivacyLink {
        private final MNC operator;

        /**
         * Create operator item.
         *
         * @param color color resource
         */
        public OperatorPrivacyItem(@ColorRes int color) {
            // Name and url are supplied by the getters from the current operator.
            super("", PrivacyMessage.getColor(color), "");
            // The operator is captured when the item is created, not when it is shown.
            operator = MNC.current();
        }

        /**
         * The displayed name and url are derived from the operator each call; the empty strings
         * passed to super are not used by these getters.
         */
        @Override
        public String getText() {
            return formatString(Res.string("ct_account_fmt_link_privacy_span"),
                    formatString(operator.displayName()));
        }

        @Override
        public String getUrl() {
            return operator.privacyProtocol();
        }
    }
}
