/*
 * Stand-in for the terminal's settings app receivers (com.android.settings.kby.LtcPowerReceiver,
 * MobileDataReceiver and AdbCfgReceiver), which these machines lack. The other settings receivers
 * need none: the broadcast that the SDK sends is their result.
 */
package com.sdk.devicemanager.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SettingsApp extends BroadcastReceiver {

    public static SettingsApp install(Context context) {
        SettingsApp app = new SettingsApp();
        IntentFilter filter = new IntentFilter("com.android.action.ltc.mobileData");
        filter.addAction("ACTION_LECCON_CARD_IMSI");
        filter.addAction("ACTION_LECCON_CARD_IMEI");
        filter.addAction("ACTION_LECCON_MOBILE_DATA");
        filter.addAction("android.intent.action.EXTRA_ADB_PASSWORD");
        filter.addAction("android.intent.action.EXTRA_ADB_ENABLE");
        context.registerReceiver(app, filter);
        return app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentResolver resolver = context.getContentResolver();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int enable = intent.getIntExtra("enable", 0);
        switch (intent.getAction()) {
            case "com.android.action.ltc.mobileData": {
                // On a terminal Settings.System's airplane_mode_on reads Settings.Global's; the host
                // keeps the two apart, so both are set.
                int airplane = enable == 1 ? 0 : 1;
                Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, airplane);
                Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, airplane);
                Intent changed = new Intent("android.intent.action.AIRPLANE_MODE");
                changed.putExtra("state", airplane == 1);
                context.sendBroadcast(changed);
                break;
            }
            case "ACTION_LECCON_CARD_IMSI":
                Settings.System.putString(resolver, "action_leccon_card_imsi", telephony.getSubscriberId());
                break;
            case "ACTION_LECCON_CARD_IMEI":
                Settings.System.putString(resolver, "action_leccon_card_imei", telephony.getImei());
                break;
            case "ACTION_LECCON_MOBILE_DATA":
                Settings.Global.putInt(resolver, "mobile_data", enable);
                shadowOf(telephony).setDataState(enable == 1
                        ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
                break;
            case "android.intent.action.EXTRA_ADB_PASSWORD":
                Settings.System.putString(resolver, "extra_adb_password", intent.getStringExtra("password"));
                break;
            default:
                // the SDK sends the ADB switch inverted: 0 turns ADB on
                Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, enable == 0 ? 1 : 0);
                break;
        }
    }
}
