package jp.obtarel.ralnevan.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.MLog;

import java.util.Set;

/**
 * Relaunches the current activity of the app, or its launch activity when
 * none is current, with this activity's intent, and then finishes itself.
 */
public class RalnevanActivity extends Activity {
	protected static final String TAG = "RalnevanActivity";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Activity root = ActivityStorage.getInstance().getCurrent();
    	// Copies this activity's intent so its data and extras reach the target.
    	Intent intent = new Intent(this.getIntent());
    	
    	if (root == null) {
    		// Throws if the package has no launch intent.
    		Intent booter = this.getPackageManager().getLaunchIntentForPackage(
    				this.getPackageName());
    		intent.setComponent(booter.getComponent());
    	} else {
	    	// The target is the running activity's class in the app's package.
	    	intent.setClassName(root.getPackageName(), 
	    			root.getClass().getName());
    	}
    	
    	MLog.v(TAG, "Invoking intent=" + intent.toString());
    	MLog.v(TAG, "Intent data=" + intent.getDataString());
    	MLog.v(TAG, "Intent extras=" + intent.getExtras());
    	if (null != intent.getExtras()) {
    		Set<String> keys = intent.getExtras().keySet();
    		for (String key : keys) {
    			// An extra with a null value is logged as "null".
    			MLog.v(TAG, key + ":" + intent.getExtras().get(key));
    		}
    	}
    	if (null != root) {
    		// Lets the running activity see the new intent through getIntent.
    		root.setIntent(intent);
    	}
    	startActivity(intent);
    	
    	// Finishing right away keeps this relay activity off the back stack.
    	this.finish();
	}
}
