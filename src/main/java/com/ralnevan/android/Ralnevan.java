/*
 * Provides a static facade for the SDK. Most calls to the native layer build a JSON object whose
 * "method" field is a JNIProxy.NativeFunctions ordinal and pass its string to JNIProxy.callNative;
 * the rest delegate to singletons such as Platform, LoginController, CNAdController and
 * DataCollectCenter. initialize registers resources, stores credentials, and reads an optional
 * JSON config from external storage, which sets log levels and, in RESERVED0 mode, overrides host
 * settings after the native initialize request. The host activity forwards its lifecycle to
 * onPause, onResume, onStop and onRestart, which toggle a shared paused flag and drive resume ads
 * and data collection.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.sydelix.advertise.RalnevanAdvertise;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class Ralnevan {

    private static final String TAG = "Ralnevan";

    /**
     * Each value has a short code string, "mbga" or "amkt". fromString and toString are inverses
     * for both values.
     */
    public enum MarketCode {
        RALNEVAN,
        GOOGLE_ANDROID_MARKET;

        /**
         * Null or blank input gives RALNEVAN. Other input is trimmed and lowercased, so " AMKT "
         * becomes "amkt" and maps to GOOGLE_ANDROID_MARKET. An unrecognised code logs a warning
         * and also falls back to RALNEVAN, so the result is never null.
         */
        public static MarketCode fromString(String aMarketCodeString) {
            if (aMarketCodeString == null || aMarketCodeString.trim().length() == 0) {
                return RALNEVAN;
            }
            MarketCode ret = null;
            String marketCodeString = aMarketCodeString.trim().toLowerCase();
            if (marketCodeString.equals("mbga")) {
                ret = RALNEVAN;
            } else if (marketCodeString.equals("amkt")) {
                ret = GOOGLE_ANDROID_MARKET;
            } else {
                MLog.w(TAG, "unknown market code:" + aMarketCodeString);
                ret = RALNEVAN;
            }
            return ret;
        }

        @Override
        public String toString() {
            String ret = "mbga";
            switch(this) {
            case RALNEVAN:
                ret = "mbga";
                break;
            case GOOGLE_ANDROID_MARKET:
                ret = "amkt";
                break;
            }
            return ret;
        }
    }

    public enum ServerMode {
        SANDBOX,
        PRODUCTION,
        UNKNOWN,
        RESERVED0,
        RESERVED1,
        RESERVED2,
        RESERVED3;

        /**
         * Integer codes match ordinals only for SANDBOX and PRODUCTION, because UNKNOWN sits at
         * ordinal 2. Each reserved value subtracts one from its ordinal, so 2 ==
         * RESERVED0.ordinal() - 1 (3 - 1) maps to RESERVED0, and 5 maps to RESERVED3. Any other
         * number, negatives included, logs a warning and returns UNKNOWN.
         */
        public static ServerMode fromInt(int aInt) {
            ServerMode ret;
            if (aInt == SANDBOX.ordinal()) {
                ret = SANDBOX;
            } else if (aInt == PRODUCTION.ordinal()) {
                ret = PRODUCTION;
            } else if (aInt == RESERVED0.ordinal() - 1) {
                ret = RESERVED0;
            } else if (aInt == RESERVED1.ordinal() - 1) {
                ret = RESERVED1;
            } else if (aInt == RESERVED2.ordinal() - 1) {
                ret = RESERVED2;
            } else if (aInt == RESERVED3.ordinal() - 1) {
                ret = RESERVED3;
            } else {
               MLog.w(TAG, "unknown server mode:" + Integer.toString(aInt));
               ret = UNKNOWN;
            }
            return ret;
        }
        
        /**
         * Inverse of fromInt: SANDBOX gives 0, PRODUCTION gives 1, RESERVED0 to RESERVED3 give 2
         * to 5. UNKNOWN reaches the default and gives -1, which fromInt maps back to UNKNOWN.
         */
        public int toInt() {
            int ret;
            switch (this) {
            case SANDBOX:
                ret = 0;
                break;
            case PRODUCTION:
                ret = 1;
                break;
            case RESERVED0:
                ret = 2;
                break;
            case RESERVED1:
                ret = 3;
                break;
            case RESERVED2:
                ret = 4;
                break;
            case RESERVED3:
                ret = 5;
                break;
            default:
                ret = -1;
            }
            return ret;
        }
    }

    public enum Region {
        US,
        JP,
        CN,
        TW;

        /**
         * Matching is exact and case-sensitive against each constant's toString, so "cn" does not
         * match CN. Unmatched input returns JP and logs an error unless the input really was "JP".
         * aRegionString must be non-null, because equals is called on it.
         */
        public static Region fromString(String aRegionString) {
            Region ret = JP;
            for (Region region : Region.values()) {
                if (aRegionString.equals(region.toString())) {
                    ret = region;
                    break;
                }
            }
            if (ret == JP && aRegionString.equals(JP.toString()) == false) {
                MLog.e(TAG, "unknown region:" + aRegionString);
            }
            return ret;
        }

        /**
         * Looks up by ordinal, e.g. 2 gives CN. An out-of-range value such as 9 returns JP with an
         * error log, while 1 returns JP silently.
         */
        public static Region fromInt(int aRegionValue) {
            Region ret = JP;
            for (Region region : Region.values()) {
                if (aRegionValue == region.ordinal()) {
                    ret = region;
                    break;
                }
            }
            if (ret == JP && aRegionValue != JP.ordinal()) {
                MLog.e(TAG, "unknown region:" + aRegionValue);
            }
            return ret;
        }

        @Override
        public String toString() {
            String ret = "JP";
            switch(this) {
            case US:
                ret = "US";
                break;
            case JP:
                ret = "JP";
                break;
            case CN:
                ret = "CN";
                break;
            case TW:
                ret = "TW";
                break;
            default:
                ret = "JP";
                MLog.e(TAG, "unknown region:" + this);
                break;
            }
            return ret;
        }
    }

    /**
     * The attribute name and the two recognised values read from the SDK init XML by
     * getPlatformEnvironment; the tag name follows.
     */
    private static final String PLATFORM_ENV = "platformEnv";
    private static final String SANDBOX_ENV = "SANDBOX";
    private static final String PRODUCTION_ENV = "PRODUCTION";
    private static final String NATIVE_SDK_INIT_VALUE_TAG = "native_sdk_init_value";

    public interface OnLogoutComplete {
        public void onCancel();
        public void onSuccess();
    }

    public interface PlatformListener {
        public void onLoginRequired();
        public void onUserFreeze();
        public void onLoginComplete(String aPlayerId);
        public void onSwitchAccount();
        public void onLoginCancel();
        public void onLoginError(Error aError);
        public void onDashboardClose();
        public void onSplashComplete();
    }

    public static MarketCode getMarketCode() {
        return Platform.getInstance().getMarketCode();
    }

    public static String getSdkVersion() {
        return Platform.getInstance().getSdkVersion();
    }

    /**
     * Any exception from building the message or from callNative is logged and swallowed, so the
     * caller gets no failure signal.
     */
    public static void loginWithUsernameAndPassword(String aUsername, String aPassword) {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", JNIProxy.NativeFunctions.LOGIN_WITH_USERNAME_AND_PASSWORD.ordinal());
            parameter.put("username", aUsername);
            parameter.put("password", aPassword);
            String message = parameter.toString();
            JNIProxy.callNative(message);
        } catch (Exception ex) {
            MLog.e(TAG, "json serialize error:", ex);
        }
    }

    public static void pushActivity(Activity aActivity) {
        ActivityStack.getInstance().push(aActivity);
        ActivityStorage.getInstance().setCurrent(aActivity);
    }

    /**
     * After the pop, the current activity is set to the stack's top rather than left pointing at
     * aActivity.
     */
    public static void popActivity(Activity aActivity) {
        ActivityStack.getInstance().popIfMe(aActivity);
        ActivityStorage.getInstance().setCurrent(ActivityStack.getInstance().peek());
    }

    public static Activity getCurrentActivity() {
        return ActivityStorage.getInstance().getCurrent();
    }

    public static void setCurrentActivity(Activity aActivity) {
        ActivityStorage.getInstance().setCurrent(aActivity);
    }

    private static void registerResources(int aSplashLayoutId, int aCloseDrawableId, int aCoinImageId, int aCoinImageCnId, int aMarketXmlId) {
        Platform.getInstance().registerResources(aSplashLayoutId, aCloseDrawableId, aCoinImageId, aCoinImageCnId, aMarketXmlId);
    }

    /**
     * Order matters: resources are registered first, the development config is loaded before
     * logging is configured, and Platform is initialised before the native initialize request. The
     * host override runs only after that request has been sent.
     */
    public static void initialize(Region aRegion, ServerMode aMode, String aConsumerKey, String aConsumerSecret, String aApplicationId, Activity aActivity)
           throws android.content.pm.PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
        RalnevanResource r = RalnevanResource.getInstance();
        registerResources(
            r.getLayoutForId("ralnevan_splash"),
            r.getDrawableForId("ralnevan_close"),
            r.getDrawableForId("ralnevan_coin_blue"),
            r.getDrawableForId("ralnevan_coin_white"),
            r.getXmlForId("ralnevan_market"));
        GlobalVAR.gameId = aApplicationId;
        // Credentials are written to common preferences only for activities that are not
        // RalnevanActivity.
        if (!(aActivity instanceof RalnevanActivity)) {
            PreferencesUtils pUtils = new PreferencesUtils(aActivity);
            pUtils.setCommonString("mbga_appid", aApplicationId);
            pUtils.setCommonString("mbga_consumerKey", aConsumerKey);
            pUtils.setCommonString("mbga_consumerSecret", aConsumerSecret);
        }
        // The config is read once here and shared by setupLogLevel and
        // loadHostConfigForDevelopment. Log levels are set before the verbose line below, so that
        // line obeys the config.
        JSONObject devCfg = loadDevelopmentConfig();
        setupLogLevel(devCfg);
        MLog.v(TAG, "developmentConfig:" + devCfg);
        pushActivity(aActivity);
        Context context = aActivity.getApplication().getApplicationContext();
        // Created from the application context rather than the activity.
        CookieSyncManager.createInstance(context);
        Platform.getInstance().initialize(aActivity, aApplicationId, aRegion);
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", JNIProxy.NativeFunctions.REQUEST_INITIALIZE.ordinal());
            // Region goes as its ordinal and mode as toInt, e.g. CN sends 2 and RESERVED0 sends 2.
            // Both use the same numbering as Region.fromInt and ServerMode.fromInt.
            parameter.put("region", aRegion.ordinal());
            parameter.put("server_mode", aMode.toInt());
            parameter.put("consumer_key", aConsumerKey);
            parameter.put("consumer_secret", aConsumerSecret);
            parameter.put("app_id", aApplicationId);
            parameter.put("carrier", Platform.getInstance().getCarrier());
            String message = parameter.toString();
            JNIProxy.callNative(message);
        } catch (Exception ex) {
            MLog.e(TAG, "json serialize error:", ex);
        }
        loadHostConfigForDevelopment(aRegion, aMode, devCfg);
        GlobalVAR.initServerVariable();
        // Clears the login flag that onResume checks, so no resume ad shows until login completes
        // again.
        CNAdController.isLoginComplete = false;
    }

    public static void tick() {
        JNIProxy.tick();
    }

    public static void registerTick() {
        Platform.getInstance().registerTick();
    }

    public static void registerRalnevanResource(Activity aActivity, String aVersion){
        RalnevanResource r = RalnevanResource.getInstance();
        try {
        	// Any failure while initialising resources is only logged at debug level; the steps
        	// below still run.
        	r.initialize(aActivity);
		} catch (Exception e) {
			Log.d("Ralnevan", "Resource h");
		}
        
        // Create a dummy webview to get User-Agent
		WebView tmpWv = new WebView(aActivity.getApplicationContext());
		GlobalVAR.userAgent = tmpWv.getSettings().getUserAgentString();

		GlobalVAR.init(aActivity);
		
		DataCollectCenter dc = DataCollectCenter.getInstance();
		dc.init(aActivity.getApplicationContext());
		//init device info
		dc.getDeviceInfo();
		//init network status
		dc.getNetWorkStatus();
		dc.getGameInfo();
	}

    public static void addPlatformListener(PlatformListener aPlatformListener) {
        Platform.getInstance().addPlatformListener(aPlatformListener);
    }

    public static void removePlatformListener(PlatformListener aPlatformListener) {
        Platform.getInstance().removePlatformListener(aPlatformListener);
    }

    /**
     * Also resets the pause counter, so the next onResume can show a resume ad only after another
     * onPause.
     */
    public static void checkLoginStatus() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", JNIProxy.NativeFunctions.CHECK_LOGIN_STATUS.ordinal());
            String message = parameter.toString();
            JNIProxy.callNative(message);
        } catch (Exception ex) {
            MLog.e(TAG, "json serialize error:", ex);
        }
        CNAdController.counter = 0;
    }

    public static void showLoginDialog() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", JNIProxy.NativeFunctions.SHOW_LOGIN_DIALOG.ordinal());
            String message = parameter.toString();
            JNIProxy.callNative(message);
        } catch (Exception ex) {
            MLog.e(TAG, "json serialize error:", ex);
        }
    }

    public static void showLogoutDialog(OnLogoutComplete aOnLogoutCompleteHandler) {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", JNIProxy.NativeFunctions.SHOW_LOGOUT_DIALOG.ordinal());
            // The handler is stored in CallbackRegistry, and its integer key travels as the
            // request_id string, tying this native request to the stored handler.
            parameter.put("request_id", Integer.toString(CallbackRegistry.getInstance().push(aOnLogoutCompleteHandler)));
            String message = parameter.toString();
            JNIProxy.callNative(message);
        } catch (Exception ex) {
            MLog.e(TAG, "json serialize error:", ex);
        }
    }

    public static void hideSplashScreen() {
        try {
            LoginController.getInstance().hideSplashScreen();
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts true, so the root activity counts as paused until the first onResume or onRestart.
     */
    private static boolean _rootActivityPaused = true;
    public static boolean isRootActivityPaused() {
        return _rootActivityPaused;
    }

	public static void onCreate(){
		DynamicMenuBarController.regRef();
	}
    public static void onPause() {
        _rootActivityPaused = true;
        Platform.getInstance().pause();
        try {
            LoginController.getInstance().onPause();
            WebDialogController.getInstance().onPause();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        // Counts pauses since the last reset. onResume needs a positive count before it shows a
        // resume ad.
        CNAdController.counter ++;
        
        DataCollectCenter dc = DataCollectCenter.getInstance();
        dc.end();
    }

    public static void onResume() {
        _rootActivityPaused = false;
        Platform.getInstance().resume();
        // A resume ad needs completed login, the resume flag, at least one pause since the last
        // reset, and nakedFlag equal to "0". The counter is cleared once the first three
        // conditions hold, even when nakedFlag blocks the ad.
        if (CNAdController.isLoginComplete && CNAdController.resumeAdFlag && CNAdController.counter > 0){
            CNAdController rc = CNAdController.getInstance();
            if (GlobalVAR.nakedFlag.equals("0")){
                rc.showResumeAd();
            }
            CNAdController.counter = 0;
        }
        
        DataCollectCenter dc = DataCollectCenter.getInstance();
        dc.start();

        RalnevanAdvertise.getInstance().doResume(Ralnevan.getCurrentActivity());
    }

    public static void onStop() {
        _rootActivityPaused = true;
        Platform.getInstance().stop();
        // The helper is destroyed and nulled, so a later onStop skips it.
        if (GlobalVAR.sdkHelper != null)
        {
        	GlobalVAR.sdkHelper.destroy();
        	GlobalVAR.sdkHelper = null;
        }
        DynamicMenuBarController.unRegRef();
        DynamicMenuBarController.recycleRes();
        
        DataCollectCenter dc = DataCollectCenter.getInstance();
        dc.destroy();
    }

    public static void onRestart() {
        _rootActivityPaused = false;
        Platform.getInstance().restart();
    }

    public static boolean isInitialized() {
        return Platform.getInstance().isReady();
    }

    /**
     * Only checks that the marker file exists; its contents are never read.
     */
    private static boolean checkExistDebugFile() {
        File extStorage = Environment.getExternalStorageDirectory();
        String filePath = extStorage.getAbsolutePath() + "/" + ".ralnevan.debug";
        File f = new File(filePath);
        return f.exists();
    }

    /**
     * Returns null when the file is missing, unreadable or not valid JSON. Otherwise it returns
     * the parsed object.
     */
    public static JSONObject loadDevelopmentConfig() {
        JSONObject ret = null;
        File extStorage = Environment.getExternalStorageDirectory();
        String filePath = extStorage.getAbsolutePath() + "/" + ".ralnevan.debug.internal.json";
        File f = new File(filePath);
        if (!f.exists()) {
            MLog.v(TAG,"internal config file not found");
        } else {
            BufferedReader rd = null;
            StringBuffer sb = new StringBuffer();
            try {
                rd =  new BufferedReader(new FileReader(filePath));
                // Lines are appended without separators, so the JSON must still parse with its
                // line breaks removed.
                while (rd.ready()) {
                    sb.append( rd.readLine() );
                }
            } catch (FileNotFoundException ex) {
                MLog.v(TAG,"file read error:", ex);
            } catch (IOException ex) {
                MLog.v(TAG,"file read error:", ex);
            } finally {
                try {
                    if (rd != null) {
                        rd.close();
                    }
                } catch (IOException ex) {
                    MLog.v(TAG,"file read error:", ex);
                }
            }
            try {
                // Parsing runs even after a read error. Partial or empty content fails to parse,
                // and ret stays null.
                ret = new JSONObject(sb.toString());
            } catch (JSONException e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        }
        return ret;
    }

    /**
     * Takes effect only in RESERVED0 mode with a config present. It looks up regions, then the
     * region name such as "CN", then hostConfig; any missing key throws JSONException, which is
     * logged, and nothing is sent.
     */
    private static void loadHostConfigForDevelopment(Region aRegion, ServerMode aMode, JSONObject aDevCfg) {
        if (aMode != ServerMode.RESERVED0) {
            MLog.v(TAG, "loadHostConfigForDevelopment skiped.  servermode is mismatch:" + aMode);
            return;
        }
        if (aDevCfg == null) {
            MLog.v(TAG,"Internal development config not found.");
            return;
        }
        try {
            JSONObject regions = aDevCfg.getJSONObject("regions");
            JSONObject r = regions.getJSONObject(aRegion.toString());
            JSONObject hostCfg = r.getJSONObject("hostConfig");
            {
                JSONObject parameter = new JSONObject();
                parameter.put("method", JNIProxy.NativeFunctions.SET_HOST_CONFIG.ordinal());
                parameter.put("config", hostCfg.toString());
                String message = parameter.toString();
                JNIProxy.callNative(message);
            }
            try {
                // Runs after the native host config is set. If ServerConfig is not initialised,
                // the SDKException is logged and the host config stays applied.
                ServerConfig.getInstance().refresh();
            } catch (SDKException e) {
                MLog.e(TAG, "ServerConfig is not initialized.", e);
            }
        } catch (JSONException e) {
            MLog.v(TAG, "loadHostConfigForDevelopment does not complete:", e);
        }
    }

    /**
     * In a debug build with a config, the config's flags decide both levels, each defaulting to
     * false. In a debug build without one, only the marker file enables debug logging. In a
     * non-debug build, only the marker file matters and verbose logging is never enabled here.
     */
    private static void setupLogLevel(JSONObject aDevCfg) {
        if (isDebugBuild()) {
            if (aDevCfg == null) {
                if (checkExistDebugFile()) {
                    MLog.setDebugLogEnabled(true);
                }
            } else {
                MLog.setDebugLogEnabled(aDevCfg.optBoolean("DebugLogEnabled", false));
                MLog.setVerboseLogEnabled(aDevCfg.optBoolean("VerboseLogEnabled", false));
            }
        } else {
            if (checkExistDebugFile()) {
                MLog.setDebugLogEnabled(true);
            }
        }
    }

    /**
     * The native reply is parsed with Boolean.valueOf, so only a case-insensitive "true" yields
     * true and null yields false. Any exception also yields false.
     */
    private static boolean isDebugBuild() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", JNIProxy.NativeFunctions.IS_DEBUG_BUILD.ordinal());
            return Boolean.valueOf(JNIProxy.callNative(parameter.toString()));
        } catch (Exception ex) {
            MLog.e(TAG, "json serialize error:", ex);
            return false;
        }
    }

    /**
     * Resolves the server mode from the init XML, lets a debug-build config override it, and
     * records the result both in "client_preferences" under XMP_ENV and in
     * CNSlideDialog.serverMode.
     */
    public static ServerMode getPlatformEnvironment(Activity aActivity, int ralnevanSdkIniXmlId) throws XmlPullParserException, IOException {
        Context context = aActivity.getApplicationContext();
        Resources resources = context.getResources();
        XmlResourceParser xmlParser = resources.getXml(ralnevanSdkIniXmlId);
        ServerMode ret = ServerMode.SANDBOX; 
        String xmpEnvironment = "";
        // Stops at the first native_sdk_init_value start tag. If no such tag exists, the
        // environment stays the empty string.
        while (xmlParser.getEventType()!=XmlResourceParser.END_DOCUMENT){
            if (xmlParser.getEventType()==XmlResourceParser.START_TAG){
                if (xmlParser.getName().equals(NATIVE_SDK_INIT_VALUE_TAG)){
                    xmpEnvironment = xmlParser.getAttributeValue(null, PLATFORM_ENV);
                    break;
                }
            }
            xmlParser.next();
        }
        xmlParser.close();

        JSONObject devCfg = loadDevelopmentConfig();
        // The config value replaces the XML value only in a debug build, and only when the config
        // has platformEnv; otherwise optString keeps the XML value.
        if (devCfg != null && isDebugBuild()) {
            xmpEnvironment = devCfg.optString(PLATFORM_ENV, xmpEnvironment);
        }
        SharedPreferences prefs = aActivity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("XMP_ENV", xmpEnvironment);
        // Only exact "SANDBOX" and "PRODUCTION" are recognised. Any other value, including the
        // empty string, becomes RESERVED0, and XMP_ENV is overwritten with "RESERVED0" instead of
        // the raw text.
        if (xmpEnvironment.equals(SANDBOX_ENV)) {
            ret = ServerMode.SANDBOX;
        } else
        if (xmpEnvironment.equals(PRODUCTION_ENV)) {
            ret = ServerMode.PRODUCTION;
        } else {
            ret = ServerMode.RESERVED0;
            editor.putString("XMP_ENV", "RESERVED0");
        }
        // commit writes synchronously before the mode is published, so readers of the preference
        // see the resolved value.
        editor.commit();
        CNSlideDialog.serverMode = ret;
        return ret;
    }
}
