/*
 * An Activity whose onCreate only calls the superclass and sets no content view.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows an empty screen.
 */
public class OrderListActivity extends Activity {	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
}
