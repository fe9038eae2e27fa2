/*
 * Drives the upgrade path doCheck, then doDownload, then doInstall, recording each step's
 * callbacks in a Progress. The stub server is given a newer build made by padding the installed
 * APK and, with the installed one as a base, offers a patch; the test expects the merged file to
 * equal the newer build and an installer activity to start. It then changes the served APK after
 * the check and expects the download to fail and no install to start.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.support.App;
import stubs.server.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** What an UpgradeProgress heard. */
    static class Progress<T> extends UpgradeProgress<T> {
        /**
         * First value of each onProgress call, in the order the calls came.
         */
        final List<Long> steps = new ArrayList<>();
        /**
         * Volatile, so a poll from another thread sees the finish.
         */
        volatile Integer code;
        T data;

        @Override
        public void onProgress(long... progress) {
            // Only the first value is kept; the install is expected to report exactly 4 then 5.
            steps.add(progress[0]);
        }

        @Override
        public void onFinished(int code, String message, T data) {
            this.data = data;
            this.code = code;
        }

        /**
         * Returns once onFinished has run or the given step was reported. The test passes -1 to
         * wait for the finish alone.
         */
        Progress<T> await(final long step) throws Exception {
            Game.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return code != null || steps.contains(step);
                }
            });
            return this;
        }
    }

    @Test
    public void checkDownloadsThePatchAndInstallsTheMergedBuild() throws Exception {
        Activity activity = Game.launch();
        Game.init(activity);
        // The installed APK's own bytes, read from the application's sourceDir.
        byte[] installed = Files.readAllBytes(new File(App.applicationInfo().sourceDir).toPath());
        // The copy keeps every installed byte and adds 64 zero bytes; the next line writes the 14
        // UTF-8 bytes of "the next build" into the first 14 of them.
        byte[] newer = Arrays.copyOf(installed, installed.length + 64);
        System.arraycopy("the next build".getBytes(StandardCharsets.UTF_8), 0, newer, installed.length, 14);
        StubServer.settings.put("game.version_code", 2);
        StubServer.settings.put("upgrade.apk", newer);
        // With the installed build as a base the stub can offer a patch, and the check must then
        // report a non-empty patch URL.
        StubServer.settings.put("upgrade.base", installed);

        // Nothing is downloaded yet: the check asks after the files quietly.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is captured while the check runs, so a FileNotFoundException it prints
        // for the not-yet-downloaded files fails the test.
        System.setErr(new PrintStream(err, true));
        Progress<UpgradeInfo> check = new Progress<>();
        OperateCenter.getInstance().doCheck(activity, check);
        check.await(-1);
        System.setErr(stderr);
        assertFalse(err.toString(), err.toString().contains("FileNotFoundException"));
        assertEquals(Integer.valueOf(200), check.code);
        final UpgradeInfo upgrade = check.data;
        assertFalse(upgrade.patchUrl().isEmpty());
        // A partial file left by an interrupted download, while the server ignores Range: the patch is saved whole.
        Files.write(new File(upgrade.tempFilePath()).toPath(), new byte[] {1, 2, 3});

        // The game installs as soon as it hears the download is done.
        final Progress<Void> install = new Progress<>();
        // Calls doInstall from inside onFinished, as a game reacting to the finished download
        // would. super records the code before the install starts.
        Progress<Void> download = new Progress<Void>() {
            @Override
            public void onFinished(int code, String message, Void data) {
                super.onFinished(code, message, data);
                OperateCenter.getInstance().doInstall(upgrade, install);
            }
        };
        OperateCenter.getInstance().doDownload(upgrade, download);
        download.await(-1);
        assertEquals(Integer.valueOf(0), download.code);
        install.await(5);
        // The install reports exactly two steps, 4 and 5.
        assertEquals(Arrays.asList(4L, 5L), install.steps);
        // The temp file equals the newer build byte for byte, so the 3-byte partial file was
        // replaced rather than extended.
        assertArrayEquals(newer, Files.readAllBytes(new File(upgrade.tempFilePath()).toPath()));
        // The next started activity is a view intent for an Android package archive whose URI ends
        // in the temp file's name.
        Intent installer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith(new File(upgrade.tempFilePath()).getName()));

        // A later build swapped on the platform after the check: its download fails and nothing is installed.
        StubServer.settings.put("upgrade.apk", Arrays.copyOf(newer, newer.length + 1));
        // Without the base the stub no longer has the installed build to pair with the new APK.
        StubServer.settings.remove("upgrade.base");
        check = new Progress<>();
        OperateCenter.getInstance().doCheck(activity, check);
        check.await(-1);
        // The file at the checked APK URL is swapped for one a byte shorter than the one the check
        // described. The download must then finish with code 3.
        StubServer.files.put(URI.create(check.data.apkUrl()).getPath(), newer);
        download = new Progress<>();
        OperateCenter.getInstance().doDownload(check.data, download);
        download.await(-1);
        assertEquals(Integer.valueOf(3), download.code);
        // An install attempted after the failed download starts no activity.
        OperateCenter.getInstance().doInstall(check.data, new Progress<Void>());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
