/*
 * Starts activities, optionally with a custom transition: transition stores four animation ids in
 * shared static fields, and start(Activity, Intent) applies the enter and exit pair once they are
 * set. Launch failures are printed and reported as false rather than thrown.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;

import cn.m4399.operate.support.AlContext;

public class IntentLauncher {
    /**
     * Each field stays -1, meaning unset, until transition() is called, and stored values apply to
     * every later launch.
     */
    static int enterAnim = -1;
    static int exitAnim = -1;
    static int popEnterAnim = -1;
    static int popExitAnim = -1;

    public static void transition(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        IntentLauncher.enterAnim = enterAnim;
        IntentLauncher.exitAnim = exitAnim;
        IntentLauncher.popEnterAnim = popEnterAnim;
        IntentLauncher.popExitAnim = popExitAnim;
    }

    public static boolean start(Activity activity, Intent intent) {
        if (enterAnim != -1 && popExitAnim != -1) {
            return startWithTransition(activity, intent, enterAnim, exitAnim);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean startWithTransition(Activity activity, Intent intent, int inAnim, int outAnim) {
        try {
            activity.startActivity(intent);
            // overridePendingTransition has to follow startActivity to affect that launch.
            activity.overridePendingTransition(inAnim, outAnim);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AlContext.appContext().startActivity(intent);
    }
}
