/*
 * A singleton that routes work by channel. execute launches an Intent parsed from a URI string.
 * executeLogin picks a login helper by channel code and calls it through reflection. executeLogout
 * acts on the channel recorded by the last executeLogin. Helper classes are looked up by name, so
 * a missing class or method is only logged and this code never calls the listener in that case.
 * USER_AGENT and COOKIE_DOMAIN are shared static state overwritten by each execute call.
 */
package com.sydelix.alliance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.cn.RalnevanResource;

import java.lang.reflect.Method;
import java.net.URISyntaxException;

/**
 * Alliance基类，实现调用Intent，渠道账号登录接口
 */
public class RalnevanAlliance {
	private static final String TAG = "RalnevanAlliance";

	/*渠道号常量*/
	public static final String CHANNEL_QIHOO = "qihu";
	public static final String CHANNEL_WDJ = "wdj";
	public static final String CHANNEL_NINE_ONE = "nine_one";
	public static final String CHANNEL_UC = "uc";
	public static final String CHANNEL_DOWNJOY = "downjoy";
	public static final String CHANNEL_BAIDU = "baidu";
	public static final String CHANNEL_APPCHINA = "appchina";
	/**
	 * This is the default value of mChannelStr; for it, executeLogout reports success without
	 * calling any helper.
	 */
	public static final String CHANNEL_NONNAKED = "non_naked";// 无渠道情况

	/* 其他常量 */
	public static final int ALLIANCE_REQUEST_CODE = 1;
	public static final int ALLIANCE_COIN_HIST_REFRESH_CODE = 9;
	/**
	 * Public mutable statics; readers see only the values from the most recent execute call.
	 */
	public static String USER_AGENT = null;
	public static String COOKIE_DOMAIN = null;

	/* 成员变量 */
	private static RalnevanAlliance mAllianceBase = null;
	/**
	 * Written by executeLogin before any reflection, so it records the requested channel even when
	 * that login attempt fails.
	 */
	private String mChannelStr = CHANNEL_NONNAKED;// 全局的渠道号

	private RalnevanAlliance() {
		MLog.w(TAG, "RalnevanAlliance_CN_Common v1.0");
		// 单例模式
	}

	// 获取单例对象方法
	public static RalnevanAlliance getInstance() {
		// Created on first call and reused afterwards, so the channel stored at login stays
		// available to later executeLogout calls.
		if (mAllianceBase == null) {
			mAllianceBase = new RalnevanAlliance();
		}
		return mAllianceBase;
	}

