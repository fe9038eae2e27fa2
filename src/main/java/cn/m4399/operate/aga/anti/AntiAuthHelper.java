/*
 * Fetches real-name dialog configuration from a label endpoint and shows the matching dialog.
 * requestAuthLabel posts the user's uid parameters with a config key; only HTTP 200 reaches the
 * caller, and any other code shows a toast of the message. showAuthWithFallback shows a
 * ManualCheckDialog in place of the AgaDialog when the returned type is 4, and otherwise shows an
 * AntiAuthDialog on top of it. Both paths register an SdkProvider login listener that closes the
 * dialogs when it fires, and clear that listener when the dialog is dismissed. verifyAndDismiss
 * runs a quick login and closes the given dialog only on success.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.AgeTipModel;
import cn.m4399.operate.UiConfig;
import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

public class AntiAuthHelper {
    /**
     * 游客实名认证入口。
     *
     * @param owner 上下文 窗口
     */
    public static void showGuestAuth(final Activity owner) {
        // 先请求配置，若配置成功，再显示弹窗。
        requestAuthLabel(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // A 200 response that still reports failure shows nothing and gives no message.
                if (!result.success()) {
                    return;
                }

                UiConfig config = new UiConfig();
                config.parse(result.data().json());

                // No callback and no account listener are set, so the normal switch-account config
                // is used and taps on the account row do nothing.
                final AntiAuthDialog authDlg = new AntiAuthDialog(owner, config);
                authDlg.setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        authDlg.dismiss();
                    }
                }).show();
            }
        });

    }

    public static void showAuthWithFallback(final Activity owner, final AgaDialog dialog,
                                            final AlListener<Void> callback) {
        requestAuthLabel(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (!result.success()) {
                    return;
                }

                // optInt returns 0 when "type" is missing, so responses without it take the
                // standard path.
                if (result.data().json().optInt("type") == 4) {
                    // Closes the `AgaDialog` before showing `ManualCheckDialog`.
                    dialog.dismiss();
                    // The AgaDialog is passed on so that cancelling the manual dialog can show it
                    // again.
                    showSmrzDialog(owner, dialog, result, callback);
                } else {
                    showStandardAuth(owner, dialog, result, callback);
                }
            }
        });
    }

    private static void showSmrzDialog(final Activity owner, final AgaDialog dialog,
                                       AlResult<JSONModel> result, final AlListener<Void> callback) {
        UiConfig pageInfo = new UiConfig();
        pageInfo.parse(result.data().json());

        final ManualCheckDialog dialogRef = new ManualCheckDialog(owner, pageInfo);
        dialogRef.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() rather than dismiss() runs the cancel listener below, which brings the
                // AgaDialog back; a dismiss from the login listener does not bring it back.
                dialogRef.cancel();
            }
        }).setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyAndDismiss(owner, dialogRef, callback);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    // Errors from show(), such as a window whose activity is gone, are printed and
                    // otherwise ignored.
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Auto dismiss `ManualCheckDialog` when realname has done
        SdkProvider.getInstance().setLoginListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                dialogRef.dismiss();
            }
        });
        dialogRef.show();

        // Reset the realname listener on dismiss
        dialogRef.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SdkProvider.getInstance().setLoginListener(null);
            }
        });
    }

    private static void showStandardAuth(final Activity owner, final AgaDialog dialog,
                                         AlResult<JSONModel> result,
                                         final AlListener<Void> callback) {
        UiConfig config = new UiConfig();
        config.parse(result.data().json());

        // Shown on top of the AgaDialog, which stays open. Both the check callback and the login
        // listener close both dialogs.
        final AntiAuthDialog dialogRef = new AntiAuthDialog(owner, config);
        dialogRef.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogRef.dismiss();
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyAndDismiss(owner, dialogRef, callback);
            }
        }).setCallback(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                dialogRef.dismiss();
                dialog.dismiss();
            }
        });

        SdkProvider.getInstance().setLoginListener(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                dialogRef.dismiss();
                dialog.dismiss();
            }
        });
        dialogRef.show();

        dialogRef.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SdkProvider.getInstance().setLoginListener(null);
            }
        });
    }

    private static void requestAuthLabel(final AlListener<JSONModel> callback) {
        // Adds the user's state and the window key to the map returned by getUidParams.
        ChainedMap params = (ChainedMap) SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_v2");

        Request.post()
                .api("https://m.vendorapi.example/openapiv2/label-index.html")
                .body(params)
                .execute(JSONModel.class, new AlListener<JSONModel>() {
                    @Override
                    public void onFinished(AlResult<JSONModel> result) {
                        // Only code 200 reaches the callback; in any other case the callback is
                        // never called and only a toast appears.
                        if (result.code() == 200) {
                            callback.onFinished(result);
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

    private static void verifyAndDismiss(final Activity owner, final DialogInterface dialog,
                                         final AlListener<Void> callback) {
        // On success the given dialog is dismissed before callback runs. The callback may be null
        // here, because showAuthWithFallback passes on whatever it received.
        AccountApi.loginQuick(owner, 21,
                new AlListener<UserModel>() {
                    @Override
                    public void onFinished(AlResult<UserModel> result) {
                        if (result.success()) {
                            dialog.dismiss();
                            if (null != callback) {
                                callback.onFinished(AlResult.OK);
                            }
                        } else {
                            ActivityExt.toast(result.message());
                        }
                    }
                });
    }

    /**
     * Posts to the same endpoint with a different key, and passes every result through to the
     * callback without checking the code.
     */
    static void requestAuthResult(final AlListener<AgeTipModel> callback) {
        ChainedMap params = (ChainedMap) SdkProvider.getInstance().getUidParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_smrz_window_ok");

        Request.post()
                .api("https://m.vendorapi.example/openapiv2/label-index.html")
                .body(params)
                .execute(AgeTipModel.class, new AlListener<AgeTipModel>() {
                    @Override
                    public void onFinished(AlResult<AgeTipModel> result) {
                        callback.onFinished(result);
                    }
                });
    }
}
