/*
 * Wraps device-level controls for a caller holding a Context. Most setters build an explicit
 * broadcast Intent aimed at a receiver class in the com.android.settings package, attach one extra
 * and send it, then report true once it is sent rather than once it is applied. All validation
 * happens on the sending side: whitelisted lock timeouts, 0/1 flags that are inverted before
 * sending, and a password compared against a value stored in Settings.System. System properties
 * are read and written through reflection on the hidden android.os.SystemProperties class, and any
 * failure there becomes false or an empty string.
 */
package com.sdk.devicemanager;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Calendar;

public class DEVICEcon {
	private Context context = null;
	private ContentResolver contentResolver;
	/**
	 * The Context and its ContentResolver are captured once here; the ADB methods read the stored
	 * password through this resolver.
	 */
	public DEVICEcon(Context cxt) {
		context = cxt;
		contentResolver = cxt.getContentResolver();
	}


	public String get_manufacturer() {
		return android.os.Build.MANUFACTURER;
	}
	
	public String get_model() {
		return android.os.Build.MODEL;
	}
	


	/**
	 * 返回固定长度（32位）的设备标识
	 */
	public String getFLASHID() {
		// The seed literal is four characters long, so the fallback to Build.SERIAL is skipped and
		// the len < 32 branch replaces it with a fixed 32-character value: an 8-character prefix
		// plus 24 zeros.
		String serialNumber = "1233";
		if (TextUtils.isEmpty(serialNumber)) {
			serialNumber = android.os.Build.SERIAL;
		}
		if (!TextUtils.isEmpty(serialNumber)) {
			int len = serialNumber.length();
			if (len < 32) {
				serialNumber = "ISCAN17Y"
						+ "000000000000000000000000";
			} else {
				// Longer values are cut to their first 32 characters, so every non-empty result is
				// exactly 32 characters long.
				if (len > 32)
					serialNumber = serialNumber.substring(0, 32);
			}
		}
		return serialNumber;
	}

