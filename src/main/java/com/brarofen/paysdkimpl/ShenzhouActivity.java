/*
 * Runs a recharge-card payment screen: a hosted fragment collects card number, password and face
 * value, and the activity sends them to a payment server and reports the outcome through the
 * activity result. `RechargePaymentWrapper.pay` validates the input and calls `doPay`, which posts
 * the order on a worker thread and hands the reply to `mShenzhouHandler` on the UI thread. A reply
 * still marked as processing starts `doLoopQuery`, which polls a status endpoint once per second
 * for up to 60 attempts and reports each poll to `timeHandler`. `timeHandler` finishes the
 * activity with a note on success or timeout, or shows the failure and keeps the screen open.
 * Outcomes are logged through `LogEvent` with elapsed time, order number and polling duration.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.fragments.RechargeCardPaymentFragment;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class ShenzhouActivity extends FragmentActivity {

	
	public static final String time_out_note = "<br>运营商服务器响应太慢，请耐心等待；充值成功后，卡内余额会充入你的示例账户。<br><br>"
	        +"24 小时尚未到账，请直接联系客服：<br>电话：400 000 0000 <br>邮件：support@payments.example <br>"
	        + "<br>注：通过右上角的反馈也可以找到客服的联系方式";
	/**
	 * Log tag used for most of this activity's log output.
	 */
	private static final String TAG = "ShenZhou";
	/**
	 * Message code for a poll that ran out of attempts; it must differ from the 1 and 2 codes
	 * `timeHandler` also handles.
	 */
	public static final int MSG_SHENZOU_TIMEOUT = 1000;
	/**
	 * 60 attempts with a 1000 ms sleep before each means polling lasts at least 60 seconds before
	 * the timeout message is sent.
	 */
	public static final int loop_times = 60;
	public static final long sleep_time = 1000L;
	/**
	 * Alias of this activity so anonymous handlers and runnables can pass it as a context.
	 */
	private Activity activity = this;
	private AppConf conf = new AppConf("wdjLogin",0);
	private static int cur_card_id = 0;
	private ProgressDialog mProgressDialog;
	private RechargePaymentWrapper mRechargePaymentWrapper;
	private RechargeCardPaymentFragment mRechargeCardPaymentFragment;
	/**
	 * Set in onCreate; each result event reports its cost time as the milliseconds since this
	 * start.
	 */
	private long log_start_time = 0;
    /**
     * Holds the polling start timestamp while `doLoopQuery` runs and the polling duration once the
     * loop exits.
     */
    private long log_loop_time = 0;
	/**
	 * Runs on the UI thread and receives `doPay`'s result: code 1 means the order was accepted or
	 * is processing, so status polling starts; any other code carries the error text, which is
	 * shown and logged with a loop time of 0.
	 */
	final Handler mShenzhouHandler = new Handler() {
		public void handleMessage(Message msg) {
			SLog.i("shenzhou" , msg.what+":"+msg.obj);
			if(mProgressDialog!=null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
            }
			if (msg.what == 1) {
			    doLoopQuery(conf.getOrder(activity).order_no);
			}  else {
				String str = (String) msg.obj;
				ShenzhouActivity.this.setToast("充值失败:"+MSG.trans(str));
				HashMap<String,String>infos = new HashMap<String,String>();
		        infos.put("costtime", ""+(System.currentTimeMillis() -  ShenzhouActivity.this.log_start_time));
		        infos.put("oid", ""+conf.getOrder(activity).order_no);
                infos.put("looptime", "0");
                infos.put("reason", MSG.trim(str));
		        LogEvent.upload(activity, "paysdk.order.cardpay_fail", infos);
			}
		}	};
	/**
	 * Shared between the polling thread and `timeHandler`, hence volatile; the loop continues only
	 * while it is true.
	 */
	private volatile boolean timer_processing = false;
	/**
	 * Incremented by the polling thread and read by `timeHandler` to show the remaining attempts,
	 * e.g. after 12 polls the dialog shows 48.
	 */
	volatile int timer_count = 0;// 总共时间
	private final Timer timer = new Timer();

	/**
	 * Fills the header from the stored order; the amount is divided by 100 for display, so 1550
	 * becomes "15.5" and 1500 becomes "15".
	 */
	private void createHeaderView() {
        ((ImageView) findViewById(RR.id("game_icon"))).setImageDrawable(
                getApplicationInfo().loadIcon(getPackageManager()));
        
        WandouOrder cur_order = conf.getOrder(this);
        ((TextView) findViewById(RR.id("game_purchase_item_name"))).setText(cur_order.subject);
        BigDecimal price = BigDecimal.valueOf(cur_order.money);
        price = price.divide(new BigDecimal("100.00"));
        String priceString = getString(RR.string("purchase_item_price"), price.toPlainString());
        ((TextView) findViewById(RR.id("game_purchase_item_price"))).setText(priceString);

        // add help overlay entrance
        findViewById(RR.id("payment_help")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.callFeedbackActivity(ShenzhouActivity.this);
            }
        });
    }
	/**
	 * Receives polling outcomes on the UI thread: 1 is a successful status reply, 2 a failed poll
	 * whose text may still say PROCESSING, and MSG_SHENZOU_TIMEOUT means every attempt stayed in
	 * processing.
	 */
	final Handler timeHandler = new Handler() {

		public void handleMessage(Message msg) {

		    if (msg.what == 1) {
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
		        // Reporting OK before parsing means the result is already OK even if the reply
		        // below fails to parse; in that case only a toast is shown and the activity stays
		        // open.
		        activity.setResult(Activity.RESULT_OK);
		        String note = "";
		        try {
		            // The reply is expected to be JSON whose "result" field holds the credited
		            // amount, scaled by 100 as in the header price.
		            JSONObject order_ret = new JSONObject(msg.obj.toString());
		            String money = order_ret.getString("result");

		            BigDecimal money_bd = new BigDecimal(money);
		            money_bd = money_bd.divide(new BigDecimal("100.00"));
		            note += "充值卡余额 <font color=\"red\">"+money_bd.toPlainString()+"</font> 元已充入您的示例账户！";
		            Intent it = new Intent();
	                it.putExtra("note", note);
	                activity.setResult(Activity.RESULT_OK, it);

		            activity.finish();
		            HashMap<String,String>infos = new HashMap<String,String>();
                    infos.put("costtime", ""+(System.currentTimeMillis() -  ShenzhouActivity.this.log_start_time));
                    infos.put("oid", ""+conf.getOrder(activity).order_no);
                    infos.put("looptime", ""+ShenzhouActivity.this.log_loop_time);
                    LogEvent.upload(activity, "paysdk.order.cardpay_success", infos);
		        } catch (Exception e) {
		            SLog.e(TAG, conf.getOrder(activity)+ msg.obj.toString(), e);
	                setToast("充值出现异常，请点击右上角提交反馈，填写联系信息");
		        }		        
		    } else if (msg.what == 2) {
				String res = msg.obj == null ? "" : (String) msg.obj;
				// A reply still containing PROCESSING keeps `timer_processing` true so the loop
				// continues, and the dialog counts down the remaining attempts.
				if (res.indexOf("PROCESSING") > -1) {
					timer_processing = true;
					SLog.i(TAG,"正在等待支付结果..."+timer_count);
					setButtonEnabled(false);
					if(mProgressDialog!=null && mProgressDialog.isShowing()){
                        mProgressDialog.setMessage("正在等待运营商服务器，请稍后("+(loop_times-timer_count)+")");
                    }
				} else {
					if(mProgressDialog!=null && mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
					// Any other failure clears the flag, so the polling thread stops after its
					// current attempt.
					timer_processing = false;
					setButtonEnabled(true);
					String msgstr = "充值失败:"+MSG.trans(res);
					// For this error the reply may still carry the card balance in "result";
					// dividing by "100" turns "550" into 5.5 for the message, and a parse failure
					// only logs and keeps the generic text.
					if(res.contains("ILLEGAL_CARDMONEY_ALLINTOBALANCE")){
						try{
							msgstr = "支付失败：充值卡金额不足支付本订单";
							JSONObject order_ret = new JSONObject(msg.obj.toString());
							String money = order_ret.optString("result");
							if(money!=null){
							    BigDecimal m = new BigDecimal(money);
							    m = m.divide(new BigDecimal("100"));
							    msgstr += "<br>充值卡余额 <font color=\"red\">"+m+"</font> 元已充入您的示例账户";
							}							
						}catch(Exception e){
							SLog.e(TAG,e);
						}						
					}
					setToast(msgstr);
                    HashMap<String,String>infos = new HashMap<String,String>();
                    infos.put("costtime", ""+(System.currentTimeMillis() -  ShenzhouActivity.this.log_start_time));
                    infos.put("oid", ""+conf.getOrder(activity).order_no);
                    infos.put("looptime", ""+ShenzhouActivity.this.log_loop_time);
                    infos.put("reason", MSG.trim(res));
                    LogEvent.upload(activity, "paysdk.order.cardpay_fail", infos);
				}

            } else if(msg.what == MSG_SHENZOU_TIMEOUT){
                try{

                    // The "TIMEOUT" note is returned with RESULT_OK, so the caller can tell a
                    // pending payment apart from a completed one.
                    String note = "TIMEOUT";
                    Intent it = new Intent();
                    it.putExtra("note", note);

                    if(mProgressDialog!=null && mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
                    activity.setResult(Activity.RESULT_OK, it);
                    activity.finish();
                    HashMap<String,String>infos = new HashMap<String,String>();
                    infos.put("costtime", ""+(System.currentTimeMillis() -  ShenzhouActivity.this.log_start_time));
                    infos.put("oid", ""+conf.getOrder(activity).order_no);
                    infos.put("looptime", ""+ShenzhouActivity.this.log_loop_time);
                    infos.put("reason", "SHENZHOUPAY_TIMEOUT");
                    LogEvent.upload(activity, "paysdk.order.cardpay_fail", infos);
                }catch(Exception e){
                    SLog.e(TAG, e.getMessage(), e);
                }

			}
			super.handleMessage(msg);
		}
	};

	
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	SLog.i("ShenzhouActivity","onCreate:");
    	this.log_start_time = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Window feature requests must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(RR.layout("wdj_activity_payment_main_layout"));
        createHeaderView();

        mProgressDialog = new ProgressDialog(this);
        mRechargePaymentWrapper = new RechargePaymentWrapper();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // After recreation the fragment manager may already hold the fragment under this tag;
        // reusing it avoids adding a second copy.
        mRechargeCardPaymentFragment = (RechargeCardPaymentFragment) fragmentManager
                .findFragmentByTag("recharge_card_payment_fragment");
        if (mRechargeCardPaymentFragment == null) {
            mRechargeCardPaymentFragment = new RechargeCardPaymentFragment();
            fragmentTransaction.add(RR.getItemId("payment_main_container"), 
                    mRechargeCardPaymentFragment, "recharge_card_payment_fragment");
        }
        // The wrapper is set on both paths because a recreated fragment does not keep the wrapper
        // from the previous activity instance.
        mRechargeCardPaymentFragment.setRechargePaymentWrapper(mRechargePaymentWrapper);

        fragmentTransaction.commit();

    }
  
    /**
     * Bridge the fragment calls to cancel or submit a card payment; as an inner class it reaches
     * the activity's fields and methods.
     */
    public class RechargePaymentWrapper {
        public static final int RECHARGE_CARD_TYPE_SHENZHOU = 0x01;
        public void cancelPayment() {
            ShenzhouActivity.this.setResult(Activity.RESULT_CANCELED);
            ShenzhouActivity.this.finish();
        }
        public void pay(String cardSn, String cardPwd, int cardType, int cardMoney, int price) {
            // `price` is compared with the face value times 100: a price of 3000 with a 20 card
            // gives 3000 > 2000, so it is rejected before any network call.
            if (price > cardMoney*100) {
                ShenzhouActivity.this.showToast("充值卡面值金额不足");
            } else if (TextUtils.isEmpty(cardSn) || cardSn.length() < 3 || 
                    TextUtils.isEmpty(cardPwd) || cardPwd.length() < 3) {
                ShenzhouActivity.this.showToast("请输入完整的卡号和密码");
            } else {
            	 doPay(cardSn, cardPwd, cardType, cardMoney, price, mShenzhouHandler);
            } 
        }
    }

	/**
	 * Maps a face-value view id to its value, e.g. the "type50" view id gives 50; any other id
	 * gives -1.
	 */
	private int getCardType(int id) {
		if (id == RR.getItemId("type10")) {
			return 10;
		} else if (id == RR.getItemId("type20")) {
			return 20;
		} else if (id == RR.getItemId("type30")) {
			return 30;
		} else if (id == RR.getItemId("type50")) {
			return 50;
		} else if (id == RR.getItemId("type100")) {
			return 100;
		} else if (id == RR.getItemId("type200")) {
			return 200;
		} else {
			return -1;
		}
	}
	
	private void showToast(String str) {
        Toast.makeText(activity.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Reads the text of the TextView with the given id in this activity's layout.
	 */
	private String textString(int id) {
		return ((TextView)findViewById(id)).getText().toString();
	}
	
 
	
	/**
	 * Shows the progress dialog, then posts the order on a new thread, since network calls cannot
	 * run on the UI thread; the outcome arrives at `handler` as code 1 with the reply or code 2
	 * with the exception text.
	 */
	void doPay(final String sn, final String password, final int cardType, 
	        final int cardMoney, final int payMoney, final Handler handler) {
		// Read on the calling thread so the worker gets the key as a final value.
		final String seckey = conf.get(activity, "secretkey");
		mProgressDialog.setMessage("正在连接运营商服务器，请稍后");
		mProgressDialog.show();
		new Thread(new Runnable() {
			String res = null;
			Message msg = new Message();
			public void run() {
				try {
					res = shenzhouPay(
							conf.getOrder(activity),
							get_username(), 
							get_wdj_auth(), sn, password, 
							""+cardType ,cardMoney,payMoney,
							seckey);
					msg.what = 1;
				} catch (Exception e) {
					SLog.e("shenzou", e);
					res = ""+e;
					msg.what = 2;
				}
				SLog.i("shenzhou", res);
				if (res != null){
					// Any reply or exception text containing PROCESSING becomes code 1, so a
					// processing error also leads to status polling instead of a failure.
					if(res.indexOf("PROCESSING")>-1){
						msg.what = 1;
					}
				}

				msg.obj = res;
				handler.sendMessage(msg);
			}
		}).start();
	}	
	private String get_username(){
		return conf.get(activity, "username");
	}
	private String get_wdj_auth(){
		return conf.get(activity, "wdj_auth");
	}
	/**
	 * Builds the order request and posts it, signed with `seckey`; any failure, including a
	 * non-numeric "appkey" in `Long.valueOf`, is thrown to `doPay`.
	 */
	String shenzhouPay(WandouOrder order, String username,String wdj_auth,
			String sn, String password,String cardType, int cardMoney,int payMoney,
			String seckey)throws Exception {
		String url = "https://pay.payments.example/pay/order/shenzhoupay";

		JSONObject card = new JSONObject();
		card.put("cardMoney", "" + cardMoney );
		card.put("sn", sn);
		// The card password is RSA-encrypted with the embedded public key before it is placed in
		// the request.
		card.put("password", Rsa.encrypt(password,
				"MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCd95FnJFhPinpNiE/h4VA6bU1rzRa5+a25BxsnFX8TzquWxqDCoe4xG6QKXMXuKvV57tTRpzRo2jeto40eHKClzEgjx9lTYVb2RFHHFWio/YGTfnqIPTVpi7d7uHY+0FZ0lYL5LlW4E2+CQMxFOPRwfqGzMjs1SDlH7lVrLEVy6QIDAQAB"));
		card.put("payMoney", "" + payMoney);
		card.put("cardTypeCombine", cardType);

		JSONObject content = new JSONObject();
		// `cardInfo` and later `payAccountInfo` are stored as JSON strings nested inside the body,
		// not as nested objects.
		content.put("cardInfo",card.toString());
		
		JSONObject user = new JSONObject();
		user.put("username", ""+username);
		user.put("cookie", "wdj_auth="+wdj_auth);
		content.put("payAccountInfo",user.toString());
		SLog.i("user", ""+username);
		content.put("notifyUrl", order.notify_url);
		content.put("appkey_id", Long.valueOf(conf.get(this, "appkey")));
		content.put("orderId", order.order_no);
		// `order.money` is a boxed number sent as a long, in the same units the header divides by
		// 100.
		content.put("money", order.money.longValue());
		content.put("orderDesc", order.desc);
		content.put("buyer_id", null);
		content.put("orderName", order.subject);
		content.put("buyerEmail", ""+username);
		SLog.i("shenzhouPay", "orderId:"+order.order_no);
		String res = WandouPayImpl.post(url,content.toString(),seckey);			
		return res;
	}
	
    void setButtonEnabled(boolean ok) {
    }
    
    /**
     * Polls the status endpoint on a background thread until one poll succeeds, a poll fails
     * without PROCESSING, or `loop_times` attempts pass; each attempt's outcome is sent to
     * `timeHandler`.
     */
    void doLoopQuery(final Long order_no) {
    	final String seckey = conf.get(activity, "secretkey");
    	// Resetting the count and raising the flag before the thread starts lets a new polling run
    	// begin with all 60 attempts.
    	timer_count = 0;
    	SLog.i("doLoopQuery", order_no+" timer_processing:"+timer_processing);
    	timer_processing = true;
    	mProgressDialog.setMessage("正在等待运营商服务器，请稍后");
    	// The dialog cannot be cancelled while polling, so the user cannot dismiss it and act on
    	// the screen before a result arrives.
    	mProgressDialog.setCancelable(false);
    	mProgressDialog.show();
    	new Thread(new Runnable(){
    		@Override
    		public void run(){
    			try{
    				JSONObject content = new JSONObject();
    				content.put("orderId", order_no);
                    boolean exception = false;
                    boolean done = false;
                    log_loop_time = System.currentTimeMillis();
                    // poll the payment status until it is no longer PROCESSING or the attempts run out
    				while(timer_count<loop_times && timer_processing){
    					timer_count ++;
    					// The sleep comes before each request, so even the first poll waits one
    					// second.
    					Thread.sleep(sleep_time);
	    				String res = null;    

	    				Message message = timeHandler.obtainMessage();
	    					
			                message.what = 1;
				    		message.obj = res;    		    		
				    		try{
				    			res = WandouPayImpl.post("https://pay.payments.example/pay/order/shenzhouPayStatusNotify", content.toString(),seckey);	    			    		
					    		// Any reply that returns without an exception counts as final and
					    		// ends the loop.
					    		timer_processing = false;
					    		done = true;
				    		}catch(Exception e){
				    			SLog.i("doLoop",e.toString());
				    			message.what = 2;
				    			res = e.getMessage();
				    			// An exception still containing PROCESSING leaves the flag set so
				    			// the loop retries; any other exception stops polling.
				    			if(e.toString().indexOf("PROCESSING")<0){
				    			    timer_processing = false;
				    			    exception = true;
				    			}
				    			
				    		}
			    			SLog.i("res", ""+res);
			    			message.obj = res;
			    			message.sendToTarget();
    				}
                    log_loop_time = System.currentTimeMillis() - log_loop_time;
                    // Only when all attempts stayed in processing is the timeout message sent; a
                    // success or a hard failure has already been reported.
                    if (!exception && !done) {
                        Message message = timeHandler.obtainMessage();
                        message.what = MSG_SHENZOU_TIMEOUT;
                        message.obj = "充值卡支付已经提交，等待运营商通知。";
                        message.sendToTarget();
                    }
        		}catch(Exception e){
                    SLog.e(TAG, "doLoopQuery", e);
                }
            }
        }
        ).start();
    }
    

	private Toast toast = null;
    /**
     * Cancels the previous toast so messages replace each other instead of queuing; a null string
     * just clears the current toast.
     */
    private void setToast(String str){
        if(toast!=null){        	
            toast.cancel();
        }
        if(str!=null){
        	toast = Toast.makeText(
                    getApplicationContext(), str,
                    Toast.LENGTH_SHORT);        	
            // Shown near the top of the screen, 50 pixels down, rather than at the default bottom
            // position.
            toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 50);
            toast.show();
        }
    }

    @Override
    public void onDestroy() {
        
        // Dismissing the dialog before the activity is destroyed keeps its window from outliving
        // the activity.
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        SLog.i(TAG,"start onDestroy~~~");
        super.onDestroy();
        
    }
    
}
