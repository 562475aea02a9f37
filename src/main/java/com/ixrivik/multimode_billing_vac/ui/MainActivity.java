/*
 * Shows the main layout in portrait and attaches a click listener to the button found in that
 * layout.
 */
package com.ixrivik.multimode_billing_vac.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;

import cn.ralnevan.g12000118.R;

public class MainActivity extends Activity {
	private Button button;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		button = (Button) findViewById(R.color.weibosdk_transparent);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The listener receives this activity when it is created.
		button.setOnClickListener(new IlIIllIIIIIllIIl(this));
	}

}
