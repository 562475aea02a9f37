/*
 * Shows a dialog that can't be cancelled. Its message comes from the launching intent's
 * "freeze_message" extra, or from the resource text when that extra is missing or empty. Its
 * confirm button finishes the current Ralnevan screen if that screen is a RalnevanActivity, then
 * calls Platform.onUserFreeze, then finishes this activity. The back key's down event is consumed
 * so that back presses don't reach the activity's normal handling.
 */
package com.ralnevan.android.cn.userfreeze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.RalnevanResource;

/**
 * Shows the freeze notice as a dialog over this activity. Pressing the confirm button closes the
 * current Ralnevan screen, notifies Platform, then finishes this activity.
 */
public class UserFreezeActivity extends Activity
{
    public static boolean isLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        String message = "";

        // getExtras() returns null for an intent without extras, so it is checked before the
        // message is read.
        if (intent != null && intent.getExtras() != null)
        {
            message = intent.getExtras().getString("freeze_message");
        }

        // A missing key (null) and an empty string both fall back to the resource text.
        if (message == null || message.equals(""))
            message = RalnevanResource.getInstance().getString("mbga_GetMessageTask_freezeText");
        
        new AlertDialog.Builder(this).setTitle(RalnevanResource.getInstance().getString("mbga_GetMessageTask_freezeTitle"))
                                     .setMessage(message)
                                     .setPositiveButton(RalnevanResource.getInstance().getString("mbga_GetMessageTask_freezeConfirm"),
                                                        new DialogInterface.OnClickListener()
                                                        {
                                                            public void onClick(DialogInterface dialog, int which)
                                                            {
                                                            	// The current activity is closed only when it is a
                                                            	// RalnevanActivity; other activities stay open.
                                                            	if(Ralnevan.getCurrentActivity() != null && Ralnevan.getCurrentActivity() instanceof RalnevanActivity)
                                                            		Ralnevan.getCurrentActivity().finish();
                                                            	
                                                                // Platform is notified after the Ralnevan screen is
                                                                // finished and before this activity finishes.
                                                                // Because the dialog is built with
                                                                // setCancelable(false), this handler is the way out
                                                                // of the dialog.
                                                                Platform.getInstance().onUserFreeze();
                                                                UserFreezeActivity.this.finish();
                                                            }
                                                        })

                                     .setCancelable(false).create().show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_DOWN of the back key is consumed. The back key's up event and all other keys
        // go through the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Do nothing for back key
            return true;
        }
        else
            return super.dispatchKeyEvent(event);
    }
}