	/*
	 * （“2012年05月22日“） 年(yyyy)，月(mm)，日(dd)，时(hh)，分(mm)，
	 * return 返回值：false：不支持
	 *        ：true：成功 
	 */
	public boolean setdatetime(int year, int month, int day, int hour, int min) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		// Calendar months are zero-based, so a caller's 5 for May becomes 4. Calendar is lenient
		// by default, so out-of-range input such as day 32 rolls into the next month instead of
		// failing.
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min); 
		// Seconds and milliseconds are zeroed so the broadcast time falls on a whole minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long milliseconds = c.getTimeInMillis();
		// Rejects instants whose second count reaches the largest signed 32-bit value, so the
		// receiver never gets a time beyond that range; earlier instants, including ones before
		// the epoch, pass.
		if (milliseconds/1000 >= Integer.MAX_VALUE) {
			return false;
		}
		Intent intent = new Intent("android.intent.action.SET_TIME");// 通知设置程序修改时间
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.DateAndTimeSetReceiver"));
		// The extra holds epoch milliseconds, computed by Calendar in the device's default time
		// zone.
		intent.putExtra("time", milliseconds);
		context.sendBroadcast(intent);
		return true;
	}

	/*
	 * 提供锁屏，device软件实现。 0： 表示实时锁屏
	 */
	public boolean systemLockDeeply(int timeout) {
		// Only 0 and the listed millisecond values pass (15 s, 30 s, and 1, 2, 5, 10 and 30
		// minutes). For example, 20000 returns false and nothing is broadcast.
		if (timeout != 0 && timeout != 15 * 1000 && timeout != 30 * 1000
				&& timeout != 60 * 1000 && timeout != 120 * 1000
				&& timeout != 300 * 1000 && timeout != 600 * 1000
				&& timeout != 1800 * 1000) {
			return false;
		}
		Intent intent = new Intent("android.intent.action.EXTRA_SET_SCREENLOCK");// 通知设置程序修改锁屏
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.ScreenLockReceiver"));
		intent.putExtra("timeout", timeout);
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * isEnable：禁安装 1：允许安装 0：禁止安装（发送给接收方的值取反）
	 */
	public boolean setAppInstallEnabled(int isEnable) {
		int enable = isEnable;
		if (isEnable != 0 && isEnable != 1) {
			return false;
		}
		// Inversion example: a caller passing 1 to allow installs sends enable=0 to the whitelist
		// receiver.
		if (isEnable == 0) {
			enable = 1;
		} else if (isEnable == 1) {
			enable = 0;
		}
		Intent intent = new Intent("android.intent.action.EXTRA_WHITELIST_ENABLE");// 启动白名单管理
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.WhitelistCfgReceiver"));
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * 设置导航模式
	 */
	public boolean setNavigationMode(String navigationMode) {
		// The mode string is passed through unchecked, null included, and the method returns true
		// whatever it contains.
		Log.v("wst", "setNavigationMode=mNavigationMode==" + navigationMode);
		Intent intent = new Intent(
				"android.intent.action.NAVIGATION_ACTION3_3BUTTON_GESTURE");
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.SettingCfgReceiver"));
		intent.putExtra("navigation_mode", navigationMode);
		context.sendBroadcast(intent);
		return true;
	}
	/**
	 * Writes the property as the text "true" or "false" through setProp and returns setProp's
	 * result.
	 */
	public boolean setGestureModeBackEnable(boolean enable) {
		if (enable) {
			return setProp("persist.sys.allowgesture", "true");// 启动系统设置返回手势禁启用
		} else {
			return setProp("persist.sys.allowgesture", "false");// 启动系统设置返回手势禁启用
		}
	}
	public boolean setProp(String prop, String value) {
		try {
			// SystemProperties is reached by reflection because it is not in the public SDK. set
			// is static, so the object passed to invoke is ignored. Any failure in the lookup or
			// the call is printed and reported as false.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method set = c.getMethod("set", String.class, String.class);
			set.invoke(c, prop, value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 禁用/启用状态栏
	 */
	public boolean set_menu(int isforbidden) {
		Log.v("wst", "set_menu=isforbidden==" + isforbidden);

		Intent intent = new Intent(
				"android.intent.action.STATUSBAR_ACTION3_FORBIDDEN_OR_NOT");// 启动状态栏
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.SettingCfgReceiver"));
		// The int is sent as its decimal string, so the receiver gets a String extra, not an int.
		intent.putExtra("forbidden_or_not", isforbidden + "");
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * 禁用/启用位置信息服务
	 */
	public boolean set_location(int isEnable) {
		Log.v("wst", "set_location=isEnable==" + isEnable);

		Intent intent = new Intent(
				"android.intent.action.LOCATION_ACTION3_ON_OR_OFF");// 启动禁GPS
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.SettingCfgReceiver"));
		intent.putExtra("locattion_on_or_off", isEnable + "");
		context.sendBroadcast(intent);
		return true;

	}

	public String get_sys_parameter(int item) {
		// Starts empty, so an item outside 1 to 7 matches no branch and the method returns an
		// empty string.
		String parameternumber = "";
		String key;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			// get(key, default) returns the default, an empty string here, when the property is
			// unset, so a missing value and an empty value look the same to the caller.
			Method get = c.getDeclaredMethod("get", String.class, String.class);
			if (item == 1) {
				key = "persist.sys.serialnumber";
				parameternumber = (String) get.invoke(null, key, "");
			} else if (item == 2) {
				key = "persist.sys.detonatorno";
				parameternumber = (String) get.invoke(null, key, "");
			} else if (item == 3) {
				key = "persist.sys.terminalcode";
				parameternumber = (String) get.invoke(null, key, "");
			} else if (item == 4) {
				key = "persist.sys.infoimei";
				parameternumber = (String) get.invoke(null, key, "");
			} else if (item == 5) {
				key = "persist.sys.wifimac";
				parameternumber = (String) get.invoke(null, key, "");
			} else if (item == 6) {
				key = "persist.sys.lxrmodel";
				parameternumber = (String) get.invoke(null, key, "");
			} else if (item == 7) {
				key = "persist.sys.btmac";
				parameternumber = (String) get.invoke(null, key, "");
			}
			Log.v("wst", "parameternumber==" + parameternumber);
			return parameternumber;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	public boolean setAppPermissions(String pkg) {
		Log.v("wst", "setAppPermissions=pkg==" + pkg);

		Intent intent = new Intent("android.intent.action.APPPERMISSIONS_ACTION");
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.SettingCfgReceiver"));
		// Concatenating with an empty string turns a null package into the text null.
		intent.putExtra("apppermissions_pkg", pkg + "");
		context.sendBroadcast(intent);
		return true;
	}


	/**
	 * 开启关闭adb调试接口
	 * 
	 * @param enable
	 *            0或1，发送给接收方的值取反
	 * @param pw
	 *            开启关闭调试口密码
	 */
	public boolean setAdbEnabled(int enable, String pw) {

		// The stored password is read on every call; when none is stored, every attempt fails.
		final String db_pw = Settings.System.getString(contentResolver,
				"extra_adb_password");

		if (Constants.DEBUG) {
			// Only whether a password exists is logged, never its value.
			Log.v("wst", "pw==" + (db_pw == null ? "null" : "****"));
		}
		// 校验adb密码
		if (db_pw == null || !db_pw.equals(pw)) {
			if (Constants.DEBUG)
				Log.d(Constants.TAG, "setAdbEnabled : adb password error.");
			return false;
		}
		// The password is checked before the value, so a wrong password is reported even when
		// enable is also invalid.
		if (enable != 1 && enable != 0) {
			if (Constants.DEBUG)
				Log.d(Constants.TAG, "setAdbEnabled : value  error.");
			return false;
		}
		// Inversion example: enable=1 is sent as 0.
		if (enable == 0) {
			enable = 1;
		} else if (enable == 1) {
			enable = 0;
		}

		Intent intent = new Intent("android.intent.action.EXTRA_ADB_ENABLE");// 开启关闭adb调试接口
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.AdbCfgReceiver"));
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
		return true;
	}

	public boolean setAdbPassword(String oldPW , String newPW) {

		// Only the old password is verified. newPW is sent as given, null or empty included, and
		// the change itself happens in the receiver, so true means only that the request was sent.
		final String db_pw = Settings.System.getString(contentResolver,
				"extra_adb_password");

		if (Constants.DEBUG) {
			Log.v("wst", "pw==" + (db_pw == null ? "null" : "****"));
		}
		// 校验adb密码
		if (db_pw == null || !db_pw.equals(oldPW)) {
			Log.d(Constants.TAG, "setAdbPassword : adb password error.");
			return false;
		}
		
		Intent intent = new Intent("android.intent.action.EXTRA_ADB_PASSWORD");// 修改adb密码
		intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.kby.AdbCfgReceiver"));
		intent.putExtra("password", newPW);
		context.sendBroadcast(intent);
		return true;
	}

    public String getJarVersion(){
        return "1.1.6";
    }
}
