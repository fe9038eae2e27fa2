/*
 * Runs a floating ball over the game activity and the user-centre dialog it opens. It observes
 * user-model changes to build or tear down the ball, and rebuilds the ball when a different
 * activity resumes. On Wi-Fi it preloads the user-centre dialog invisibly before the ball starts
 * forwarding clicks. After the ball is created, a chain of requests (coupon, then custom prompt,
 * then new message) may each attach a bubble panel. Five hidden-by flags record why the ball is
 * hidden, and showFabBy clears one flag but shows the ball again only when the flags that source
 * checks are clear.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ApiRequest;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Acts as the ball's click listener through onShow, once notifyFabReady hands it over. It also
 * acts as an Observer whose update reacts only to UserModel arguments.
 */
public class FabController implements FabFactory.ShowListener, Observer {
    public static final JULLogger logger = JUL.getLogger("Fab");
    /**
     * Static, so it is shared by every controller instance. -1 equals
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so an activity that never requests an
     * orientation is not counted as a change on its first check.
     */
    private static int lastOrientation = -1;
    private ConnectivityReceiver connectivityReceiver;

    private ActivityLifecycle lifecycleCallback;
    /**
     * Null while no ball exists. Most methods test it first, because the async request callbacks
     * can run after releaseFab has cleared it.
     */
    FloatingBallManager fabProxy;
    /**
     * Held weakly so the controller does not keep a destroyed activity alive. While it is unset,
     * getActivity falls back to the provider's activity.
     */
    private WeakReference<Activity> activityRef;
    UserCenterDialog userCenterDialog;
    /**
     * Reset on each login in update, so the coupon bubble appears at most once per login.
     */
    boolean couponPrompted = false;
    /**
     * Despite the name, this guards the new-message bubble in requestNewMessage. It is also reset
     * on each login.
     */
    boolean giftPrompted = false;
    private boolean paused = false;
    private String uid;

    /**
     * One flag per hide source. They let overlapping hides resolve independently, and
     * CENTER_SET_HIDE shares hiddenByHideDialog with ASSIST_HIDE_DIALOG.
     */
    private boolean hiddenByFv;
    private boolean hiddenByUserCenter;
    private boolean hiddenByHideDialog;
    private boolean hiddenByRecord;
    private boolean hiddenByAccountSwitch;

