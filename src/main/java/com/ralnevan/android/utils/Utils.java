package com.ralnevan.android.utils;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.lang.SDKException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to hold various helper methods that do not fit into the other helper
 * classes.
 */
public final class Utils {

  private static final String TAG = "Utils";
  private static MessageDigest hasher;
  private static final String PACKAGE_NAME = "pkgname";
  private static final String SDK_V135 = "1.3.5";
  /**
   * Attribute holding the SDK version in the ralnevan_market xml resource.
   */
  private static final String SDK_VERSION = "sdk_version";

  static final int PRODUCTION = 0;
  static final int DEVELOPMENT = 1;

  static final int ENV = DEVELOPMENT;
  static final String HASH_STR_DELIM = ":";

  static {
    try {
      hasher = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      MLog.e(TAG, "MessageDigest error.", e);
    }
  }

  static synchronized String getHashString(String preHashString) {
    hasher.reset();
    hasher.update(preHashString.getBytes());
    byte[] hashByte = hasher.digest();
    String hashString = String.format("%040x", new BigInteger(1, hashByte));
    MLog.d(TAG, "sha-1 format  :" + hashString);
    return hashString;
  }

  public static String toParamStr(String string) {
    return string == null ? "" : string.trim();
  }

  public static String getIMEI(Context context) {
    TelephonyManager tm = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    String imei = tm.getDeviceId();
    return imei == null ? new String("DEAD-BEEF") : imei;
  }

  /**
   * get IMSI for SIM card.
   */
  public static String getIMSI(Context context) {
    TelephonyManager tm = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    String imsi = tm.getSubscriberId();
    return imsi == null ? new String("DEAD-BEEF") : imsi;
  }

  public static String getDeviceModel() {
    return Build.MODEL;
  }

  public static String getNetworkState(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return networkInfo != null ? networkInfo.getTypeName() : "";
  }

  /**
   * Handles "sms:number?body" by opening the SMS app and "smsd:number?body"
   * by sending the message directly.
   */
  public static void triggerSendSMS(String smsstr, Context ctx) {

    String smsto = smsstr;
    String smsbody = "";

    int index = smsstr.indexOf("?");
    if (index > 0) {
      smsto = smsstr.substring(0, index);

      String encmsg = smsstr.substring(index + 1, smsstr.length());
      try {
        smsbody = URLDecoder.decode(encmsg, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }

    }

    String[] arr = smsto.split(":");

    String ph = "";
    if (arr.length == 2) {
      ph = arr[1];
    }

    if ("sms".equals(arr[0])) {
      Utils.sendSMSByIntent(ctx, ph, smsbody);
    } else if ("smsd".equals(arr[0])) {
      Utils.sendSMS(ctx, ph, smsbody);
    }

  }

  public static void sendSMSByIntent(Context context, String phoneNumber,
      String smsBody) {
    String smsToUri = "sms:" + phoneNumber;
    Uri smsUri = Uri.parse(smsToUri);
    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
    sendIntent.putExtra("sms_body", smsBody);
    context.startActivity(sendIntent);
  }

  public static void sendSMS(Context context, String phoneNumber, String smsBody) {
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";

    PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(
        SENT), 0);

    PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
        new Intent(DELIVERED), 0);

