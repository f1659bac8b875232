/*
 * Holds the seven scanner settings that Barcode.setup1D copies into ACTION_BAR_SCANCFG extras, one
 * int field per setting, with named constants for the output, trigger and encoding values.
 */
package com.sdk.devicemanager;

/**
 * 条码配置参数
 */

public class BarcodeConfig {
    /**
     * Indices 0 to 6 name the seven settings in the same order as the fields below and as the
     * extras sent by setup1D.
     */
    public static final int BARCODE_SETUP_SCAN_MODE = 0;    // 数据输出方式
    public static final int BARCODE_SETUP_TRIG_MODE = 1;    // 触发方式
    public static final int BARCODE_SETUP_ENCODE_MODE = 2;  // 编码方式
    public static final int BARCODE_SETUP_SCAN_AUTOENT = 3; // 扫码结束自动输出“ENTER”
    public static final int BARCODE_SETUP_SCAN_NOTY_SND = 4;// 开启扫码结束响铃
    public static final int BARCODE_SETUP_SCAN_NOTY_VIB = 5;// 开启扫码结束震动
    public static final int BARCODE_SETUP_SCAN_NOTY_LED = 6;// 开启扫码结束亮绿灯

    // 定义条码输出参数
    public static final int OUTPUT_DIRECT = 1;              // 直接输出
    public static final int OUTPUT_VIRTUAL_KEY = 2;         // 虚拟按键输出
    public static final int OUTPUT_API = 3;                 // 接口形式输出

    // 定义条码触发模式
    public static final int TRIGGER_MODE_MANUAL = 0;        // 手动触发
    public static final int TRIGGER_MODE_CONTINUOUS = 1;    // 连续触发
    public static final int TRIGGER_MODE_SINGLE = 2;        // 单次触发

    // 定义扫码数据编码模式
    public static final int ENCODE_MODE_UTF8 = 1;           // UTF-8编码
    public static final int ENCODE_MODE_GBK = 2;            // GBK编码
    public static final int ENCODE_MODE_NONE = 3;           // 无编码

    /**
     * Each field starts at -1, which lies outside the output (1-3), trigger (0-2) and encoding
     * (1-3) ranges, so an untouched setting is sent as -1.
     */
    public int mOutPutMode = -1;
    public int mTrigerMode = -1;
    public int mEncodeMode = -1;
    public int mAutoEnt = -1;
    public int mNotySnd = -1;
    public int mNotyVib = -1;
    public int mNotyLed = -1;

    public BarcodeConfig() {

        this.mOutPutMode = -1;
        this.mTrigerMode = -1;
        this.mEncodeMode = -1;
        this.mAutoEnt = -1;
        this.mNotySnd = -1;
        this.mNotyVib = -1;
        this.mNotyLed = -1;
    }
}