	/**
	 * 执行传进来的Intent
	 * 
	 * @param text
	 *            Intent表达式
	 */
	public void execute(Activity activity, String text, String useragent, String cookiedomain) {
		try {
			// The resource helper is initialized first because the toast text for a bad URI is
			// looked up through it.
			RalnevanResource.getInstance().initialize(activity);
			USER_AGENT = useragent;
			COOKIE_DOMAIN = cookiedomain;
			Intent mintent = Intent.parseUri(text, 0);
			// 转换过程Intent是否为空
			if (mintent != null) {
				// Clearing the selector and the read/write URI grant bits means the launched
				// Intent resolves only by its own fields and carries no URI permission grants
				// taken from the supplied string.
				mintent.setSelector(null);
				mintent.setFlags(mintent.getFlags()
						& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				// Logged at error level, which stays on, so it appears even though verbose and
				// debug are off by default.
				MLog.e(TAG, "mintent=" + mintent);
				activity.startActivityForResult(mintent, ALLIANCE_REQUEST_CODE);
			}
		} catch (URISyntaxException e) {
			MLog.e(TAG, e.toString());
			showToast(activity, RalnevanResource.getInstance().getString("URISyntaxException"));
		} catch (ActivityNotFoundException e) {
			MLog.e(TAG, e.toString());
		}
	}

	/**
	 * Every branch follows one pattern: load a helper class by name, get its instance, then call a
	 * method taking the Activity, the app id and the listener. Reporting back to the listener is
	 * left to that helper.
	 */
	public void executeLogin(Activity activity, String strongChannel, String tappId,
			RalnevanAllianceLoginCompleteListener listennerLogin) {
		// Stored before the branches are matched, so an unrecognized code still replaces the
		// earlier channel and a later executeLogout then takes neither branch.
		mChannelStr = strongChannel;
		// 根据mChannel跳转不同的渠道登陆页面
		if (strongChannel.equals(CHANNEL_QIHOO)) {
			try {

				/* 调用360后台登陆方法 */
				Class ndUtility_clazz = Class.forName("com.sydelix.qihoopay.QihooUtility");
				Method getInstance_method = ndUtility_clazz.getMethod("getInstance", new Class[] {});
				Object obj = (Object) getInstance_method.invoke(ndUtility_clazz);
				Method initial_method = ndUtility_clazz.getMethod("initial", Activity.class, String.class,
						RalnevanAllianceLoginCompleteListener.class);
				initial_method.invoke(obj, activity, tappId, listennerLogin);
				MLog.i("RalnevanAlliance QihooUtility", "executeLogin");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance QihooUtility", "executeLogin " + e.toString());
				e.printStackTrace();
			}

		} else if (strongChannel.equals(CHANNEL_NINE_ONE)) {
			try {

				/* 调用91后台登陆方法 */
				Class ndUtility_clazz = Class.forName("com.sydelix.nineone.NineOneUtility");
				Method getInstance_method = ndUtility_clazz.getMethod("getInstance", new Class[] {});
				Object obj = (Object) getInstance_method.invoke(ndUtility_clazz);
				Method initial_method = ndUtility_clazz.getMethod("initial", Activity.class, String.class,
						RalnevanAllianceLoginCompleteListener.class);
				initial_method.invoke(obj, activity, tappId, listennerLogin);
				MLog.i("RalnevanAlliance NineOneUtility", "executeLogin");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance NineOneUtility", "executeLogin " + e.toString());
				e.printStackTrace();
			}

		} else if (strongChannel.equals(CHANNEL_WDJ)) {
			try {
				/* 调用豌豆荚后台登陆方法 */
				Class ndUtility_clazz = Class.forName("com.sydelix.wdj.WdjUtility");
				Method getInstance_method = ndUtility_clazz.getMethod("getInstance", new Class[] {});
				Object obj = (Object) getInstance_method.invoke(ndUtility_clazz);
				Method initial_method = ndUtility_clazz.getMethod("initial", Activity.class, String.class,
						RalnevanAllianceLoginCompleteListener.class);
				initial_method.invoke(obj, activity, tappId, listennerLogin);
				MLog.i("RalnevanAlliance WdjUtility", "executeLogin");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance WdjUtility", "executeLogin " + e.toString());
				e.printStackTrace();
			}

		} else if (strongChannel.equals(CHANNEL_UC)) {
			try {

				/* 调用UC后台登陆方法 */
				Class ucsdkManager_clazz = Class.forName("com.sydelix.uc.UcSdkManager");
				// Unlike the other branches, this helper's static factory takes the Activity, and
				// its login method has a different name.
				Method getInstance_method = ucsdkManager_clazz.getMethod("getInstance", Activity.class);
				Object obj = (Object) getInstance_method.invoke(ucsdkManager_clazz, activity);
				Method ucSdkLogin_method = ucsdkManager_clazz.getMethod("ucSdkLogin", Activity.class, String.class,
						RalnevanAllianceLoginCompleteListener.class);
				ucSdkLogin_method.invoke(obj, activity, tappId, listennerLogin);
				MLog.i("RalnevanAlliance UcSdkManager", "executeLogin");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance UcSdkManager", "executeLogin " + e.toString());
				e.printStackTrace();
			}

		} else if (strongChannel.equals(CHANNEL_DOWNJOY)) {
			try {

				/* 调用当乐后台登陆方法 */
				Class ndUtility_clazz = Class.forName("com.sydelix.downjoy.DownjoyUtility");
				Method getInstance_method = ndUtility_clazz.getMethod("getInstance", new Class[] {});
				Object obj = (Object) getInstance_method.invoke(ndUtility_clazz);
				Method initial_method = ndUtility_clazz.getMethod("initial", Activity.class, String.class,
						RalnevanAllianceLoginCompleteListener.class);
				initial_method.invoke(obj, activity, tappId, listennerLogin);
				MLog.i("RalnevanAlliance DownjoyUtility", "executeLogin");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance DownjoyUtility", "executeLogin " + e.toString());
				e.printStackTrace();
			}

		} else if (strongChannel.equals(CHANNEL_APPCHINA)) {
			try {

				/* 调用应用汇后台登陆方法 */
				Class ndUtility_clazz = Class.forName("com.sydelix.appchina.AppChinaUtility");
				Method getInstance_method = ndUtility_clazz.getMethod("getInstance", new Class[] {});
				Object obj = (Object) getInstance_method.invoke(ndUtility_clazz);
				Method initial_method = ndUtility_clazz.getMethod("initial", Activity.class, String.class,
						RalnevanAllianceLoginCompleteListener.class);
				initial_method.invoke(obj, activity, tappId, listennerLogin);
				MLog.i("RalnevanAlliance AppChinaUtility", "executeLogin");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance AppChinaUtility", "executeLogin " + e.toString());
				e.printStackTrace();
			}

		} else if (strongChannel.equals(CHANNEL_BAIDU)) {
			try {
				/* 调用百度后台登陆方法 */
				Class ndUtility_clazz = Class.forName("com.sydelix.baidu.BaiduUtility");
				Method getInstance_method = ndUtility_clazz.getMethod("getInstance", new Class[] {});
				Object obj = (Object) getInstance_method.invoke(ndUtility_clazz);
				Method initial_method = ndUtility_clazz.getMethod("initial", Activity.class, String.class,
						RalnevanAllianceLoginCompleteListener.class);
				initial_method.invoke(obj, activity, tappId, listennerLogin);
				MLog.i("RalnevanAlliance BaiduUtility", "executeLogin");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance BaiduUtility", "executeLogin " + e.toString());
				e.printStackTrace();
			}

		} else {
			// Codes are compared case-sensitively; an unmatched code only logs an error and the
			// listener is not called.
			MLog.e(TAG, "Fatal Error: the affcode was not right! Please check and try again");
		}
	}

	/**
	 * Depends on mChannelStr from the most recent executeLogin. Before any login it holds the
	 * no-channel default and the listener gets success with null data at once. For channels other
	 * than the two handled here, nothing happens and the listener is never called.
	 */
	public void executeLogout(Activity activity, RalnevanAllianceLogoutCompleteListener listennerLogout) {
		// 根据mChannel跳转不同的渠道登出页面
		if (mChannelStr.equals(CHANNEL_NONNAKED)) {
			listennerLogout.onLogoutComplete(true, null);
		} else if (mChannelStr.equals(CHANNEL_WDJ)) {
			try {
				/* 调用豌豆荚后台登出方法 */
				Class ndUtility_clazz = Class.forName("com.sydelix.wdj.WdjUtility");
				Method getInstance_method = ndUtility_clazz.getMethod("getInstance", new Class[] {});
				Object obj = (Object) getInstance_method.invoke(ndUtility_clazz);
				Method initial_method = ndUtility_clazz.getMethod("logout", Activity.class,
						RalnevanAllianceLogoutCompleteListener.class);
				initial_method.invoke(obj, activity, listennerLogout);
				MLog.i("RalnevanAlliance WdjUtility", "executeLogout");
			} catch (Exception e) {
				MLog.i("RalnevanAlliance WdjUtility", "executeLogout " + e.toString());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Toast的封装函数
	 * 
	 * @param text
	 *            要显示的文本
	 */
	public void showToast(Activity activity, String text) {
		// A duration of 0 equals Toast.LENGTH_SHORT, the shorter display time.
		Toast.makeText(activity, text, 0).show();
	}
}
