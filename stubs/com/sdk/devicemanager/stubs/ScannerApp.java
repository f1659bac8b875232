/*
 * Stand-in for the terminal's scanner app (com.android.scanner), which these machines lack. It
 * answers the scanner's power and trigger broadcasts as the app does on a terminal; the label in
 * front of the scanner is whatever showLabel was last given.
 */
package com.sdk.devicemanager.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

public class ScannerApp extends BroadcastReceiver {
    private static final String POWER_ON = "android.intent.scanner.POWERON";
    private static final String POWER_SETTING = "scanner_barcode_power";

    private volatile String label;

    public static ScannerApp install(Context context) {
        ScannerApp app = new ScannerApp();
        IntentFilter filter = new IntentFilter(POWER_ON);
        filter.addAction("android.intent.scanner.POWEROFF");
        filter.addAction("ACTION_BAR_TRIGSCAN");
        context.registerReceiver(app, filter);
        return app;
    }

    /** Puts a label in front of the scanner; null takes it away. */
    public void showLabel(String label) {
        this.label = label;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_BAR_TRIGSCAN".equals(intent.getAction())) {
            if (Settings.System.getInt(context.getContentResolver(), POWER_SETTING, 0) == 1) {
                String seen = label;
                Intent result = new Intent("ACTION_BAR_SCAN");
                result.putExtra("scan_state", seen == null ? -1 : 0);
                result.putExtra("scan_data", seen == null ? "" : seen);
                context.sendBroadcast(result);
            }
            return;
        }
        int power = POWER_ON.equals(intent.getAction()) ? 1 : 0;
        Settings.System.putInt(context.getContentResolver(), POWER_SETTING, power);
        Intent result = new Intent("android.intent.scanner.POWER_RESULT");
        result.putExtra("power_type", power);
        result.putExtra("power_state", power);
        context.sendBroadcast(result);
    }
}
