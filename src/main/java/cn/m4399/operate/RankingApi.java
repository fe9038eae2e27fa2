/*
 * Sends the chart requests (chart list, a page of a chart, the entries around a role, a score
 * update) through one generic post helper. Each public method builds its own params and a small
 * Result adapter that picks the value out of the parsed model; post adds the game and account
 * fields, signs the body, executes the request and reports to the OpeDataListener once, with the
 * adapted value or with the caller's default on failure.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.OpeDataListener;
import cn.m4399.operate.service.chart.RoleListModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chart requests. Each posts signed params, like the achievement requests on the same host; a
 * result is reported with code 0 for the server's 200, and a failure gets the same empty default
 * as ChartManager's checks.
 */
public class RankingApi {
    private static final String BASE_URL = "https://archive.4399api.com/ranking/";

    public void fetchCharts(final OpeDataListener<List<ChartDescriptor>> callback) {
        // The list request has no params of its own, only the account fields that post adds.
        post("list", new ChainedMap<String, Object>(), ChartResponse2.class, callback,
                new Result<ChartResponse2, List<ChartDescriptor>>() {
                    @Override
                    public List<ChartDescriptor> of(ChartResponse2 model) {
                        return model.charts;
                    }
                }, new ArrayList<ChartDescriptor>());
    }

    public void fetchRange(String chartId, int order, int pageNo, int pageSize,
                           final OpeDataListener<List<ChartItem>> callback) {
        ChainedMap<String, Object> params = new ChainedMap<String, Object>()
                .chain("ranking_id", chartId)
                .chain("order", order)
                .chain("page", pageNo)
                .chain("page_size", pageSize);
        post("range", params, ChartResponse.class, callback,
                new Result<ChartResponse, List<ChartItem>>() {
                    @Override
                    public List<ChartItem> of(ChartResponse model) {
                        return model.items;
                    }
                }, new ArrayList<ChartItem>());
    }

    public void fetchAround(String chartId, int order, String roleId, int center, int range,
                            final OpeDataListener<List<ChartItem>> callback) {
        ChainedMap<String, Object> params = new ChainedMap<String, Object>()
                .chain("ranking_id", chartId)
                .chain("order", order)
                .chain("role_id", roleId)
                .chain("center", center)
                .chain("range", range);
        // RoleListModel is itself the list of items, so the adapter hands the parsed model on as
        // it is.
        post("around", params, RoleListModel.class, callback,
                new Result<RoleListModel, List<ChartItem>>() {
                    @Override
                    public List<ChartItem> of(RoleListModel model) {
                        return model;
                    }
                }, new ArrayList<ChartItem>());
    }

    public void updateScore(String chartId, int order, String roleId, String roleName, String server,
                            float score, final OpeDataListener<Boolean> callback) {
        ChainedMap<String, Object> params = new ChainedMap<String, Object>()
                .chain("ranking_id", chartId)
                .chain("order", order)
                .chain("role_id", roleId)
                .chain("role_name", roleName)
                .chain("server", server)
                .chain("score", String.valueOf(score));
        post("update", params, JSONModel.class, callback,
                new Result<JSONModel, Boolean>() {
                    @Override
                    public Boolean of(JSONModel model) {
                        // True only when the body's own code is 200; a failed request reports the
                        // default false instead.
                        return model.json().optInt("code") == 200;
                    }
                }, false);
    }

    /**
     * Adapts a parsed response model M to the value T handed to the callback, which lets post stay
     * the same for every chart request.
     */
    private interface Result<M, T> {
        T of(M model);
    }

    private <M extends ResponseModel, T> void post(String path, ChainedMap<String, Object> params,
                                                   Class<M> model, final OpeDataListener<T> callback,
                                                   final Result<M, T> result, final T def) {
        // Account fields are put after the caller's params, so a param with the same key, such as
        // version, is replaced by them.
        try {
            // The same account fields as the achievement requests.
            JSONObject data = params.jsonfy().put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                    .put("cert_hash", App.signCertSha256())
                    .put("version", App.versionName())
                    .put("uid", OperateCenter.getInstance().getCurrentAccount().getUid())
                    .put("state", OperateCenter.getInstance().getCurrentAccount().getState());

            // The whole JSON text is signed in one piece, which is why every field is added before
            // this call.
            Request.post()
                    .api(BASE_URL + path)
                    .body(SdkSession.INSTANCE.buildSignedParams(data.toString()))
                    .execute(model, new AlListener<M>() {
                        @Override
                        public void onFinished(AlResult<M> rsp) {
                            if (rsp.success()) {
                                // A success with code 200 is reported as 0; any other success code
                                // is passed on as it is, together with the adapted value.
                                callback.onFinished(rsp.code() == 200 ? 0 : rsp.code(), rsp.message(), result.of(rsp.data()));
                            } else {
                                // On failure the adapter is not called and the caller's default
                                // goes out with the failure code and message.
                                callback.onFinished(rsp.code(), rsp.message(), def);
                            }
                        }
                    });
        } catch (GeneralSecurityException e) {
            // Signing and JSON errors both end with code 3 and the decode-error text, so the
            // callback still fires once even when no request is sent.
            callback.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), def);
        } catch (JSONException e) {
            callback.onFinished(3, Res.getString(Res.string("m4399_ope_game_service_error_decode")), def);
        }
    }
}
