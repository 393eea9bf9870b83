package com.ixvotec.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatSdkTest {
	static Context hostApp(Bundle metaData) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
				context.getPackageName()).applicationInfo.metaData = metaData;
		return context;
	}

	static Bundle metaData() {
		Bundle metaData = new Bundle();
		metaData.putBoolean("wt_purchase_debug", true);
		metaData.putInt("wx_gamecode", 1001);
		metaData.putString("wx_appid", "wx0123456789abcdef");
		metaData.putString("wx_appsecret", "secret");
		return metaData;
	}

	@Test
	public void androidSetupReadsMetaData() {
		WechatSdk sdk = WechatSdk.getInstance();
		sdk.initAndroidSdk(hostApp(metaData()), null);
		assertEquals("1001", sdk.getGameCode());
		assertEquals("wx0123456789abcdef", sdk.getWTAppID());
		assertEquals("secret", sdk.getWTSECRET());

		Bundle noAppId = metaData();
		noAppId.remove("wx_appid");
		try {
			sdk.initAndroidSdk(hostApp(noAppId), null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("wechatpay meta-data 未配置正确", e.getMessage());
		}
	}
}
