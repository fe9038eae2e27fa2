/*
 * Response model for a friend list: a reply counts only with HTTP 200 and a non-null JSON body,
 * and parse keeps the data array and the count.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.FriendshipModel;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListModel extends FriendshipModel implements ResponseModel {
    JSONArray dataArray;
    int total = 0;

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return (200 == code && null != json);
    }

    @Override
    public void parse(JSONObject json) {
        dataArray = null;
        dataArray = json.optJSONArray("data");
        total = 0;
        // A missing count gives 0; a missing data array gives null.
        total = json.optInt("count");
    }
}
