/*
 * Handles a broadcast carrying a "referrer" extra and records it twice. The raw string goes to
 * files/referrer, rewritten on every broadcast. The URL-decoded string goes to the private file
 * installreferrer, written only when that file does not exist yet. The raw, undecoded referrer is
 * then passed to whichever static listeners are set, the after-login one first. getInstallReferrer
 * later reads back the decoded copy, and clear drops both listeners.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URLDecoder;

public class TrackingReceiver extends BroadcastReceiver
{
	private static final String TAG = "TrackingReceiver";

	public static final String REFERRER_LOGIN_INVOKED_FLAG = "ralnevan_install_referrer_flag";

	private static final String FILENAME = "installreferrer";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		MLog.w(TAG, "onReceive install referrer");

		onInstall(context, intent);

		// Null when the broadcast has no referrer extra. The listeners are still called, and they
		// receive null.
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null)
		{
			String referrerURI = URLDecoder.decode(referrer);
			setInstallReferrer(context, referrerURI);
		}
		else
		{
			MLog.w(TAG, "referrer not found");
		}

		MLog.d(TAG, "sending onTrackingOnInstall: ");
		if( listenner1 != null )
			listenner1.onInstall(referrer);
		if( listenner != null )
			listenner.onInstall(referrer);
	}


	private void onInstall(Context c,Intent i) {
        try{
        	// Get referrer information
			String prefRef = i.getStringExtra("referrer");


			// Create file to write to
    		File f = new File(c.getFilesDir().getAbsolutePath() +"/referrer");

    		FileWriter fw = new FileWriter(f);

    		// Write referrer and close
    		fw.write(prefRef);

    		fw.close();

        }catch(Exception e)
		{
        	e.printStackTrace();
		}
    }

	private static void setInstallReferrer(Context context, String referrer)
	{
		try
		{
			// Opening succeeds only if the file exists, so the first stored referrer is kept. Any
			// exception here, including file-not-found, leads to writing the new value.
			FileInputStream fis = context.openFileInput(FILENAME);
			MLog.d(TAG, "install referrer already set. Will not override");
			fis.close();
		}
		catch (Exception ex)
		{
			try
			{
				FileOutputStream fos = context
						.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				// getBytes uses the platform default charset, the same one the String constructor
				// in getInstallReferrer decodes with.
				fos.write(referrer.getBytes());
				MLog.d(TAG,
						"set " + referrer + " to "
								+ context.getFilesDir().getPath());
				fos.close();
			}
			catch (Exception e)
			{
				MLog.e(TAG, "Failed to write install referrer.");
			}
		}
	}

	public static String getInstallReferrer(Context context)
	{

		String ret = null;
		try
		{
			FileInputStream fis = context.openFileInput(FILENAME);
			byte[] buf = new byte[1024];
			// Reads at most 1023 bytes in a single call, so longer values come back cut short. On
			// an empty file read returns -1, the String constructor throws, and the method returns
			// null.
			int len = fis.read(buf, 0, buf.length - 1);
			fis.close();
			ret = new String(buf, 0, len);
			MLog.d(TAG,
					"get " + ret + " from " + context.getFilesDir().getPath());
		}
		catch (Exception e)
		{

			MLog.d(TAG, "referrer not found");
		}

		return ret;
	}

	public static void clear()
	{
		listenner = null;
		listenner1 = null;
	}

	//before login
	public interface InstallReferrerBeforeLoginCompleteListenner{

		public void onInstall(String installReferrer);
	}

	//after login
	public interface InstallReferrerAfterLoginCompleteListenner{

		public void onInstall(String installReferrer);
	}
	/**
	 * Static, so one listener of each kind is shared by all receiver instances; setting a new one
	 * replaces the old one.
	 */
	private static InstallReferrerBeforeLoginCompleteListenner listenner = null;
	private static InstallReferrerAfterLoginCompleteListenner listenner1 = null;

	//register callback
	public static void setInstallReferrerBeforeLoginCompleteListenner(InstallReferrerBeforeLoginCompleteListenner listenner_){
		listenner = listenner_;

	}
	public static void setInstallReferrerAfterLoginCompleteListenner(InstallReferrerAfterLoginCompleteListenner listenner_){
		listenner1 = listenner_;
	}

	public static InstallReferrerBeforeLoginCompleteListenner getInstallReferrerBeforeLoginCompleteListenner(){
		return listenner;

	}
	public static InstallReferrerAfterLoginCompleteListenner getInstallReferrerAfterLoginCompleteListenner(){
		return listenner1;
	}

}
