/*
 * Holds extra user-agent text together with where it goes, HEAD or TAIL; the single-argument
 * constructor chooses TAIL.
 */
package cn.m4399.operate.support.network;

public class UserAgent {
    public static final int HEAD = 0;
    public static final int TAIL = 1;

    final int position;
    final String text;

    public UserAgent(final int position, final String text) {
        this.position = position;
        this.text = text;
    }

    public UserAgent(final String text) {
        this(TAIL, text);
    }
}
