/*
 * Tells the order server that an order has been consumed, off the calling thread. sendConsumeOrder
 * builds a JSON body from the user, order and channel ids plus WechatSdk's game code. It
 * URL-encodes that body and hands it to HttpGetUtil with key 12, on a new thread. The reply goes
 * to the caller's Handler, or to a main-looper Handler that only logs it when the caller passes
 * null.
 */
package com.ixvotec.sdk.wechat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PayConsumeWTOrder {
	/**
	 * Eager singleton: the private constructor leaves getInstance as the only way to obtain it.
	 */
	private static final PayConsumeWTOrder instance = new PayConsumeWTOrder();

	public static PayConsumeWTOrder getInstance() {
		return instance;
	}

	private PayConsumeWTOrder() {
	}

	/**
	 * 通知服务器订单已消耗，结果通过mHandler返回，为null时只输出日志
	 * 
	 * @param channelId
	 *            1,midas;2wechat
	 */
	public void sendConsumeOrder(final String userId, final String orderId,
			final Handler mHandler, final int channelId) {
		// The fallback Handler runs on the main looper, so its log line appears only once that
		// looper processes the message.
		final Handler mResponseHandler = mHandler != null ? mHandler
				: new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						WechatLog.showLog("consume " + orderId + " what = "
								+ msg.what + " obj = " + msg.obj);
					}
				};
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = "";
				JSONObject object = new JSONObject();
				try {
					object.put("userId", userId);
					object.put("orderId", orderId);
					object.put("channelId", channelId);
					object.put("gameCode", WechatSdk.getInstance().getGameCode());
					// If building or encoding fails, data stays empty and the request is still
					// sent, with an empty content value.
					data = URLEncoder.encode(object.toString(), "UTF-8");
				} catch (Exception e) {
					WechatLog.showLog(e.getMessage());
				}
				HttpGetUtil.httpGetRequestRepairOrdid("key=12&content=" + data,
						mResponseHandler);
			}
		}).start();
	}
}
