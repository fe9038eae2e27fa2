/*
 * Fetches and closes account notices over HTTP and turns the notice reply into a small object
 * tree. fetchNotices posts the user's uid parameters plus the user state and hands the reply to
 * NoticeResponse. NoticeResponse first checks success, storing any "connects" object as a side
 * effect, and then parse builds a config, with its nested frequency, and a list of items. Each
 * NoticeItem appends its id to the enclosing response's ids list while loading, so ids and items
 * fill in step. closeNotice later posts those ids back on its own thread and ignores the reply.
 */
package cn.m4399.operate.account.notice;

import android.support.annotation.NonNull;

import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NoticeApi {
    private static final String NOTICE_LIST_URL = "https://m.sdkapi.example/openapiv2/complaint-noticeList.html";
    private static final String CLOSE_NOTICE_URL = "https://m.sdkapi.example/openapiv2/complaint-closeNoticeList.html";

    /**
     * The same uid parameters and user state as closeNotice; the outcome reaches the listener as
     * an AlResult carrying a NoticeResponse.
     */
    static void fetchNotices(AlListener<NoticeResponse> listener) {
        ChainedMap params = SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        Request.post().api(NOTICE_LIST_URL).body(params).execute(NoticeResponse.class, listener);
    }

    /**
     * Runs on a new thread so the dialog dismiss callback that calls it does not block on the
     * network; with no listener, failures are never reported back.
     */
    static void closeNotice(final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChainedMap params = SdkProvider.getInstance().getUidParams();
                params.put("state", SdkProvider.getInstance().getUser().state);
                // The id argument arrives as a List.toString form, so "[12, 34]" is sent as "12,
                // 34", a comma-and-space separated list.
                params.put("nid", id.replace("[", "").replace("]", ""));
                Request.post().api(CLOSE_NOTICE_URL).body(params).execute();
            }
        }).start();
    }

    static class NoticeResponse implements ResponseModel {

        NoticeConfig config;
        List<NoticeItem> items;
        /**
         * Filled as a side effect of NoticeItem.load, one entry per loaded item in list order; it
         * backs closeNotice.
         */
        ArrayList<String> ids = new ArrayList<>();

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // The "connects" object is persisted whenever present, even if the reply is then
            // judged a failure.
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                SdkPreference.set(CouponManager.getInstance().getConnectsKey(), String.valueOf(connects));
            }
            // Success needs both code 200 and a "result" field that is present and not JSON null.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // config is always created, so it is non-null after parse, but its frequency stays
            // null when the "config" object is missing.
            this.config = new NoticeConfig();
            JSONObject configJson = json.optJSONObject("config");
            config.load(configJson);
            JSONArray itemJsonList = json.optJSONArray("list");
            this.items = new ArrayList<>();
            if (itemJsonList != null) {
                for (int i = 0; i < itemJsonList.length(); i++) {
                    NoticeItem item = new NoticeItem();
                    try {
                        // If get throws, the item keeps null fields and is still added to the
                        // list.
                        item.load((JSONObject) itemJsonList.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    this.items.add(item);
                }
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Dereferences config and items directly, so this only works after parse has run.
            return "{" +
                    "\"config\" : " + config.toString() +
                    ", \"list\" : " + items.toString() +
                    ", \"ids\" : " + "\"" + ids.toString() + "\"" +
                    "} ";
        }


        class NoticeConfig {

            boolean darkMode;
            NoticeFrequency frequency;

            /**
             * A null json leaves darkMode false and frequency null.
             */
            public void load(JSONObject json) {
                if (null != json) {
                    this.darkMode = json.optBoolean("dark_mode");
                    this.frequency = new NoticeFrequency();
                    frequency.load(json.optJSONObject("frequency"));
                }
            }

            @NonNull
            @Override
            public String toString() {
                return "{" +
                        "\"darkMode\" : " + darkMode +
                        ", \"frequency\" : " + frequency +
                        "} ";
            }

            class NoticeFrequency {
                /**
                 * NoticeManager treats 2 as "close on the server" and any other value as "suppress
                 * locally until expire".
                 */
                int switched;
                String text;
                long expire;

                public void load(JSONObject json) {
                    if (null != json) {
                        // Missing keys give 0, "" and 0.
                        this.switched = json.optInt("switch");
                        this.text = json.optString("text", "");
                        this.expire = json.optLong("expire");
                    }
                }

                @NonNull
                @Override
                public String toString() {
                    return "{" +
                            "\"switched\" : " + switched +
                            ", \"text\" : " + "\"" + text + "\"" +
                            ", \"expire\" : " + expire +
                            "} ";
                }
            }
        }

        /**
         * Non-static so that load can append to the outer response's ids list.
         */
        class NoticeItem {
            String id;
            String title;
            String subTitle;
            String content;
            JSONObject enter;
            NoticeBanner banner;

            public void load(JSONObject json) {
                this.id = json.optString("id");
                // optString yields "" for a missing id, so ids can hold empty strings.
                ids.add(id);
                this.title = json.optString("title");
                this.subTitle = json.optString("sub_title");
                this.content = json.optString("content");
                this.enter = json.optJSONObject("enter");
                // banner always exists after load, even with no banner array, so toString can call
                // it.
                this.banner = new NoticeBanner();
                try {
                    JSONArray jsonArray;
                    // Only the first banner is read; an empty array makes get(0) throw, which is
                    // logged, leaving url null.
                    if ((jsonArray = json.optJSONArray("banner")) != null) {
                        banner.load((JSONObject) jsonArray.get(0));
                    }
                } catch (Throwable e) {
                    AlLog.e(e, " exception: %s", e.getMessage());
                }
            }

            @NonNull
            @Override
            public String toString() {
                return "{" +
                        "\"id\" : " + "\"" + id + "\"" +
                        ", \"title\" : " + "\"" + title + "\"" +
                        ", \"sub_title\" : " + "\"" + subTitle + "\"" +
                        ", \"content\" : " + "\"" + content + "\"" +
                        ", \"banner\" : " + banner.toString() +
                        "} ";
            }

            class NoticeBanner {
                String url;

                public void load(JSONObject json) {
                    // A missing url becomes "" rather than null.
                    this.url = json.optString("url", "");
                }

                @NonNull
                @Override
                public String toString() {
                    return "{" +
                            "\"url\" : " + "\"" + url + "\"" +
                            "} ";
                }
            }
        }
    }
}
