/*
 * Plain holder for a user's uid, state and level, all as strings.
 */
package cn.m4399.operate.dll;

public class DLLUser {
    public String uid;
    public String state;
    public String level;
}
