/*
 * Mutable result holder for friend queries: count and more describe the page, and four lists hold
 * follows, followers, blacklisted users and search hits. The constructor creates all four lists
 * empty, so readers can loop over any of them without a null check even when a query fills only
 * one.
 */
package cn.m4399.operate.api;

import java.util.ArrayList;
import java.util.List;

public class FriendshipModel {
    public int count;
    public boolean more;

    public List<Follow> follows;
    public List<Follower> followers;
    public List<PtUser> blackLists;
    public List<Search> searchList;

    public FriendshipModel() {
        follows = new ArrayList<>();
        followers = new ArrayList<>();
        blackLists = new ArrayList<>();
        searchList = new ArrayList<>();
    }

    public static class Follow extends PtUser {
        public boolean isFriend;
        public String dateline;
        public String facetime;

        /**
         * isFriend arrives as a boxed Boolean and is unboxed into the field, so passing null
         * throws NullPointerException.
         */
        public Follow(String ptUid, Boolean isFriend, String dateline, String facetime, String nick, String sFace) {
            super(ptUid, nick, sFace);
            this.isFriend = isFriend;
            this.dateline = dateline;
            this.facetime = facetime;
        }
    }

    public static class Follower extends PtUser {
        public boolean isFriend;
        public String facetime;

        /**
         * Same unboxing rule: a null isFriend throws.
         */
        public Follower(String ptUid, String facetime, String nick, String sFace, Boolean isFriend) {
            super(ptUid, nick, sFace);
            this.facetime = facetime;
            this.isFriend = isFriend;
        }
    }

    public static class Search extends PtUser {
        public int rela;

        public Search(String ptUid, String nick, String sFace, int rela) {
            super(ptUid, nick, sFace);
            this.rela = rela;
        }
    }
}
