/*
 * Listener that WechatSdk uses to report purchase and order-query results to Android callers.
 */
package com.ixvotec.sdk.wechat;

public interface IPayWechatBack {
	void onPurchaseCallBack(int status, String msg);

	void onQueryCallBack(int status, String msg);
}
