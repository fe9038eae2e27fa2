/*
 * A sample game screen that drives the SDK by hand. onCreate takes the shared OperateCenter, gives
 * it a config built with the game key, and fills a scrolling column with one button per SDK call.
 * Each button's listener makes its call and passes in callbacks, built by result, login and
 * progress or written inline. Those callbacks report through print, which writes one line to
 * standard output and counts it. DemoRun reads the buttons map and the callbacks counter: it
 * presses a button by name and waits until the counter moves. The check button must run before
 * download and install, since only a finished check stores the UpgradeInfo that those two use.
 */
package com.example.demo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;
import cn.m4399.operate.User;

/**
 * What a game writes to use the SDK: it sets its config, starts the SDK, and offers one button per
 * OperateCenter job. Every callback is printed.
 */
public class DemoGameActivity extends Activity {
    /** The game's key on the platform. */
    static final String GAME_KEY = "115716";

    /** The buttons by job name, in the order they are shown. */
    final Map<String, Button> buttons = new LinkedHashMap<>();
    /** How many callbacks have been printed. */
    int callbacks;

    /**
     * Set once in onCreate and used by every button listener, so no button can reach the SDK
     * before the activity is created.
     */
    private OperateCenter center;
    /**
     * Filled only by a progress listener whose onFinished data is an UpgradeInfo, which means
     * after the check button's doCheck finishes. Download and install pass whatever it holds when
     * pressed, which is null until then.
     */
    private UpgradeInfo upgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setConfig runs before the layout exists, so it comes before every SDK call that a button
        // can make.
        center = OperateCenter.getInstance();
        center.setConfig(new OperateConfig.Builder(this).setGameKey(GAME_KEY).build());

        // Buttons are stacked top to bottom in the order addJobs adds them. The column sits in a
        // ScrollView so all of them stay reachable on a small screen.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        addJobs(list);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    /**
     * Joins the callback name and each value with single spaces: print("setServer", "1") writes
     * "setServer 1", and with no values only the name is written. The increment after the write is
     * what ends DemoRun's wait for a press, so a callback meant to end that wait must go through
     * here rather than straight to System.out.
     */
    void print(String callback, Object... values) {
        StringBuilder line = new StringBuilder(callback);
        for (Object value : values) {
            line.append(' ').append(value);
        }
        System.out.println(line);
        callbacks++;
    }

    /**
     * Shows a button labelled with the job name and records it under that same name, which DemoRun
     * takes from -Djobs. A repeated name would replace the earlier map entry while both buttons
     * stay on screen.
     */
    private void add(LinearLayout list, String job, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(job);
        button.setOnClickListener(click);
        list.addView(button);
        buttons.put(job, button);
    }

