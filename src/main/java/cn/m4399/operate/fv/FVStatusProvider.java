/*
 * Requests the current face-verification status for a key and type, and turns a successful
 * response into a FaceVerifyInfo for the listener. A failed request instead shows a warning whose
 * only button force-quits the game, and the listener is not called. The Key enum maps each status
 * name to the numeric type and localized title that FaceVerifyInfo and FVBaseDialog compare
 * against.
 */
package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

/**
 * Controller for face verify statuses.
 */
public class FVStatusProvider {

    private static final String FACE_DETECT_URL = "https://m.sdk-api.example/openapiv2/faceDetect-index.html";

    /**
     * The key must be one of the Key constant names, because Key.valueOf throws
     * IllegalArgumentException otherwise. The dialog may be null; when present, it is dismissed
     * once the response is handled, on success or failure.
     */
    public static void requestStatus(final DialogInterface dialog, final String key, String type,
                                     final AlListener<FaceVerifyInfo> listener) {
        // Adds the user state, key and type to the map returned by getUidParams, which must be a
        // ChainedMap for the cast to succeed.
        final ChainedMap params = (ChainedMap) SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", key);
        params.put("type", type);

        Request.post()
                .api(FACE_DETECT_URL)
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // The info starts from the key's defaults, so fields missing from the
                        // response keep the constructor's status and default primary button; parse
                        // can still replace the status through the icon field.
                        FaceVerifyInfo info = new FaceVerifyInfo(Key.valueOf(key).type(), Key.valueOf(key).title());
                        if (result.success()) {
                            info.parse(result.data().json());
                            listener.onFinished(new AlResult<FaceVerifyInfo>(AlResult.OK, info));
                        } else {
                            // The warning is built on SdkProvider's current activity, not on the
                            // dismissed dialog.
                            ConfirmDialog warningDialog = new ConfirmDialog(SdkProvider.getInstance().getActivity(),
                                    new AbsDialog.Builder().title(Res.string("m4399_ope_warning"))
                                            .positiveButton(Res.string("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    App.forceQuit(SdkProvider.getInstance().getActivity());
                                                }
                                            }),
                                    Res.string("m4399_ope_anti_error"));
                            warningDialog.show();
                        }
                        if (null != dialog) dialog.dismiss();
                    }
                });
    }

    /**
     * The type() values 0 to 3 are what FaceVerifyInfo.status holds after construction or icon
     * parsing; key repeats the constant's name.
     */
    public enum Key {
        maintain("maintain") {
            @Override
            public int type() {
                return 0;
            }

            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_maintain"));
            }
        },
        success("success") {
            @Override
            public int type() {
                return 1;
            }

            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_success"));
            }
        },
        fail("fail") {
            @Override
            public int type() {
                return 2;
            }

            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_fail"));
            }
        },
        limit("limit") {
            @Override
            public int type() {
                return 3;
            }

            @Override
            public String title() {
                return Res.getString(Res.string("m4399_ope_fv_status_limit"));
            }
        };

        final String key;

        Key(String key) {
            this.key = key;
        }

        public abstract int type();

        public abstract String title();
    }

    /**
     * Each constant carries its own name as a lowercase string in type.
     */
    public enum Type {

        login("login"),
        play("play"),
        pay("pay"),
        setting("setting");

        public final String type;

        Type(String type) {
            this.type = type;
        }
    }
}
