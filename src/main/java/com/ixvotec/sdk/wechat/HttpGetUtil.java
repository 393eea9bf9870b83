/*
 * Runs the two blocking HTTP GET calls the payment flow makes to the order server: one creates a
 * payment order and one fetches orders to repair. Each call turns its result into a Message sent
 * to the caller's Handler. Both methods build the URL from ORDER_URL, a path and the raw query
 * string, follow at most one 302 by hand, and read a 200 body as UTF-8. They then parse the body
 * as JSON and choose the message from its integer "code" field. WechatSdk calls them from its
 * background HandlerThread.
 */
package com.ixvotec.sdk.wechat;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpGetUtil {
	/**
	 * Base address that both request paths are appended to; the query string is appended
	 * unencoded, so callers must encode values themselves.
	 */
	public final static String ORDER_URL = "https://payserver.example/api";// 获取微信订单接口的服务器地址
	/**
	 * 向服务器请求生成微信支付订单，结果通过mResponseHandler返回
	 */
	public static void httpGetRequestGetOrdid(final String strParam,final Handler mResponseHandler) {
		HttpURLConnection connection = null;
		// The message is obtained before the try block so that every branch, including the catch,
		// fills the same message, which is then sent once after the finally block.
		Message hMsg = mResponseHandler.obtainMessage();
		try {
			WechatLog.showLog("httpGetRequest url = " + ORDER_URL
					+ "/pay/wx/make_order?" + strParam);
			URL url = new URL(ORDER_URL + "/pay/wx/make_order?" + strParam);

			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setConnectTimeout(1000 * 20);
			connection.setReadTimeout(1000 * 20);
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(false); // 禁止自动跳转，不然302获取不到Location返回路径
			// This static call changes the default for every HttpURLConnection created later in
			// the process, so the second connection below does not follow redirects either.
			HttpURLConnection.setFollowRedirects(false); // 禁止自动跳转，不然302获取不到Location返回路径
			connection.connect();
			// Only one redirect is followed by hand; a second 302 ends as "PAY_GETORDERID_FAIL
			// 302". A missing Location header makes new URL(null) throw, which lands in the catch.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) { // 302跳转的，需要自己拿到要跳转的地址，主动去访问
				String subUrl = connection.getHeaderField("Location");
				WechatLog.showLog("302 跳转地址  = " + subUrl);
				connection.disconnect();
				URL url2 = new URL(subUrl);
				connection = (HttpURLConnection) url2.openConnection();
				connection.setUseCaches(false);
				connection.setConnectTimeout(1000 * 20);
				connection.setReadTimeout(1000 * 20);
				connection.setRequestMethod("GET");
				connection.connect();
			}
			int responseCode = connection.getResponseCode();
			WechatLog.showLog("httpGetRequest res code!!!= " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuffer sb = new StringBuffer();
				BufferedReader bfReader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),
								"UTF-8"), 8 * 1024);
				String sData = "";
				// readLine gives null at end of stream, and reading also stops at the first empty
				// line; lines are joined without newlines, which JSON parsing tolerates.
				while (!TextUtils.isEmpty((sData = bfReader.readLine()))) {
					sb.append(sData);
				}
				bfReader.close();
				connection.disconnect();
				sData = sb.toString();
				WechatLog.showLog("服务器返回 data  = " + sData);
				if (!TextUtils.isEmpty(sData)) {
					JSONObject json = new JSONObject(sData);
					// optInt yields 0 when "code" is absent, so such a body takes the success
					// branch, and a missing "data" object then throws into the catch.
					int code = json.optInt("code");
					if (code == 0) {
						JSONObject subJson = json.getJSONObject("data");
						// The "data" object is passed on as text; WechatSdk.requestWeixinPay
						// parses it again to build the pay request.
						hMsg.obj = subJson.toString();
						hMsg.what = WechatSdk.PAY_ORDERID_SUCESSED;
					} else if (code == 2) {
						hMsg.obj = "PAY_GETORDERID_FAIL 1";
						hMsg.what = WechatSdk.PAY_FAILED;
					} else {
						hMsg.obj = "PAY_GETORDERID_FAIL 2";
						hMsg.what = WechatSdk.PAY_FAILED;
					}
				} else {
					hMsg.obj = "PAY_GETORDERID_FAIL 3";
					hMsg.what = WechatSdk.PAY_FAILED;
				}
			} else {
				// The HTTP status is appended, e.g. a 500 reply gives "PAY_GETORDERID_FAIL 500".
				hMsg.obj = "PAY_GETORDERID_FAIL " + responseCode;
				hMsg.what = WechatSdk.PAY_FAILED;
			}
		} catch (Exception e) {
			// getMessage may be null, giving "PAY_GETORDERID_FAIL null".
			hMsg.obj = "PAY_GETORDERID_FAIL " + e.getMessage();
			hMsg.what = WechatSdk.PAY_FAILED;
			e.printStackTrace();
		} finally {
			// Runs after the earlier disconnect on success too, so the connection is closed on
			// every path.
			if (connection != null)
				connection.disconnect();
		}
		mResponseHandler.sendMessage(hMsg);
	}
	/**
	 * 向服务器查询需要修复的订单，结果通过mResponseHandler返回
	 */
	public static void httpGetRequestRepairOrdid(final String strParam,final Handler mResponseHandler) {
		HttpURLConnection connection = null;
		Message hMsg = mResponseHandler.obtainMessage();
		try {
			WechatLog.showLog("httpGetRequest url = " + ORDER_URL
					+ "/operation?" + strParam);
			// Same request steps as httpGetRequestGetOrdid against the "/operation" path; codes 0,
			// -1 and 2 are told apart, and an empty body gives "PAY_QUERY_FAIL 4".
			URL url = new URL(ORDER_URL + "/operation?" + strParam);

			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setConnectTimeout(1000 * 20);
			connection.setReadTimeout(1000 * 20);
			connection.setRequestMethod("GET");
			connection.setInstanceFollowRedirects(false); // 禁止自动跳转，不然302获取不到Location返回路径
			HttpURLConnection.setFollowRedirects(false); // 禁止自动跳转，不然302获取不到Location返回路径
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) { // 302跳转的，需要自己拿到要跳转的地址，主动去访问
				String subUrl = connection.getHeaderField("Location");
				WechatLog.showLog("302 跳转地址  = " + subUrl);
				connection.disconnect();
				URL url2 = new URL(subUrl);
				connection = (HttpURLConnection) url2.openConnection();
				connection.setUseCaches(false);
				connection.setConnectTimeout(1000 * 20);
				connection.setReadTimeout(1000 * 20);
				connection.setRequestMethod("GET");
				connection.connect();
			}
			int responseCode = connection.getResponseCode();
			WechatLog.showLog("httpGetRequest res code  = " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuffer sb = new StringBuffer();
				BufferedReader bfReader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(),
								"UTF-8"), 8 * 1024);
				String sData = "";
				while (!TextUtils.isEmpty((sData = bfReader.readLine()))) {
					sb.append(sData);
				}
				bfReader.close();
				connection.disconnect();
				sData = sb.toString();
				WechatLog.showLog("服务器返回 data  = " + sData);
				if (!TextUtils.isEmpty(sData)) {
					JSONObject json = new JSONObject(sData);
					int code = json.optInt("code");
					// optString returns "" when "data" is missing, so a success may carry an empty
					// string, which the Unity path of sendQueryCallBack reports with status 0.
					String mObjArray = json.optString("data");
					if (code == 0) {
						if (mResponseHandler != null) {
							hMsg.what = WechatSdk.QUERY_SUCESS;
							hMsg.obj = mObjArray;
						}
					} else if (code == -1) {
						if (mResponseHandler != null) {
							hMsg.obj = "PAY_QUERY_FAIL 1";
							hMsg.what = WechatSdk.QUERY_FAIL;
						}
					} else if (code == 2) {
						hMsg.obj = "PAY_QUERY_FAIL 2";
						hMsg.what = WechatSdk.QUERY_FAIL;
					} else {
						hMsg.obj = "PAY_QUERY_FAIL 3";
						hMsg.what = WechatSdk.QUERY_FAIL;
					}
				} else {
					hMsg.obj = "PAY_QUERY_FAIL 4";
					hMsg.what = WechatSdk.QUERY_FAIL;
				}
			} else {
				hMsg.obj = "PAY_QUERY_FAIL " + responseCode;
				hMsg.what = WechatSdk.QUERY_FAIL;
			}
		} catch (Exception e) {
			hMsg.obj = "PAY_QUERY_FAIL " + e.getMessage();
			hMsg.what = WechatSdk.QUERY_FAIL;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// The message is handled on the Looper the Handler is bound to, not on this network
		// thread.
		mResponseHandler.sendMessage(hMsg);
	}
}
