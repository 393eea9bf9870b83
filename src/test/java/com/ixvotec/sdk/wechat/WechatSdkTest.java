package com.ixvotec.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OrderServer;
import stubs.WechatApp;

@RunWith(RobolectricTestRunner.class)
public class WechatSdkTest {
	/**
	 * JUnit creates a new test instance per test, so answers starts empty in every test.
	 */
	private final PayExample host = new PayExample();
	/**
	 * The SDK is one shared singleton, so each test depends on setUp re-initialising it.
	 */
	private final WechatSdk sdk = WechatSdk.getInstance();
	private OrderServer server;

	@Before
	public void setUp() throws Exception {
		server = new OrderServer(PayExample.APP_ID, "1900000109", "apikey");
		server.start();
		WechatApp.install();
		sdk.initAndroidSdk(PayExample.hostApp(PayExample.metaData()), host);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void androidSetupReadsMetaData() {
		assertEquals("1001", sdk.getGameCode());
		assertEquals(PayExample.APP_ID, sdk.getWTAppID());
		assertEquals("secret", sdk.getWTSECRET());

		// Without wx_appid, init throws, and the following purchase fails at once with 101 "init
		// failed", read at index 0 without awaiting.
		Bundle noAppId = PayExample.metaData();
		noAppId.remove("wx_appid");
		try {
			sdk.initAndroidSdk(PayExample.hostApp(noAppId), host);
			fail();
		} catch (RuntimeException e) {
			assertEquals("wechatpay meta-data 未配置正确", e.getMessage());
		}
		sdk.launchPurchaseFlow("player1", "gems60", "60 gems", 6);
		assertEquals("onPurchaseCallBack 101 init failed", host.answers.get(0));
	}

	@Test
	public void paidPurchaseReportsTheServersOrder() throws Exception {
		// setPaid must follow install(), which resets paid to false.
		WechatApp.setPaid(true);
		sdk.launchPurchaseFlow("player1", "gems60", "60 gems", 6);
		String answer = host.await();
		OrderServer.Order order = server.orders.get(0);
		// On success, the message is the oid that the server generated for the order, not the
		// prepay id.
		assertEquals("onPurchaseCallBack 100 " + order.oid, answer);
		assertEquals("player1 gems60 60 gems 6", order.userId + " " + order.productId + " "
				+ order.productName + " " + order.price);
		// The prepay id travels from the server through the OpenSDK request to WeChat's answer
		// unchanged.
		assertEquals(order.prepayId, host.payResp.prepayId);
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		sdk.launchPurchaseFlow("player1", "gems60", "60 gems", 6);
		// With paid left false, WechatApp answers errCode -2, which the SDK reports as "onPayResp
		// -2".
		assertEquals("onPurchaseCallBack 101 onPayResp -2", host.await());
	}

	@Test
	public void purchaseErrorPaths() throws Exception {
		// An empty userId is rejected synchronously, before any request.
		sdk.launchPurchaseFlow("", "gems60", "60 gems", 6);
		assertEquals("onPurchaseCallBack 101 userId is null", host.answers.get(0));
		// A price of 0 makes the server refuse the order, which reaches the host asynchronously.
		sdk.launchPurchaseFlow("player1", "gems60", "60 gems", 0);
		assertEquals("onPurchaseCallBack 101 PAY_GETORDERID_FAIL 1", host.await());

		// Removing the WeChat package makes the support check fail. The purchase then fails at
		// once, as the third answer (index 2).
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(WechatApp.PACKAGE);
		assertFalse(sdk.isSupportWechatPay());
		sdk.launchPurchaseFlow("player1", "gems60", "60 gems", 6);
		assertEquals("onPurchaseCallBack 101 wechat_notsupport", host.answers.get(2));
	}

	@Test
	public void queryListsTheOpenOrderUntilConsumed() throws Exception {
		sdk.launchPurchaseFlow("player1", "gems60", "60 gems", 6);
		host.await();
		String oid = server.orders.get(0).oid;
		sdk.queryInventoryAsync("player1");
		assertEquals("onQueryCallBack 110 [{\"oid\":\"" + oid
				+ "\",\"productId\":\"gems60\",\"productName\":\"60 gems\",\"price\":6}]", host.await());
		// The test waits on the server's consumed flag rather than on a host callback.
		sdk.consumeAsync("player1", oid);
		PayExample.awaitConsumed(server.orders.get(0));
		sdk.queryInventoryAsync("player1");
		assertEquals("onQueryCallBack 110 []", host.await());
	}

	@Test
	public void queryErrorPaths() throws Exception {
		sdk.queryInventoryAsync("");
		assertEquals("onQueryCallBack 111 not login", host.answers.get(0));
		// Once the server is down, the request fails with some error text, so only the prefix is
		// checked.
		server.stop();
		sdk.queryInventoryAsync("player1");
		assertTrue(host.await().startsWith("onQueryCallBack 111 PAY_QUERY_FAIL "));
	}

	@Test
	public void unitySetupAnswersThroughUnityPlayer() throws Exception {
		// After Unity init, answers go to UnityPlayer.UnitySendMessage, which prints them, so
		// stdout is captured.
		sdk.initUnitySdk(PayExample.hostApp(PayExample.metaData()));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			sdk.launchPurchaseFlow("", "gems60", "60 gems", 6);
		} finally {
			// Restored in finally so that a failing call cannot leave stdout redirected for later
			// tests.
			System.setOut(out);
		}
		assertEquals("UnitySendMessage WTPurchaseGObj.onPurchaseCallBack {\"status\":101,\"msg\":\"userId is null\"}",
				printed.toString("UTF-8").trim());
		assertEquals(0, host.answers.size());
	}
}
