/*
 * Drives a separate scanner service through intents and turns its asynchronous broadcasts into
 * blocking calls. open1D, close1D and scan1D each register the inner receiver, start the service
 * and send a power or trigger broadcast. Each then polls a volatile flag that the receiver sets,
 * sleeping between checks up to a fixed timeout, and finally unregisters and resets its flags. The
 * receiver is registered without a handler, so it runs on the main thread; a blocking call made
 * from that thread keeps onReceive from running and waits out its full timeout. powerOn caches
 * whether the engine is on and gates scan1DExt, and scan1D, cancel1D and setup1D refresh it from a
 * system setting.
 */
package com.sdk.devicemanager;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * 条码接口，实现常用接口
 */

public class Barcode {
    private PowerManager powerManager;
    private Handler handler;

    private long scanStartTime;
    private long scanElapsed = 0;
    private long openElapsed = 0;
    private long openStartTime;
    private long closeElapsed = 0;
    private long closeStartTime;

    private Context context = null;
    public BroadcastReceiver mScannerResultReceiver = new Barcode.MyBroadcastReceiver();
    /**
     * Holds the last ACTION_BAR_SCAN payload, or the empty string when its scan_state was
     * negative; scan1D reads it and then clears it.
     */
    private volatile String barcodeData = "";
    /**
     * Set by the receiver when a result arrives during a scan, or by cancel1D and close1D, to end
     * scan1D's wait loop early.
     */
    private volatile boolean resultChanged = false;
    private volatile boolean powerOpened = false;
    private volatile boolean powerClosed = false;

    /**
     * Holds power_state from the last POWER_RESULT broadcast; -1 means no answer yet. open1D and
     * close1D count any value >= 0 as success and then reset it to -1.
     */
    private volatile int powerStatus = -1;

    private volatile boolean scanning = false;
    /**
     * Makes only the first of overlapping open1D calls send POWERON and restart the timer; the
     * receiver sets powerOpened only while this is true.
     */
    private volatile boolean powerOpening = false;
    private boolean closing = false;
    private boolean powerOn = false;
    private boolean receiverRegistered = false;
    /**
     * Updated by the SCREEN_ON and SCREEN_OFF broadcasts; scan1D only logs it and still scans when
     * it is false.
     */
    private boolean screenOn = true;

    public Barcode(Context context) {
        this.context = context;
        this.handler = new Handler(this.context.getMainLooper());
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);

