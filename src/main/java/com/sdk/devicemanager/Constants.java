/*
 * Holds shared SDK constants; DEBUG is a mutable static flag that Barcode checks before most of
 * its logging.
 */
package com.sdk.devicemanager;

public class Constants {
    /**
     * Debug 使能
     */
    public static boolean DEBUG = false;

    /**
     * log tag
     */
    public static final String TAG = "devicemanager";

    /**
     * 接口返回失败
     */
    public static final int RET_FAILED = 0;

    /**
     * 接口返回成功
     */
    public static final int RET_SUCCESS = 1;
}
