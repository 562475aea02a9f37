package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows an empty screen; onCreate here does nothing.
 */
public class OrderListActivity extends Activity {	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    }
}
