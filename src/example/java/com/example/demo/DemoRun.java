/*
 * Drives DemoGameActivity from a JUnit test. It starts the server and writes the SDK's logging
 * file, then builds the activity through its whole setup. It then presses each requested job's
 * button in turn and waits for the printed callback count to rise.
 */
package com.example.demo;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileWriter;

import stubs.server.StubServer;

/**
 * Runs the example game under Robolectric against the server stand-in and presses the buttons
 * named by -Djobs (comma separated, default "init"); each press waits for its callback, 20 s at
 * most. Start it with: mvn -q test -Dtest=DemoRun -Djobs=init,login
 */
@RunWith(RobolectricTestRunner.class)
public class DemoRun {

    @Test
    public void run() throws Exception {
        // Started first, before any button can send a request.
        StubServer.start();
        // The SDK's logs go to a file: java.util.logging makes its handlers outside Robolectric,
        // where logcat is not there.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "operate/log");
        log.mkdirs();
        try (FileWriter out = new FileWriter(new File(log, "logging.json"))) {
            out.write("{\"level\":\"off\",\"file_handler\":{\"level\":\"all\"}}");
        }
        // setup() runs create, start and resume, so onCreate has configured the SDK and the
        // buttons exist before the first press.
        DemoGameActivity game = Robolectric.buildActivity(DemoGameActivity.class).setup().get();
        // A list such as "init, login" works because each name is trimmed. Unknown names are
        // reported together with the valid ones and then skipped.
        for (String job : System.getProperty("jobs", "init").split(",")) {
            job = job.trim();
            if (!game.buttons.containsKey(job)) {
                System.out.println("No such job: " + job + "; the jobs are " + game.buttons.keySet());
                continue;
            }
            System.out.println("> " + job);
            // The count before the press. The wait below ends as soon as any print raises it,
            // including a late callback of an earlier job.
            int before = game.callbacks;
            game.buttons.get(job).performClick();
            long end = System.currentTimeMillis() + 20000;
            // Idling the main looper runs the callbacks posted to the UI thread, which Robolectric
            // otherwise holds back. The 20 ms sleep leaves time for background work.
            while (game.callbacks == before && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            if (game.callbacks == before) {
                System.out.println("(no callback within 20 s)");
            }
        }
    }
}