    /**
     * Builds a fresh listener per press that prints the job name with ".onResult" plus the code
     * and message, for example "bindPhone.onResult code=0 message=...".
     */
    private OpeResultListener result(final String job) {
        return new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                print(job + ".onResult", "code=" + code, "message=" + message);
            }
        };
    }

    /**
     * The same pattern for login and switchAccount, with the user printed through its toString.
     */
    private OperateCenter.OnLoginFinishedListener login(final String job) {
        return new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean success, int code, User user) {
                print(job + ".onLoginFinished", "success=" + success, "code=" + code, "user=" + user);
            }
        };
    }

    /**
     * Generic over the data a finished step hands back: doCheck gets an
     * UpgradeProgress<UpgradeInfo>, while download and install get an UpgradeProgress<Void>.
     */
    private <T> UpgradeProgress<T> progress(final String job) {
        return new UpgradeProgress<T>() {
            @Override
            public void onStart() {
                // onStart and onProgress print straight to standard output without counting, so
                // DemoRun keeps waiting through them until onFinished arrives.
                System.out.println(job + ".onStart");
            }

            @Override
            public void onProgress(long... progress) {
                // Arrays.toString shows every value passed in, for example [1024, 4096].
                System.out.println(job + ".onProgress " + Arrays.toString(progress));
            }

            @Override
            public void onFinished(int code, String message, T data) {
                // instanceof is false for null data and for the Void steps, so only a check result
                // replaces the stored upgrade. A check that finishes with null data leaves the
                // earlier one in place.
                if (data instanceof UpgradeInfo) {
                    upgrade = (UpgradeInfo) data;
                }
                print(job + ".onFinished", "code=" + code, "message=" + message, "data=" + data);
            }
        };
    }

    /**
     * game is the activity typed as a plain Activity, so the anonymous listeners below can hand it
     * to SDK calls without naming the outer class.
     */
    private void addJobs(LinearLayout list) {
        final Activity game = this;
        add(list, "init", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides the end of init, this one listener also receives the account switch and
                // logout callbacks, each printed under its own name.
                center.init(game, new OperateCenter.OnInitGlobalListener() {
                    @Override
                    public void onInitFinished(boolean success, User user) {
                        print("onInitFinished", "success=" + success, "user=" + user);
                    }

                    @Override
                    public void onSwitchUserAccountFinished(boolean switchAccount, User newAccount) {
                        print("onSwitchUserAccountFinished", "switchAccount=" + switchAccount, "user=" + newAccount);
                    }

                    @Override
                    public void onUserAccountLogout(boolean switching) {
                        print("onUserAccountLogout", "switching=" + switching);
                    }
                });
            }
        });
        add(list, "version", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A static, synchronous call: the version is printed at once, so DemoRun's wait
                // ends on the same press.
                print("getVersion", OperateCenter.getVersion());
            }
        });
        add(list, "server", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.setServer("1");
                print("setServer", "1");
            }
        });
        add(list, "protocol", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The protocol call gets the config that onCreate set, read back from the center.
                center.gameProtocol(game, center.getConfig(), result("gameProtocol"));
            }
        });
        add(list, "upgradeInGameBox", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.upgradeInGameBox(game, result("upgradeInGameBox"));
            }
        });
        add(list, "check", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DemoGameActivity.this is needed to give an explicit type argument from inside
                // the anonymous listener, where plain this is the listener itself.
                center.doCheck(game, DemoGameActivity.this.<UpgradeInfo>progress("doCheck"));
            }
        });
        add(list, "download", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the UpgradeInfo stored by the last finished check; pressed before any
                // check, it passes null.
                center.doDownload(upgrade, DemoGameActivity.this.<Void>progress("doDownload"));
            }
        });
        add(list, "install", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.doInstall(upgrade, DemoGameActivity.this.<Void>progress("doInstall"));
            }
        });
        add(list, "login", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.login(game, login("login"));
            }
        });
        add(list, "switchAccount", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.switchAccount(game, login("switchAccount"));
            }
        });
        add(list, "logout", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout prints nothing itself. Under DemoRun this press ends its wait only if
                // another callback, such as one of the init listener's, prints within the time
                // limit.
                center.logout();
            }
        });
        add(list, "currentAccount", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the login state and the account synchronously and prints both at once.
                print("getCurrentAccount", "isLogin=" + center.isLogin(), "user=" + center.getCurrentAccount());
            }
        });
        add(list, "bindPhone", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.bindPhone(game, result("bindPhone"));
            }
        });
        add(list, "bindPhoneState", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.checkBindPhoneState(result("checkBindPhoneState"));
            }
        });
        add(list, "authenticate", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.authenticate(game, result("authenticate"));
            }
        });
        add(list, "recharge", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press gets a new order id from the current time in milliseconds, so two
                // presses in the same millisecond would share one id.
                center.recharge(game, 6, "order-" + System.currentTimeMillis(), "60 gems",
                        new OperateCenter.OnRechargeFinishedListener() {
                            @Override
                            public void onRechargeFinished(boolean success, int code, String message) {
                                print("onRechargeFinished", "success=" + success, "code=" + code, "message=" + message);
                            }
                        });
            }
        });
        add(list, "gameMall", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.useGameMall(result("useGameMall"));
            }
        });
        add(list, "couponView", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCouponView returns at once and its return value is printed. The two listeners
                // print later, under couponOver and couponHide.
                print("getCouponView", center.getCouponView(game, "", result("couponOver"), result("couponHide")));
            }
        });
        add(list, "quit", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.shouldQuitGame(game, new OperateCenter.OnQuitGameListener() {
                    @Override
                    public void onQuitGame(boolean quit) {
                        print("onQuitGame", "quit=" + quit);
                    }
                });
            }
        });
        add(list, "ball", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showBall(game);
            }
        });
        add(list, "comment", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.comment(game);
            }
        });
        add(list, "share", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.share(game);
            }
        });
        add(list, "gameDetail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showGameDetail(game);
            }
        });
        add(list, "forum", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showGameForum(game);
            }
        });
        add(list, "forumDetail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showGameForumDetail(game, 1);
            }
        });
        add(list, "commentArea", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showGameCommentArea(game);
            }
        });
        add(list, "activityDetail", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showActivityDetail(game, 1, "");
            }
        });
        add(list, "gift", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showGift(game);
            }
        });
        add(list, "coupon", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.showCoupon(game);
            }
        });
        add(list, "gameBox", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                center.startGameBox(game);
            }
        });
        add(list, "activityCode", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static calls that need neither the activity nor the center instance.
                OperateCenter.useActivityCode("1", "CODE", result("useActivityCode"));
            }
        });
        add(list, "giftCode", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperateCenter.useGiftCode("1", "CODE", result("useGiftCode"));
            }
        });
        add(list, "reportViolation", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single property goes with the report. reportViolation takes no listener, so
                // this press prints nothing.
                Map<String, String> properties = new HashMap<>();
                properties.put("role", "Hero");
                center.reportViolation(game, properties);
            }
        });
    }
}