        // Reads the power setting only when the scanner service seems to be running; otherwise the
        // engine counts as off until open1D succeeds.
        this.powerOn = isServiceNotRunning(this.context) ? false : isScannerPowerSetting(this.context);
    }

    /**
     * 打开条码
     *
     * @return : 成功返回 true, 失败返回 false
     */
    public boolean open1D() {
        boolean ret = false;
        if (this.context == null) {
            this.powerOn = false;
            return false;
        }
        // The receiver must be registered before the power broadcast goes out, or a fast
        // POWER_RESULT is missed and the loop runs to its 5 s timeout.
        registerScanReceiver();

        if (!this.powerOpening) {
            this.powerOpening = true;
            Intent intent = new Intent();
            intent.setAction("com.android.scanner.barcode");
            intent.setComponent(new ComponentName("com.android.scanner",
                    "com.android.scanner.ScannerService"));
            intent.setPackage("com.android.scanner");
            this.context.startService(intent);
            if (Constants.DEBUG) {
                Log.v("wst", "open1Dopen1D=mPowerOPening==" + this.powerOpening);
            }

            // The receiver treats a POWER_RESULT with power_type 1 as the answer to this request.
            setScannerPower(this.context, true);
            this.openElapsed = 0L;
            this.openStartTime = System.currentTimeMillis();
        }
        // Polls every 10 ms for up to 5000 ms. On timeout powerStatus is still -1, so the call
        // returns false. An interrupt restores the thread's flag and stops the wait early.
        while ((this.openElapsed < 5000L) && (!this.powerOpened)) {
            this.openElapsed = (System.currentTimeMillis() - this.openStartTime);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        ret = this.powerStatus >= 0;
        this.powerOn = (this.powerStatus >= 0);
        unregisterScanReceiver();
        if (Constants.DEBUG) {
            Log.d("wst", "open1D ret : " + ret);
        }
        // Clears the handshake state so the next open1D starts a fresh wait instead of returning
        // at once on a stale flag.
        this.powerOpened = false;
        this.powerOpening = false;
        this.powerStatus = -1;
        return ret;
    }

    /**
     * 关闭条码引擎
     *
     * @return : 成功返回 true, 失败返回 false
     */
    public boolean close1D() {
        boolean ret = false;
        if (this.context == null) {
            this.powerOn = false;
            // With no context the engine is recorded as off and the call reports success, whereas
            // open1D reports failure in the same case.
            return true;
        }

        registerScanReceiver();

        Intent intent = new Intent();
        intent.setAction("com.android.scanner.barcode");
        intent.setComponent(new ComponentName("com.android.scanner", "com.android.scanner.ScannerService"));
        intent.setPackage("com.android.scanner");
        this.context.startService(intent);

        // close1D has no in-progress guard, so every call sends POWEROFF and restarts a 5 s wait
        // that is polled every 100 ms.
        setScannerPower(this.context, false);
        this.closeElapsed = 0L;
        this.closeStartTime = System.currentTimeMillis();
        while ((this.closeElapsed < 5000L) && (!this.powerClosed)) {
            this.closeElapsed = (System.currentTimeMillis() - this.closeStartTime);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (Constants.DEBUG)
            Log.v("wst", "mPowerStatus===" + this.powerStatus);
        ret = this.powerStatus >= 0;
        unregisterScanReceiver();
        // Releases a scan1D waiting on another thread, which then returns whatever barcodeData
        // holds.
        if (this.scanning) {
            this.resultChanged = true;
        }
        // powerOn is cleared only on a confirmed close; after a timeout it keeps its old value.
        if (ret) {
            this.powerOn = false;
        }
        if (Constants.DEBUG) {
            Log.d("wst", "close1D ret : " + ret);
        }
        this.powerClosed = false;
        this.closing = false;
        this.powerStatus = -1;
        return ret;
    }

    /**
     * 触发{@code ACTION_BAR_TRIGSCAN} 扫描
     *
     * @return : 成功返回 true, 失败返回 false
     */
    public boolean scan1DExt() {
        if (this.context == null)
            return false;
        if (!this.powerOn)
            return false;
        // Returns as soon as the broadcast is sent. This method registers no receiver, so this
        // object captures the result only if a scan1D call is waiting at the time.
        Intent intent = new Intent();
        intent.setAction("ACTION_BAR_TRIGSCAN");
        this.context.sendBroadcast(intent);
        return true;
    }

    public boolean setKeyenable(boolean enable) {
        Intent intent = new Intent();
        Log.v("wst", "== " + enable);
        String keyenable = null;
        // Both extras carry the same string, "1" to enable and "0" to disable; the caller is then
        // blocked for one second before true is returned.
        if (enable)
            keyenable = "1";
        else
            keyenable = "0";
        intent.putExtra("scaner_scan_scanerkey_enable", keyenable);
        intent.putExtra("scaner_scan_scanerkey_api", keyenable);
        intent.setComponent(new ComponentName("com.android.scanner", "com.android.scanner.ScannerService"));
        intent.setPackage("com.android.scanner");
        this.context.startService(intent);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /**
     * 触发扫描, 同步方式
     *
     * @return : 返回条码数据, 超时或失败返回空字符串
     */
    public String scan1D() {
        String result = "";
        if (this.context == null)
            return result;
        // screenOn is re-queried only when it was false, so a missed SCREEN_OFF leaves it true.
        if (!this.screenOn)
            this.screenOn = (this.powerManager == null ? true
                    : this.powerManager.isScreenOn());
        if (!this.powerOn)
            this.powerOn = isScannerPowerSetting(this.context);
        if (Constants.DEBUG) {
            Log.d("wst", "scan1D mPowerOn : " + this.powerOn + " mScanning : "
                    + this.scanning + " mScreenOn : " + this.screenOn);
        }
        registerScanReceiver();
        Intent intent = new Intent();
        intent.setAction("com.android.scanner.barcode");
        intent.setComponent(new ComponentName("com.android.scanner",
                "com.android.scanner.ScannerService"));
        intent.setPackage("com.android.scanner");
        this.context.startService(intent);
        // While another thread is already scanning, no new trigger is sent and this call waits on
        // the same start time.
        if (!this.scanning) {
            this.scanning = true;
            Intent notyScanner = new Intent();
            notyScanner.setPackage("com.android.scanner");
            notyScanner.setAction("ACTION_BAR_TRIGSCAN");
            notyScanner.putExtra("barcode_enable", true);
            this.context.sendBroadcast(notyScanner);
            this.scanElapsed = 0;
            this.scanStartTime = System.currentTimeMillis();
        }
        Log.d("wst", "scan1D mResultChange : " + this.resultChanged);
        // Waits up to 10 s in 100 ms steps; for example, a result that arrives 350 ms after the
        // trigger is seen at the check near 400 ms. On timeout the call returns whatever
        // barcodeData holds.
        while ((this.scanElapsed < 10000L) && (!this.resultChanged)) {
            this.scanElapsed = (System.currentTimeMillis() - this.scanStartTime);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        unregisterScanReceiver();
        if (Constants.DEBUG) {
            Log.d("wst", "scan1D mScannerResult : " + this.barcodeData);
        }
        this.resultChanged = false;
        result = this.barcodeData;

        // 每次值需要清空，否则直接返回上次的扫描结果
        this.barcodeData = "";

        this.scanning = false;
        return result;
    }

    /**
     * 取消触发{@code ACTION_BAR_TRIGSTOP}
     *
     * @return : 成功返回 true, 失败返回 false
     */
    public boolean cancel1D() {
        if (this.context == null)
            return false;
        if (!this.powerOn)
            this.powerOn = isScannerPowerSetting(this.context);
        isServiceNotRunning(this.context);
        Intent intent = new Intent();
        intent.setAction("ACTION_BAR_TRIGSTOP");
        this.context.sendBroadcast(intent);
        // An active scan1D stops waiting and returns the current barcodeData.
        if (this.scanning) {
            this.resultChanged = true;
        }
        return true;
    }

    /**
     * 配置扫描参数
     *
     * @return : 返回 true
     */
    public boolean setup1D(BarcodeConfig config) {
        if (!this.powerOn) {
            this.powerOn = isScannerPowerSetting(this.context);
        }
        if ((this.context != null) && (config != null) && (this.powerOn))
            isServiceNotRunning(this.context);

        // Fields the caller left unset keep BarcodeConfig's default of -1 and go out as -1 in
        // these extras.
        Intent intent = new Intent("ACTION_BAR_SCANCFG");
        intent.putExtra("EXTRA_SCAN_MODE", config.mOutPutMode);
        intent.putExtra("EXTRA_TRIG_MODE", config.mTrigerMode);
        intent.putExtra("EXTRA_ENCODE_MODE", config.mEncodeMode);
        intent.putExtra("EXTRA_SCAN_AUTOENT", config.mAutoEnt);
        intent.putExtra("EXTRA_SCAN_NOTY_SND", config.mNotySnd);
        intent.putExtra("EXTRA_SCAN_NOTY_VIB", config.mNotyVib);
        intent.putExtra("EXTRA_SCAN_NOTY_LED", config.mNotyLed);

        // The broadcast is addressed to the service's config receiver by component and is sent
        // whatever powerOn turns out to be.
        intent.setComponent(new ComponentName("com.android.scanner", "com.android.scanner.CustomConfigReceiver"));
        this.context.sendBroadcast(intent);

        if (Constants.DEBUG) {
            Log.d("wst", " setup1D , config.mOutPutMode  =  " + config.mOutPutMode
                    + " ,  config.mTrigerMode  =  " + config.mTrigerMode
                    + " , config.mEncodeMode  = " + config.mEncodeMode
                    + "  , config.mAutoEnt = " + config.mAutoEnt
                    + "  , config.mNotySnd = " + config.mNotySnd
                    + "  , config.mNotyVib = " + config.mNotyVib
                    + "  , config.mNotyLed = " + config.mNotyLed);
        }
        return true;
    }

    private void registerScanReceiver() {
        if (Constants.DEBUG) {
            Log.d("wst", "registerReceiver mScannerResultReceiver : " + this.mScannerResultReceiver + " mRegReceiver : " + this.receiverRegistered);
        }
        // Each public method that registers here unregisters before it returns, so the receiver is
        // live only during one blocking wait.
        if (this.mScannerResultReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_BAR_SCAN");
            intentFilter.addAction("android.intent.scanner.POWER_RESULT");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            this.context.registerReceiver(this.mScannerResultReceiver, intentFilter);
        }
    }

    private void unregisterScanReceiver() {
        if (Constants.DEBUG) {
            Log.d("wst", "unRegisterReceiver mScannerResultReceiver : " + mScannerResultReceiver + " mRegReceiver : " + this.receiverRegistered);
        }
        // Errors such as unregistering a receiver that is not registered are logged and swallowed,
        // so the caller is not interrupted by them.
        try {
            context.unregisterReceiver(mScannerResultReceiver);
        } catch (Exception e) {
            Log.d("wst", "exception : " + e);
        }


        this.receiverRegistered = false;
    }

    private void setScannerPower(Context context, boolean enable) {
        if (Constants.DEBUG) {
            Log.d("wst", "setScannerPower on : " + enable);
        }
        String action = enable ? "android.intent.scanner.POWERON"
                : "android.intent.scanner.POWEROFF";
        Intent intent = new Intent(action);
        intent.setPackage("com.android.scanner");
        if (Constants.DEBUG) {
            Log.v("wst", "setScannerPower=" + this.powerOpening);
        }
        intent.putExtra("barcode_enable", true);

        // open1D and close1D do not read the result of this ordered broadcast; they wait for a
        // separate POWER_RESULT broadcast instead.
        context.sendOrderedBroadcast(intent, null);
    }

    private static boolean isServiceNotRunning(Context context) {
        return !isServiceRunning(context);
    }

    private static boolean isScannerPowerSetting(Context context) {
        // A missing setting defaults to 0 and counts as off; only the exact value 1 counts as on.
        int power = Settings.System.getInt(context.getContentResolver(), "scanner_barcode_power", 0);
        return power == 1;
    }

    private static boolean isServiceRunning(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            PendingIntent pendingIntent = activityManager
                    .getRunningServiceControlPanel(new ComponentName(
                            "com.android.scanner",
                            "com.android.scanner.ScannerService"));

            context.getSystemService("scannerservice");
            // A null control-panel intent counts as not running, and a SecurityException is logged
            // and also yields false.
            return pendingIntent != null;
        } catch (SecurityException e) {
            Log.e("wst", "isServiceRunning : " + e.toString());
        }
        return false;
    }

    /**
     * Runs on the main thread and writes only the volatile fields that the polling loops read.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.DEBUG) {
                Log.d("wst", "action : " + action);
            }
            if ("ACTION_BAR_SCAN".equals(action)) {
                // A missing scan_state reads as -100 and so clears barcodeData like a failed scan.
                // A result that arrives when no scan is running still overwrites barcodeData but
                // ends no wait.
                int state = intent.getIntExtra("scan_state", -100);
                String barCode = intent.getStringExtra("scan_data");
                if (Constants.DEBUG) {
                    Log.d("wst", "state : " + state + " barCode : " + barCode);
                }
                if (state < 0)
                    Barcode.this.barcodeData = "";
                else
                    Barcode.this.barcodeData = barCode;
                if (Barcode.this.scanning)
                    Barcode.this.resultChanged = true;
            } else if ("android.intent.scanner.POWER_RESULT"
                    .equals(action)) {
                int type = intent.getIntExtra("power_type", -1);
                // power_state is stored before the type is checked, so any POWER_RESULT changes
                // the value that open1D or close1D will read.
                Barcode.this.powerStatus = intent.getIntExtra(
                        "power_state", -1);
                if (Constants.DEBUG) {
                    Log.d("wst", "type : " + type + " mPowerStatus : " + Barcode.this.powerStatus);
                }
                // Type 0 ends close1D's wait. Type 1 ends open1D's wait, but only while an open is
                // in progress.
                if (type == 0) {
                    if (Constants.DEBUG) {
                        Log.d("wst", "mPowerClosing : " + Barcode.this.closing);
                    }
                    Barcode.this.powerClosed = true;
                    if (Barcode.this.closing)
                        Barcode.this.powerClosed = true;
                } else if (1 == type) {
                    if (Constants.DEBUG) {
                        Log.d("wst", "mPowerOPening : " + Barcode.this.powerOpening);
                    }
                    if (Barcode.this.powerOpening)
                        Barcode.this.powerOpened = true;
                }
            } else if ("android.intent.action.SCREEN_ON".equals(action)) {
                Barcode.this.screenOn = true;
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                Barcode.this.screenOn = false;
            }
        }
    }
}
