package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * The user object.
 */
public final class User implements Serializable {
    /**
     * All fields are final, so a User never changes after construction.
     */
    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private final String phone;
    private final boolean idCheckedReal;
    private final int idCardState;
    private final boolean idCardEditable;

    /**
     * Builds a user with empty strings, false flags and id card state 0, so getters never return
     * null for this instance.
     */
    public User() {
        uid = "";
        name = "";
        nick = "";
        state = "";
        phone = "";
        idCheckedReal = false;
        idCardState = 0;
        idCardEditable = false;
    }

    /**
     * Values are stored as given; null arguments are kept as null.
     */
    public User(
            String uid, String name, String nick, String state, String phone,
            boolean idCheckedReal, int idCardState, boolean idCardEditable
    ) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.phone = phone;
        this.idCheckedReal = idCheckedReal;
        this.idCardState = idCardState;
        this.idCardEditable = idCardEditable;
    }

    /**
     * @return The user id.
     */
    public String getUid() {
        return uid;
    }

    /**
     * @return The user name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The user nickname.
     */
    public String getNick() {
        return nick;
    }

    /**
     * @return The user state.
     */
    public String getState() {
        return state;
    }

    /**
     * @return The user's phone number. It maybe empty.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @return The user's id card state.
     */
    public int getIdCardState() {
        return idCardState;
    }

    /**
     * @return Whether the user has real-name or not.
     */
    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    /**
     * @return Whether can edit ID card or not.
     */
    public boolean isIdCardEditable() {
        return idCardEditable;
    }

    @Override
    @NonNull
    public String toString() {
        // Phone and the id card fields are left out of the text.
        return "User: [" + getUid() + "," + name + ", " + nick + ", " + state + "]";
    }
}
