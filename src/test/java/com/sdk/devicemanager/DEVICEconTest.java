/*
 * Checks DEVICEcon's reads of build values and persist.sys properties, and the settings commands
 * it sends as broadcasts with their extras. It also checks the ranges outside which it sends
 * nothing, and the ADB password and switch round trip through the settings app installed in setUp.
 * Most assertions read the newest broadcast, so each check must directly follow the call it
 * verifies.
 */
package com.sdk.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DEVICEconTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private DEVICEcon device;

    @Before
    public void setUp() {
        com.sdk.devicemanager.stubs.SettingsApp.install(app);
        device = new DEVICEcon(app);
    }

    /**
     * Takes the last broadcast sent so far; it fails with an index error if nothing has been sent
     * yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void readsDeviceInformation() {
        assertEquals(Build.MANUFACTURER, device.get_manufacturer());
        assertEquals(Build.MODEL, device.get_model());
        assertEquals("ISCAN17Y000000000000000000000000", device.getFLASHID());
        assertEquals("1.1.6", device.getJarVersion());
        String[] keys = {"serialnumber", "detonatorno", "terminalcode", "infoimei", "wifimac", "lxrmodel", "btmac"};
        // Item numbers 1 to 7 map to these keys in order, so item 3 reads
        // persist.sys.terminalcode. Item 8 has no key and answers the empty string.
        for (int item = 1; item <= keys.length; item++) {
            ShadowSystemProperties.override("persist.sys." + keys[item - 1], "value" + item);
        }
        for (int item = 1; item <= keys.length; item++) {
            assertEquals("value" + item, device.get_sys_parameter(item));
        }
        assertEquals("", device.get_sys_parameter(8));
    }

    @Test
    public void sendsSystemSettingsCommands() {
        assertTrue(device.setdatetime(2026, 12, 12, 9, 30));
        // setdatetime takes 12 for December while Calendar counts months from 0. clear() zeroes
        // the seconds and milliseconds, which the command has no argument for.
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2026, Calendar.DECEMBER, 12, 9, 30);
        assertEquals("android.intent.action.SET_TIME", lastBroadcast().getAction());
        assertEquals(expected.getTimeInMillis(), lastBroadcast().getLongExtra("time", 0));

        // Thirty seconds is accepted; 45 seconds is refused in the range test below.
        assertTrue(device.systemLockDeeply(30 * 1000));
        assertEquals(30 * 1000, lastBroadcast().getIntExtra("timeout", -1));
        // The extra is the inverse of the argument: 0 sends enable 1 and 1 sends enable 0.
        assertTrue(device.setAppInstallEnabled(0));
        assertEquals(1, lastBroadcast().getIntExtra("enable", -1));
        assertTrue(device.setAppInstallEnabled(1));
        assertEquals(0, lastBroadcast().getIntExtra("enable", -1));
        assertTrue(device.setNavigationMode("gesture"));
        assertEquals("gesture", lastBroadcast().getStringExtra("navigation_mode"));
        assertTrue(device.set_menu(1));
        assertEquals("1", lastBroadcast().getStringExtra("forbidden_or_not"));
        assertTrue(device.set_location(0));
        assertEquals("0", lastBroadcast().getStringExtra("locattion_on_or_off"));
        assertTrue(device.setAppPermissions("com.example.app"));
        assertEquals("com.example.app", lastBroadcast().getStringExtra("apppermissions_pkg"));
        assertEquals("com.android.settings.kby.SettingCfgReceiver", lastBroadcast().getComponent().getClassName());

        // Instead of broadcasting, this call writes a system property, as the string "false".
        assertTrue(device.setGestureModeBackEnable(false));
        assertEquals("false", SystemProperties.get("persist.sys.allowgesture"));
    }

    @Test
    public void settingsCommandsRefuseValuesOutsideTheirRange() {
        // Counts broadcasts first, so the final check proves that no refused call sent anything.
        int sent = shadowOf(app).getBroadcastIntents().size();
        assertFalse(device.systemLockDeeply(45 * 1000));
        assertFalse(device.setAppInstallEnabled(2));
        assertFalse(device.setdatetime(2038, 1, 20, 0, 0));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void changesAdbPasswordAndSwitchesAdb() {
        Settings.System.putString(resolver, "extra_adb_password", "1234");
        assertTrue(device.setAdbPassword("1234", "5678"));
        // The password change is applied on the main looper, so the looper must be idled before
        // the setting shows "5678".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5678", Settings.System.getString(resolver, "extra_adb_password"));

        assertTrue(device.setAdbEnabled(1, "5678"));
        // As with app install, the broadcast extra is inverted: asking for 1 sends enable 0. The
        // global ADB setting still ends up 1 once the looper runs.
        assertEquals(0, lastBroadcast().getIntExtra("enable", -1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, -1));
    }

    @Test
    public void adbCommandsRefuseWrongPasswordOrValue() {
        // With no password stored yet, the call is refused whatever password is given.
        assertFalse(device.setAdbEnabled(1, "1234"));
        Settings.System.putString(resolver, "extra_adb_password", "1234");
        int sent = shadowOf(app).getBroadcastIntents().size();
        assertFalse(device.setAdbEnabled(1, "0000"));
        assertFalse(device.setAdbEnabled(2, "1234"));
        assertFalse(device.setAdbPassword("0000", "5678"));
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }
}
