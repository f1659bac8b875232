/*
 * Controls the cellular channel by treating airplane mode as its power switch: the channel counts
 * as powered when the Global airplane_mode_on setting is 0. Power changes, data changes and
 * IMSI/IMEI lookups are requested by explicit broadcasts to receivers in com.android.settings.
 * After the broadcast, the calling thread blocks and polls a setting, a flag or TelephonyManager
 * until it gets a result or times out. Static volatile flags are shared by every instance and by
 * AirBroadcastReceiver, which lets poweroff and mobile_down end a wait running on another thread.
 * poweron registers the receiver and poweroff unregisters it, so the two calls are paired.
 */
package com.sdk.devicemanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class LTEcon {
	private Context context = null;
	private TelephonyManager telephonyManager = null;
	private ContentResolver contentResolver;
	public LTEcon(Context cxt) {
		context = cxt;
		telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
		contentResolver = cxt.getContentResolver();
	}

	


	/**
	 * 飞行模式，处于开或关的状态
	 * 
	 * @return true为开，false为关
	 * */
	public static boolean IsAirModeOn(Context context) {
		// Reads the System-table airplane setting and treats a missing value as 0 (off); poweron
		// uses it for its final verdict.
		boolean isOpen = false;
		if (Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
			isOpen = true;
		}
		return isOpen;
	}

	/**
	 * Codes 0 to 18 equal the values TelephonyManager.getNetworkType returns, so getZS can switch
	 * directly on that raw result.
	 */
	public static final int NETWORK_TYPE_UNKNOWN = 0;

	/**
	 * Current network is GPRS
	 */
	public static final int NETWORK_TYPE_GPRS = 1;

	/**
	 * Current network is EDGE
	 */
	public static final int NETWORK_TYPE_EDGE = 2;

	/**
	 * Current network is UMTS
	 */
	public static final int NETWORK_TYPE_UMTS = 3;

	/**
	 * Current network is CDMA: Either IS95A or IS95B
	 */
	public static final int NETWORK_TYPE_CDMA = 4;

	/**
	 * Current network is EVDO revision 0
	 */
	public static final int NETWORK_TYPE_EVDO_0 = 5;

	/**
	 * Current network is EVDO revision A
	 */
	public static final int NETWORK_TYPE_EVDO_A = 6;

	/**
	 * Current network is 1xRTT
	 */
	public static final int NETWORK_TYPE_1xRTT = 7;

	/**
	 * Current network is HSDPA
	 */
	public static final int NETWORK_TYPE_HSDPA = 8;

	/**
	 * Current network is HSUPA
	 */
	public static final int NETWORK_TYPE_HSUPA = 9;

	/**
	 * Current network is HSPA
	 */
	public static final int NETWORK_TYPE_HSPA = 10;

	/**
	 * Current network is iDen
	 */
	public static final int NETWORK_TYPE_IDEN = 11;

	/**
	 * Current network is EVDO revision B
	 */
	public static final int NETWORK_TYPE_EVDO_B = 12;

	/**
	 * Current network is LTE
	 */
	public static final int NETWORK_TYPE_LTE = 13;

	/**
	 * Current network is eHRPD
	 */
	public static final int NETWORK_TYPE_EHRPD = 14;

	/**
	 * Current network is HSPA+
	 */
	public static final int NETWORK_TYPE_HSPAP = 15;

	/**
	 * Current network is GSM
	 */
	public static final int NETWORK_TYPE_GSM = 16;

	/**
	 * Current network is TD_SCDMA
	 */
	public static final int NETWORK_TYPE_TD_SCDMA = 17;

	/**
	 * Current network is IWLAN
	 */
	public static final int NETWORK_TYPE_IWLAN = 18;

	/**
	 * Static and volatile so that a poweroff or mobile_down on one thread is seen by a poweron or
	 * mobile_up loop on another; every LTEcon instance in the process shares them.
	 */
	public static volatile boolean mIsMobleUp=false, mPowerOnDone=false, mIsPowerOning=false;

	/**
	 * SDK上电
	 * 
	 * @return 上电结果返回值
	 */
	public int poweron(int timeout) {
		int result = RET_CODE_SUCCESS;
		if (telephonyManager == null || contentResolver == null)
			return RET_CODE_FAIL;
		// An unknown or absent SIM stops power-on before any receiver registration or broadcast.
		int state = telephonyManager.getSimState();
		if (state == TelephonyManager.SIM_STATE_UNKNOWN
				|| state == TelephonyManager.SIM_STATE_ABSENT) {
			result = RET_CODE_NO_SIM;
			return result;
		}
		int airModeOn = Settings.Global.getInt(contentResolver,
				"airplane_mode_on", 0);
		// Airplane mode already off counts as powered, and the method returns without registering
		// the receiver.
		if (airModeOn == 0) {
			result = RET_CODE_SUCCESS;// 已经上电
			return result;
		}
		// The receiver is registered before the power broadcast so the airplane-mode change cannot
		// arrive unseen; the non-null filter also tells poweroff that there is something to
		// unregister.
		intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
		context.registerReceiver(airplaneModeOn, intentFilter); // 注册飞行模式广播接收通知
		Intent intent = new Intent("com.android.action.ltc.mobileData");
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.LtcPowerReceiver"));
		intent.putExtra("enable", 1);
		context.sendBroadcast(intent);
		// timeout is in seconds with a floor of 30: a call with 10 waits up to 30000 ms, polling
		// every 200 ms.
		if (timeout < 30) {
			timeout = 30;
		}
		mIsPowerOning = true;
		long startTime = System.currentTimeMillis();
		long useTime = 0;
		// The loop ends at the deadline, when the receiver sets mPowerOnDone, or when poweroff
		// clears mIsPowerOning.
		while (useTime < timeout * 1000 && mIsPowerOning && !mPowerOnDone) {
			try {
				Thread.sleep(200, 0);
			} catch (InterruptedException e) {
				// On interrupt, the interrupt flag is restored and waiting stops; the outcome is
				// still decided from the setting below.
				Thread.currentThread().interrupt();
				break;
			}
			useTime = System.currentTimeMillis() - startTime;

		}
		mIsPowerOning = false;
		// The verdict comes from re-reading the airplane setting, not from the receiver's flag, so
		// a missed broadcast still yields success if the mode did turn off.
		mPowerOnDone = !IsAirModeOn(context);

		Log.e("wst", "poweron==" + mPowerOnDone);

		if (mPowerOnDone) {
			result = RET_CODE_SUCCESS;
		} else {
			result = RET_CODE_POWER_TIMEOUT;// 上电超时
		}

		return result;
	}

	private IntentFilter intentFilter = null;
	public BroadcastReceiver airplaneModeOn = new AirBroadcastReceiver();

	/**
	 * Turns the broadcast's state extra (true means airplane on) into mPowerOnDone, which ends
	 * poweron's wait once the radio is up. A missing extra reads as false and therefore also sets
	 * the flag.
	 */
	public class AirBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("android.intent.action.AIRPLANE_MODE")) {
				boolean state = intent.getBooleanExtra("state", false);
				Log.d("wst",
						"onReceive() AIRPLANE_CHANGE_DONE,airplaneModeOn = "
								+ state);
				mPowerOnDone = !state;
			}
		}
	}

	/**
	 * SDK下电
	 * 
	 * @return 下电结果返回值
	 */
	public int poweroff() {
		int result = RET_CODE_SUCCESS;
		Log.e("wst", "poweroff,enter ");
		// Unregisters only after a poweron registration, then nulls the filter so a second
		// poweroff does not unregister twice, which Android rejects with an exception.
		if (intentFilter != null) {
			context.unregisterReceiver(airplaneModeOn); // 注销飞行模式广播接收通知
			intentFilter = null;
		}

		int airModeOn = Settings.Global.getInt(contentResolver,
				"airplane_mode_on", 0);
		// Airplane mode already on is reported as powered off without sending a broadcast.
		if (airModeOn == 1) {
			result = RET_CODE_SUCCESS;// 已经下电
			return result;
		}

		Intent intent = new Intent("com.android.action.ltc.mobileData");
		intent.putExtra("enable", 0);
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.LtcPowerReceiver"));
		context.sendBroadcast(intent);

		// Clearing the flags stops a poweron wait on another thread; success here means the
		// request was sent, not confirmed.
		mIsPowerOning = false;
		mPowerOnDone = false;

		return result;
	}

	/**
	 * 获取SDK通道已上电状态
	 * 
	 * @return 已上电返回1，未上电返回0
	 */
	public int powerstate() {
		int airModeOn = Settings.Global.getInt(contentResolver,
				"airplane_mode_on", 0);

		// Example: airplane_mode_on 0 or unset gives 1 (powered), and 1 gives 0.
		return (airModeOn == 0 ? 1 : 0);
	}

	/**
	 * 获取SIM卡的IMSI码
	 * 
	 * @return SIM卡的IMSI码
	 */
	public String getcardIMSI() {
		if (telephonyManager == null)
			return null;

		// The IMSI is requested by broadcast and then read from the System setting
		// action_leccon_card_imsi after a fixed wait, so a write that comes later leaves the
		// caller with an older value or null.
		Intent intent = new Intent("ACTION_LECCON_CARD_IMSI");
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.MobileDataReceiver"));
		context.sendBroadcast(intent);
		long cardImsiCost = 0;
		long startTime = System.currentTimeMillis();
		// Elapsed time is measured before each 100 ms sleep, so the loop sleeps four times
		// (elapsed reads 0, 100, 200, then 300), about 400 ms in all.
		while (cardImsiCost < 300) {
			cardImsiCost = System.currentTimeMillis() - startTime;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return Settings.System.getString(context.getContentResolver(),
				"action_leccon_card_imsi");
	}

	/**
	 * 获取SIM卡的IMEI码
	 * 
	 * @return SIM卡的IMEI码
	 */
	public String getIMEI() {
		if (telephonyManager == null)
			return null;

		// Follows the same request, wait and read sequence as getcardIMSI (about 400 ms) but reads
		// action_leccon_card_imei; telephonyManager is only null-checked.
		Intent intent = new Intent("ACTION_LECCON_CARD_IMEI");
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.MobileDataReceiver"));
		context.sendBroadcast(intent);
		long cardImeiCost = 0;
		long startTime = System.currentTimeMillis();
		while (cardImeiCost < 300) {
			cardImeiCost = System.currentTimeMillis() - startTime;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return Settings.System.getString(context.getContentResolver(),
				"action_leccon_card_imei");
	}

	/**
	 * 蜂窝网络Mobile Up
	 * 
	 * @param timeout
	 *            超时时间
	 * @return 执行Mobile Up结果
	 */
	public int mobile_up(int timeout) {
		int result = RET_CODE_SUCCESS;
		if (context == null || telephonyManager == null)
			return RET_CODE_FAIL;
		// Data can only come up while powered, that is, while airplane mode is off.
		if (powerstate() == 0) {// 未上电
			return RET_CODE_NO_POWER;
		}
		Log.e("wst", "mIsMobleUp==" + mIsMobleUp);

		// A true flag returns success at once without checking the real data state.
		if (mIsMobleUp)
			return RET_CODE_SUCCESS;

		Intent intent = new Intent("ACTION_LECCON_MOBILE_DATA");
		intent.putExtra("enable", 1);
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.MobileDataReceiver"));
		context.sendBroadcast(intent);

		// timeout is in seconds with a floor of 5 and is polled every 100 ms: a call with 2 waits
		// up to 5000 ms.
		if (timeout < 5) {
			timeout = 5;
		}
		// Set before waiting so that mobile_down on another thread can clear it and end the loop.
		mIsMobleUp = true;
		long startTime = System.currentTimeMillis();
		long useTime = 0;
		int dataState = 0;
		while (useTime < timeout * 1000 && mIsMobleUp) {
			try {
				Thread.sleep(100, 0);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			dataState = telephonyManager.getDataState();
			// SUSPENDED also stops the wait, but only CONNECTED counts as success below, so a
			// suspended link returns RET_CODE_FAIL and clears the flag.
			if (dataState == TelephonyManager.DATA_CONNECTED || dataState == TelephonyManager.DATA_SUSPENDED) {
				break;
			}
			Log.e("wst", "mobile_up, getDataState " + dataState);
			useTime = System.currentTimeMillis() - startTime;
		}
		Log.e("wst", "mobile_up, data state " + dataState);
		mIsMobleUp = dataState == TelephonyManager.DATA_CONNECTED;
		return mIsMobleUp ? RET_CODE_SUCCESS : RET_CODE_FAIL;
	}

	/**
	 * 蜂窝网络Mobile Down
	 * 
	 * @return 执行Mobile Down结果
	 */
	public int mobile_down() {
		if (context == null)
			return RET_CODE_FAIL;

		// Cleared before sending so a running mobile_up loop stops at its next check; success
		// means only that the request was sent.
		mIsMobleUp = false;
		Intent intent = new Intent("ACTION_LECCON_MOBILE_DATA");
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.MobileDataReceiver"));
		intent.putExtra("enable", 0);
		context.sendBroadcast(intent);
		return RET_CODE_SUCCESS;
	}

	/**
	 * 获取蜂窝数据启用状态
	 * 
	 * @return 蜂窝数据启用状态
	 */
	public int mobile_state() {
		if (contentResolver == null)
			return RET_CODE_FAIL;

		// An unset mobile_data setting counts as enabled (1); -1 only signals a missing resolver.
		return Settings.Global.getInt(contentResolver,
				"mobile_data", 1);
	}

	/**
	 * 蜂窝数据的连接状态，是否建立连接或正在建立连接
	 * 
	 * @return int值：DATA_CONNECTED=2 : 表示蜂窝网络已经连接，可以访问网 DATA_CONNECTING=1： 表示连接中
	 *         DATA_DISCONNECTED=0： 表示与蜂窝网络未连接 DATA_SUSPENDED=3：
	 *         表示蜂窝网络被挂起，就是已获得与蜂窝网络的连接，但是和网络连接的用户当前无法传送和接收数据（可能处于等待状态）
	 */
	public int getDataState() {
		if (telephonyManager == null || contentResolver == null)
			return RET_CODE_FAIL;
		// These negative codes cannot collide with the data states 0 to 3 that TelephonyManager
		// returns.
		if (powerstate() == 0) {
			return RET_CODE_NO_POWER;
		}
		return telephonyManager.getDataState();
	}

	/**
	 * 获取蜂窝数据ip地址
	 * @return ip地址
	 */
	public String getIP() {
		if (contentResolver == null)
			return null;

		// Returns whatever the System setting holds, or null if it is unset.
		return Settings.System.getString(contentResolver,
				"extra_ip_address");
	}

	/**
	 * 获取DNS
	 * @return DNS
	 */
	public List<String> getDNS() {
		if (contentResolver == null)
			return null;

		// When the resolver exists, the list always has two entries in dns1, dns2 order, and
		// either entry may be null.
		List<String> result = new ArrayList<String>();
		result.add(Settings.System.getString(contentResolver,
				"extra_dns1"));
		result.add(Settings.System.getString(contentResolver,
				"extra_dns2"));
		return result;
	}
	
	/**
	 * 运营商名称
	 * @return 运营商名称
	 */
	public String getProvidersName() { 
		if (telephonyManager == null)
			return null;

		return telephonyManager.getNetworkOperatorName();
	}
	/**
	 * 获取运营商网络状态
	 * 
	 * @return 返回值为数据网络启用状态，0：未启用，1：启用
	 */
	public int isNetworkRoaming() {
		if (telephonyManager == null)
			return RET_CODE_FAIL;
		if (contentResolver == null)
			return RET_CODE_FAIL;

		// Reads the same mobile_data setting as mobile_state, defaulting to 1, and never queries
		// roaming.
		return Settings.Global.getInt(contentResolver,
				"mobile_data", 1);
	}	
	/**
	 * 制式：返回当前网络类型名称
	 */
	public String getZS() {
		if (telephonyManager == null)
			return null;

		int netType = NETWORK_TYPE_UNKNOWN;
		String typeName = "UNKNOWN";
		// Without READ_PHONE_STATE, an Activity context triggers a permission request with code 1,
		// but the method returns an empty string at once without waiting, so the caller must call
		// again after the grant.
		if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED){
			if (context instanceof Activity)
				ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.READ_PHONE_STATE"}, 1);
			return "";
		}
		// Codes outside the switch keep the preset name UNKNOWN.
		netType = telephonyManager.getNetworkType();
		switch (netType) {
		case NETWORK_TYPE_GPRS:
			typeName = "GPRS";
			break;
		case NETWORK_TYPE_EDGE:
			typeName = "EDGE";
			break;
		case NETWORK_TYPE_UMTS:
			typeName = "UMTS";
			break;
		case NETWORK_TYPE_HSDPA:
			typeName = "HSDPA";
			break;
		case NETWORK_TYPE_HSPA:
			typeName = "HSPA";
			break;
		case NETWORK_TYPE_IDEN:
			typeName = "iDEN";
			break;
		case NETWORK_TYPE_UNKNOWN:
			typeName = "UNKNOWN";
			break;
		case NETWORK_TYPE_CDMA:
			typeName = "CDMA";
			break;
		case NETWORK_TYPE_EVDO_0:
			typeName = "CDMA - EvDo rev. 0";
			break;
		case NETWORK_TYPE_EVDO_A:
			typeName = "CDMA - EvDo rev. A";
			break;
		case NETWORK_TYPE_EVDO_B:
			typeName = "CDMA - EvDo rev. B";
			break;
		case NETWORK_TYPE_1xRTT:
			typeName = "CDMA - 1xRTT";
			break;
		case NETWORK_TYPE_EHRPD:
			typeName = "CDMA - eHRPD";
			break;
		case NETWORK_TYPE_LTE:
			typeName = "LTE";
			break;
		case NETWORK_TYPE_HSUPA:
			typeName = "HSUPA";
			break;
		case NETWORK_TYPE_HSPAP:
			typeName = "HSPA+";
			break;
		case NETWORK_TYPE_GSM:
			typeName = "GSM";
			break;
		case NETWORK_TYPE_TD_SCDMA:
			typeName = "TD_SCDMA";
			break;
		case NETWORK_TYPE_IWLAN:
			typeName = "IWLAN";
			break;
		default:
			break;
		}
		return typeName;
	}
	
	/**
	 * Success is 0 and failures are negative, which keeps them apart from the non-negative values
	 * that powerstate, mobile_state and getDataState return.
	 */
	public static final int RET_CODE_SUCCESS = 0;

	public static final int RET_CODE_FAIL = -1;

	public static final int RET_CODE_NO_POWER = -2;

	public static final int RET_CODE_NO_SIM = -3;

	public static final int RET_CODE_POWER_TIMEOUT = -4;
}
