/*
 * Shows the quit-game dialog. exit() ignores calls while the static show flag is set, fetches the
 * exit model once by POST, caches it, and then lets show() build a QuitDialog. That dialog's
 * button labels, title and layout come from the model, or from string resources when the model is
 * null. QuitDialog.initViews calls back into showEntry to add one view per list entry, each mapped
 * through ItemSpec to an icon, a background and a report event. The show flag is cleared in
 * QuitDialog.dismiss. shouldQuitGame is the IOperate entry and forwards to exit().
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ActionHelper;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.api.IOperate;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class QuitGame implements IOperate {

    private static final String API_EXITS_INDEX = "https://m.sdkapi.example/openapiv2/exit-index.html";

    // Per item type: {icon drawable, background drawable, report event id}
    private static final int[][] ItemSpec = new int[][]{
            new int[]{Res.drawable("m4399_ope_quit_dialog_item_forum"), Res.drawable("m4399_ope_shape_quit_dialog_item_forum"), 30},
            new int[]{Res.drawable("m4399_ope_quit_dialog_item_gift"), Res.drawable("m4399_ope_shape_quit_dialog_item_gift"), 32},
            new int[]{Res.drawable("m4399_ope_quit_dialog_item_coupon"), Res.drawable("m4399_ope_shape_quit_dialog_item_coupon"), 120},
            new int[]{Res.drawable("m4399_ope_quit_dialog_item_strategy"), Res.drawable("m4399_ope_shape_quit_dialog_item_strategy"), 31},
            new int[]{Res.drawable("m4399_ope_quit_dialog_item_activitys"), Res.drawable("m4399_ope_shape_quit_dialog_item_activitys"), 121}};

    /**
     * Stays null until a request returns data, so an empty result is fetched again on the next
     * exit() call.
     */
    private static ExitModel model;

    /**
     * Set before any request or dialog, so repeated taps while waiting for the network open only
     * one dialog.
     */
    static boolean show;

    public static void exit(final Activity activity, final OnQuitGameListener listener) {
        if (show) {
            return;
        }

        show = true;

        if (model == null) {
            ChainedMap body = SdkProvider.getInstance().getUidParams();
            // The request body is the uid params plus the current user's state.
            body.put("state", SdkProvider.getInstance().getUser().state);

            Request.post().api(API_EXITS_INDEX).body(body).execute(ExitModel.class, new AlListener<ExitModel>() {

                @Override
                public void onFinished(AlResult<ExitModel> result) {
                    // Cache data.
                    model = result.data();
                    // Passes result.data() directly. When it is null, show() falls back to
                    // resource strings and the empty layout.
                    new QuitGame().show(activity, listener, result.data());
                }
            });
        } else {
            // A cached model skips the network and shows at once.
            new QuitGame().show(activity, listener, model);
        }
    }

    /**
     * Builds and shows the dialog. The negative button quits through QuitClickListener, and the
     * positive button keeps the game running. Labels come from the names in the model's
     * left_button and right_button.
     */
    private void show(final Activity activity, final OnQuitGameListener listener, final ExitModel model) {
        // Empty when there is no model, when the server flag is set, or when the list has no
        // entries. For example, isEmpty 0 with two list items gives the full layout with two
        // entries.
        final boolean isEmpty = model == null || model.isEmpty || model.list.length() == 0;

        new QuitDialog(this, activity, new AbsDialog.Builder()
                .width(Res.dimen("m4399_dialog_width_304"))
                .negativeButton(
                        model == null ? Res.getString(Res.string("m4399_ope_quit_game"))
                                : model.leftButton.optString("name"),
                        new QuitClickListener(this, listener, model, activity))
                .positiveButton(
                        model == null ? Res.getString(Res.string("m4399_ope_quit_stay_at_game"))
                                : model.rightButton.optString("name"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventReporter.report(119);
                        dialog.dismiss();
                        // The listener is told false before any extra action is launched.
                        listener.onQuitGame(false);

                        // Only with a model, a right button whose func matches this literal is
                        // parsed as an action and launched from the activity.
                        if (model != null
                                && "4399game".equals(model.rightButton.optString("func"))) {
                            ActionHelper.ActionModel actionModel = new ActionHelper.ActionModel();
                            actionModel.parse(model.rightButton);
                            ActionHelper.launchAction(activity, actionModel);
                        }
                    }
                })
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .cancelable(true)
                .layout(
                        isEmpty ? Res.layout("m4399_ope_quit_dialog_empty")
                                : Res.layout("m4399_ope_quit_dialog")),
                model, isEmpty, listener, activity).show();
    }

    /**
     * Inflates one item view per list entry and adds them to the container in list order. It is
     * called from QuitDialog.initViews only for a non-empty model.
     */
    final void showEntry(final Activity context, LinearLayout container, ExitModel model) {
        for (int index = 0; index < model.list.length(); index++) {
            View view = AlContext.inflate(Res.layout("m4399_ope_quit_item"));
            final JSONObject item = model.list.optJSONObject(index);

            // A non-object entry ends the loop, so the entries after it are not added.
            if (item == null) {
                return;
            }

            // Server types start at 1, so type 3 selects ItemSpec row 2: the coupon icon, the
            // coupon background and report event 120.
            int type = item.optInt("type") - 1;
            // Final copy of type for the click listener. The listener reports that row's event id
            // and launches the item itself, parsed as an action.
            final int index2 = type;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventReporter.report(ItemSpec[index2][2]);
                    ActionHelper.ActionModel actionModel = new ActionHelper.ActionModel();
                    actionModel.parse(item);
                    ActionHelper.launchAction(context, actionModel);
                }
            });
            container.addView(view);
            TextView title = view.findViewById(Res.id("m4399_ope_id_tv_quit_ic"));
            title.setText(item.optString("title"));
            TextView desc = view.findViewById(Res.id("m4399_ope_id_tv_quit_content"));
            desc.setText(item.optString("desc"));
            ImageView image = view.findViewById(Res.id("m4399_ope_quit_item_iv"));
            image.setImageDrawable(Res.getDrawable(ItemSpec[type][0]));

            RelativeLayout imageBg = view.findViewById(Res.id("m4399_ope_quit_dialog_rl_bg"));
            imageBg.setBackgroundResource(ItemSpec[type][1]);

            // When this view is the container's only child, that is, the first entry added to an
            // empty container, its icon background drops its top margin.
            if (container.getChildCount() == 1) {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) imageBg.getLayoutParams();
                param.topMargin = 0;
                imageBg.setLayoutParams(param);
            }
        }
    }

    @Keep
    @Override
    public void shouldQuitGame(Activity activity, OnQuitGameListener onQuitGameListener) {
        // Forwards to the static exit(), so every instance shares the reentry guard and the cached
        // model.
        QuitGame.exit(activity, onQuitGameListener);
    }

    /**
     * Response model passed as ExitModel.class to the request. The network layer checks it with
     * isSuccess and fills it with parse.
     */
    static class ExitModel implements ResponseModel {
        String title;
        String emptyTitle;
        boolean isEmpty;
        JSONArray list;
        JSONObject leftButton;
        JSONObject rightButton;

        private ExitModel() {
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Accepts a response only when code equals 200 and result is not empty.
            return new JSONLint().same(200, "code").notEmpty("result").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            emptyTitle = json.optString("empty_title");
            // A missing isEmpty counts as 1, so the dialog uses the empty layout unless the server
            // sends 0.
            isEmpty = json.optInt("isEmpty", 1) == 1;
            list = json.optJSONArray("list");
            leftButton = json.optJSONObject("left_button");
            rightButton = json.optJSONObject("right_button");
        }
    }
}
