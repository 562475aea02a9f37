/*
 * Creates payment orders on a server, starts the payment screen and wraps the signed HTTP exchange
 * that every server call uses. createOrder checks configuration and login, then runs newOrder on a
 * worker thread, which posts the order and fills in order_no. The result comes back through a
 * Handler on the calling thread, which logs it, saves the order JSON in conf and calls the
 * OrderCallBack. pay sends already numbered orders to oldpay, which reloads the saved order; other
 * orders are saved and PayActivity is started, with the callback kept in the static field
 * callback. post signs each request with MD5 and the secret key, accepts only RSA-verified
 * responses whose resultStatus is SUCCESS, and netPost and uiPost run it off the main thread.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brarofen.login.AccountHelper;
import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.OrderCallBack;
import com.brarofen.paydef.PayCallBack;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouAccount;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paydef.WandouPay;
import com.brarofen.util.AppConf;
import com.brarofen.util.HttpUtil;
import com.brarofen.util.JsonUtil;
import com.brarofen.util.MD5;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class WandouPayImpl implements WandouPay{

	public static final String TAG = "WandouPayImpl";
	/**
	 * Thrown by createOrder and oldpay when Config.check returns false or throws.
	 */
	private static final String ERROR_INIT = "Make sure you call PayConfig.init() in onCreate(Activity) correctly.";

	/**
	 * Holds the activity from the last createOrder, pay or oldpay call without keeping it alive;
	 * oldpay reads it back at once to look up the user.
	 */
	private WeakReference<Activity> activity;
	/**
	 * Preference store "wdjLogin" that these methods read appkey, secretkey, wdj_auth and the user
	 * from, and save the current order into as JSON.
	 */
	private AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);

	final static String clientCreateOrderUrl = "https://pay.paysdk.example/pay/order/create";
	public final static String wandou_notify_url = "http://innerpay.paysdk.example/pay/order/alipaynotify";

	final static String shenzhouPayUrl = "https://pay.paysdk.example/pay/order/shenzhoupay";
	public final static String shenzhouPayStatusUrl = "https://pay.paysdk.example/pay/order/shenzhouPayStatusNotify";
	public final static String help_url = "https://pay.paysdk.example/pay/help/feedback";
	public static String notifyLoginUrl = "https://pay.paysdk.example/pay/account/login";
	public static String alipayAccountUrl = "https://pay.paysdk.example/pay/account/alipay/query";
	public static String gameCardPayUrl = "https://pay.paysdk.example/pay/order/gamecardpay";
	public static String createOneUrl = "https://pay.paysdk.example/pay/order/createandquery";
	public static String configUrl = "https://pay.paysdk.example/pay/config/query";

	private static final String basePath = "https://pay.paysdk.example";
	final static String clientUpdateOrderUrl = basePath + "/pay/order/update";
	final static String queryOrderUrl = basePath + "/pay/order/query";
	final static String balanceQueryUrl = basePath + "/pay/order/balanceQuery";
	final static String balancePayUrl = basePath + "/pay/order/balancePay";

	// callback endpoints live on the internal host
	public static final String alipaywap_norify_url = basePath.replaceAll("https://pay", "http://innerpay") + "/pay/callback/alipaywapnotify";
	public static final String alipay_notify_url = basePath.replaceAll("https://pay", "http://innerpay") + "/pay/callback/alipaynotify";

	public static final String createRoleUrl = "https://pay.paysdk.example/pay/account/role/create";

	public enum chargeType{
		UNKNOW, ALIPAY, SHENZHOUPAY, BALANCEPAY, CREDITCARD, DEBITCARD
	}

	@Override
	public void createOrder(final Activity act, final WandouOrder order,final OrderCallBack call) {
		this.activity=new WeakReference<Activity>(act);
		// Stores null as the saved order first; the new order is written back only in the success
		// branch of orderHandler.
		conf.saveOrder(act, null);

		final String appkey = conf.get( act, "appkey");
		final String seckey = conf.get( act, "secretkey");
		// A false check and an exception from Config.check both end as a RuntimeException carrying
		// ERROR_INIT, since the catch also wraps the first throw.
		try{
			if (!Config.check(act))
				throw new RuntimeException(ERROR_INIT);
		}catch(Exception e) {
			throw new RuntimeException(ERROR_INIT, e);
		}

		// log event
		final long start_time = System.currentTimeMillis();
		LogEvent.upload(act, "paysdk.order.create", new HashMap<String, String>());

		final User cur_user = conf.getUser(act);
		final String username = cur_user.getUsername();
		final String wdj_auth = conf.get(act, "wdj_auth");

		// A null order is reported as onError(null) before any login or network step.
		if(order==null) {
			SLog.i("order", "null");
			if(call!=null)call.onError(null);
			return;
		}

		// Bound to the Looper of the thread calling createOrder, so the callback runs there; what
		// 0 means success, any other value failure, and msg.obj (order JSON or error text) is
		// copied into order.message.
		final Handler orderHandler = new Handler(){
			public void handleMessage(Message msg){
				if(call!=null) {
					if(msg.obj!=null)
						order.message=msg.obj.toString();
					if(msg.what==0){
						HashMap<String,String> infos=new HashMap<String,String>();
						// Example: start_time 1000 and handling at 1350 gives costtime "350".
						infos.put("costtime", (System.currentTimeMillis() - start_time) +"");
						infos.put("oid", order.order_no.toString());
						LogEvent.fillPhoneInfo(act, infos);
						LogEvent.upload(act, "paysdk.order.create_success", infos);
						// The saved JSON, now with order_no set, is what oldpay loads later.
						conf.saveOrder(act, order.toJSONString());
						call.onSuccess(order);
					} else {
						// Flags the order with status 1 before reporting the failure.
						order.addStatus(1L);
						call.onError(order);
					}
				}
			}
		};

		SLog.i("createOrder",username+":wdj" + (wdj_auth == null));

		WandouAccount account=new AccountHelper();
		// With no logged-in user the order is not created: login starts and both outcomes report
		// onError, REQUIRE_RECREATE_ORDER telling the caller to call createOrder again after a
		// successful login.
		if (account.getUser() == null && act != null) {
			account.doLogin(act, new LoginCallBack(){
				public void onSuccess(User user, int extra) {
					order.message="REQUIRE_RECREATE_ORDER";
					if(call!=null) call.onError(order);
				}
				public void onError(int errorcode, String errormessage) {
					order.message="ILLEGAL_BUYEREMAIL_EMPTY";
					if(call!=null) call.onError(order);
				}
			});
			return;
		}

		if(order==null) {
			return;
		} else{
			// The worker thread changes the shared order (buyer_email, status, order_no) before
			// orderHandler reads it on the calling thread.
			new Thread(new Runnable() {
				public void run(){
					Message msg=new Message();
					msg.what=0;
					try {
						newOrder(order, username, wdj_auth, appkey,seckey);
						// Set only after newOrder returns, so a failure keeps what -1 and the
						// exception message instead.
						msg.obj=order.toJSONString();
					} catch (Exception e) {
						msg.what=-1;
						msg.obj=e.getMessage();
						SLog.i("newOrder", e.toString());
					}
					if(orderHandler!=null)
						orderHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Same worker as in createOrder, except msg.obj stays null on success, so orderHandler would
	 * leave order.message unchanged.
	 */
	private void doCreateOrder(final WandouOrder order, final Handler orderHandler, final String username,
			final String wdj_auth, final String appkey, final String seckey) {
		if (order != null) {
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					try {
						newOrder(order, username, wdj_auth, appkey, seckey);
					} catch (Exception e) {
						msg.what = -1;
						msg.obj = e.getMessage();
						SLog.e("newOrder", e);
					}
					if (orderHandler != null)
						orderHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * Callback of the latest pay or oldpay call; static so it outlives this instance, and each
	 * call overwrites it.
	 */
	static PayCallBack callback=null;

	@Override
	public void pay(Activity act, WandouOrder order, PayCallBack call) {
		SLog.i(TAG, "pay:"+order);
		if(act==null){
			SLog.w(TAG, "pay(null,...) error");
			return;
		}
		AccountHelper account=new AccountHelper();
		// Without a user the toast asks for login, login starts and nothing is reported to call;
		// the caller has to call pay again.
		if(account.getUser()==null){
			Toast.makeText(act.getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
			SLog.i(TAG, "need login");
			account.doLogin(act, true, null);
			return;
		}
		if(order==null){
			SLog.i(TAG, "order is null!");
			showMessage(act, "订单为空");
			return;
		}
		// A nonzero order_no means createOrder already registered the order, so it is paid from
		// the saved copy; null or 0 takes the new-order path below.
		if(order.order_no!=null&&order.order_no!=0){
			SLog.i(TAG, "oldpay:"+order);
			oldpay(act, order, call);
			return;
		}
		try{
		SLog.i(TAG, "newpay:" + order);
		this.activity=new WeakReference<Activity>(act);
		callback=call;
		// Clears text left by an earlier attempt before the order is saved and the screen opens.
		order.message = null;
		conf.saveOrder(act, order.toJSONString());

		Intent intent=new Intent();
		intent.setClass(act, PayActivity.class);
		act.startActivity(intent);
		}catch(Exception e) {
			SLog.e(TAG, e);
		}
	}

	/**
	 * Ignores the passed order and pays the one saved by createOrder, which needs a nonzero
	 * order_no and a non-null out_trade_no.
	 */
	public void oldpay(Activity act, WandouOrder order, final PayCallBack call) {
		this.activity=new WeakReference<Activity>(act);
		User user=conf.getUser(this.activity.get());
		WandouOrder order1=null;
		try{
			if (!Config.check(act)) {
				throw new RuntimeException(ERROR_INIT);
			}
			order1 = conf.getOrder(act);
		}catch(Exception e) {
			throw new RuntimeException(ERROR_INIT, e);
		}

		// With nothing saved, call.onError receives the user and a null order.
		if(order1==null||order1.order_no==0||order1.out_trade_no==null) {
			if(order1!=null)
				order1.message = "ILLEGAL_ORDERID_EMPTY";
			if(call!=null)
				call.onError(user, order1);
			return;
		}
		SLog.i("true?", order1+"" + order1.status(4L));
		// An order with status 4 is rejected only when both call and user are present; otherwise
		// it still reaches PayActivity.
		if(order1.status(4L)&&call!=null&&user!=null) {
			order1.message = "ILLEGAL_ORDER_PROCESSED";
			call.onError(user, order1);
			return;
		}
		try {
			callback=call;
			Intent intent = new Intent();
			intent.setClass(act, PayActivity.class);
			act.startActivity(intent);
		} catch (Exception e) {
			SLog.e("WandouPay", e);
		}
	}

	/**
	 * Sends the order to the create endpoint and takes order_no from result.orderId; e.g. content
	 * {"resultStatus":"SUCCESS","result":{"orderId":123}} sets order_no to 123.
	 */
	private void newOrder(WandouOrder order,String username,
			String wdj_auth, String appkey,String seckey)throws Exception {
		// Its message ends up in order.message through orderHandler.
		if(username==null)
			throw new Exception("ILLEGAL_BUYEREMAIL_EMPTY");
		order.buyer_email = username;
		// Status 2 is added before the request, so it stays set even when the post fails.
		order.addStatus(2L);

		JSONObject json = new JSONObject();
		json.put("appkey_id", appkey);
		json.put("money", order.money.longValue());
		json.put("orderDesc", order.desc);
		// org.json drops a key put with null, so buyer_id is not sent.
		json.put("buyer_id", null);
		json.put("orderName", order.subject);
		json.put("buyerEmail", order.buyer_email);
		json.put("out_trade_no", order.out_trade_no);
		JSONObject user = new JSONObject();
		user.put("username", ""+username);
		user.put("cookie", "wdj_auth=" + wdj_auth);
		// Sent as a JSON string inside the request, not as a nested object.
		json.put("payAccountInfo",user.toString());
		String res = post(clientCreateOrderUrl, json.toString(), seckey);
		if(res!=null){
			JSONObject result = new JSONObject(res);
			SLog.i("createOrder", result.toString());
			// getString followed by parsing accepts result either as a nested object or as a
			// JSON-encoded string.
			JSONObject reg_res = new JSONObject(result.getString("result"));
			order.order_no = reg_res.getLong("orderId");
		}
	}

	/**
	 * Marks an order FINISH on the server from a new thread and reports to handler with what 8 and
	 * "OK", or what 9 and the exception text; handler must be non-null because obtainMessage is
	 * called on it.
	 */
	public static void finishOrder(final Handler handler,final Long order_no, final chargeType type,final String appkey,final String seckey){
		new Thread(new Runnable(){
			public void run(){
				Message msg=handler.obtainMessage();
				try {
					JSONObject json = new JSONObject();
					json.put("appkey_id", appkey);
					json.put("orderId", order_no);
					json.put("tradeStatus", "FINISH");
					json.put("chargeType", type);
									SLog.i("finishOrderOnServer", json.toString());
					String res=post(clientUpdateOrderUrl,json.toString(),seckey);
									SLog.i("finishOrderOnServer", res);
					msg.what=8;
					msg.obj="OK";
				} catch (Exception e) {
					msg.what=9;
					msg.obj=e.toString();
					SLog.e("finishOrder", "UpdateOrder",e);
				}
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Runs post on a worker thread and posts the outcome to the handler's thread; with a null
	 * handler the result is dropped.
	 */
	static class PostTask implements Runnable{
		private final String url;
		private final String content;
		private final String seckey;
		private final Handler handler;
		private final NetCallBack callback;
		PostTask(final String url, final String content, final String seckey, final Handler handler, final NetCallBack callback) {
			this.url = url;
			this.content = content;
			this.seckey = seckey;
			this.handler = handler;
			this.callback = callback;
		}

		public void run(){
			try{
				final String respone = post(url, content, seckey);
				if(handler != null)
					handler.post(new PostSuccessTask(this, callback, respone));
			} catch (Exception ec) {
				if(handler != null)
					handler.post(new PostErrorTask(this, callback, ec));
			}
		}
	}

	/**
	 * Delivers the response text to the callback on the handler's thread; callback must be
	 * non-null.
	 */
	static class PostSuccessTask implements Runnable{
		private final NetCallBack callback;
		private final String response;
		final PostTask owner;

		PostSuccessTask(final PostTask owner, final NetCallBack callback, final String response) {
			this.owner = owner;
			this.callback = callback;
			this.response = response;
		}
		public void run(){
			callback.onSuccess(response);
		}
	}

	/**
	 * Delivers the exception from post, including a non-SUCCESS status, to the callback on the
	 * handler's thread.
	 */
	static class PostErrorTask implements Runnable{
		private final NetCallBack callback;
		private final Exception error;
		final PostTask owner;

		PostErrorTask(final PostTask owner, final NetCallBack callback, final Exception error) {
			this.owner = owner;
			this.callback = callback;
			this.error = error;
		}
		public void run(){
			callback.onError(error);
		}
	}

	/**
	 * Starts a new thread per call; there is no cancellation here.
	 */
	public static void netPost(final Handler handler, final String url, final String content, final String seckey, final NetCallBack callback){
		new Thread(new PostTask(url, content, seckey, handler, callback)).start();
	}

	/**
	 * Like PostTask but delivers through runOnUiThread, holding a strong reference to the activity
	 * until the request ends.
	 */
	static class UiPostTask implements Runnable{
		private final String url;
		private final String content;
		private final String seckey;
		private final Activity activity;
		private final NetCallBack callback;

		UiPostTask(final String url, final String content, final String seckey, final Activity activity, final NetCallBack callback) {
			this.url = url;
			this.content = content;
			this.seckey = seckey;
			this.activity = activity;
			this.callback = callback;
		}

		public void run(){
			try{
				final String respone = post(url, content, seckey);
				activity.runOnUiThread(new UiSuccessTask(this, callback, respone));
			} catch (Exception ec) {
				activity.runOnUiThread(new UiErrorTask(this, callback, ec));
			}
		}
	}

	static class UiSuccessTask implements Runnable{
		private final NetCallBack callback;
		private final String response;
		final UiPostTask owner;

		UiSuccessTask(final UiPostTask owner, final NetCallBack callback, final String response) {
			this.owner = owner;
			this.callback = callback;
			this.response = response;
		}
		public void run(){
			callback.onSuccess(response);
		}
	}

	static class UiErrorTask implements Runnable{
		private final NetCallBack callback;
		private final Exception error;
		final UiPostTask owner;

		UiErrorTask(final UiPostTask owner, final NetCallBack callback, final Exception error) {
			this.owner = owner;
			this.callback = callback;
			this.error = error;
		}
		public void run(){
			callback.onError(error);
		}
	}

	public static void uiPost(final Activity activity, final String url, final String content, final NetCallBack callback){
		SLog.w("uiPost", url + "," +content);
		// Reads the secret key from the same "wdjLogin" store; if it is missing, post throws and
		// callback.onError runs on the UI thread.
		final String seckey = new AppConf("wdjLogin", Context.MODE_PRIVATE).get(activity, "secretkey");

		activity.getApplicationContext();
		new Thread(new UiPostTask(url, content, seckey, activity, callback)).start();
	}

	/**
	 * RSA public key that post checks every signed response against.
	 */
	public static final String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCd95FnJFhPinpNiE/h4VA6bU1rzRa5+a25BxsnFX8TzquWxqDCoe4xG6QKXMXuKvV57tTRpzRo2jeto40eHKClzEgjx9lTYVb2RFHHFWio/YGTfnqIPTVpi7d7uHY+0FZ0lYL5LlW4E2+CQMxFOPRwfqGzMjs1SDlH7lVrLEVy6QIDAQAB";

	/**
	 * Request fields are content, signType MD5, sign and version; the response must be JSON with
	 * content, signType and sign, and only content is returned.
	 */
	public static String post(final String url, final String content, final String sec)throws Exception{
		// Fails before any network call when there is no secret key.
		if(sec == null || sec.length() == 0){
			throw new Exception("post secretkey is null!");
		}
		String signType = "MD5";
		String sign = MD5.sign(content, sec);

		Map<String, String> map = new HashMap<String, String>();
		map.put("content", content);
		map.put("signType", signType);
		map.put("sign", sign);
		map.put("version","1.5.2");

		long startTime=System.currentTimeMillis();
		String res = HttpUtil.post(url, map, null);
		SLog.i("post", "https cost time:"+(System.currentTimeMillis()-startTime)+"ms");
		SLog.i("post-respone", res);

		map = JsonUtil.json2map(res);

		String res_content = map.get("content");
		String res_signType = map.get("signType");
		String res_sign = map.get("sign");

		// unsigned response: the whole body carries the status, which is only accepted as a failure
		if(res_sign == null || res_sign.length() <= 0) {
			// Example: an unsigned body {"resultStatus":"X"} throws "X"; an unsigned SUCCESS still
			// throws ILLEGAL_SIGNTYPE_FORMAT.
			JSONObject json = new JSONObject(res);
			if(!json.getString("resultStatus").equals("SUCCESS")){
				throw new Exception(json.getString("resultStatus"));
			}
			throw new Exception("ILLEGAL_SIGNTYPE_FORMAT");
		}

		if(res_signType == null || res_content == null)
			throw new Exception("ILLEGAL_SIGNTYPE_FORMAT");

		// Locale.US keeps the lowercase comparison independent of the device locale, so "RSA" and
		// "rsa" both pass.
		if(!res_signType.toLowerCase(Locale.US).equals("rsa"))
			throw new Exception("ILLEGAL_SIGNTYPE_FORMAT");

		// The signature is checked over the content string exactly as received, before it is
		// parsed.
		if(!Rsa.doCheck(res_content, res_sign, publicKey))
			throw new Exception("ILLEGAL_SIGNTYPE_FORMAT");

		JSONObject json = new JSONObject(res_content);
		// A verified non-success response throws the whole content JSON as its message, unlike the
		// unsigned path, which throws only the status.
		if(!json.getString("resultStatus").equals("SUCCESS")){
			SLog.i("post", "NotSuccess:"+json.getString("resultStatus")+","+url);
			throw new Exception(res_content);
		}

		return res_content;
	}

	/**
	 * Reports a login to the server in the background; failures are only logged and nothing is
	 * returned to the caller.
	 */
	public static void notifyLogin(final String appkey,final String seckey, final Long uid, final String wdj_auth){
		new Thread(new Runnable(){
			public void run(){
				try {
					JSONObject json = new JSONObject();
					json.put("appkey_id", appkey);
					json.put("uid", uid);
					json.put("wdj_auth", wdj_auth);

					SLog.w("notifyLogin", notifyLoginUrl + "," + appkey + "," + uid);
					String res=post(notifyLoginUrl,json.toString(),seckey);
					SLog.i("notifyLogin", res);
				} catch (Exception e) {
					SLog.e("notifyLogin", e);
				}
			}
		}).start();
	}

	/**
	 * Shows a dialog titled "提示" (notice) with a "确定" (OK) button that only dismisses it; a null
	 * context is ignored, and the context must be one that can show dialogs, such as an Activity.
	 */
	public static void showMessage(Context ctx, String message) {
		if (ctx != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message).setTitle("提示");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.dismiss();
			   }
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
