/*
 * Turns the channel answer into PayChannel objects, one per key of the body whose value is a JSON
 * object, for PayConfig.setChannels to take over.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Pay channels of the game (ac=payconfig): one object per channel, keyed by the channel id.
 */
public class PayConfigModel implements ResponseModel {
    final List<PayChannel> channels = new ArrayList<>();

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        return new JSONLint()
                .same(200, "code")
                .notEmpty("result")
                .on(json);
    }

    @Override
    public void parse(JSONObject json) {
        Iterator<String> ids = json.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject channel = json.optJSONObject(id);
            // Keys whose value is not an object are skipped; the list order follows key iteration,
            // and parse appends to whatever the list already holds.
            if (channel != null) {
                channels.add(new PayChannel(id, channel));
            }
        }
    }
}
