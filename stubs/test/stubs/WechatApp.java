/*
 * Stand-in for the WeChat app (a billing service: not rebuilt here), for Robolectric.
 * install() puts the package com.tencent.mm into Robolectric's package manager, signed with
 * WeChat's public certificate and new enough for pay, so that the real OpenSDK finds it.
 * answer() takes the pay request that the OpenSDK started WeChat's pay activity with and answers
 * it unpaid (errCode -2, cancelled), unless a test's own call to setPaid(true) says paid (0).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

public class WechatApp {
	public static final String PACKAGE = "com.tencent.mm";
	private static boolean paid = false;

	public static void install() throws Exception {
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
				.getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION",
				Build.PAY_SUPPORTED_SDK_INT);
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				PACKAGE + ".PayActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		paid = false;
	}

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public static PayResp answer() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null
				|| !PACKAGE.equals(intent.getComponent().getPackageName())) {
			return null;
		}
		PayReq req = new PayReq();
		req.fromBundle(intent.getExtras());
		PayResp resp = new PayResp();
		resp.prepayId = req.prepayId;
		resp.extData = req.extData;
		resp.errCode = paid ? 0 : -2;
		return resp;
	}
}
