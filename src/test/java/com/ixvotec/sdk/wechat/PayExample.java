package com.ixvotec.sdk.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OrderServer;
import stubs.WechatApp;

/**
 * The library's example, a host app that buys one product, then queries its open orders, consumes
 * the order and queries again: mvn -q test -Dtest=PayExample
 * It starts the order-server replacement and the WeChat-app stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample implements IPayWechatBack {
	static final String APP_ID = "wx0123456789abcdef";
	final List<String> answers = new ArrayList<>();
	PayResp payResp;
	String queried;

	@Override
	public void onPurchaseCallBack(int status, String msg) {
		answers.add("onPurchaseCallBack " + status + " " + msg);
		System.out.println(answers.get(answers.size() - 1));
	}

	@Override
	public void onQueryCallBack(int status, String msg) {
		queried = msg;
		answers.add("onQueryCallBack " + status + " " + msg);
		System.out.println(answers.get(answers.size() - 1));
	}

	/** The host app with this meta-data in its manifest. */
	static Context hostApp(Bundle metaData) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
				context.getPackageName()).applicationInfo.metaData = metaData;
		return context;
	}

	static Bundle metaData() {
		Bundle metaData = new Bundle();
		metaData.putBoolean("wt_purchase_debug", false);
		metaData.putInt("wx_gamecode", 1001);
		metaData.putString("wx_appid", APP_ID);
		metaData.putString("wx_appsecret", "secret");
		return metaData;
	}

	/** Runs the app's main thread until the next answer, and returns it. */
	String await() throws InterruptedException {
		int count = answers.size();
		for (int i = 0; i < 400 && answers.size() == count; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			PayResp resp = WechatApp.answer();
			if (resp != null) {
				// what the app's wxapi.WXPayEntryActivity does with WeChat's answer
				payResp = resp;
				WechatSdk.getInstance().onPayResp(resp);
			}
		}
		return answers.size() > count ? answers.get(count) : null;
	}

	/** Waits until the order server holds that order consumed. */
	static void awaitConsumed(OrderServer.Order order) throws InterruptedException {
		for (int i = 0; i < 400 && !order.consumed; i++) {
			Thread.sleep(25);
		}
	}

	@Test
	public void buyOneProduct() throws Exception {
		OrderServer server = new OrderServer(APP_ID, "1900000109", "apikey");
		server.start();
		WechatApp.install();
		WechatSdk.getInstance().initAndroidSdk(hostApp(metaData()), this);
		WechatSdk.getInstance().launchPurchaseFlow("player1", "gems60", "60 gems", 6);
		await();
		System.out.println("WeChat answered prepayId " + payResp.prepayId + " errCode " + payResp.errCode);
		// repair: the user's open orders, each consumed once the game has granted it
		WechatSdk.getInstance().queryInventoryAsync("player1");
		await();
		String oid = new JSONArray(queried).getJSONObject(0).getString("oid");
		WechatSdk.getInstance().consumeAsync("player1", oid);
		awaitConsumed(server.orders.get(0));
		WechatSdk.getInstance().queryInventoryAsync("player1");
		await();
		server.stop();
	}
}
