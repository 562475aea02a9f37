/*
 * Decides whether to put a launcher shortcut to this app's RalnevanActivity on the home screen,
 * and places it. createShortCut first gives up if a regional portal package is installed. It then
 * asks checkShortCut whether the launcher's favorites provider already holds an entry with the
 * app's title. If no provider is found, a JSON flag file on external storage stands in for that
 * query: it records which package last placed the shortcut and with which SDK version. A missing
 * shortcut leads to a remote config request whose answer either shows a confirm prompt or calls
 * addShortCut directly. An existing shortcut owned by another package can be replaced depending on
 * how the SDK versions compare.
 */
package com.ralnevan.android.cn.shortcut;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShortCutUtils {
	
	/**
	 * Supplies the package manager, content resolver, resources and broadcasts for every method;
	 * the methods that take a Context parameter use that one instead.
	 */
	private Context context;
	private static final String TAG = "ShortCutUtils";
	/**
	 * Prefixes, not exact names: isPortalInstalled matches any installed package whose name starts
	 * with the one for the current region.
	 */
	private static final String TW_NATIVE_PORTAL_PACKAGE_NAME = "tw.ralnevan.g88168";
	private static final String CN_NATIVE_PORTAL_PACKAGE_NAME = "cn.ralnevan.g888888";
	/**
	 * Name of the flag file, appended to the external storage directory plus GlobalVAR.TOKEN_PATH
	 * by the read, write and delete code.
	 */
	private static final String SHORT_CUT_FLAG_FILE = "ralnevan.shortcut";
	/**
	 * Second version bound in createShortCut's flag-file branch; both it and the recorded version
	 * must compare as -1 against GlobalVAR.sdkVersion before the shortcut is re-added.
	 */
	private static final String SHORTCUT_MIN_SDK_VERSION = "1.3.5";

	public ShortCutUtils(Context context){
		this.context = context;
	}
	

	/**
	 * Returns null if the file is missing, "" if external storage is not mounted, the sentinel
	 * "ERROR" on any exception, otherwise the file's lines joined with no separators.
	 */
	private String readShortCutFlagFromFile(){
		
		StringBuffer content = new StringBuffer();
		try{
			String dir = Environment.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH;
			if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
				File f = new File(dir+SHORT_CUT_FLAG_FILE);
				if(!f.exists())
					return null;
						
				InputStreamReader osw = new InputStreamReader(new FileInputStream(f));
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				String data = null;
				// Joining without newlines is enough because writeShortcutFlagToFile writes the
				// JSON as a single line.
				while((data=br.readLine())!=null){
					content.append(data);
				}
				osw.close();
				br.close();
			}
		}catch(Exception exp){
			exp.printStackTrace();
			return "ERROR";
		}
		return content.toString();
	}
	
	/**
	 * Synchronized on the instance, so two writes through the same ShortCutUtils cannot
	 * interleave; an empty version writes nothing and leaves any old file in place.
	 */
	private synchronized void writeShortcutFlagToFile(String sdk_version){
		if(TextUtils.isEmpty(sdk_version))
			return;
		
		try{
			String dir = Environment.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH;
			if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
				File path = new File(dir);
				File f = new File(dir+SHORT_CUT_FLAG_FILE);
				if(!path.exists())
					path.mkdirs();
				if(!f.exists())
					f.createNewFile();
				
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f));
				// The file is overwritten whole, e.g.
				// {"sdk_version":"1.3.5","package_name":"com.example.game"}, so only the latest
				// writer is remembered.
				String content = new JSONObject().put("sdk_version", sdk_version).put("package_name", context.getPackageName()).toString();
				osw.write(content);
				osw.close();
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}
	
	/**
	 * create shortcut
	 */
	public void createShortCut(){	
		// A regional portal app being present suppresses all shortcut handling, including
		// replacement of stale shortcuts.
		if(isPortalInstalled(context)){
			return;
		}
		
		String appName = RalnevanResource.getInstance().getString("mbga_content_description");
		
		// -1 means no launcher favorites provider was found, 0 means no entry with this title, and
		// 1 means an entry exists or the query threw.
		int flag = checkShortCut(appName);
		
		// -999 marks "flag file not consulted"; installFlag changes only inside the flag == -1
		// branch.
		int installFlag = -999;
		if(flag == -1){
			String shortcutParams = readShortCutFlagFromFile();
			// Both null (no file) and "" (storage not mounted) count as "never recorded" and lead
			// to the config request below.
			if(TextUtils.isEmpty(shortcutParams)){
				installFlag = 0;
			}else{
				if(shortcutParams.equals("ERROR"))
					return;
				try {
					String sdk_version = null;
					String package_name = null;
					boolean isPackageExist = false;
					JSONObject obj = new JSONObject(shortcutParams);
					if(obj.has("sdk_version")){
						sdk_version = obj.getString("sdk_version");
					}
					if(obj.has("package_name")){
						package_name = obj.getString("package_name");
					}
					
					PackageManager pm = context.getPackageManager();
					// The recorded owner only matters if that package is still installed; if it is
					// gone, installFlag becomes 0 and the shortcut is offered again.
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					
					for(ApplicationInfo packageInfo : packages){
						if(packageInfo.packageName.equals(package_name)){
							isPackageExist = true;
							break;
						}
					}
					if(isPackageExist){
						// Only if Utils.compareKey returns -1 for both comparisons is the shortcut
						// re-added at once and the file rewritten with this package; any other
						// result sets -1, which triggers nothing below.
						int ret = Utils.compareKey(GlobalVAR.sdkVersion, sdk_version);
						int ret2 = Utils.compareKey(GlobalVAR.sdkVersion, SHORTCUT_MIN_SDK_VERSION);
						if(ret == -1 && ret2 == -1){
							installFlag = 1;
						}else{
							installFlag = -1;
						}
					}else{
						installFlag = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// the flag file is corrupt: remove it
					String dir = Environment.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH;
					if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
						File fd = new File(dir+SHORT_CUT_FLAG_FILE);
						// If storage is mounted but the file has disappeared, the method does not
						// return: installFlag stays -999 and nothing below runs.
						if(fd.exists()){
							fd.delete();
							return;
						}
					}else{
						return;
					}
				}
			}
		}
		if(installFlag == 1){
			addShortCut(0, true);
		}
		
		MLog.d(TAG, "flag: "+flag + "========= install flag in file:" + installFlag);
		// At most one of these can hold, because installFlag leaves -999 only when flag is -1. The
		// final booleans tell the callbacks which case started the request.
		if(flag ==0 || installFlag ==0){
			final int flag_ = flag;
			final int installFlag_ = installFlag;
			
			ShortCutConfigTask configTask = new ShortCutConfigTask(new ShortCutConfigTask.ConfigResponseListener() {
				
				@Override
				public void onSuccess(String response) {
					MLog.d(TAG,response);
					try{
						JSONObject result = new JSONObject(response);
						ShortCutConfigResponse repData = new ShortCutConfigResponse();
						repData.parser(result);
						if(repData.isOpenFlag()){
							// The boolean passed to the prompt and to addShortCut is true only for
							// the flag-file case, so only that path records itself in the file.
							if(repData.isConfirmFlag()){
								if(flag_ == 0){
									NotifyHandler.getInstance().popShortCutConfirm(repData.getConfirmText(), false);
								}
								if(installFlag_ == 0){
									NotifyHandler.getInstance().popShortCutConfirm(repData.getConfirmText(), true);
								}
								}else{
									if(flag_ == 0){
										addShortCut(0, false);
									}
									if(installFlag_ == 0){
										addShortCut(0, true);
									}
								}
						}
					}catch(Exception exp){
						exp.printStackTrace();
					}
					
				}
				
				@Override
				public void onFail(String reponse) {
					MLog.e("Get ShortCutConfig Failed", reponse);
				}
			});
			
			// The request runs on the shared thread pool, so the shortcut is added or the prompt
			// shown later, not before createShortCut returns.
			DynamicMenuBarController.getThreadPoolInstance().submit(configTask);
		
		}else if(flag == 1){
			/**
			 *  Judge shortcut that should be changed or not.
			 */
			ContentResolver resolver = context.getContentResolver();
			// Same READ-then-WRITE authority lookup as checkShortCut, repeated because that method
			// returns only the flag.
			String author = getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS");
			if(TextUtils.isEmpty(author)){
				author = getAuthorityFromPermission(context, "com.android.launcher.permission.WRITE_SETTINGS");
			}
			Uri CONTENT_URI = Uri.parse("content://"+author+"/favorites?notify=true");
			try{
				Cursor c = resolver.query(CONTENT_URI, null, "title=?", 
						new String[]{RalnevanResource.getInstance().getString("mbga_content_description")}, null);
				
				if (c == null || c.getCount() == 0) {
					return ;
				}
				while (c.moveToNext()) {
					String intentStr = c.getString(c.getColumnIndex("intent"));
					c.getString(c.getColumnIndex("iconResource"));
					
					// For an intent such as
					// "#Intent;action=android.intent.action.VIEW;component=com.example.game/com.ralnevan.android.RalnevanActivity;end",
					// the component item splits on "/" and, after stripping "component=", temp[0]
					// is "com.example.game".
					String[] intentStrArray = intentStr.split(";");
					for(String item : intentStrArray){
						if(item.startsWith("component")){
							Intent intent2 = new Intent(Intent.ACTION_VIEW);
							String[] temp = item.split("/");
							temp[0] = temp[0].replace("component=", "");
							// Entries pointing at this package are left alone; another package's
							// entry is replaced only when Utils.compareKey returns -1 for this
							// package's ralnevan_market version against that package's.
							if(!context.getPackageName().equals(temp[0]) && 
									Utils.compareKey(getSDKVersion(context, context.getPackageName()), getSDKVersion(context, temp[0]))==-1){
							
								// The removal broadcast is sent through the other package's
								// context, and its intent and icon are built from that package, so
								// the launcher can match the entry being removed; then this
								// package adds its own without recording the file.
								Context  pakContext = context.createPackageContext(temp[0], Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
								intent2.setComponent(new ComponentName(pakContext.getPackageName(), "com.ralnevan.android.RalnevanActivity"));
								
								intent2.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								intent2.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
								intent2.putExtra("ShortCut", true);
								
								Intent removeIntent = new Intent();
								removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);  
								removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,RalnevanResource.getInstance().getString("mbga_content_description")); 
				                removeIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(  
				                			pakContext,pakContext.getResources().getIdentifier("ralnevan_icon", "drawable", pakContext.getPackageName()))); 
				                removeIntent.putExtra("duplicate", false);
				                removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
				                pakContext.sendBroadcast(removeIntent);
				                addShortCut(0, false);
							}
						}
					}
					
				}
				c.close();
			}catch(Exception exp){
			}
		}
	}
	/**
	 * 
	 * add a new shortcut
	 */
	public void addShortCut(int type, boolean needRecord){
		// Builds the launcher install broadcast. Its name comes from the
		// "mbga_content_description" resource and its icon from this package's "ralnevan_icon"
		// drawable. The target is an ACTION_VIEW intent carrying the "ShortCut" extra, so the
		// activity can tell it was opened from the shortcut.
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT"); 
		
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, RalnevanResource.getInstance().getString("mbga_content_description"));

		intent.putExtra("duplicate", false);  //是否能重复建立快捷方式；  
	
		Intent intent2 = new Intent(Intent.ACTION_VIEW);
		// The activity class name is fixed, so every package using this code must declare
		// com.ralnevan.android.RalnevanActivity.
		intent2.setComponent(new ComponentName(context.getPackageName(), "com.ralnevan.android.RalnevanActivity"));

		intent2.putExtra("ShortCut", true);
		
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);  

		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
					context,context.getResources().getIdentifier("ralnevan_icon", "drawable", context.getPackageName())));  

		context.sendBroadcast(intent);  
		
		// Queues a CreateShortCutMsgTask of the given type on the shared pool for every added
		// shortcut, whether or not it is recorded.
		DynamicMenuBarController.getThreadPoolInstance().submit(new CreateShortCutMsgTask(type));
		if(needRecord)
			writeShortcutFlagToFile(GlobalVAR.sdkVersion);
	}

	/**
	 * 
	 * check whether have a shortcut in current desktop
	 * @return int  -1 means no launcher provider found, 0 means not exist, 1 means exist or query failed
	 */
	public int checkShortCut(String appName){
		// The lookup tries the launcher read permission first and the write permission second; the
		// query matches rows whose title equals appName exactly.
		int result = 0;
		ContentResolver resolver = context.getContentResolver();
		String author = getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS");
		if(TextUtils.isEmpty(author)){
			author = getAuthorityFromPermission(context, "com.android.launcher.permission.WRITE_SETTINGS");
		}
		
		if(TextUtils.isEmpty(author)){
			return -1;
		}
		
		Uri CONTENT_URI = Uri.parse("content://"+author+"/favorites?notify=true");
		
		MLog.d(TAG, CONTENT_URI.toString());
		try{
		Cursor c = resolver.query(CONTENT_URI, null, "title=?", new String[]{appName}, null);
		
		if (c == null || c.getCount() == 0) {
			return result ;
		}
			result = 1;
		c.close();
		}catch(Exception exp){
			exp.printStackTrace();
			// A failed query is reported as 1, which createShortCut takes as "already exists", so
			// no new shortcut is offered.
			return 1;
		}
		return result;    
		
	}
	/**
	 * 
	 * get launcher authorities
	 * @param context
	 * @param permission
	 * @return
	 * String
	 */
	private String getAuthorityFromPermission(Context context, String permission) {  
		 // Scans every installed package's providers in order and returns the first match. A
		 // read-permission match also needs "launcher" in the authority, but a write-permission
		 // match does not.
		 if (permission == null) return null;
	      List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
	      
	      if (packInfos != null) {
	          for (PackageInfo info : packInfos) {
	              ProviderInfo[] providers = info.providers;
	              
	              if (providers != null) {

	                  for (ProviderInfo provider : providers) {
	                      if (provider.authority != null) {
	                    	  if(provider.authority.contains("launcher") && permission.equals(provider.readPermission)){
	                    		  return provider.authority;
	                    	  }
	                    	  if (permission.equals(provider.writePermission)) return provider.authority;
	                      }
	                  }
	              }
	          }
	      }
	      
	      return null;
	}
	/**
	 * 
	 * get system version code
	 * @return
	 * int
	 */
	
	private static int getSystemVersion(){  
        return Build.VERSION.SDK_INT;  
    }  
	/**
	 * 
	 * check whether native portal is installed or not
	 * 
	 * @param context
	 * @return
	 * boolean
	 */
	public boolean isPortalInstalled(Context context){
		// Only the CN and TW regions are checked; in any other region no package matches and the
		// result is false.
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		List<String> packageNameList = new ArrayList<String>();
		for(ApplicationInfo packageInfo : packages){
			
			if(GlobalVAR.REGION == Ralnevan.Region.CN){
				if(packageInfo.packageName.startsWith(CN_NATIVE_PORTAL_PACKAGE_NAME)){
					packageNameList.add(packageInfo.packageName);
				}
			}else if(GlobalVAR.REGION == Ralnevan.Region.TW){
				if(packageInfo.packageName.startsWith(TW_NATIVE_PORTAL_PACKAGE_NAME)){
					packageNameList.add(packageInfo.packageName);
				}
			}
		}
		MLog.d(TAG, ""+packageNameList.size());
		if(packageNameList.size() != 0){
			result = true;
		}
		return result;
		
	}
	
	/**
	 * Reads the sdk_version attribute of the first "market" start tag in the package's
	 * ralnevan_market XML resource. It returns "0" if that attribute is absent, and "" if the
	 * package cannot be loaded, has no such tag, or parsing fails.
	 */
	public String getSDKVersion(Context context, String packageName){
		String sdkVersion = "";
		try {
			Context  pakContext = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE|Context.CONTEXT_IGNORE_SECURITY);
			Resources res = pakContext.getResources();
			// When the package has no ralnevan_market xml, getIdentifier returns 0 and getXml throws
			// NotFoundException, leaving the result as "".
			XmlResourceParser xrp = res.getXml(res.getIdentifier("ralnevan_market", "xml", packageName));
	    	while(xrp.getEventType() != XmlPullParser.END_DOCUMENT)
	    	{
	    		// The loop advances only while the current event is not the wanted tag, so the
	    		// break is what stops it on a match.
	    		if(xrp.getEventType() == XmlPullParser.START_TAG&&xrp.getName().equals("market"))
	    		{
	    			sdkVersion = xrp.getAttributeValue(null, "sdk_version");
	    			if(sdkVersion==null){
	    				sdkVersion = "0";
	    			}
	    			break;
	    			
	    		}		
	    		else
	    			xrp.next();
	    	}
	    	xrp.close();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sdkVersion;
	}

		
}
