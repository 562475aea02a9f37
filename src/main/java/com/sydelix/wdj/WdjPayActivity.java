/*
 * Runs one payment as soon as it is created. It reads the order fields from the launching intent's
 * extras, builds an order and hands it to the pay SDK, then shows a toast and closes the activity
 * for either result.
 */
package com.sydelix.wdj;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brarofen.paydef.PayCallBack;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paydef.WandouPay;
import com.brarofen.paysdkimpl.WandouPayImpl;

public class WdjPayActivity extends Activity {
	
	private static final String TAG = "WdjPayActivity";
	private String orderId;
	private Long count;
	private String subject;
	private String desc;
	private String uid;
	private Activity act = this;

	WandouPay wandoupay = new WandouPayImpl();
	WandouOrder order;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initPayInfo must run first, since doPayment builds the order from the fields it fills.
		initPayInfo();
		doPayment();

	}

	private void initPayInfo() {
		Bundle data = getIntent().getExtras();
		orderId = data.getString("orderId");
		// The amount arrives as a string extra named "money" and is parsed to a Long, so "100"
		// becomes 100.
		count = Long.valueOf(data.getString("money"));
		subject = data.getString("subject");
		desc = data.getString("desc");
		uid = data.getString("uid");
		
		Log.i(TAG, "orderId :" + orderId);
		Log.i(TAG, "count :" + count);
		Log.i(TAG, "subject :" + subject);
		Log.i(TAG, "desc :" + desc);
		Log.i(TAG, "uid :" + uid);
	}

	private void doPayment() {

		order = new WandouOrder(subject, desc, count);
		order.setOut_trade_no(orderId);
		Log.w("Pay", "pay!");
		// Both callbacks toast the user's nick with the result and call finish, so the activity
		// lives only for the payment.
		wandoupay.pay(act,order,new PayCallBack() {
			@Override
			public void onSuccess(User user,WandouOrder order){
				Log.w("DemoPay", "onSuccess:"+ order+" status:"+order.status(4L));
				String msg = user.getNick()+ " 支付成功！";
        		Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
        		finish();
			}
			
			@Override
			public void onError(User user,WandouOrder order){    		    		
				Log.w("DemoPay", "onError:"+ order);
				String msg = user.getNick()+"支付失败! ";
				Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
