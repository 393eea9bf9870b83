/*
 * Debug logging switch: showLog writes to logcat under tag WechatSdk only while isLog is true.
 */
package com.ixvotec.sdk.wechat;

import android.util.Log;

public class WechatLog {
	private static final String TAG = "WechatSdk";
	// 是否输出日志，由meta-data wt_purchase_debug控制
	public static boolean isLog = false;

	public static void showLog(String msg) {
		if (isLog) {
			Log.d(TAG, String.valueOf(msg));
		}
	}
}
