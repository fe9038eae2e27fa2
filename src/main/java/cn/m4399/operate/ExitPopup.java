/*
 * Shows a one-button confirm dialog when a server reply asks for it. showExitPopup returns
 * silently unless the code equals CODE_EXIT_POPUP, a result object exists and its type is 3. The
 * dialog text comes from config content, and the button label comes from the first button's name.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

public class ExitPopup {
    private static final int CODE_EXIT_POPUP = 10225;

    public static void showExitPopup(JSONObject presp) {
        if (presp.optInt("code") != CODE_EXIT_POPUP) {
            return;
        }

        JSONObject resultObj = presp.optJSONObject("result");
        if (resultObj == null) {
            return;
        }

        if (resultObj.optInt("type") != 3) {
            return;
        }

        final JSONObject config = resultObj.optJSONObject("config");
        // Reads only the first button, and expects config and its buttons array to be present;
        // an empty array shows no popup.
        final JSONObject button = config.optJSONArray("buttons").optJSONObject(0);
        if (button == null) {
            return;
        }

        new ConfirmDialog(
                SdkProvider.getInstance().getActivity(),
                new AbsDialog.Builder().positiveButton(button.optString("name"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a func of exit_popup closes the dialog and logs out; any other func
                        // does nothing in this handler.
                        if (button.optString("func").equals("exit_popup")) {
                            dialog.dismiss();
                            // Logout is skipped when no valid user is signed in.
                            if (SdkProvider.getInstance().isUserValid()) {
                                OperateCenter.getInstance().logout();
                            }
                        }
                    }
                }),
                config.optString("content")
        ).show();
    }
}
