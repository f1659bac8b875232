package com.sdk.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sdk.devicemanager.stubs.SettingsApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LTEconTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private SettingsApp settings;
    private ShadowTelephonyManager telephony;
    private LTEcon lte;

    @Before
    public void setUp() {
        // These flags are static, so without the reset one test's power or data state would carry
        // into the next.
        LTEcon.mIsMobleUp = false;
        LTEcon.mPowerOnDone = false;
        LTEcon.mIsPowerOning = false;
        // Registered on the application. mobileUpTriesAgainAfterAFailure unregisters it so that a
        // request goes unanswered.
        settings = SettingsApp.install(app);
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        lte = new LTEcon(app);
    }

    /**
     * The same value goes to both tables, so a read of airplane mode from either agrees.
     */
    private void setAirplaneMode(int on) {
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, on);
        Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, on);
    }

    @Test
    public void powersModemOnAndOff() {
        // With airplane mode on, the modem counts as off. poweron turns airplane mode off, and
        // powerstate then reads 1.
        setAirplaneMode(1);
        assertEquals(0, lte.powerstate());
        assertEquals(LTEcon.RET_CODE_SUCCESS, lte.poweron(30));
        assertEquals(1, lte.powerstate());
        assertFalse(LTEcon.IsAirModeOn(app));

        assertEquals(LTEcon.RET_CODE_SUCCESS, lte.poweroff());
        // The off state is read only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lte.powerstate());
        assertTrue(LTEcon.IsAirModeOn(app));
    }

    @Test
    public void powerOnNeedsSimAndAnswersAtOnceWhenOn() {
        setAirplaneMode(0);
        int sent = shadowOf(app).getBroadcastIntents().size();
        assertEquals(LTEcon.RET_CODE_SUCCESS, lte.poweron(30));
        // With airplane mode already off, poweron succeeds without sending any broadcast.
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());

        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(LTEcon.RET_CODE_NO_SIM, lte.poweron(30));
    }

    @Test
    public void readsSimIdentity() {
        telephony.setSubscriberId("460001234567890");
        telephony.setImei("861234567890123");
        assertEquals("460001234567890", lte.getcardIMSI());
        assertEquals("861234567890123", lte.getIMEI());
    }

    @Test
    public void switchesMobileData() {
        setAirplaneMode(0);
        assertEquals(LTEcon.RET_CODE_SUCCESS, lte.mobile_up(5));
        assertEquals(1, lte.mobile_state());
        assertEquals(TelephonyManager.DATA_CONNECTED, lte.getDataState());

        assertEquals(LTEcon.RET_CODE_SUCCESS, lte.mobile_down());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lte.mobile_state());
        assertEquals(0, lte.isNetworkRoaming());
        assertEquals(TelephonyManager.DATA_DISCONNECTED, lte.getDataState());
    }

    @Test
    public void mobileUpTriesAgainAfterAFailure() {
        setAirplaneMode(0);
        app.unregisterReceiver(settings);
        telephony.setDataState(TelephonyManager.DATA_SUSPENDED);
        assertEquals(LTEcon.RET_CODE_FAIL, lte.mobile_up(5));

        SettingsApp.install(app);
        telephony.setDataState(TelephonyManager.DATA_DISCONNECTED);
        assertEquals(LTEcon.RET_CODE_SUCCESS, lte.mobile_up(5));
        assertEquals(TelephonyManager.DATA_CONNECTED, lte.getDataState());
    }

    @Test
    public void mobileDataNeedsPower() {
        setAirplaneMode(1);
        // With airplane mode on, getDataState returns RET_CODE_NO_POWER rather than a data state.
        assertEquals(LTEcon.RET_CODE_NO_POWER, lte.mobile_up(5));
        assertEquals(LTEcon.RET_CODE_NO_POWER, lte.getDataState());
    }

    @Test
    public void readsNetworkInformation() {
        // IP and DNS come from these System settings. The network type maps to a name: LTE to
        // "LTE" and HSPAP to "HSPA+".
        Settings.System.putString(resolver, "extra_ip_address", "10.64.3.7");
        Settings.System.putString(resolver, "extra_dns1", "10.64.0.1");
        Settings.System.putString(resolver, "extra_dns2", "10.64.0.2");
        telephony.setNetworkOperatorName("China Mobile");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("10.64.3.7", lte.getIP());
        assertEquals(Arrays.asList("10.64.0.1", "10.64.0.2"), lte.getDNS());
        assertEquals("China Mobile", lte.getProvidersName());
        assertEquals("LTE", lte.getZS());
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        assertEquals("HSPA+", lte.getZS());
    }

    @Test
    @LooperMode(LooperMode.Mode.PAUSED) // an Activity is built on the main thread
    public void networkTypeWithoutPermissionAsksTheActivity() {
        // Without the permission getZS gives an empty string. Given an Activity as its context,
        // LTEcon also asks it for READ_PHONE_STATE.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("", lte.getZS());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("", new LTEcon(activity).getZS());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
