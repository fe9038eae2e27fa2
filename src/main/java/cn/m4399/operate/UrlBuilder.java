/*
 * Builds a dash-separated string that starts with "sdk" plus a formatted resource string holding
 * the game key and the configured name, then grows by plain segments and bracketed key=value
 * groups.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;

import java.util.Map;

public class UrlBuilder {

    StringBuilder builder;

    public UrlBuilder() {
        builder = new StringBuilder("sdk").append(Res.getString(
                Res.string("m4399_ope_action_game_key_name"),
                OperateCenter.getInstance().getConfig().getGameKey(),
                SdkProvider.getInstance().getConfig().basic.name
        ));
    }

    public UrlBuilder appendParams(String k, Map<String, String> map) {
        // Writes -k[a=1&b=2] for a map {a=1, b=2}, in the map's iteration order; an empty map
        // gives -k[]. Keys and values are appended as they are, with no encoding.
        builder.append("-").append(k).append("[");
        // key=value&key=value&...&key=value
        boolean isFirst = true;
        for (Map.Entry<String, String> it : map.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append("&");
            }
            builder.append(it.getKey()).append("=").append(it.getValue());
        }
        builder.append("]");

        return this;
    }

    public UrlBuilder appendSegment(String s) {
        builder.append("-").append(s);

        return this;
    }

    /**
     * Single-pair form: appendParam("p", "k", "v") adds -p[k=v].
     */
    public UrlBuilder appendParam(String p, String k, String v) {
        builder.append("-")
                .append(p)
                .append("[")
                .append(k)
                .append("=")
                .append(v)
                .append("]");

        return this;
    }

    public String build() {
        return builder.toString();
    }
}
