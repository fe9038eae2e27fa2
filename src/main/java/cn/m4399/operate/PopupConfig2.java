/*
 * Parses a server reply holding a token, timing values, verification state and several groups of
 * popups into public fields. pop_config entries fill one field per type 1 to 7, countdown entries
 * of type 2 become announcements keyed by moment, an offline entry of type 1 becomes offlinePopup,
 * and other_popups entries become type-specific objects keyed by id. The first three pop_config
 * popups are then merged into otherPopups. An offline entry of another type, or a non-object
 * other_popups entry, stops parse early, leaving otherPopups null or partly filled and skipping
 * the merge.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.fv.FaceVerifyPopup;
import cn.m4399.operate.fv.NarrativeConfig;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupConfig2 implements ResponseModel {

    // Data: info.
    public String token;
    public int interval;
    public int timeRemaining = 0;

    // Both verify_status and idcard_status are 1.
    public boolean verified;

    // The announcement from the "offline" entry.
    public Announcement2 offlinePopup;

    // The popups from "pop_config", by type.
    public Announcement2 type1Popup;
    public Announcement3 type2Popup;
    public UiConfig type3Popup;
    public UiConfig type4Popup;
    public Popup type5Popup;
    public FaceVerifyPopup type6Popup;
    public FaceVerifyInfo type7Popup;

    // Popups opened on a countdown.
    public CountdownConfig countdown;

    // The popups from "other_popups", keyed by id.
    public Map<String, Object> otherPopups;

    /**
     * Holds the countdown announcements: moments keeps each moment in reply order, duplicates
     * included, while popupsByMoment keeps only the last popup given for a moment.
     */
    public static class CountdownConfig {
        // 倒计时开启的 游戏公告弹窗，key：时刻，value: 弹窗
        public SparseArray<Announcement3> popupsByMoment = new SparseArray<>();
        public List<Integer> moments = new ArrayList<>();

        private void parseCountdown(JSONArray arr) {
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject countdown = arr.optJSONObject(i);
                // Entries that are not objects, or whose type is not 2, are skipped.
                if (countdown != null && countdown.optInt("type") == 2) {
                    // An entry without moment is stored under -1.
                    int moment = countdown.optInt("moment", -1);
                    Announcement3 popup3 = new Announcement3();
                    popup3.parse(countdown);
                    moments.add(moment);
                    popupsByMoment.put(moment, popup3);
                }
            }
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Only the HTTP code decides success; the body is not checked here.
        return 200 == code;
    }

    @Override
    public void parse(JSONObject json) {
        token = json.optString("token");
        interval = json.optInt("interval");
        // time_remaining is read as an int and is 0 when absent, like interval.
        timeRemaining = json.optInt("time_remaining");

        verified = json.optInt("verify_status", 0) == 1 &&
                json.optInt("idcard_status", 0) == 1;

        JSONArray popups = json.optJSONArray("pop_config");
        if (null != popups && popups.length() > 0) {
            int count = popups.length();
            // Entries are matched by type; a later entry of the same type replaces the field set
            // by an earlier one, and unknown types or non-object entries are skipped.
            for (int i = 0; i < count; i++) {
                final JSONObject obj = popups.optJSONObject(i);
                if (null != obj) {
                    final int type = obj.optInt("type");
                    if (type == 1) {
                        type1Popup = new Announcement2();
                        type1Popup.parse(obj);
                    } else if (type == 2) {
                        type2Popup = new Announcement3();
                        type2Popup.parse(obj);
                    } else if (type == 3) {
                        type3Popup = new UiConfig();
                        type3Popup.parse(obj);
                    } else if (type == 4) {
                        type4Popup = new UiConfig();
                        type4Popup.parse(obj);
                    } else if (type == 5) {
                        type5Popup = new Popup();
                        type5Popup.parse(obj);
                    } else if (type == 6) {
                        type6Popup = new FaceVerifyPopup();
                        type6Popup.parse(obj);
                    } else if (type == 7) {
                        type7Popup = new FaceVerifyInfo();
                        type7Popup.parse(obj);
                    }
                }
            }
        }


        // 倒计时公告处理
        JSONArray jsonArray = json.optJSONArray("countdown");
        // countdown stays null when the array is absent or empty.
        if (jsonArray != null && jsonArray.length() > 0) {
            countdown = new CountdownConfig();
            countdown.parseCountdown(jsonArray);
        }

        JSONObject offline = json.optJSONObject("offline");
        if (offline != null) {
            // Only a type-1 offline entry is kept; any other type returns here, before otherPopups
            // is created, so it stays null.
            if (offline.optInt("type") == 1) {
                offlinePopup = new Announcement2();
                offlinePopup.parse(offline);
            } else {
                return;
            }
        }

        JSONObject anncsInfo = json.optJSONObject("other_popups");
        // Created on this path even when other_popups is absent, so callers then get an empty map.
        otherPopups = new HashMap<>();
        if (anncsInfo != null) {
            Iterator<String> iter = anncsInfo.keys();
            while (iter.hasNext()) {
                String id = iter.next();

                JSONObject obj = anncsInfo.optJSONObject(id);
                // An entry that is not an object ends the parsing.
                if (obj == null) {
                    // Entries read before this one stay in the map, but the pop_config merge below
                    // is skipped.
                    return;
                }
                final int type = obj.optInt("type");
                // Values differ in class by type: type 1 uses Announcement with parseJson, 5 uses
                // Announcement2, 3 and 4 both use UiConfig, 6 and 7 use the face-verify models and
                // 8 uses NarrativeConfig; other types are not stored.
                if (type == 1) {
                    // 添加普通公告
                    Announcement announcement = new Announcement();
                    announcement.parseJson(obj);
                    otherPopups.put(id, announcement);
                } else if (type == 2) {
                    Announcement3 ann3 = new Announcement3();
                    ann3.parse(obj);
                    otherPopups.put(id, ann3);
                } else if (type == 3) {
                    UiConfig uiConfig = new UiConfig();
                    uiConfig.parse(obj);
                    otherPopups.put(id, uiConfig);
                } else if (type == 4) {
                    UiConfig pageInfo = new UiConfig();
                    pageInfo.parse(obj);
                    otherPopups.put(id, pageInfo);
                } else if (type == 5) {
                    Announcement2 newAnnoucement = new Announcement2();
                    newAnnoucement.parse(obj);
                    otherPopups.put(id, newAnnoucement);
                } else if (type == 6) {
                    FaceVerifyPopup config = new FaceVerifyPopup();
                    config.parse(obj);
                    otherPopups.put(id, config);
                } else if (type == 7) {
                    FaceVerifyInfo config = new FaceVerifyInfo();
                    config.parse(obj);
                    otherPopups.put(id, config);
                } else if (type == 8) {
                    NarrativeConfig config = new NarrativeConfig();
                    config.parse(obj);
                    otherPopups.put(id, config);
                }
            }
        }
        // Add the first three pop_config popups to otherPopups by their id, unless already there.
        if (type1Popup != null && !TextUtils.isEmpty(type1Popup.id)
                && !otherPopups.containsKey(type1Popup.id)) {
            // An other_popups entry wins on an id clash: if both use id a, the map keeps the
            // other_popups object and type1Popup is not added.
            otherPopups.put(type1Popup.id, type1Popup);
        }
        if (type2Popup != null && !TextUtils.isEmpty(type2Popup.id)
                && !otherPopups.containsKey(type2Popup.id)) {
            otherPopups.put(type2Popup.id, type2Popup);
        }
        if (type3Popup != null && !TextUtils.isEmpty(type3Popup.id)
                && !otherPopups.containsKey(type3Popup.id)) {
            otherPopups.put(type3Popup.id, type3Popup);
        }
    }
}
