/*
 * Walks through an app's use of the SDK on a simulated terminal. It installs the scanner, settings
 * and PSAM service pieces, then sets up airplane mode, a subscriber id and an ADB password. It
 * then calls each SDK class once and prints what comes back. The barcode, modem, device and
 * serial-port sections run in that order and share only the Robolectric application. Nothing is
 * asserted, so a failed step shows only as a false, empty or null value in the printout.
 */
package com.sdk.devicemanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sdk.devicemanager.Barcode;
import com.sdk.devicemanager.DEVICEcon;
import com.sdk.devicemanager.ICcon;
import com.sdk.devicemanager.LTEcon;
import com.sdk.devicemanager.stubs.PsamService;
import com.sdk.devicemanager.stubs.ScannerApp;
import com.sdk.devicemanager.stubs.SettingsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What an app on the terminal does with the SDK, one call of each part, with the stand-ins in
 * stubs/ playing the terminal. Robolectric runs only under a JUnit runner, so this is run as
 * one: mvn -q test -Dtest=DeviceManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The returned handle is kept because calling showLabel on it is what gives scan1D
        // something to read.
        ScannerApp scanner = ScannerApp.install(app);
        SettingsApp.install(app);
        PsamService.install();
        // the terminal as it is found: modem in airplane mode, a SIM in, an ADB password set
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Gives getcardIMSI a subscriber id to report; the permission granted next is what lets it
        // be read.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Settings.System.putString(app.getContentResolver(), "extra_adb_password", "1234");

        Barcode barcode = new Barcode(app);
        System.out.println("scanner open: " + barcode.open1D());
        scanner.showLabel("6901234567892");
        System.out.println("scanned: " + barcode.scan1D());

        LTEcon lte = new LTEcon(app);
        System.out.println("modem power on: " + lte.poweron(30) + ", power state " + lte.powerstate());
        System.out.println("IMSI: " + lte.getcardIMSI());

        DEVICEcon device = new DEVICEcon(app);
        System.out.println("ADB password changed: " + device.setAdbPassword("1234", "5678"));
        // Pauses between the ADB calls so the password change can take effect before setAdbEnabled
        // is checked against the new value.
        Thread.sleep(200);
        System.out.println("ADB switched on with the new password: " + device.setAdbEnabled(1, "5678"));
        Thread.sleep(200);
        System.out.println("adb_enabled: " + Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0));

        ICcon ic = ICcon.getInstance();
        ic.debugMode(false);
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // The first argument hears whether the port opened. The second receives incoming data,
        // here by queueing each byte array for the poll below.
        int opened = ic.openSerialPort(new ICcon.OnOpenSerialPortListener() {
            @Override
            public void onSuccess(String path) {
                System.out.println("serial port open: " + path);
            }

            @Override
            public void onFail(String path, Status status) {
                System.out.println("serial port failed: " + path + " " + status);
            }
        }, received::add);
        System.out.println("open result: " + opened);
        // Started before anything is sent, so a reply has a reader feeding the queue.
        ic.openReadThead();
        byte[] message = {0x02, 0x41, 0x42, 0x43, 0x03};
        System.out.println("sent " + Arrays.toString(message) + ": " + ic.onDataSent(message));
        // poll gives null after five seconds with no data, so a missing reply prints as null
        // instead of hanging the run.
        System.out.println("received: " + Arrays.toString(received.poll(5, TimeUnit.SECONDS)));
        System.out.println("baud rate 57600 set: " + ic.setPCIBandrate(57600) + ", read back " + ic.getPCIBandrate());
        System.out.println("serial port closed: " + ic.closeSerialPort());
    }
}
