/*
 * Runs a game-card payment: onClick validates the inputs, and doGameCardPay adds the account
 * fields, RSA-encrypts the password and posts the request. When that post succeeds, doLoopQuery
 * polls the order status from a worker thread once a second, up to 60 times. Each outcome reaches
 * timeHandler as a Message, which closes the progress dialog, reports through onResultOfCardPay or
 * shows a message, and uploads a log event. Both threads share the volatile timer_processing and
 * timer_count.
 */
package com.brarofen.paysdk.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.paydef.MSG;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.WandoujiaPaymentHandler;
import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.LogEvent;
import com.brarofen.paysdkimpl.NetCallBack;
import com.brarofen.paysdkimpl.WandouPayImpl;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCardPaymentFragment extends Fragment implements
		View.OnClickListener {

	private static final String TAG = "GameCardPaymentFragment";
	private Context mContext;
	private View mRootView;
	/**
	 * Message code for a poll run that ends with neither success nor a final failure; 1 and 2 are
	 * the success and error codes.
	 */
	public static final int MSG_SHENZOU_TIMEOUT = 1000;
	private AppConf mAppConf;
	private WandouOrder mOrder;

	/**
	 * Must be set through setPaymentHandler before results arrive, because timeHandler calls it
	 * directly.
	 */
	private WandoujiaPaymentHandler mPaymentHandler;

	private ProgressDialog mProgressDialog;

	private HashMap<String, String> cardMap;
	private Spinner gameCardSelector;

	public void setPaymentHandler(WandoujiaPaymentHandler paymentItemClickListener) {
		this.mPaymentHandler = paymentItemClickListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mProgressDialog = new ProgressDialog(getActivity());
		cardMap = new HashMap<String, String>();
		mContext = getActivity();
		// Keeps this instance, with its order and poll state, across configuration changes.
		this.setRetainInstance(true);
		mAppConf = new AppConf("wdjLogin", 0);
		mOrder = mAppConf.getOrder(mContext);
		mRootView = inflater.inflate(RR.layout("wdj_game_card_purchase_fragment_layout"), null);
		
		String[] card_codes=getResources().getStringArray(RR.array("game_cards_array_codes"));
		String[] card_names=getResources().getStringArray(RR.array("game_cards_array"));
		SLog.w(TAG, card_codes.length+":"+card_names.length);
		// Names and codes are paired by index, so game_cards_array_codes needs at least as many
		// entries as game_cards_array; a duplicate name keeps the last code.
		for(int i=0;i<card_names.length;i++){
			cardMap.put(card_names[i], card_codes[i]);
		}
		SLog.w(TAG, cardMap.toString());
		
		gameCardSelector = (Spinner) mRootView.findViewById(RR.id("game_card_selector"));
	      // The spinner shows the same names that are cardMap's keys, so cardCode can map each
	      // selection.
	      ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
	    		  RR.array("game_cards_array"), android.R.layout.simple_spinner_item);
	      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      gameCardSelector.setAdapter(adapter);
	      
		mRootView.findViewById(RR.getItemId("game_card_purchase_at_once_button")).setOnClickListener(this);
		mRootView.findViewById(RR.getItemId("game_card_back_to_button")).setOnClickListener(this);
		
		return mRootView;
	}
	
	/**
	 * Returns the code of the first key, in HashMap order, that the name contains, or null when
	 * none does.
	 */
	private String cardCode(String name){
		SLog.w(TAG, cardMap.keySet().toString());
		for(String key:cardMap.keySet()){
			SLog.w(TAG, name+":"+key);
			if(name.contains(key)){
				return cardMap.get(key);
			}
		}
		return null;
	}

	/**
	 * Replaces the plain password with its RSA encryption, nests cardInfo beside the account
	 * fields and posts it. Any exception, including a missing password, goes to callback.onError
	 * when callback is non-null.
	 */
	public void doGameCardPay(JSONObject cardInfo,final NetCallBack callback) {
		try {
			JSONObject content=new JSONObject();
			fillCommonInfo(getActivity(),content);
			String encrypted_password=Rsa.encrypt(cardInfo.getString("password"), WandouPayImpl.publicKey);
			cardInfo.put("password", encrypted_password);
			content.put("cardInfo", cardInfo);
			WandouPayImpl.uiPost(getActivity(), WandouPayImpl.gameCardPayUrl, content.toString(), callback);
		}catch(Exception ex){
			SLog.e(TAG, ex);
			if(callback!=null)callback.onError(ex);
		}
	}

	/**
	 * At most 60 polls one second apart, which gives roughly a minute before the timeout message.
	 */
	private final static int loop_times = 60;
	private final static long sleep_time = 1000;
	/**
	 * Written by both the poll thread and timeHandler; false stops the loop at its next check.
	 */
	private volatile boolean timer_processing = false;
	volatile int timer_count = 0;
	private long log_start_time =0;
	private long log_loop_time=0;
	void doLoopQuery() {
		
		// Copied into a final for the worker thread, which sends this order_no as orderId in every
		// poll.
		final Long order_no = mOrder.order_no;
		final String seckey = mAppConf.get(mContext, "appkey");
		// Resets the count so each call gets 60 tries. The dialog cannot be cancelled and stays up
		// until timeHandler dismisses it.
		timer_count = 0;
		SLog.i("doLoopQuery", order_no + " timer_processing:"+ timer_processing);
		timer_processing = true;
		mProgressDialog.setMessage("正在等待运营商服务器，请稍后");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject content = new JSONObject();
					content.put("orderId", order_no);
					boolean success = false, fail = false;
					log_loop_time = System.currentTimeMillis();
					// Ends after 60 tries, or once a post succeeds or fails with an error that
					// does not contain PROCESSING.
					while (timer_count < loop_times && timer_processing == true) {
						timer_count++;
						Thread.sleep(sleep_time);
						Message message = timeHandler.obtainMessage();

						String res = null;
						message.what = 1;
						message.obj = res;
						try {
							res = WandouPayImpl.post(
									"https://pay.vendor.example/pay/order/shenzhouPayStatusNotify",
									content.toString(), 
									seckey);

							timer_processing = false; // done
							success = true;
						} catch (Exception e) {
							SLog.i("doLoop", e.toString());
							message.what = 2;
							res = e.getMessage();
							// An error containing PROCESSING keeps polling, and any other error
							// ends the loop as a failure. Both reach the handler as what=2
							// carrying the exception message.
							if(e.toString().indexOf("PROCESSING")<0){
								timer_processing = false; // done
								fail = true;
							}
						}
						SLog.i("res", "" + res);
						message.obj = res;
						message.sendToTarget();
					}
					log_loop_time = System.currentTimeMillis() - log_loop_time ;
					// Neither flag set means every try was still PROCESSING, so a timeout message
					// follows.
					if (success == false && fail == false) {
						Message message = timeHandler.obtainMessage();
						message.what = MSG_SHENZOU_TIMEOUT;
						String result= "充值卡支付已经提交，等待运营商通知。";
						message.obj = result;
						message.sendToTarget();
					}
				} catch (Exception e) {
					SLog.e(TAG, "doLoopQuery", e);
				}
			}
		}).start();
	}

	/**
	 * Reads the account fields from the same "wdjLogin" AppConf that PayConfig.init fills.
	 */
	public void fillCommonInfo(Context ctx, JSONObject json) throws JSONException{
		json.put("appkey_id", mAppConf.get(ctx, "appkey"));
		json.put("uid", mAppConf.getUser(ctx).getUid());
		json.put("orderId", mAppConf.getOrder(ctx).order_no);
		json.put("wdj_auth", mAppConf.get(ctx, "wdj_auth"));
	}	
	/**
	 * Built with the no-argument constructor, so its messages run on the thread that created the
	 * fragment.
	 */
	Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				try{
				// The success body must be JSON whose result field holds the amount in hundredths.
				// Any parse failure shows a feedback toast instead of reporting a result.
				JSONObject res=new JSONObject(msg.obj.toString());
				String money =res.getString("result");
				BigDecimal m = new BigDecimal(money);
				// Division by 100 always terminates, so no MathContext is needed: a result of 1550
				// shows 15.5, and 1500 shows 15.
				m=m.divide(new BigDecimal("100.00"));
				String result = "充值卡余额 <font color=\"red\">"
						+ (m.toPlainString()) + "</font> 元已充入您的豌豆荚账户！";

				Intent intent = new Intent();
				intent.putExtra("note", result);
				
				// Logs the time since the click, the loop time, the order and the card type.
				mPaymentHandler.onResultOfCardPay(Activity.RESULT_OK, result);
				HashMap<String, String> infos = new HashMap<String, String>();
				infos.put("costtime",  "" + (System.currentTimeMillis() - log_start_time));
				infos.put("oid",  "" + mAppConf.getOrder(mContext).order_no);
				infos.put("looptime",  "" + log_loop_time);
				infos.put("gamecard_type", gamecard_type);
				LogEvent.upload(mContext, "paysdk.order.gamecardpay_success", infos);
				}catch(Exception ex){
					SLog.e(TAG,mAppConf.getOrder(mContext)+msg.obj.toString(),ex);
					setToast("充值出现异常，请点击右上角提交反馈，填写联系信息");
				}
			} else if (msg.what == 2) {
				String res = String.valueOf(msg.obj);

				// The payment is still pending, so the dialog counts the remaining tries; after
				// the fifth try it shows 55.
				if (res.indexOf("PROCESSING") > -1) {
					timer_processing = true;
					SLog.i(TAG, "正在等待支付结果..." + timer_count);
					setButtonEnabled(false);
					if (null != mProgressDialog && mProgressDialog.isShowing()) {
						mProgressDialog.setMessage("正在等待运营商服务器，请稍后(" + (loop_times - timer_count) + ")");
					}
				} else {
					if (null != mProgressDialog && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					timer_processing = false;
					setButtonEnabled(true);
					String rePara = "充值失败:" + MSG.trans(res);
					String msgstr=null;
					// The card value went to the balance but did not cover the order. If the text
					// is not JSON or result is missing, optString gives an empty string,
					// BigDecimal throws, and only the first sentence is shown.
					if(res.contains("ILLEGAL_CARDMONEY_ALLINTOBALANCE")){
						try {
							msgstr="支付失败：充值卡金额不足支付本订单";
							JSONObject resjson = new JSONObject(msg.obj.toString());
							String money =resjson.optString("result");
							if(money!=null){
								BigDecimal m = new BigDecimal(money);
								m=m.divide(new BigDecimal("100"));
								msgstr+=("<br>充值卡余额 <font color=\"red\">"+m+"</font> 元已充入您的豌豆荚账户");
							}
						}catch(Exception ex){
							SLog.e(TAG,ex);
						}
					}else{
					// Otherwise shows the message field of the JSON nested as a string under
					// result, falling back to MSG.trans of the raw text.
					try {
						JSONObject resjson = new JSONObject(res);
						JSONObject no = new JSONObject(resjson.getString("result"));
						msgstr=no.getString("message");
					}catch(Exception ex){
						SLog.i("gamecard", ex.toString());
						rePara= "充值失败:" + MSG.trans(res);
						msgstr=rePara;
					}
					}

					WandouPayImpl.showMessage(GameCardPaymentFragment.this.getActivity(),msgstr);
					
					HashMap<String, String> infos = new HashMap<String, String>();
					infos.put("costtime",  "" + (System.currentTimeMillis() - log_start_time));
					infos.put("oid",  "" + mAppConf.getOrder(mContext).order_no);
					infos.put("looptime",  "" + log_loop_time);
					infos.put("reason", MSG.trim(res));
					infos.put("gamecard_type", gamecard_type);
					LogEvent.upload(mContext, "paysdk.order.gamecardpay_fail", infos);


				}
			} else if (msg.what == MSG_SHENZOU_TIMEOUT) {
				try{
				// A timeout still reports RESULT_OK with the note TIMEOUT, while the log records
				// it as a failure.
				String note = "TIMEOUT";
				Intent intent = new Intent();
				intent.putExtra("note", note);

				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				mPaymentHandler.onResultOfCardPay(Activity.RESULT_OK, note);
				HashMap<String, String> infos = new HashMap<String, String>();
				infos.put("costtime", "" + (System.currentTimeMillis() - log_start_time));
				infos.put("oid", "" + mAppConf.getOrder(mContext).order_no);
				infos.put("looptime", "" + log_loop_time);
				infos.put("reason", "SHENZHOUPAY_TIMEOUT");
				infos.put("gamecard_type", gamecard_type);
				LogEvent.upload(mContext, "paysdk.order.gamecardpay_fail", infos);
				}catch(Exception ex){
					SLog.e(TAG,ex.getMessage(),ex);
				}

			}
			super.handleMessage(msg);
		}
	};

	void setButtonEnabled(boolean setEnabled) {
	}
  /**
   * Throws if the id is missing from mRootView or the view is not a TextView.
   */
  private String getText(String item){
	  return ((TextView) mRootView.findViewById(RR.getItemId(item))).getText().toString();
  }
	private String gamecard_type;

	/**
	 * Cancels the previous toast so messages replace each other rather than queue; passing null
	 * only cancels.
	 */
	private void setToast(String str) {
		if (toast != null) {
			toast.cancel();
		}
		if (str != null) {
			toast = Toast.makeText(getActivity().getApplicationContext(), str,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
			toast.show();
		}
	}

	private Toast toast = null;

	public static final int CARDINFO_MAX_LENTH = 50;


	@Override
	public void onClick(View v) {
		int itemId = v.getId();
		if (RR.getItemId("game_card_purchase_at_once_button") == itemId) {
			String cardMoney = getText("game_card_value_input");
			String sn = getText("game_card_no_input");
			String password = getText("game_card_password_input");
		    String cardTypeCombine = (String) gameCardSelector.getSelectedItem();
			log_start_time = System.currentTimeMillis();
			String show_msg = null;
			try {
				// Only the first failing check sets show_msg, but the face-value parse below runs
				// anyway and can replace it.
				if (sn.length() < 3) {
					show_msg = "请输入争取的卡号";
				} else if (password.length() < 3 || password.length() > CARDINFO_MAX_LENTH) {
					show_msg = "请输入正确的密码";
				}
				else if (cardTypeCombine.length() < 3 || cardTypeCombine.length() > CARDINFO_MAX_LENTH) {
					show_msg = "请选择卡类型";
				}
				else if (cardMoney.length() == 0 || cardMoney.length() > CARDINFO_MAX_LENTH	) {
					show_msg = "请输入正确的面值";
				}
				
				try{
					int money=Integer.valueOf(cardMoney);
					SLog.w("gamecard", ""+money);
					// Rejects zero, negatives and leading zeros: "50" passes, "050" starts with 0,
					// and "5a" throws.
					if(money <=0 || cardMoney.indexOf("0")==0){
						show_msg="请输入正确的面值";					
					}	
				}catch(Exception ex){
					show_msg="请输入正确的面值";	
				}

				if(show_msg != null){
					WandouPayImpl.showMessage(mContext, show_msg);
				}else{	
					JSONObject content = new JSONObject();
					content.put("cardMoney", cardMoney);
					content.put("password", password);
					content.put("sn", sn);
					// The request and the logs carry the card code, which is null when no key
					// matches.
					content.put("cardTypeCombine", cardCode(cardTypeCombine));
					gamecard_type=cardCode(cardTypeCombine);
					doGameCardPay(content, new NetCallBack() {
						@Override
						public void onSuccess(String response) {
							// Polling starts only after the submission post succeeds; on error, no
							// poll runs.
							doLoopQuery();
						}
						@Override
						public void onError(Exception ex) {
							SLog.w("GameCardPay", ex.toString());
							WandouPayImpl.showMessage(mContext, MSG.trans(ex.toString()));
						}
					});
				}
			} catch (Exception ex) {
				SLog.e(TAG, ex);
			}
		}else if(RR.getItemId("game_card_back_to_button") == itemId){
			getActivity().onBackPressed();
		}else if(RR.getItemId("payment_help") == itemId){
			HelpActivity.callFeedbackActivity(mContext);
		}
	}
}
