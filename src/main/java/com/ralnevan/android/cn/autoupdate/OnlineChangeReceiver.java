/*
 * Resumes an interrupted download once a network is usable again. Each broadcast checks for an
 * available active network and reads the saved unfinished-task flag. If the flag is set, it clears
 * it and starts DownloadService with the stored URL, save path and activity name.
 */
package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

public class OnlineChangeReceiver extends BroadcastReceiver {
   private static final String TAG = "OnlineChangeReceiver"; 
   @Override
   public void onReceive(Context context, Intent intent) {

       ConnectivityManager connectivityManager = (ConnectivityManager) 
               context.getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
       // A null result means there is no active network, so nothing is resumed until a later
       // broadcast finds one available.
       if(activeNetInfo!=null && activeNetInfo.isAvailable())
       {
           MLog.e(TAG, "Active Network Type : " + String.valueOf(activeNetInfo.getTypeName()));
           PreferencesUtils pUtils = new PreferencesUtils(context);
           boolean flag = pUtils.getUnfinishedTaskFlag();
           if(flag)
           {
               MLog.e(TAG,"GOT BroadCast!!!");
               // The flag is cleared before the service starts, so a later connectivity broadcast
               // will not start the same task again unless the flag is set once more.
               pUtils.setUnfinishedTaskFlag(false);
               // resume the unfinished download with the saved task data
               Intent i = new Intent(context, DownloadService.class);
               i.putExtra("key_hide_notice", false);
               i.putExtra("KeyDownloadURL", pUtils.getUTaskUrl());
               i.putExtra("KeyDownloadPATH", pUtils.getUTaskSPath());
               i.putExtra("ActivityName", pUtils.getActivityName());
               context.startService(i);
           }
       }

   } 

}
