/*
 * Holds static settings shared across the SDK: game parameters, device identifiers, screen size
 * and server addresses. init must be called with the game activity before these fields are read.
 * It records the activity, fills the device fields through Utility, copies game parameters from
 * RalnevanResource, resolves the activity's class and measures the screen. initServerVariable
 * separately derives the server, path and cookie fields from CNServerConfig, and setRegion sets
 * the region and token directory.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.sydelix.account.utils.Utility;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

public class GlobalVAR {
	
	 private static String TAG = "GlobalVAR";
	/**
	 * Instance field that setRegion sets together with the static REGION; every other field is
	 * static.
	 */
	private Ralnevan.Region mRegion = null;
    
    
    
    /** 游戏参数 **/
    public static String affcode;// 渠道号
    public static String channelid;// 渠道号
    public static String appVersion;// 游戏版本号
    public static String sdkVersion;// SDK版本号 
	public static String userid = null;
	/**
	 * Both stay -1 until init has measured the display.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1;
	public static boolean userFreeze = false;//用户是否被冻结
	public static String nakedFlag = "0";//马甲神器标志
	public static String hideSplash = null;
	public static boolean isShortCut = false;
	public static Activity gameActivity = null;
	public static String gameId = null;
	public static Class<Activity> gameActivityClass = null;
	public static Ralnevan.Region REGION;

	public static String API_SSL_SERVER ;
	public static String API_SERVER ;
	
	public static String API_SSL_SERVER_PATH;
	public static String API_SERVER_PATH;
	public static final int CONNECTION_TIMEOUT_SEC = 30 * 1000; // milliseconds
	/**
	 * Also in milliseconds: 30 * 1000 = 30000, despite the _SEC suffix.
	 */
	public static final int SO_TIMEOUT_SEC = 30 * 1000;

	public static String DOMAIN_ALL;
	public static  String COOKIE_DOMAIN;
	public static  String TOKEN_PATH;

	/** 设备参数 **/
	public static String imsi;
	public static String imei;
	public static String serialno;
	public static String androidId;
	public static String mac;
	public static int deviceId;
	public static String deviceName;
	public static String carrier;
	public static String packageName;
	public static String registerMessageContent;
	public static String platformOs;
	public static String platformOsVersion;
	public static String userAgent;

	/** 验证参数 **/
	public final static String TOKEN_FILE = "ralnevan.tn";// 存放sso token的文件名
	
	public static final String SEND_MESSAGE_PHONE = "106900608888";

	public static final int ALLIANCE_REQUEST_CODE = 1;
	public static final int ONLINE_REQUEST_INTERVAL = 300000;

	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	/** 重复使用对象 **/
	public static SDKHelper sdkHelper;

	public static void init(Activity activity) {
		GlobalVAR.gameActivity = activity;
		MLog.d("dbg", "gameActivity=" + GlobalVAR.gameActivity);

		// Device lookups use the application context rather than the activity itself.
		Context sContext = GlobalVAR.gameActivity.getApplicationContext();

		imsi = Utility.getIMSI(sContext);
		imei = Utility.getIMEI(sContext);
		serialno = Utility.getSerialNo(sContext);
		androidId = Utility.getAndroidId(sContext);
		mac = Utility.getMac(sContext);
		deviceId = Utility.getDeviceId();
		deviceName = Utility.getDeviceName();
		carrier = Utility.getCarrier(sContext);
		platformOs = Utility.getPlatformOs();
		platformOsVersion = Utility.getPlatformOsVersion();
		// Built from the imsi and imei read just above, so it must come after them.
		registerMessageContent = Utility.getMessageContent(imsi, imei);

		RalnevanResource mResource = RalnevanResource.getInstance();

		affcode = mResource.getAffcode();
		appVersion = mResource.getVersion();
		channelid = mResource.getChannelId();
		sdkVersion = mResource.getSdkVersion();
		hideSplash = mResource.getHideSplash();

		String className = GlobalVAR.gameActivity.getComponentName()
				.getClassName();
		try {
			// The class is loaded by the name of the activity's component; if it cannot be found,
			// the error is printed and gameActivityClass keeps its earlier value.
			GlobalVAR.gameActivityClass = (Class<Activity>) Class
					.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		DisplayMetrics dm = new DisplayMetrics();
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// Pixel size of the default display as it is when init runs.
		screenHeight = dm.heightPixels;
		

		MLog.d(TAG, "screenwidth is " + screenWidth + "; screenheight is " + screenHeight);
	}
	
	public void setRegion(Ralnevan.Region region) {
		this.mRegion = region;
		REGION = region;
		// Only Region.CN selects "/.ralnevan-cn/"; every other value, null included, selects
		// "/.ralnevan-tw/".
		TOKEN_PATH = REGION == Ralnevan.Region.CN ? "/.ralnevan-cn/" : "/.ralnevan-tw/";
	}
	public static void initServerVariable(){
		try {
			// Casts the shared ServerConfig instance, so it must be a CNServerConfig; on
			// SDKException the fields keep their earlier values.
			CNServerConfig instance = (CNServerConfig) CNServerConfig.getInstance();
			COOKIE_DOMAIN = instance.getWebHost();
			API_SSL_SERVER = instance.getSslWebUrl();
			API_SERVER = instance.getWebUrl();
			// The _PATH fields are the base URLs with a trailing slash, so relative paths can be
			// appended directly.
			API_SSL_SERVER_PATH = API_SSL_SERVER + "/";
			API_SERVER_PATH =  API_SERVER + "/";
			// A leading dot makes the cookie domain also cover subdomains of the host.
			DOMAIN_ALL = "." + COOKIE_DOMAIN;
		} catch (SDKException e) {
			e.printStackTrace();
		}
	
	}

}