    SmsManager sms = SmsManager.getDefault();
    try {
      sms.sendTextMessage(phoneNumber, null, smsBody, sentPI, deliveredPI);
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * generate secret hash
   */
  public static synchronized String getScoreHashString(String score) {
    String gameId = Platform.getInstance().getAppId();
    String preHashString;
    String hashString = null;
    try {
      String gameSecret = LoginController.getInstance().getCredentials()
          .getConsumerSecret();
      String userId = Platform.getInstance().getUserId();
      preHashString = userId + Utils.HASH_STR_DELIM + gameId
          + Utils.HASH_STR_DELIM + gameSecret + Utils.HASH_STR_DELIM + score;
      hasher.reset();
      hasher.update(preHashString.getBytes());
      byte[] hashByte = hasher.digest();
      hashString = String.format("%040x", new BigInteger(1, hashByte));
      MLog.d(TAG, "sha-1 format  :" + hashString);
    } catch (SDKException e) {
      e.printStackTrace();
    }
    return hashString;
  }

  /**
   * update file size unit .change B to K/M
   */
  private static final int KB = 1024;
  private static final int MB = KB * KB;
  private static final int GB = MB * KB;

  public static String getLengthString(int length) {
    String lengthString = null;
    String unit = null;
    DecimalFormat df = new DecimalFormat("##0.00");
    float t;
    if (length < 1024) {
      lengthString = String.valueOf(length);
      unit = "B";
    } else if (length < MB) {
      t = (float) length / KB;
      lengthString = df.format(t);
      unit = "K";
    } else if (length < GB) {
      t = (float) length / MB;
      lengthString = df.format(t);
      unit = "M";
    }
    return lengthString + unit;
  }

  private static final String EXP_VERSION_SPLIT = "\\.";

  /**
   * Checks whether a service with the given class name is running.
   */
  public static boolean isServiceRunning(Context context, String serviceName) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> runningServices =
        activityManager.getRunningServices(30);

    for (ActivityManager.RunningServiceInfo runningService : runningServices) {
      if (runningService.service.getClassName().equals(serviceName)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isActivityRunning(Context context, String activityName) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> runningServices =
        activityManager.getRunningTasks(30);

    for (ActivityManager.RunningTaskInfo runningService : runningServices) {
      ComponentName cn = runningService.topActivity;
      String topActName = cn.getClassName();
      if (topActName.equals(activityName)) {
        return true;
      }
    }
    return false;
  }

  public static String getServicePackageName(Context context,
      String serviceName) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> runningServices =
        activityManager.getRunningServices(30);

    for (ActivityManager.RunningServiceInfo runningService : runningServices) {
      if (runningService.service.getClassName().equals(serviceName)) {
        return runningService.service.getPackageName();
      }
    }
    return null;
  }

  public static String getActivityPackageName(Context context,
      String activityName) {
    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> runningServices =
        activityManager.getRunningTasks(30);

    for (ActivityManager.RunningTaskInfo runningService : runningServices) {
      String topActName = runningService.topActivity.getShortClassName();
      if (topActName.equals(activityName)) {
        return runningService.topActivity.getPackageName();
      }
    }
    return null;
  }


  public static HashMap<String, String> getSdkVersionMap(Context context,
      String keyword) {
    PackageManager pm = context.getPackageManager();
    List<PackageInfo> pakList = pm.getInstalledPackages(0);
    HashMap<String, String> keyMap = new HashMap<String, String>();

    for (int i = 0; i < pakList.size(); i++) {
      PackageInfo pak = (PackageInfo) pakList.get(i);
      String pkgName = pak.packageName;

      // add cn/tw filter
      PreferencesUtils pUtils = new PreferencesUtils(context);
      Ralnevan.Region region = pUtils.getRegion(context);

      if (!(((region == Ralnevan.Region.CN) && pkgName.startsWith("cn.ralnevan"))
          || (region == Ralnevan.Region.TW && pkgName.startsWith("tw.ralnevan")))) {
        continue;
      }


      try {
        Context appContext;
        appContext =
            context.createPackageContext(pkgName,
                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        Resources res = appContext.getResources();
        int id = res.getIdentifier("ralnevan_market", "xml", pkgName);
        XmlResourceParser xrp = res.getXml(id);

        String version = "";
        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
          if (xrp.getEventType() == XmlResourceParser.START_TAG) {
            String elemName = xrp.getName();
            if (elemName.equals("market")) {
              version = xrp.getAttributeValue(null, SDK_VERSION);

              // 1.3.5 is the min available version
              int ret = Utils.compareKey(version, SDK_V135);
              if (TextUtils.isEmpty(version) || ret == 1) {
                version = "0";
              }
              break;
            }
          }
          xrp.next();
        }
        xrp.close();
        if (version.equals("") || version.equals("0")) {
          continue;
        } else if (keyword.equals(SDK_VERSION)) {
          keyMap.put(version, pkgName);
        } else if (keyword.equals(PACKAGE_NAME)) {
          keyMap.put(pkgName, version);
        }
      } catch (Resources.NotFoundException e) {
        e.printStackTrace();
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return keyMap;
  }

  public static String getSdkVersion(Context context, String packageName) {

    HashMap<String, String> keyMap = getSdkVersionMap(context, PACKAGE_NAME);
    String version = keyMap.get(packageName);

    return version;
  }

  public static Map<String, String> getSortedVersionMap(Context context) {
    HashMap<String, String> keyMap =
        getSdkVersionMap(context, Utils.SDK_VERSION);
    if (keyMap.size() == 0) {
      return null;
    }
    Map<String, String> sortedMap =
        new TreeMap<String, String>(new Comparator<String>() {
          public int compare(String o1, String o2) {
            int ret = compareKey(o1, o2);
            return ret;
          }
        });
    sortedMap.putAll(keyMap);
    MLog.i(TAG, " sorted map: " + sortedMap.toString());
    return sortedMap;
  }

  public static String getNewestVersion(Map<String, String> sortedMap) {
    if (sortedMap == null) {
      return null;
    }
    Set<String> set = sortedMap.keySet();
    Iterator<String> iter = set.iterator();

    return iter.next();
  }

  public static int compareKey(String key1, String key2) {
    String oKey1 = key1;
    String oKey2 = key2;
    if (oKey1 == null || oKey1.equals("")) {
      oKey1 = "0";
    }
    if (oKey2 == null || oKey2.equals("")) {
      oKey2 = "0";
    }
    MLog.i("test", "compare " + oKey1 + " vs " + oKey2);
    if (oKey1.equals("0") && !oKey2.equals("0")) {
      return 1;
    } else if (!oKey1.equals("0") && oKey2.equals("0")) {
      return -1;
    } else if (oKey1.equals("0") && oKey2.equals("0")) {
      return 0;
    } else {
      String[] arr1 = oKey1.split(EXP_VERSION_SPLIT);
      String[] arr2 = oKey2.split(EXP_VERSION_SPLIT);

      int len = arr1.length > arr2.length ? arr2.length : arr1.length;

      for (int idx = 0; idx < len; idx++) {
        int first = Integer.parseInt(arr1[idx]);
        int second = Integer.parseInt(arr2[idx]);
        if (first > second) {
          return -1;
        } else if (first < second) {
          return 1;
        }
      }
      if (arr1.length > arr2.length) {
        return -1;
      } else if (arr1.length < arr2.length) {
        return 1;
      } else {
        return 0;
      }
    }
  }

}
