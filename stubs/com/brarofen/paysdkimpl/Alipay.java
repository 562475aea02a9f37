package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.brarofen.alipay.MobileSecurePayHelper;
import com.brarofen.paydef.MSG;

/**
 * Stand-in for the Alipay one-key payment (the Alipay plugin and its service are a payment service
 * that cannot be had here): the plugin is absent, so every payment ends failed with
 * MSG_ALIPAY_PAY_FAILED.
 */
public class Alipay {
	private static final String TAG = "Alipay";
	private Handler mHandler;

	public void set(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public void pay(Activity activity) {
		if (!MobileSecurePayHelper.isMobile_spExist(activity)) {
			PayActivity.alipay_plugin = LogEvent.need_install_apk;
			Toast.makeText(activity.getApplicationContext(), "未安装支付宝安全支付服务", Toast.LENGTH_SHORT).show();
		}
		Log.i(TAG, "pay: " + MSG.ALIPAY_FAILED);
		mHandler.obtainMessage(PayActivity.MSG_ALIPAY_PAY_FAILED, MSG.ALIPAY_FAILED).sendToTarget();
	}
}
