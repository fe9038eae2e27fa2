/*
 * Sends a one-way GET to the click endpoint. It carries the current user's uid parameters, a fixed
 * event id, and a localized label saying whether the app was in the foreground or the background.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * 防沉迷事件上报
 */
class AntiReporter {
    private static final String reportUrl = "https://click.game-platform.example/c.jpg";

    /**
     * 上报防沉迷弹窗事件
     */
    static void reportClick() {
        Map<String, String> params = SdkProvider.getInstance().getUidParams();
        params.put("event_id", String.valueOf(253));
        // 前后台状态
        int resource = App.isForegroundCheck() ? Res.string("m4399_ope_anti_report_foreground") :
                Res.string("m4399_ope_anti_report_background");
        // The parameter value is the resolved string text, not its resource id.
        params.put("pop_type", Res.getString(resource));

        Request.get().api(reportUrl).params(params).commit();
    }

}
