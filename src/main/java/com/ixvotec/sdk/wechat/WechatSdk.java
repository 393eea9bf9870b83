/*
 * Runs WeChat in-app payment for an Android caller or a Unity game. Initialization reads app
 * metadata, creates the WeChat API and starts a background HandlerThread. Purchase and
 * repair-query requests go to the order server on that thread through HttpGetUtil, and replies
 * come back as Messages to ResponseHandler. A successful order reply becomes a PayReq sent through
 * the WeChat API, and the final outcome arrives through onPayResp. Results go either to the
 * IPayWechatBack listener or to a Unity GameObject, depending on TYPE. An init method must run
 * first, or isInit fails and each request reports failure.
 */
package com.ixvotec.sdk.wechat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatSdk {
	private static final WechatSdk instance = new WechatSdk();
	private static String mGameCode = "";
	private static String mWTAppID = "";
	private static String mWTSECRET = "";
	/**
	 * Product details of the latest launchPurchaseFlow call; requestLocalOrder copies them into
	 * final locals before queuing the request.
	 */
	private String currentpName = "";
	private String currentpPrice = "";
	private String currentpId = "";
	/**
	 * Status codes shared with HttpGetUtil as Message.what values and passed on to the callbacks.
	 */
	public static final int PAY_SUCESSED = 100;
	public static final int PAY_FAILED = 101;
	public static final int PAY_ORDERID_SUCESSED = 102;
	public static final int QUERY_SUCESS = 110;
	public static final int QUERY_FAIL = 111;
	// 手机登陆成功的交互通道id
	public static final int LOGIN_SUCESSED = 120;
	// 手机登陆失败的交互通道id 暂时用不到
	public static final int LOGIN_FAILE = 121;

	public static WechatSdk getInstance() {
		WechatLog.showLog("getInstance");
		return instance;
	}

	private static WechatSdk mInstance;// 单例模式
	private IPayWechatBack mPayCallBack;

	private IWXAPI mWxApi;
	private Context mContext;
	private HandlerThread mThread;
	private Handler mBackgroundHandler;
	private Handler mResponseHandler;
	/**
	 * Order id from the latest order reply; onPayResp reports it on success.
	 */
	private String oid = "";
	/**
	 * Stays 0 until an init method runs; with 0, neither branch of sendPayCallBack or
	 * sendQueryCallBack delivers anything.
	 */
	private int TYPE = 0;
	private int TYPE_UNITY = 1;
	private int TYPE_ANDROID = 2;

	private WechatSdk() {
	}

	public String getWTAppID() {
		return mWTAppID;
	}

	public String getWTSECRET() {
		return mWTSECRET;
	}

	public String getGameCode() {
		return mGameCode;
	}

	/**
	 * 用于Android微信支付自动的初始化
	 * 
	 * @param context
	 * @param wtBack
	 */
	public void initAndroidSdk(Context context, IPayWechatBack wtBack) {
		// The callback is stored before validation, so it stays set even if init throws below.
		mPayCallBack = wtBack;
		TYPE = TYPE_ANDROID;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				// 该字段控制是否输出日志
				WechatLog.isLog = appInfo.metaData
						.getBoolean("wt_purchase_debug");
				// getInt yields 0 for a missing key, giving "0", which passes the emptiness check
				// below.
				mGameCode = String.valueOf(appInfo.metaData.getInt("wx_gamecode"));
				mWTAppID = appInfo.metaData.getString("wx_appid");
				mWTSECRET = appInfo.metaData.getString("wx_appsecret");
			} else {
				WechatLog.isLog = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			WechatLog.isLog = false;
			throw new RuntimeException("</meta-data> " + e.getMessage());
		}
		mContext = context;
		WechatLog.showLog("mGameCode = " + mGameCode + "  mWTAppID = " + mWTAppID
				+ " WechatLog.isLog "
						+ WechatLog.isLog);
		// Without metadata the static fields keep their earlier values, so a first init without
		// metadata throws here.
		if (TextUtils.isEmpty(mGameCode) || TextUtils.isEmpty(mWTAppID)
				|| TextUtils.isEmpty(mWTSECRET)){
			throw new RuntimeException("wechatpay meta-data 未配置正确");
		}
		mWxApi = WXAPIFactory.createWXAPI(context, mWTAppID);
		// Each init call starts a further HandlerThread.
		mThread = new HandlerThread("midas_thread");
		mThread.start();
		mBackgroundHandler = new Handler(mThread.getLooper());
		// Handler's no-argument constructor binds to the calling thread's Looper, so init must run
		// on a thread that has one, and replies are handled there.
		mResponseHandler = new ResponseHandler();
		WechatLog.showLog("init  " + (mPayCallBack == null)
				+ (mBackgroundHandler == null));
	}

	/**
	 * 用于u3d调用sdk前初始化
	 * 
	 * @param context
	 */
	public void initUnitySdk(Context context) {
		initAndroidSdk(context, null);
		// TYPE is switched to Unity only after initAndroidSdk returns, with the callback left
		// null.
		TYPE = TYPE_UNITY;
	}

	/**
	 * 消耗订单
	 * 
	 * @param orderid
	 */
	public void consumeAsync(final String userId, String orderid) {
		if (!isInit()) {
			WechatLog.showLog("consumeAsync init failed");
			return;
		}
		if (!isSupportWechatPay()) {
			WechatLog.showLog("consumeAsync wechat_notsupport");
			return;
		}
		// These checks only log on failure; no callback is sent.
		if (TextUtils.isEmpty(userId)) {
			WechatLog.showLog("userId is null");
			return;
		}
		PayConsumeWTOrder.getInstance().sendConsumeOrder(userId, orderid, null,
				2);// 1,midas;2wechat
	}

	/**
	 * 支付接口，不管是Android，还是U3D都调用这个
	 * 
	 * @param userId
	 *            创角是的账号id
	 * @param proId
	 *            商品ｉｄ
	 * @param productName
	 *            商品名
	 * @param price
	 *            价钱
	 */
	public void launchPurchaseFlow(String userId, String proId,
			String productName, int price) {
		// The product is stored before the checks, so a rejected call still replaces the previous
		// values.
		currentpId = proId;
		currentpName = productName;
		currentpPrice = String.valueOf(price);
		if (!isInit()) {
			sendPayCallBack(PAY_FAILED, "init failed");
			return;
		}
		if (!isSupportWechatPay()) {
			sendPayCallBack(PAY_FAILED, "wechat_notsupport");
			return;
		}
		if (TextUtils.isEmpty(userId)) {
			sendPayCallBack(PAY_FAILED, "userId is null");
			return;
		}
		requestLocalOrder(userId);
	}

	/**
	 * 修复订单接口
	 * 
	 * @param userid
	 */
	public void queryInventoryAsync(final String userid) {
		WechatLog.showLog("checkLocalOrder");
		if (!isInit()) {
			sendQueryCallBack(QUERY_FAIL, "init failed");
			return;
		}
		if (!isSupportWechatPay()) {
			sendQueryCallBack(QUERY_FAIL, "wechat_notsupport");
			return;
		}
		if (TextUtils.isEmpty(userid)) {
			sendQueryCallBack(QUERY_FAIL, "not login");
			return;
		}
		// If building or encoding the JSON fails, data stays "" and the request still goes out
		// with an empty content value.
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				String data = "";
				JSONObject object = new JSONObject();
				try {

					object.put("userId", userid);
					object.put("channelId", 2);
					object.put("gameCode", getGameCode());
					data = URLEncoder.encode(object.toString(), "UTF-8");
				} catch (Exception e) {
					WechatLog.showLog(e.getMessage());
				}
				String params = "key=11" + "&content=" + data;
				HttpGetUtil.httpGetRequestRepairOrdid(params, mResponseHandler);
			}
		});
	}

	/**
	 * 用于判断系统是否可以支持微信支付
	 */
	public boolean isSupportWechatPay() {
		// Uses mWxApi, so this needs a completed init; the public request methods call isInit
		// first.
		return isWXAppInstalled() && isPaySupported();
	}

	/**
	 * 提供给Android使用的类，主要是微信支付结果的回调
	 * 
	 */
	public void onPayResp(BaseResp resp) {
		WechatLog.showLog("onPayResp----" + resp.getType());
		// Responses of other types are ignored; on success the stored oid is reported rather than
		// data from the response.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				sendPayCallBack(PAY_SUCESSED, oid);
				break;
			default:
				sendPayCallBack(PAY_FAILED, "onPayResp " + resp.errCode);
				break;
			}
		}
	}

	private void requestWeixinPay(String data) {
		WechatLog.showLog("requestWeixinPay json = " + data);
		try {
			if (TextUtils.isEmpty(data)) {
				sendPayCallBack(PAY_FAILED, "server is failed -01");
			} else {
				JSONObject json = new JSONObject(data);
				// An empty oid is treated like an empty reply, and no pay request is sent.
				oid = json.optString("oid");
				if (TextUtils.isEmpty(oid)) {
					sendPayCallBack(PAY_FAILED, "server is failed -01");
				} else {
					PayReq req = new PayReq();
					req.appId = json.optString("appid");
					req.partnerId = json.optString("partnerid");
					req.prepayId = json.optString("prepayid");
					req.nonceStr = json.optString("noncestr");
					req.timeStamp = json.optString("timestamp");
					req.packageValue = json.optString("package");
					req.sign = json.optString("sign");
					req.extData = "app data"; // optional
					WechatLog.showLog(req.appId + "----" + req.partnerId + "----"
							+ req.prepayId + "----" + req.nonceStr + "----"
							+ req.timeStamp + "----" + req.packageValue + "----"
							+ req.sign);
					// The payment outcome is delivered later through onPayResp.
					mWxApi.sendReq(req);
				}
			}
		} catch (JSONException e) {
			sendPayCallBack(PAY_FAILED, "server is failed -03");
			e.printStackTrace();
		}
	}

	/**
	 * Maps each server Message to the next step: an order reply starts the WeChat payment, and
	 * query results are forwarded. Other codes are ignored.
	 */
	private class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("ResponseHandler----" + msg.what);
			if (msg.what == PAY_ORDERID_SUCESSED) {
				requestWeixinPay((String) msg.obj);
			} else if (msg.what == PAY_FAILED) {
				sendPayCallBack(PAY_FAILED, (String) msg.obj);
			} else if (msg.what == QUERY_SUCESS) {
				queryInventoryAsyncCallBack(QUERY_SUCESS, (String) msg.obj);
			} else if (msg.what == QUERY_FAIL) {
				queryInventoryAsyncCallBack(QUERY_FAIL, (String) msg.obj);
			}
		}
	}

	private void queryInventoryAsyncCallBack(int status, String jsonArray) {
		sendQueryCallBack(status, jsonArray);
	}

	private void sendPayCallBack(int status, String msg) {
		// Android delivery needs both a callback and TYPE_ANDROID; in Unity mode the result goes
		// to the WTPurchaseGObj object as JSON.
		if (mPayCallBack != null && TYPE == TYPE_ANDROID) {
			WechatLog.showLog("status = " + status + ", msg=" + msg);
			mPayCallBack.onPurchaseCallBack(status, msg);
		} else if (TYPE == TYPE_UNITY) {
			try {
				// An empty message also resets the status, e.g. (110, "") is sent as
				// {"status":0,"msg":""}.
				if (TextUtils.isEmpty(msg)) {
					msg = "";
					status = 0;
				}
				JSONObject mObj = new JSONObject();
				mObj.put("status", status);
				mObj.put("msg", msg);
				WechatLog.showLog(mObj.toString());
				UnityPlayer.UnitySendMessage("WTPurchaseGObj",
						"onPurchaseCallBack", mObj.toString());
			} catch (JSONException e) {
			}
		}
	}

	private void sendQueryCallBack(int status, String msg) {
		if (mPayCallBack != null && TYPE == TYPE_ANDROID) {
			WechatLog.showLog("status = " + status + ", msg=" + msg);
			mPayCallBack.onQueryCallBack(status, msg);
		} else if (TYPE == TYPE_UNITY) {
			try {
				if (TextUtils.isEmpty(msg)) {
					msg = "";
					status = 0;
				}
				JSONObject mObj = new JSONObject();
				mObj.put("status", status);
				mObj.put("msg", msg);
				WechatLog.showLog(mObj.toString());
				UnityPlayer.UnitySendMessage("WTPurchaseGObj", "onQueryCallBack",
						mObj.toString());
			} catch (JSONException e) {
			}
		}
	}

	private boolean isPaySupported() {
		return mWxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}

	private boolean isWXAppInstalled() {
		return mWxApi.isWXAppInstalled();
	}

	private void requestLocalOrder(final String userId) {
		WechatLog.showLog("checkLocalOrder");
		// Copying into finals keeps the queued request fixed even if launchPurchaseFlow runs again
		// before it executes.
		final String proId = currentpId, productName = currentpName, price = currentpPrice;
		mBackgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only productName is encoded; userId and the other values go into the query
				// unchanged.
				String params = "socialId=" + userId + "&productId="
						+ proId + "&gameCode=" + getGameCode()
						+ "&productName=" + URLEncoder.encode(productName)
						+ "&price=" + price;
				System.out.println("params" + params);
				HttpGetUtil.httpGetRequestGetOrdid(params, mResponseHandler);
			}
		});
	}

	/**
	 * All three config strings, the context, the WeChat API and the background handler must be
	 * present.
	 */
	private boolean isInit() {
		return !TextUtils.isEmpty(getWTAppID())
				&& !TextUtils.isEmpty(getWTSECRET())
				&& !TextUtils.isEmpty(getGameCode()) && mContext != null && mWxApi != null
				&& mBackgroundHandler != null;
	}

	private Handler getBackgroundHandler() {
		WechatLog.showLog((mBackgroundHandler == null) + "");
		return mBackgroundHandler;
	}

}