    /**
     * Wall-clock millis of the last user-centre cancel, and 0 until the first one. showUserCenter
     * uses it to report how long the centre stayed closed.
     */
    private long lastCloseTime;
    private boolean dragging;

    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Becomes true at most once per receiver instance. After that, every Wi-Fi connectivity
         * broadcast that arrives while the centre is idle triggers a fresh preload.
         */
        private boolean connected;

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                    && Device.networkTypeIsWifi()) {
                // Only when the user center is neither showing nor recovering its page
                if (userCenterDialog == null
                        || (!userCenterDialog.isShowing() && !userCenterDialog
                                .isPageRecovered())) {
                    if (!connected) {
                        // Ignore the first broadcast received after registering
                        connected = true;
                    } else {
                        // Passing true means that, if Wi-Fi has dropped by the time the preload
                        // runs, nothing happens instead of re-enabling the ball.
                        showDelayedDialog(true);
                    }
                }
            }
        }
    }

    /**
     * Registers for change notifications. update then drives login and logout handling whenever
     * the observable notifies with a UserModel.
     */
    public FabController(Observable observable){
        observable.addObserver(this);
    }
    /**
     * Preloads the user center dialog invisibly when on Wi-Fi, then lets the
     * floating ball forward its clicks to this controller.
     * 
     * @param changeOrientation
     *            Switch screen scene or not
     */
    private synchronized void showDelayedDialog(boolean changeOrientation) {
        // Preloading and ball hand-off both need the assist feature switched on and a valid user.
        // Otherwise the ball is never wired to this controller.
        if (!getProvider().getConfig().assist.switched || !getProvider().isUserValid()) {
            return;
        }
        if (!Device.networkTypeIsWifi()) {
            //不允许预加载的话，则开启小球即可
            if (!changeOrientation) {
                // The ball only forwards clicks after this call, so a non-Wi-Fi start still ends
                // with a working ball.
                notifyFabReady();
            }
            return;
        }

        // There are two 100 ms steps on the main thread. The first builds the dialog and shows it
        // with an invisible decor view so its page loads unseen. The second dismisses it, makes it
        // visible again for later use, and only then enables ball clicks. Clicks are therefore
        // wired about 200 ms after the call at the earliest.
        new Handler(Looper.getMainLooper()).postDelayed(

                new Runnable() {
                    @Override
                    public void run() {
                        // checkOrientationChanged updates the static lastOrientation as a side
                        // effect. A later showUserCenter then sees no change unless the
                        // orientation moves again.
                        userCenterDialog = new UserCenterDialog(
                                getActivity(),
                                getProvider().getConfig().assist.enterUrl,
                                "",
                                true,
                                checkOrientationChanged(false));

                        // Failures are swallowed. If show throws, the dialog stays assigned but
                        // was never displayed.
                        try {
                            ((Dialog) userCenterDialog).getWindow().getDecorView().setVisibility(View.INVISIBLE);
                            userCenterDialog.show();
                        } catch (Throwable ignore) {
                        }

                        // This Handler binds to the current looper, which is the main one because
                        // this runnable was posted to it.
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The activity may have gone away, or a logout may have
                                        // nulled the dialog, during the 100 ms wait.
                                        if (!AlChecker.isActivityValid(getActivity())
                                                || userCenterDialog == null) {
                                            return;
                                        }

                                        try {
                                            userCenterDialog.dismiss();
                                            ((Dialog) userCenterDialog).getWindow().getDecorView().setVisibility(View.VISIBLE);
                                            // This is reached only if dismiss succeeded. If it
                                            // throws, the ball is not handed this controller and
                                            // clicks stay unwired.
                                            notifyFabReady();
                                        } catch (Throwable ignore) {
                                        }
                                    }
                                }, 100);
                    }
                }, 100);
    }

    /**
     * Dialog preloaded, let the floating ball forward clicks to this controller.
     */
    final void notifyFabReady() {
        // Registers this controller as the ball's show listener, which routes ball clicks to
        // onShow. releaseFab later passes null to undo it.
        if (fabProxy != null) {
            fabProxy.setItems(this);
        }
    }

    /**
     * The proxy remembers its owner's hashCode. A mismatch with the current activity means the
     * ball belongs to an activity that is no longer current.
     */
    private void updateFab() {
        boolean changed = fabProxy != null && fabProxy.getOwnerHash() != getActivity().hashCode();

        // A ball already shown on the same activity needs no work.
        if (isFabShowing() && !changed) {
            return;
        }
        
        if (!getProvider().getConfig().assist.switched || !AlChecker.isActivityValid(getActivity())) {
            return;
        }

        if (fabProxy != null) {
            AlLog.v("[FAB] FAB proxy exist, game activity changed? %s", changed);
            // A different owner forces a new proxy for the current activity. The same owner only
            // needs the existing ball shown and restored.
            if (changed) {
                fabProxy = null;
                createFab();
            } else {
                fabProxy.showBall();
                fabProxy.restore();
            }
        } else {
            createFab();
        }
    }

    /**
     * Everything is wrapped so that a failure while building the overlay is logged and reported
     * instead of propagating to the caller.
     */
    private void createFab() {
    	try{
            if (!getProvider().getConfig().assist.switched) {
                return;
            }
            if (!AlChecker.isActivityValid(getActivity())) {
                return;
            }
            
            // The old overlay is hidden before its reference is replaced, so it does not stay on
            // screen untracked.
            if (fabProxy != null){
            	fabProxy.hide();
            }

            // The Y setting is the ordinal of the configured pop-up position, or -1 when none is
            // set. The X setting is the configured logo style.
            FabFactory.FabBuilder fabBuilder = FabFactory.builder(getActivity()).setY(
                    OperateCenter.getInstance().getConfig().getPopWinPosition() == null ? -1
                            : OperateCenter.getInstance().getConfig().getPopWinPosition()
                                    .ordinal()).setX(
                    OperateCenter.getInstance().getConfig().getPopLogoStyle());

            fabProxy = new FloatingBallManager(fabBuilder);

            // Only the FV and hide-dialog flags block the first display here. The other hide flags
            // are applied later through hideFabBy.
            if (!hiddenByFv && !hiddenByHideDialog) {
                fabProxy.show();
            }
            showCloseTipIfNeeded();

            // Prompts run only after the proxy exists, because every callback in the chain
            // attaches its panel to fabProxy.
            loadPrompts();
            // Records the orientation at creation time, so the next checkOrientationChanged
            // compares against the orientation this ball was built for.
            lastOrientation = getActivity().getRequestedOrientation();
	    } catch (Exception e) {
	    	FabController.logger.e("create fab failed {0}", e.getMessage());
	    	new ErrorReporter().setAction("operate.popwindow.create").setError(e).report();
	        e.printStackTrace();
	    }
    }

    /**
     * Unlike recycleFab, this drops the proxy and detaches the click listener. After this,
     * updateFab and createFab build a new ball.
     */
    private void releaseFab() {
        if (fabProxy == null) {
            return;
        }
        fabProxy.hide();
        fabProxy.setItems((FabFactory.ShowListener) null);
        fabProxy = null;

        // Clearing uid means the next non-empty uid that update receives takes the login branch
        // again, which re-shows, re-preloads and resets the prompts.
        uid = null;
    }

    /**
     * Each call creates and registers a new connectivity receiver and lifecycle callback on the
     * Application. Both are removed together when an activity of the current activity's class is
     * destroyed.
     */
    private void registerReceivers() {
        if (!getProvider().getConfig().assist.switched || !getProvider().isUserValid()) {
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        getActivity().getApplication().registerReceiver(connectivityReceiver,
                filter);

        Application application = getActivity().getApplication();
        lifecycleCallback = new ActivityLifecycle() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);

                // The match is on class name, not instance. Any destroyed activity with the same
                // class as the current one triggers the unregistering.
                if (activity.getClass().getName()
                        .equals(getActivity().getClass().getName())) {
                    // The null check keeps the receiver and callback from being unregistered
                    // twice.
                    if (connectivityReceiver != null) {
                        activity.getApplication().unregisterReceiver(
                                connectivityReceiver);
                        activity.getApplication()
                                .unregisterActivityLifecycleCallbacks(
                                        lifecycleCallback);
                        connectivityReceiver = null;
                    }
                }
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    /**
     * The red-dot check and the coupon request run concurrently. The coupon callback then starts
     * the custom-prompt and new-message steps in order.
     */
    private void loadPrompts() {
        // Red-dot checker
        RedDotChecker checker = new RedDotChecker();
        checker.checkRedDot(new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
            	// A successful red-dot check enables the ball, as long as it still exists.
            	if (fabProxy != null && result.success()) {
                    fabProxy.setEnabled(true);
                }
            }
        });
        requestCoupon();
    }

    private void requestCoupon() {
        getProvider().getPayProvider().request(new AlListener<Response>() {
            @Override
            public void onFinished(AlResult<Response> result) {
                // Only a response with JSON code 200 counts as a coupon. Any other result skips
                // the bubble but still continues the chain below.
                if (result.data() != null && result.data().json() != null
                        && result.data().json().optInt("code") == 200) {

                    // The flag is set before the fabProxy check, so the bubble is used up for this
                    // login even when no ball exists to show it.
                    if (!couponPrompted) {
                        couponPrompted = true;
                        int remainingSeconds = getProvider().getPayProvider().getRemainingSeconds();
                        if (fabProxy == null) {
                            return;
                        }
                        // Worked numbers: 150 s gives 2 minutes, and 30 s gives 0, which is raised
                        // to 1 so the text never says zero minutes. Exactly 0 s selects the
                        // receive-coupon text instead.
                        int remainingMinutes = remainingSeconds / 60;
                        remainingMinutes = remainingMinutes == 0 ? 1 : remainingMinutes;
                        String content = (remainingSeconds == 0) ? Res.getString(Res.string("m4399_ope_fab_delay_coupon_receive")) :
                                (Res.getString(Res.string("m4399_ope_fab_delay_prompt"), remainingMinutes));
                        fabProxy.attachPanel(
                                new FabFactory.ConfigBuilder()
                                        .setContent(content)
                                        .setHint(Res.getString(Res.string("m4399_ope_fab_report_type_coupon_tip")))
                                        .setCancelable(
                                                true)
                                        .build(), new FabFactory.HideListener() {
                                    @Override
                                    public void onHide() {
                                        // The chosen panel opens the coupon page in a new dialog.
                                        // This dialog is separate from userCenterDialog, and
                                        // passing true to checkOrientationChanged also preloads
                                        // again when the orientation has changed.
                                        UserCenterDialog dialog = new UserCenterDialog(
                                                getActivity(),
                                                getProvider()
                                                        .getConfig().coupon.myEnterUrl,
                                                "",
                        false,
                                                checkOrientationChanged(true));
                                        dialog.show();
                                    }
                                });
                    }
                }
                // Called on every outcome, so the custom-prompt and new-message steps always
                // follow the coupon step.
                requestCustomPrompt();
            }
        });
    }

    /**
     * Requests the custom prompt from the server and shows it as a bubble
     */
    final void requestCustomPrompt() {
        new CustomPromptRequest().request(new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                // Starting the new-message step first means it runs even when this request fails.
                requestNewMessage();
                if (!result.success()) {
                    return;
                }
                final JSONModel model = result.data();
                // This runs before the fabProxy check, with the prompt's time value. A true result
                // means the bubble is skipped.
                boolean viewed = new FabPreferences()
                        .markPromptShown(model.json().optString("time"));

                if (fabProxy == null) {
                    return;
                }
                if (!viewed) {
                    final String url = model.json().optString("url");

                    // optString never returns null, so url is at worst empty. Event 153 is
                    // reported only for gift-page links.
                    if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                        EventReporter.report(153);
                    }
                    fabProxy.attachPanel(
                            new FabFactory.ConfigBuilder()
                                    .setTitle(model.json().optString("title"))
                                    .setContent(model.json().optString("content"))
                                    .setHint(Res.getString(Res.string("m4399_ope_fab_report_type_custom_tip")))
                                    .setCancelable(
                                            !TextUtils.isEmpty(url))
                                    .setDismissOnTouch(true)
                                    .build(),
                            new FabFactory.HideListener() {
                                @Override
                                public void onHide() {
                                	EventReporter.report(4);
                                    // enterUc opens the url in the user centre and forces a page
                                    // reload. Otherwise the url goes to the system as an
                                    // ACTION_VIEW intent, but only if an activity is still
                                    // available.
                                    if (model.json().optBoolean("enterUc")) {
                                        if (userCenterDialog != null) {
                                            userCenterDialog.setPageLoaded(false);
                                        }
                                        showUserCenter(url);
                                        if (url.contains("#/gift")) {
                                            EventReporter.report(152);
                                        }
                                    } else {
                                        Intent intent;
                                        (intent = new Intent())
                                                .setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri
                                                .parse(model.json().optString(
                                                        "url")));
                                        Activity activity;
                                        if ((activity = getActivity()) != null) {
                                            activity.startActivity(intent);
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Fetches complaint information and shows one bubble per message id, unless a message bubble
     * was already shown this login.
     */
    final void requestNewMessage() {
    	new ApiRequest().fetchComplaintInfo(new AlListener<JSONModel>() {
    		@Override
    		public void onFinished(AlResult<JSONModel> result) {
    			if(fabProxy != null && result.success()){
    				final String msgId = result.data().json().optString("id");
    				// When the bubble is skipped, the ball is still enabled as long as it has
    				// never been clicked.
    				if (giftPrompted || new FabPreferences().isNewMsgRead(msgId)){
                        if (new FabPreferences().isBallUnclicked()) {
                            fabProxy.setEnabled(true);
                        }
    					return;
    				}
    				fabProxy.attachPanel(new FabFactory.ConfigBuilder()
                        .setContent(Res.getString(Res.string("m4399_ope_fab_msg_prompt")))
    					.setHint(Res.getString(Res.string("m4399_ope_fab_report_type_new_tip")))
    					.setCancelable(true)
    					.setDismissOnTouch(true)
    					.build(), new FabFactory.HideListener() {
							
							@Override
							public void onHide() {
								EventReporter.report(3);
								// Choosing the bubble opens the complaint list and passes the id
								// so it can be recorded as read.
								showComplaintList(msgId);
							}
						});
    				// Enables the ball as well as attaching the bubble. giftPrompted then blocks a
    				// second message bubble until the next login.
    				fabProxy.setEnabled(true);
    				giftPrompted = true;
    			}
    		}
		});
    }
    
    private void showCloseTipIfNeeded() {
        FabPreferences fabPreferences = new FabPreferences();
        // The close tip is attached only when consumeFirstCreate returns true.
        if (fabPreferences.consumeFirstCreate()) {
            fabProxy.setPanelListener(new FabFactory.ConfigBuilder()
                    .setTitle(Res.getString(Res.string("m4399_ope_fab_close_prompt")))
                    .setContent(Res.getString(Res.string("m4399_ope_fab_close_prompt_content")))
                    .setHint(Res.getString(Res.string("m4399_ope_fab_report_type_sys_tip"))).build());
        }
    }

    /**
     * Opens the information center page and marks the message as read
     */
    private void showComplaintList(final String id) {
        // The page url is fetched first. Only on success is the message recorded as read and the
        // ball disabled, while a failed fetch shows a network toast and leaves both unchanged.
        new ApiRequest().requestGameUrl("complaintList", new AlListener<JSONModel>() {
            @Override
            public void onFinished(AlResult<JSONModel> result) {
                if (result.success()) {
                    String url = result.data().json().optString("url");
                    new UserCenterHtmlDialog(getActivity(), Res.getString(Res.string("m4399_ope_uc_information_center")), url).show();
                    new FabPreferences().markBallClicked();
                    new FabPreferences().markNewMsg(id);
                    // The ball may have been released while the request was in flight.
                    if (fabProxy != null) {
                        fabProxy.setEnabled(false);
                    }
                } else {
                    ActivityExt.toast(Res.string("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    /**
     * Loading a blank page after dismiss stops the dialog's current page before the reference is
     * dropped. Only the FV and user-centre hide flags are cleared here.
     */
    private void dismissUserCenter() {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.loadBlankPage();
            userCenterDialog = null;
        }
        hiddenByFv = false;
        hiddenByUserCenter = false;
    }

    final SdkProvider getProvider(){
    	return SdkProvider.getInstance();
    }

    @Override
    public void update(Observable observable, Object o) {
    	// Notifications carrying anything other than a UserModel are ignored.
    	if(!(o instanceof UserModel)){
    		return;
    	}		
		final UserModel user = (UserModel) o;
    	
        // Handle session events
       if (TextUtils.isEmpty(user.uid)) {
            hideFabBy(ShowSource.ACCOUNT_SWITCH);
            uid = null;
            dismissUserCenter();
            releaseFab();
        } else {
            // A different uid while one is already stored only records it and forces the centre
            // page to reload. The ball and prompts are left alone.
            if (uid != null && !uid.equals(user.uid)) {
                if (!TextUtils.equals(user.uid, uid)) {
                    uid = user.uid;
                    // Reloads dialog while switch accounts.
                    if (userCenterDialog != null) {
                        userCenterDialog.setPageLoaded(false);
                    }
                }
            } else {
                // This covers the first uid after a logout or release, and also a repeat of the
                // stored uid. Both show the ball, preload, reset the prompt flags and register new
                // receivers.
                uid = user.uid;
                showFabBy(ShowSource.ACCOUNT_SWITCH);
                showDelayedDialog(false);
                // login successfully to reset red-dot/coupon notification
                couponPrompted = false;
                giftPrompted = false;
                registerReceivers();
            }
        }

        // This runs after every UserModel notification, whichever branch ran.
        if (fabProxy != null) {
            fabProxy.setFabVisible(false, false);
        }
    }

    public void updateAssistSwitch(JSONObject jsonObject) {
        if (getProvider().getConfig() == null)
            return;
        // A missing key keeps the current value, so a partial JSON object leaves the switch
        // unchanged.
        getProvider().getConfig().assist.switched = jsonObject.optBoolean("assist_switch",
        		getProvider().getConfig().assist.switched);
    }

    /**
     * Does nothing unless the ball is showing. Setting paused makes expandFab ignore later calls
     * until onShow clears it.
     */
    public void showFabFromUser() {
        if (!isFabShowing()) {
            return;
        }

        paused = true;
        EventReporter.report(5);
        showUserCenter(
                getProvider().getConfig().assist.enterUrl);
    }

    /**
     * Callback of fab click, show user center dialog
     */
    @Override
    public void onShow() {
        paused = false;
        new FabPreferences().markBallClicked();
        EventReporter.report(5);
        showUserCenter(getProvider().getConfig().assist.enterUrl);
    }

    /**
     * Reopen user center
     *
     * @param url
     *            The url of target page
     */
    public void reopenUserCenter(String url, boolean touch_outside_cancel) {
        if (userCenterDialog != null) {
            userCenterDialog.setPageLoaded(false);
        }
        showUserCenter(url);
    }

    /**
     * Synchronized with showDelayedDialog because both replace userCenterDialog.
     */
    private synchronized void showUserCenter(String uc_dialog_second_url) {
        // An orientation change discards the current dialog, so a new one is built for the new
        // orientation.
        boolean changeOrientation = checkOrientationChanged(false);
        if (changeOrientation) {
            userCenterDialog = null;
        }
        if (userCenterDialog == null) {
            userCenterDialog = new UserCenterDialog(getActivity(), uc_dialog_second_url, "", false, changeOrientation);
        } else if (!userCenterDialog.isPageRecovered()) {
            userCenterDialog.dismiss();
            userCenterDialog.loadBlankPage();
            userCenterDialog = null;
            userCenterDialog = new UserCenterDialog(getActivity(), uc_dialog_second_url, "", false, changeOrientation);
        }

        // Dismissing first lets show below redisplay a dialog that is already open.
        if (userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        userCenterDialog
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling records the close time and shows the ball again under
                        // USER_CENTER, which still respects the other hide flags.
                        lastCloseTime = System.currentTimeMillis();
                        showFabBy(ShowSource.USER_CENTER);
                    }
                });

        userCenterDialog.setResumed(false);
        userCenterDialog.show();
        // While the centre is open the ball is disabled, marked hidden by the user centre, and its
        // panel dismissed.
        if (fabProxy != null) {
            fabProxy.setEnabled(false);
            hideFabBy(ShowSource.USER_CENTER);
            fabProxy.dismiss();
        }
        // lastCloseTime is epoch millis, so this passes whenever any close has been recorded.
        // Example: a close at T and a reopen at T+5000 reports a duration of "5000".
        if (lastCloseTime > 800) {
        	JSONObject extraString = new JSONObject();
        	try{
        		extraString.put("duration", String.valueOf(System.currentTimeMillis()-lastCloseTime));
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
        	EventReporter.reportWithExtra(97, extraString.toString());
        }
    }

    /**
     * Hands a regained window focus to the user centre, so its page refreshes the coupon state.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (userCenterDialog != null) {
            userCenterDialog.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * With no proxy the ball counts as not showing.
     */
    public boolean isFabShowing() {
        return fabProxy != null ? fabProxy.isShown() : false;
    }

    /**
     * Only hides the ball. The proxy and its listener stay, unlike releaseFab.
     */
    public void recycleFab() {
        if (fabProxy != null) {
            fabProxy.hide();
        }
    }

    /**
     * Each source sets its own flag and hides the ball. ANTI has no case, so hiding by ANTI only
     * logs.
     */
    public void hideFabBy(ShowSource source) {
        logger.v("hide fab by {0}", source);
        switch (source) {
        case USER_CENTER:
            hiddenByUserCenter = true;
            if (fabProxy != null) {
                fabProxy.hideBall(false);
            }
            break;
        case FV:
            hiddenByFv = true;
            if (fabProxy != null) {
                fabProxy.hideBall(false);
            }
            break;
        case RECORD:
            hiddenByRecord = true;
            if (fabProxy != null) {
                fabProxy.hideBall(false);
            }
            break;
        case ASSIST_HIDE_DIALOG:
        case CENTER_SET_HIDE:
            hiddenByHideDialog = true;
            if (fabProxy != null) {
                // Only the hide-dialog sources pass true to hideBall, and only ASSIST_HIDE_DIALOG
                // reports event 2.
                fabProxy.hideBall(true);
            }
            if (source == ShowSource.ASSIST_HIDE_DIALOG) {
                EventReporter.report(2);
            }
            break;
        case ACCOUNT_SWITCH:
            hiddenByAccountSwitch = true;
            if (fabProxy != null) {
                fabProxy.hideBall(false);
            }
            break;
        }
    }

    /**
     * Example: the ball is hidden by both FV and USER_CENTER. showFabBy(USER_CENTER) clears its
     * flag but returns because FV is still set, and a later showFabBy(FV) clears FV and calls
     * updateFab. CENTER_SET_HIDE has no case, so its flag is cleared only by ASSIST_HIDE_DIALOG.
     */
    public void showFabBy(ShowSource source) {
        logger.v("show fab by {0}", source);
        // While the assist module is switched off, only the RECORD flag can be cleared and nothing
        // is shown.
        if(!SdkProvider.getInstance().getConfig().assist.switched){
            if (source == ShowSource.RECORD) {
                hiddenByRecord = false;
            }
        }else {
            switch (source) {
                case USER_CENTER:
                    hiddenByUserCenter = false;
                    // USER_CENTER is the only source that also waits for the account-switch flag.
                    if (hiddenByFv || hiddenByHideDialog || hiddenByRecord
                            || hiddenByAccountSwitch) {
                        return;
                    }
                    updateFab();
                    break;
                case FV:
                    hiddenByFv = false;
                    if (hiddenByUserCenter || hiddenByHideDialog || hiddenByRecord) {
                        return;
                    }
                    updateFab();
                    break;
                case ASSIST_HIDE_DIALOG:
                    hiddenByHideDialog = false;
                    if (hiddenByFv || hiddenByUserCenter || hiddenByRecord) {
                        return;
                    }
                    // This case shows the existing ball directly instead of calling updateFab, so
                    // it never creates a missing ball.
                    if (fabProxy != null) {
                        fabProxy.showBall();
                    }
                    break;
                case RECORD:
                    hiddenByRecord = false;
                    if (hiddenByFv || hiddenByUserCenter || hiddenByHideDialog) {
                        return;
                    }
                    updateFab();
                    break;
                case ACCOUNT_SWITCH:
                    hiddenByAccountSwitch = false;
                    // After an account switch, only the hide-dialog flag can block showing.
                    if (hiddenByHideDialog) {
                        return;
                    }
                    updateFab();
                    break;
                // ANTI clears no flag. It shows the ball unless it was hidden by the hide dialog
                // or the recharge screen is on top.
                case ANTI:
                    if (hiddenByHideDialog) {
                        return;
                    }
                    ActivityManager manager = (ActivityManager) getActivity().getSystemService(
                            Context.ACTIVITY_SERVICE);
                    // Reads the class name of the top activity in the most recent task.
                    String runningActivity = manager.getRunningTasks(1).get(0).topActivity
                            .getClassName();
                    if (runningActivity.equals(RechargeActivity.class.getName())) {
                        return;
                    }
                    if (fabProxy != null) {
                        fabProxy.setFabVisible(true, false);
                    }
                    updateFab();
                    break;
            }
        }
    }

    /**
     * May return null once the weakly held activity has been collected.
     */
    public Activity getActivity() {
        return activityRef == null ? getProvider().getActivity()
                : activityRef.get();
    }

    /**
     * true shows the ball. false re-runs the custom-prompt step, which is then followed by the
     * new-message step.
     */
    public void expandFab(boolean isExpand) {
        if (fabProxy == null || paused) {
            return;
        }

        if (isExpand) {
            fabProxy.showBall();
        } else {
            requestCustomPrompt();
        }
    }

    /**
     * A ball that is hidden, or hidden by the hide dialog, is left as it is. Otherwise the centre
     * and ball are torn down and rebuilt for the resumed activity, and the dialog is preloaded
     * again.
     */
    public void onActivityResumed(Activity activity) {
        if (fabProxy != null
                && (fabProxy.isHidden() || hiddenByHideDialog)) {
            logger.w("user drag close ball, this time can't show");
            return;
        }
        dismissUserCenter();
        releaseFab();

        // The reference is replaced only for a different activity, so resuming the same one keeps
        // the existing WeakReference.
        if (activityRef == null || activity != activityRef.get()) {
            activityRef = new WeakReference<>(activity);
        }

        createFab();

        showDelayedDialog(false);
    }

    public void onFabTouch(MotionEvent ev) {
        if (fabProxy == null) {
            return;
        }

        // Touch events are forwarded only while a ball exists.
        fabProxy.handleClick(ev);
    }

    public void updateFabState() {
        if (fabProxy == null)
            return;
        fabProxy.setFabVisible(false, false);
    }

    public enum ShowSource {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG, RECORD, CENTER_SET_HIDE, ACCOUNT_SWITCH,
    }

    /**
     * Returns true when the requested orientation is portrait or sensor-portrait. Every other
     * value, including unspecified, gives false.
     */
    public boolean isLandscape() {
        return this.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || this.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Example: lastOrientation 0 and a current request of 1 returns true and stores 1, so an
     * immediate second call returns false. With analyse set, a change also re-runs the preload.
     */
    public boolean checkOrientationChanged(boolean analyse) {
        boolean changed = false;
        int requestedOrientation = getActivity().getRequestedOrientation();
        if (lastOrientation != requestedOrientation) {
            lastOrientation = requestedOrientation;
            changed = true;
            if (analyse) {
                showDelayedDialog(false);
            }
        }
        return changed;
    }

    /**
     * Reports false whenever no ball exists, whatever the flag holds.
     */
    public boolean isFabMoving() {
        return fabProxy != null ? dragging : false;
    }

    void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Passes the bubble flag and texts to the ball. Without a ball the call does nothing.
     */
    public void setFabText(boolean showBubble, String title, String content) {
        if (fabProxy == null) {
            return;
        }
        fabProxy.notifyHideState(showBubble, title, content);
    }

	/**
	 * A missing ball is never busy.
	 */
	public boolean isFabBusy() {
		return fabProxy != null ? fabProxy.isBusy() : false;
	}
}
