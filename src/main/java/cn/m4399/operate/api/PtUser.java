/*
 * Immutable platform user; the no-argument constructor gives empty strings, not nulls.
 */
package cn.m4399.operate.api;

public class PtUser {
    public final String ptUid;
    public final String sFace;
    public final String nick;

    public PtUser() {
        this("", "", "");
    }

    /**
     * Parameter order is ptUid, nick, sFace.
     */
    public PtUser(String ptUid, String nick, String sFace) {
        this.ptUid = ptUid;
        this.sFace = sFace;
        this.nick = nick;
    }
}
