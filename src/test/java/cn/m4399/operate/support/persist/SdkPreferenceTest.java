/*
 * Checks that values saved through SdkPreference and SdkProperties read back unchanged while the
 * files behind them hold neither the original keys nor the string values. The SDK is started first
 * so AlContext can hand out the application context and options. The test then reads the raw
 * shared-preferences map and the raw properties file alongside the normal getters.
 */
package cn.m4399.operate.support.persist;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.Game;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.support.AlContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the SDK saves goes through Crypt: the files hold neither the keys nor the texts as
 * given, and every read finds them again.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPreferenceTest {

    @Test
    public void preferenceAndPropertiesRoundTripEncrypted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkInitializer initializer = SdkInitializer.getInstance();
        // The config is set before start, and the AlContext lookups further down need the SDK to
        // have started.
        initializer.setConfig(Game.config(activity));
        initializer.start(activity);

        SdkPreference.set("user_token", "token-42");
        SdkPreference.set("login_count", 3);
        assertEquals("token-42", SdkPreference.get("user_token", ""));
        assertEquals(3, SdkPreference.get("login_count", 0));
        assertEquals("none", SdkPreference.get("absent", "none"));
        Map<String, ?> stored = AlContext.appContext().getSharedPreferences(
                AlContext.options().sdkProgramName + "_pref", Context.MODE_PRIVATE).getAll();
        // Exactly two entries: reading "absent" with a default wrote nothing, and rm has not run
        // yet.
        assertEquals(2, stored.size());
        assertFalse(stored.containsKey("user_token") || stored.containsKey("login_count"));
        assertFalse(stored.containsValue("token-42"));
        // The integer 3 is found as a stored value, so on disk only the keys and the string values
        // differ from what was given.
        assertTrue(stored.containsValue(3));
        SdkPreference.rm("user_token");
        assertEquals("", SdkPreference.get("user_token", ""));

        SdkProperties.fromUnit("user").put("uid", "uid-7").put("vip", true).put("level", 12).apply();
        // Written under the unit "user" and read back as "user.properties"; both names must reach
        // the same file, the one opened raw below.
        SdkProperties read = SdkProperties.fromUnit("user.properties");
        assertEquals("uid-7", read.get("uid", ""));
        assertEquals(Boolean.TRUE, read.get("vip", false));
        assertEquals(Integer.valueOf(12), read.get("level", 0));
        // ISO-8859-1 maps every byte to one char, so transformed binary content decodes without
        // loss and contains() sees it byte for byte.
        String file = new String(Files.readAllBytes(
                new File(AlContext.options().mainDir(), "user.properties").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(file.contains("uid") || file.contains("uid-7") || file.contains("level"));
    }
}
