/*
 * Drives Barcode against the installed scanner app. It covers power on and off through a system
 * setting, blocking scans that return the label, and an empty string on a failed read or a cancel.
 * It also covers a scan that reports through a broadcast, plus the configuration and key-switch
 * intents. Each test starts from a scanner install and a Barcode built in setUp.
 */
package com.sdk.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.sdk.devicemanager.stubs.ScannerApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ScannerApp scanner;
    private Barcode barcode;

    @Before
    public void setUp() {
        scanner = ScannerApp.install(app);
        barcode = new Barcode(app);
    }

    /**
     * Reads the power setting as -1 when it was never written, so a 0 proves close1D wrote it
     * rather than it being absent.
     */
    private int scannerPower() {
        return Settings.System.getInt(app.getContentResolver(), "scanner_barcode_power", -1);
    }

    @Test
    public void powersScannerOnAndOff() {
        assertTrue(barcode.open1D());
        assertEquals(1, scannerPower());
        assertTrue(barcode.close1D());
        assertEquals(0, scannerPower());
    }

    @Test
    public void scanWaitsForTheLabel() {
        assertTrue(barcode.open1D());
        scanner.showLabel("6901234567892");
        assertEquals("6901234567892", barcode.scan1D());
        // Once scan1D returns, no receiver for the scan action remains registered.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("ACTION_BAR_SCAN")));
    }

    @Test
    public void scanAnswersEmptyOnFailedReadAndOnCancel() throws Exception {
        assertTrue(barcode.open1D());
        // The scanner is open but shows no label, so the read fails and scan1D answers the empty
        // string rather than null.
        assertEquals("", barcode.scan1D());

        // a scanner that is off does not answer, so the scan waits until it is cancelled
        assertTrue(barcode.close1D());
        scanner.showLabel("6901234567892");
        String[] result = new String[1];
        Thread scan = new Thread(() -> result[0] = barcode.scan1D());
        long start = System.currentTimeMillis();
        scan.start();
        // Cancels again on each 200 ms round until the scan thread ends, since the first cancel
        // may arrive before scan1D has begun waiting. The 5000 ms bound shows that a cancel, not a
        // timeout, ended the wait.
        while (scan.isAlive()) {
            assertTrue(barcode.cancel1D());
            scan.join(200);
        }
        assertEquals("", result[0]);
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void scanWithoutWaitingNeedsPowerAndReachesTheApp() throws Exception {
        // Before open1D the scanner has no power, so scan1DExt refuses at once.
        assertFalse(barcode.scan1DExt());
        LinkedBlockingQueue<String> scans = new LinkedBlockingQueue<>();
        // The result arrives only as a broadcast carrying scan_data, so the test listens for it
        // itself.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.add(intent.getStringExtra("scan_data"));
            }
        }, new IntentFilter("ACTION_BAR_SCAN"));
        assertTrue(barcode.open1D());
        scanner.showLabel("ABC-123");
        assertTrue(barcode.scan1DExt());
        assertEquals("ABC-123", scans.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void setupSendsEachFieldAndKeySwitchStartsService() {
        BarcodeConfig config = new BarcodeConfig();
        config.mOutPutMode = BarcodeConfig.OUTPUT_DIRECT;
        config.mTrigerMode = BarcodeConfig.TRIGGER_MODE_SINGLE;
        config.mEncodeMode = BarcodeConfig.ENCODE_MODE_NONE;
        config.mAutoEnt = 4;
        config.mNotySnd = 5;
        config.mNotyVib = 6;
        config.mNotyLed = 7;
        assertTrue(barcode.setup1D(config));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent cfg = sent.get(sent.size() - 1);
        assertEquals("ACTION_BAR_SCANCFG", cfg.getAction());
        String[] extras = {"EXTRA_SCAN_MODE", "EXTRA_TRIG_MODE", "EXTRA_ENCODE_MODE", "EXTRA_SCAN_AUTOENT",
                "EXTRA_SCAN_NOTY_SND", "EXTRA_SCAN_NOTY_VIB", "EXTRA_SCAN_NOTY_LED"};
        // The fields were set to 1 through 7 in extra order, so extra i must carry i + 1. This
        // also pins OUTPUT_DIRECT at 1, TRIGGER_MODE_SINGLE at 2 and ENCODE_MODE_NONE at 3.
        for (int i = 0; i < extras.length; i++) {
            assertEquals(extras[i], i + 1, cfg.getIntExtra(extras[i], -1));
        }

        // Turning the key off starts the scanner service with both key extras as the string "0",
        // not an int.
        assertTrue(barcode.setKeyenable(false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.android.scanner.ScannerService", start.getComponent().getClassName());
        assertEquals("0", start.getStringExtra("scaner_scan_scanerkey_enable"));
        assertEquals("0", start.getStringExtra("scaner_scan_scanerkey_api"));
    }
}
