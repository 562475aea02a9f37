/*
 * Runs a checkout screen for one stored order: it loads the user and order from AppConf, shows the
 * item header, then either shows a result at once (order already finished) or runs doQuery to
 * create the order or read the account balance before revealing the payment list. Network
 * callbacks, the balance-pay thread and the Alipay helper all report through payHandler on the
 * main thread, which switches between the retry view, the payment list and the result screen.
 * Every payment outcome ends in finishPayLayout, and finishHandler closes the activity and reports
 * success or error to WandouPayImpl.callback. The static finish_pay, start_pay and cancel_pay
 * flags are shared by all instances in the process.
 */
package com.brarofen.paysdkimpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarofen.alipay.MobileSecurePayHelper;
import com.brarofen.login.AccountHelper;
import com.brarofen.paydef.LoginCallBack;
import com.brarofen.paydef.MSG;
import com.brarofen.paydef.User;
import com.brarofen.paydef.WandouAccount;
import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.WandoujiaPayment;
import com.brarofen.paysdk.WandoujiaPaymentHandler;
import com.brarofen.paysdk.fragments.GameCardPaymentFragment;
import com.brarofen.paysdk.fragments.PaymentListFragment;
import com.brarofen.paysdk.fragments.PaymentResultFragment;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.Rsa;
import com.brarofen.util.SLog;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WandoujiaPaymentHandler so the payment list and game card fragments can read the
 * balance and pass choices and card results back here.
 */
public class PayActivity extends FragmentActivity implements WandoujiaPaymentHandler {
  private final String TAG = "PayActivity";
  private PaymentListFragment mPaymentListFragment;
  private View mRetryView;
  private View mHeaderView;
  /**
   * Request codes for startActivityForResult; onActivityResult dispatches on them.
   */
  public static final int REQUEST_SHENZHOU_PAY = 100;
  public static final int REQUEST_ALIPAYWAP_BANK_PAY = 200;
  public static final int REQUEST_ALIPAYWAP_CREDIT_PAY = 300;

  /**
   * Values of Message.what for payHandler; the same code can be read by both of its switches.
   */
  public static final int MSG_QUERY_SUCCESS = 0x1;
  public static final int MSG_QUERY_FAILED = 0x2;
  public static final int MSG_ACCOUNT_PAY_SUCCESS = 0x3;
  public static final int MSG_ACCOUNT_PAY_FAILED = 0x4;
  public static final int MSG_ALIPAY_PAY_SUCCESS = 0x5;
  public static final int MSG_ALIPAY_PAY_FAILED = 0x6;
  public static final int MSG_DO_QUERY = 0x7;
  public static final int MSG_ORDER_FINISH_SUCCESS = 0x8;
  public static final int MSG_ORDER_FINISH_FAIL = 0x9;
  public static final int MSG_QUERY_ALIPAY_ACCOUNT = 0xA;
  public static final int MSG_QUERY_ALIPAY_ACCOUNT_SUCCESS = 0xB;
  public static final int MSG_QUERY_ALIPAY_ACCOUNT_FAILED = 0xC;
  /**
   * Suffixes appended to the order number to make per-order AppConf keys, e.g. order 123 gives
   * "123status" and "123account_balance"; doQuery and doQueryBalance write the same balance key
   * with the literal text.
   */
  private static final String cache_status = "status";
  private static final String cache_balance = "account_balance";

  private static int layout = 0;

  /**
   * Static, so they outlive a recreated activity; onCreate reads finish_pay to show the result
   * instead of querying again, and finishHandler resets it.
   */
  private volatile static boolean finish_pay = false;
  private volatile static boolean start_pay = false;
  private volatile static boolean cancel_pay = false;
  private ProgressDialog mProgressDialog;

  private Handler payHandler;
  TextView yuetv;
  private Activity activity = PayActivity.this;

  /**
   * Balance in the same smallest unit as cur_order.money, so doBalancePurchaseOrNot can compare
   * the two directly.
   */
  private Long userBalance = 0L;
  /**
   * Backing store for the user, order, app keys, credentials, notes and cached per-order balances.
   */
  private AppConf conf = new AppConf("wdjLogin", Context.MODE_PRIVATE);
  private String wdj_auth;
  private String username;
  private Alipay alipay;
  private WandouOrder cur_order;
  private User cur_user;
  private String alipay_email;
  /**
   * userBalance divided by 100; it is set only when MSG_QUERY_SUCCESS is handled.
   */
  private BigDecimal accountMoney;
  private WandouAccount account = new AccountHelper();
  /**
   * Start times for the costtime field of uploaded log events; log_wap_start_time is set only when
   * a WAP payment activity starts.
   */
  public static long log_start_time = 0;
  public static long log_wap_start_time = 0;
  public static String alipay_plugin = null;

  /**
   * Needs cur_order to be loaded, since it reads the order's desc and money.
   */
  private void createHeaderView() {
    mHeaderView = findViewById(RR.id("payment_header_view"));

    // set game info
    ImageView gameIcon = (ImageView) findViewById(RR.id("game_icon"));
    gameIcon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
    TextView gamePurchaseItemName = (TextView) findViewById(RR.id("game_purchase_item_name"));
    gamePurchaseItemName.setText(cur_order.desc);

    // set game purchase item price
    BigDecimal price = BigDecimal.valueOf(cur_order.money);
    // The amount is stored in hundredths; e.g. money 1250 divided by 100.00 gives 12.5, shown as
    // "12.5".
    price = price.divide(new BigDecimal("100.00"));
    final String priceString = getString(RR.string("purchase_item_price"), price.toPlainString());
    TextView gamePurchaseItemPrice = (TextView) findViewById(RR.id("game_purchase_item_price"));
    gamePurchaseItemPrice.setText(priceString);

    // feedback
    View help = findViewById(RR.id("payment_help"));
    help.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        HelpActivity.callFeedbackActivity(PayActivity.this);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    SLog.i(TAG, "start onCreate~~~");

    // Taken before any work so later log events measure the time from the screen opening.
    log_start_time = System.currentTimeMillis();
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(RR.layout("wdj_activity_payment_main_layout"));
    mRetryView = findViewById(RR.id("payment_retry_view"));

    // The list fragment is attached hidden here and only shown after a balance query succeeds.
    initPaymentListFragment();

    cur_user = conf.getUser(activity);
    cur_order = conf.getOrder(activity);

    createHeaderView();

    // payHandler must exist before the Alipay helper gets it, so Alipay results arrive on that
    // handler.
    setPayHandler();
    if (alipay == null)
      alipay = new Alipay();
    alipay.set(activity, payHandler);

    if (cur_order != null) {
      // Concatenating with "" turns a missing entry into the text "null", so contains never sees a
      // null.
      String done = "" + conf.get(activity, cur_order.order_no + cache_status);
      SLog.w(TAG, done + ":" + cur_order);
      // A nonzero order number plus either the shared finish flag or a cached "done" status means
      // the payment is already settled, so the stored note is shown and no query runs.
      if ((cur_order.order_no != null && cur_order.order_no != 0)
          && (finish_pay || done.contains("done"))) {
        String note = conf.get(activity, "note");

        finishPayLayout(note, null);
        return;
      }
    }
    username = conf.get(activity, "username");
    wdj_auth = conf.get(activity, "wdj_auth");
    // Created only on the query path; dismissProgressDialog checks for null because the early
    // return above skips this line.
    mProgressDialog = new ProgressDialog(this);

    // Uses the credentials saved in AppConf; its result comes back to payHandler as
    // MSG_QUERY_SUCCESS or MSG_QUERY_FAILED.
    doQuery(username, wdj_auth);
  }

  private void initPaymentListFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // Looks the fragment up by tag first so a recreated activity reuses the one the
    // FragmentManager restored instead of adding a second one.
    mPaymentListFragment =
        (PaymentListFragment) fragmentManager.findFragmentByTag("wandoujia_payment_list_fragment");
    if (mPaymentListFragment == null) {
      mPaymentListFragment = new PaymentListFragment();
      fragmentTransaction.add(RR.id("payment_main_container"), mPaymentListFragment,
          "wandoujia_payment_list_fragment");
    }

    // hide this fragment on start, and show it once query finished
    fragmentTransaction.hide(mPaymentListFragment);
    // commitAllowingStateLoss lets the transaction go through even after the state has been saved.
    fragmentTransaction.commitAllowingStateLoss();
  }

  private void showPaymentListFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    // Acts only while the fragment is hidden, so a repeated query success does not attach the
    // handler or refresh the list again.
    if (mPaymentListFragment != null && mPaymentListFragment.isHidden()) {
      fragmentTransaction.show(mPaymentListFragment);
      mPaymentListFragment.setPaymentHandler(this);
      mPaymentListFragment.refreshMainUI();
    }
    fragmentTransaction.commitAllowingStateLoss();
  }

  private void payLayout() {
    // This check only writes a log line; the login below runs either way.
    if (!"PayActivity".equals(conf.get(activity, "activity"))
        && conf.get(activity, "activity") != null)
      SLog.i(TAG, "no payLayout");

    // After a successful login the user is kept and MSG_DO_QUERY rereads username and auth from
    // AppConf before querying again.
    account.doLogin(activity, new LoginCallBack() {
      public void onSuccess(User user, int returnCode) {
        cur_user = user;
        payHandler.sendEmptyMessage(MSG_DO_QUERY);
      }

      public void onError(int returnCode, String info) {
        setToast("登陆失败:" + MSG.trans(info));
      }
    });
  }

  /**
   * Kept so setToast(null) can cancel the last toast shown.
   */
  private Toast toast = null;

  /**
   * Asks whether to give up the payment; confirming ends the activity as a cancel, declining
   * starts a new login and query through payLayout.
   */
  protected void dialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage("支付尚未完成，确定放弃?").setTitle("提示");
    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Status bit 16 and the message mark the order as cancelled by the user for the callback
        // that finishHandler calls.
        cur_order.addStatus(16L);
        cur_order.message = "USER_CANCEL_PAY";
        // With finish_pay false, finishHandler reports onError rather than onSuccess.
        finish_pay = false;
        cancel_pay = true;
        finishHandler.sendEmptyMessage(0);
      }
    });
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        payLayout();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      // Clears the cached balance for this order so the next opening queries the server again.
      conf.put(activity, cur_order.order_no + cache_balance, null);
      // Status bit 4 is set once a balance or Alipay payment succeeds; until then or a finish
      // flag, Back first pops a pushed fragment such as the game card screen, and only asks to
      // cancel when nothing is left to pop.
      if (!finish_pay && !cur_order.status(4L)) {

        if (!getSupportFragmentManager().popBackStackImmediate()) {
          dialog();
        }
        return false;
      } else {
        // A finished payment closes at once and reports through finishHandler.
        finishHandler.sendEmptyMessage(0);
      }
    }
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    HashMap<String, String> infos = new HashMap<String, String>();
    // Cost time is measured from log_wap_start_time, which startPaymentActivity sets for the two
    // WAP flows.
    infos.put("costtime", "" + (System.currentTimeMillis() - log_wap_start_time));
    infos.put("oid", "" + cur_order.order_no);
    final String appkey = conf.get(activity, "appkey");
    final String seckey = conf.get(activity, "secretkey");
    switch (requestCode) {
      case REQUEST_SHENZHOU_PAY:
        // A non-OK result is ignored here, leaving the payment list in place for another choice.
        switch (resultCode) {
          case RESULT_OK:
            finish_pay = true;
            String note = (String) data.getStringExtra("note");
            conf.put(activity, "note", note);
            // A note containing TIMEOUT means the card charge is still pending, so it is logged as
            // cardpay_pending and shown as not yet credited.
            if (note.contains("TIMEOUT"))
              finishPayLayout(note, "cardpay_pending");
            else
              finishPayLayout(note, "cardpay");
            break;
          default:
            break;
        }
        break;
      case REQUEST_ALIPAYWAP_BANK_PAY: // 支付宝WAP借记卡
        switch (resultCode) {
          case RESULT_OK:
            finish_pay = true;
            String note = null;
            // WAP bank payments carry no note; storing null replaces a note left from an earlier
            // payment.
            conf.put(activity, "note", note);
            finishPayLayout(note, "debitcard");
            // Reports the completed debit card charge to the server; its reply reaches payHandler
            // as an order finish message.
            WandouPayImpl.finishOrder(payHandler, cur_order.order_no, WandouPayImpl.chargeType.DEBITCARD,
                appkey, seckey);
            LogEvent.upload(activity, "paysdk.order.alipay_debit_success", infos);
            break;
          default:
            // Any non-OK result is treated as a user cancel for logging.
            infos.put("reason", "cancel");
            LogEvent.upload(activity, "paysdk.order.alipay_debit_fail", infos);
            break;
        }
        break;
      case REQUEST_ALIPAYWAP_CREDIT_PAY: // 支付宝WAP信用卡
        switch (resultCode) {
          case RESULT_OK:
            finish_pay = true;
            String note = null;
            conf.put(activity, "note", note);
            finishPayLayout(note, "creditcard");
            // Same as the debit path but with the credit card charge type.
            WandouPayImpl.finishOrder(payHandler, cur_order.order_no, WandouPayImpl.chargeType.CREDITCARD,
                appkey, seckey);
            LogEvent.upload(activity, "paysdk.order.alipay_credit_success", infos);
            break;
          default:
            infos.put("reason", "cancel");
            LogEvent.upload(activity, "paysdk.order.alipay_credit_fail", infos);
            break;
        }
        break;
    }
  }

  private void finishPayLayout(String note, String order_type) {

    // Logging is wrapped so a failure while uploading cannot stop the result screen from showing.
    try {
      HashMap<String, String> infos = new HashMap<String, String>();
      infos.put("costtime", "" + (System.currentTimeMillis() - log_wap_start_time));
      infos.put("oid", "" + cur_order.order_no);
      // order_type is null when onCreate reopens an already finished order.
      infos.put("order_type", order_type);
      LogEvent.upload(activity, "paysdk.order.success", infos);
    } catch (Exception e) {
      SLog.e("finishPayLayout", e);
    }

    SLog.i("PayActivity", "Show payment result fragment.");
    StringBuilder paymentResultBuilder = new StringBuilder();
    boolean wasSuccessful = false;

    BigDecimal d;
    d = BigDecimal.valueOf(cur_order.money);
    d = d.divide(new BigDecimal("100.00"));

    // A TIMEOUT note gives the pending text and leaves wasSuccessful false; any other note,
    // including none, counts as success.
    if (!TextUtils.isEmpty(note) && note.contains("TIMEOUT")) {
      // Html.fromHtml turns the markup into text; appending to a StringBuilder keeps only the
      // characters, so the fragment receives plain text.
      paymentResultBuilder.append(
          Html.fromHtml("充值尚未到账，金额：<font color=\"red\">" + d.toPlainString() + "</font> 元"))
          .append("\n")
          .append(Html
              .fromHtml("<br>运营商服务器响应太慢，请耐心等待；充值成功后，卡内余额会充入你的青禾账户。"
                  + "<br><br>"
                  + "24 小时尚未到账，请直接联系客服：<br>电话：400 000 0000 <br>邮件：support@paysvc.example "
                  + "<br><br>注：通过右上角的反馈也可以找到客服的联系方式"));
    } else {
      wasSuccessful = true;
      paymentResultBuilder.append(
          Html.fromHtml("支付成功！金额：<font color=\"red\">" + d.toPlainString() + "</font> 元"))
          .append("\n");
      if (!TextUtils.isEmpty(note)) {
        // On success the card or stored note, if any, is appended as HTML after the amount line.
        paymentResultBuilder.append(Html.fromHtml(note));
      }
    }
    // The header is hidden so the result fragment takes the whole screen.
    mHeaderView.setVisibility(View.GONE);
    PaymentResultFragment.showPaymentResult(getSupportFragmentManager(), finishHandler, wasSuccessful,
        paymentResultBuilder.toString());
  }

  private void setPayHandler() {
    // Built once and reused; doQuery calls this again so it still has a handler when called before
    // or after onCreate's call.
    if (payHandler == null) {
      payHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
          super.handleMessage(msg);
          SLog.i("payHandler", msg.what + ":" + msg.obj);
          // The first switch only uploads log events for balance and Alipay outcomes; the second
          // switch changes state and the UI.
          HashMap<String, String> infos = new HashMap<String, String>();
          infos.put("costtime", "" + (System.currentTimeMillis() - log_start_time));
          infos.put("oid", "" + cur_order.order_no);
          switch (msg.what) {
            case MSG_ACCOUNT_PAY_SUCCESS:
              LogEvent.upload(activity, "paysdk.order.balance_success", infos);
              break;
            case MSG_ACCOUNT_PAY_FAILED:
              infos.put("reason", MSG.trim(msg.obj.toString()));
              LogEvent.upload(activity, "paysdk.order.balance_fail", infos);
              break;
            case MSG_ALIPAY_PAY_SUCCESS:
              // A missing plugin state defaults to "installed" for logging.
              if (alipay_plugin == null)
                alipay_plugin = "installed";
              infos.put("alipay_plugin", alipay_plugin);
              LogEvent.upload(activity, "paysdk.order.alipay_success", infos);
              break;
            case MSG_ALIPAY_PAY_FAILED:
              if (alipay_plugin == null)
                alipay_plugin = "installed";
              infos.put("alipay_plugin", alipay_plugin);
              infos.put("reason", msg.obj.toString());
              LogEvent.upload(activity, "paysdk.order.alipay_fail", infos);
              break;
          }

          switch (msg.what) {
            case MSG_QUERY_SUCCESS:
              SLog.i(TAG, "MSG_QUERY_SUCCESS");
              // A late query reply after a payment has finished must not bring the payment list
              // back.
              if (finish_pay) {
                SLog.w(TAG, "finish_pay");
                break;
              }
              try {
                dismissProgressDialog();
              } catch (Exception e) {
                SLog.i(TAG, "MSG_QUERY_SUCCESS progressDialog.dismiss() " + e);
              }

              // Caches the balance under this order's key so later queries for the order skip the
              // network.
              conf.put(activity, cur_order.order_no + cache_balance, (String) msg.obj);
              // e.g. "2500" gives userBalance 2500 and accountMoney 25, the amount shown by
              // getBalance.
              Long d = Long.valueOf((String) msg.obj);
              userBalance = d.longValue();
              BigDecimal b = BigDecimal.valueOf(userBalance);
              b = b.divide(new BigDecimal("100.00"));
              accountMoney = b;
              SLog.i("payHandler", "d:" + d + ",user:" + userBalance + ",moeny:" + cur_order.money);

              mRetryView.setVisibility(View.GONE);
              showPaymentListFragment();
              break;

            case MSG_QUERY_FAILED:
              dismissProgressDialog();
              SLog.i("payHandler", msg.what + ":" + msg.obj);

              mRetryView.setVisibility(View.VISIBLE);

              // Listeners are set on every failure; the retry button queues MSG_DO_QUERY and the
              // back button opens the cancel dialog.
              findViewById(RR.id("payment_retry_button")).setOnClickListener(
                  new View.OnClickListener() {
                    public void onClick(View v) {
                      payHandler.sendEmptyMessage(MSG_DO_QUERY);
                    }
                  });

              findViewById(RR.id("payment_retry_back_to_game_button")).setOnClickListener(
                  new View.OnClickListener() {
                    public void onClick(View v) {
                      dialog();
                    }
                  });


              break;
            case MSG_DO_QUERY:
              SLog.i("MSG_DO_QUERY", "" + username);
              // Reread because a login in payLayout may have changed the stored credentials.
              username = conf.get(activity, "username");
              wdj_auth = conf.get(activity, "wdj_auth");
              doQuery(username, wdj_auth);
              break;
            case MSG_ACCOUNT_PAY_SUCCESS:
              dismissProgressDialog();
              finish_pay = true;
              // Status bit 4 marks the order as paid; onKeyDown then closes without asking.
              cur_order.addStatus(4L);
              finishPayLayout(null, "balance");
              break;
            case MSG_ACCOUNT_PAY_FAILED:
              dismissProgressDialog();
              setToast(MSG.trans("" + msg.obj));
              // When the server answers ILLEGAL_ORDER_PROCESSED the order is marked with bit 4 and
              // the activity closes; finish_pay stays false, so the callback gets onError.
              if (msg.obj.toString().contains("ILLEGAL_ORDER_PROCESSED")) {
                cur_order.addStatus(4L);
                cur_order.message = "ILLEGAL_ORDER_PROCESSED";
                finishHandler.sendEmptyMessage(0);
              }
              break;
            case MSG_ALIPAY_PAY_SUCCESS:
              dismissProgressDialog();
              finish_pay = true;
              // Also caches "done" for this order so a recreated activity goes straight to the
              // result.
              conf.put(activity, cur_order.order_no + cache_status, "done");
              cur_order.addStatus(4L);
              finishPayLayout(null, "alipay");
              break;
            case MSG_ORDER_FINISH_FAIL:

              break;

            case MSG_QUERY_ALIPAY_ACCOUNT_SUCCESS:
              alipay_email = "" + msg.obj;
              break;
            case MSG_QUERY_ALIPAY_ACCOUNT_FAILED:
              alipay_email = null;
              SLog.i("MSG_QUERY_ALIPAY_ACCOUNT_FAILED", "" + msg.obj);
              break;
            // Also handles codes missing from this switch, such as MSG_ALIPAY_PAY_FAILED,
            // MSG_ORDER_FINISH_SUCCESS and MSG_QUERY_ALIPAY_ACCOUNT, by closing any progress
            // dialog.
            default:
              if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
              SLog.i("handler", "default " + msg.what + ":" + msg.obj);
              break;
          }
        }
      };
    }
  }

  /**
   * Ends the activity and reports the outcome; every close path, whether cancel, finished payment
   * or result screen, goes through message 0 here.
   */
  private final Handler finishHandler = new Handler() {

    public void handleMessage(final Message msg) {
      PayActivity.this.activity.finish();
      SLog.i("finish", cur_order.order_no + ":" + cur_order.status(4L));
      // The flag is read before both shared flags are reset, so the next payment in this process
      // starts clear while this report still uses the outcome.
      boolean ok = finish_pay;
      finish_pay = start_pay = false;

      // With no callback registered the activity just closes and nothing is reported.
      if (WandouPayImpl.callback != null) {
        if (ok)
          WandouPayImpl.callback.onSuccess(cur_user, cur_order);
        else {

          HashMap<String, String> infos = new HashMap<String, String>();
          infos.put("costtime", "" + (System.currentTimeMillis() - log_start_time));
          infos.put("oid", "" + cur_order.order_no);
          LogEvent.upload(activity, "paysdk.order.cancel", infos);
          WandouPayImpl.callback.onError(cur_user, cur_order);
        }
      }
    };
  };

  /**
   * Not cancelable, so only dismissProgressDialog closes it; needs mProgressDialog from onCreate.
   */
  private void showProgressDialog(String msg) {
    mProgressDialog.setMessage(msg);
    mProgressDialog.setIndeterminate(true);
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * Returns whether a showing dialog was actually dismissed.
   */
  private boolean dismissProgressDialog() {
    if (mProgressDialog == null || !mProgressDialog.isShowing()) {
      return false;
    }
    mProgressDialog.dismiss();
    return true;
  }

  private void doQuery(final String username, final String wdj_auth) {

    final String seckey = conf.get(activity, "secretkey");
    final String appkey = conf.get(activity, "appkey");
    final Long uid = cur_user.getUid();

    showProgressDialog("正在连接服务器，请稍后");

    setPayHandler();

    // One Message is obtained here and sent exactly once on whichever path below finishes.
    final Message msg = payHandler.obtainMessage();

    String bl = conf.get(PayActivity.this, cur_order.order_no + "account_balance");
    // A nonzero order number means the order already exists on the server; with a cached balance
    // it posts success right away, without one it only asks for the balance.
    if ((cur_order.order_no != 0) && !TextUtils.isEmpty(bl)) {
      msg.obj = bl;
      msg.what = MSG_QUERY_SUCCESS;
      msg.sendToTarget();
      return;
    } else if ((cur_order.order_no != 0) && TextUtils.isEmpty(bl)) {
      doQueryBalance();
      return;
    }

    // Order number zero means no server order yet, so one is created and the reply also carries
    // the balance.
    try {
      JSONObject content = new JSONObject();
      content.put("appkey_id", conf.get(PayActivity.this, "appkey"));
      content.put("uid", conf.getUser(PayActivity.this).getUid());
      content.put("buyerEmail", getUserEmail(PayActivity.this));
      content.put("wdj_auth", conf.get(PayActivity.this, "wdj_auth"));
      content.put("orderName", cur_order.subject);
      content.put("orderDesc", cur_order.desc);
      content.put("money", cur_order.money);
      content.put("out_trade_no", cur_order.out_trade_no);

      final Context appContext = PayActivity.this.getApplicationContext();
      final long start_time = System.currentTimeMillis();
      LogEvent.upload(PayActivity.this, "paysdk.order.create", new HashMap<String, String>());
      WandouPayImpl.uiPost(PayActivity.this, WandouPayImpl.createOneUrl, content.toString(),
          new NetCallBack() {

            @Override
            public void onSuccess(String response) {
              SLog.i(TAG, response);
              try {
                JSONObject jb = new JSONObject(response);
                JSONObject jb2 = new JSONObject(jb.getString("result"));
                WandouOrder order = conf.getOrder(appContext);
                JSONObject orderInfo = new JSONObject(jb2.getString("order"));
                // The server's orderId becomes the order number, and the order is saved, so a
                // retry takes the cached path above instead of creating another order.
                order.order_no = orderInfo.getLong("orderId");
                JSONObject account_json = new JSONObject(jb2.getString("account"));
                conf.put(appContext, order.order_no + "account_balance",
                    account_json.getString("balance"));
                conf.saveOrder(appContext, order.toJSONString());
                cur_order = order;

                // The Alipay account from the reply is kept only when the secure pay helper is
                // installed; otherwise the stored value is cleared.
                if (MobileSecurePayHelper.isMobile_spExist(PayActivity.this.activity))
                  conf.put(appContext, "account_alipay", account_json.optString("alipayAccount"));
                else
                  conf.put(appContext, "account_alipay", null);

                HashMap<String, String> infos = new HashMap<String, String>();
                infos.put("costtime", "" + (System.currentTimeMillis() - start_time));
                infos.put("oid", order.order_no.toString());
                LogEvent.fillPhoneInfo(appContext, infos);
                LogEvent.upload(appContext, "paysdk.order.create_success", infos);


                try {
                  HashMap<String, String> infos1 = new HashMap<String, String>();
                  infos1.put("oid", "" + cur_order.order_no);
                  infos1.put("uid", "" + cur_user.getUid());
                  LogEvent.upload(appContext, "paysdk.checkout", infos1);

                } catch (Exception e) {
                  SLog.e(TAG, "LogEvet", e);
                }
                String balance = account_json.getString("balance");
                // A nonempty balance posts MSG_QUERY_SUCCESS and returns; a parse error or empty
                // balance falls through to MSG_QUERY_FAILED with the raw response.
                if (balance != null & (balance.length() != 0)) {
                  msg.obj = balance;
                  msg.what = MSG_QUERY_SUCCESS;
                  msg.sendToTarget();
                  return;
                }

              } catch (Exception e) {
                SLog.e(TAG, e);

              }
              msg.what = MSG_QUERY_FAILED;
              msg.obj = response;
              msg.sendToTarget();
            }

            @Override
            public void onError(Exception e) {
              SLog.e(TAG, e.getMessage());

              // An app key not yet approved gets an extra message to the user before the usual
              // failure handling.
              if (e.getMessage().contains("ILLEGAL_APPKEY_NOTAUDIT")) {
                WandouPayImpl.showMessage(PayActivity.this,
                    MSG.trans(e.getMessage()));
              }
              msg.what = MSG_QUERY_FAILED;
              msg.obj = e.getMessage();
              msg.sendToTarget();
            }
          });
    } catch (Exception e) {
      // Building the request failed, so the failure message carries the stack trace text.
      SLog.e(TAG, e);
      msg.what = MSG_QUERY_FAILED;
      msg.obj = SLog.getStackTrace(e);
      msg.sendToTarget();
      return;
    }
  }

  public static String hideAlipayAccount(String email) {
    String semail = email;
    if (semail.contains("@")) {
      String[] parts = semail.split("@");
      semail = parts[0].substring(0, Math.min(3, parts[0].length())) + "***@" + parts[1];
    } else if (semail.length() > 5) {
      semail = email.substring(0, 2) + "***" + email.substring(email.length() - 4);
    }
    return semail;
  }

  /**
   * Asks for the balance of an existing order using the stored username and auth cookie.
   */
  private void doQueryBalance() {

    JSONObject content = new JSONObject();
    JSONObject user = new JSONObject();
    try {
      user.put("username", "" + username);
      user.put("cookie", "wdj_auth=" + wdj_auth);
      content.put("payAccountInfo", user.toString());
      content.put("appkey_id", conf.get(activity, "appkey"));
      final Context appContext = PayActivity.this.getApplicationContext();
      WandouPayImpl.uiPost(PayActivity.this, "https://pay.paysvc.example/pay/order/balanceQuery",
          content.toString(), new NetCallBack() {

            @Override
            public void onSuccess(String response) {
              try {
                JSONObject jb = new JSONObject(response);
                String res = jb.getString("result");
                if (!TextUtils.isEmpty(res)) {
                  // The balance is cached before posting so later queries for this order skip the
                  // network.
                  conf.put(appContext, cur_order.order_no + "account_balance", res);
                  // onDestroy sets payHandler to null, so a reply that arrives after the activity
                  // is gone is dropped; an empty result sends no message.
                  if (payHandler == null)
                    return;
                  Message msg = payHandler.obtainMessage();
                  msg.what = MSG_QUERY_SUCCESS;
                  msg.obj = res;
                  msg.sendToTarget();
                  return;
                }
              } catch (JSONException e) {
                SLog.e(TAG, e);
              }
            }

            @Override
            public void onError(Exception e) {
              SLog.e(TAG, e);
              if (payHandler != null)
                payHandler.obtainMessage(MSG_QUERY_FAILED, e.getMessage()).sendToTarget();
            }
          });
    } catch (Exception e) {
      SLog.e(TAG, e);
    }

  }

  /**
   * Runs accountPay on a new thread because it waits for the network reply; the outcome comes back
   * to payHandler and the return value is always null.
   */
  private String doPay(final String username, final String pass, final String wdj_auth) {

    final String seckey = conf.get(activity, "secretkey");
    showProgressDialog("正在支付，请稍后");
    new Thread(new Runnable() {

      // Obtained when the Runnable is built on the calling thread, while payHandler is set.
      final Message msg = payHandler.obtainMessage();

      @Override
      public void run() {
        try {
          msg.obj = accountPay(username, pass, wdj_auth, seckey);
          msg.what = MSG_ACCOUNT_PAY_SUCCESS;
        } catch (Exception e) {
          SLog.e("doPay", "MSG_ACCOUNT_PAY_FAILED", e);
          // The exception text becomes the failure reason; MSG_ACCOUNT_PAY_FAILED later checks it
          // for ILLEGAL_ORDER_PROCESSED.
          msg.obj = e.toString();
          msg.what = MSG_ACCOUNT_PAY_FAILED;
        }
        msg.sendToTarget();
        return;
      }
    }).start();

    return null;
  }

  /**
   * Pays the order from the account balance and returns the server's reply; any failure is thrown
   * to doPay.
   */
  private String accountPay(final String username, final String pass, final String wdj_auth,
      String seckey) throws Exception {

    String url = "https://pay.paysvc.example/pay/order/balancePay";
    JSONObject content = new JSONObject();
    JSONObject user = new JSONObject();
    user.put("username", "" + username);
    user.put("cookie", "wdj_auth=" + wdj_auth);
    // The password is RSA-encrypted with the embedded public key before it goes into the request.
    user.put("password", Rsa.encrypt(pass,
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCd95FnJFhPinpNiE/h4VA6bU1rzRa5+a25BxsnFX8TzquWxqDCoe4xG6QKXMXuKvV57tTRpzRo2jeto40eHKClzEgjx9lTYVb2RFHHFWio/YGTfnqIPTVpi7d7uHY+0FZ0lYL5LlW4E2+CQMxFOPRwfqGzMjs1SDlH7lVrLEVy6QIDAQAB"));
    content.put("payAccountInfo", user.toString());
    content.put("appkey_id", conf.get(activity, "appkey"));
    content.put("notifyUrl", cur_order.notify_url);
    content.put("orderId", cur_order.order_no);
    // money is sent as a long in the same hundredths unit used for display.
    content.put("money", cur_order.money.longValue());
    content.put("orderDesc", cur_order.desc);
    content.put("buyer_id", null);
    content.put("orderName", cur_order.subject);
    content.put("buyerEmail", "" + username);
    return WandouPayImpl.post(url, content.toString(), seckey);
  }

  /**
   * null cancels the last toast; any other text shows a new short toast and keeps it as the one to
   * cancel.
   */
  private void setToast(String str) {
    if (str == null) {
      if (toast != null)
        toast.cancel();
    } else {
      toast = Toast.makeText(PayActivity.this.getApplicationContext(), str, Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  /**
   * Reads the member email from the stored "cur_user" JSON and falls back to the telephone; any
   * parse failure gives null, and when both fields are missing optString gives an empty string.
   */
  private String getUserEmail(Context ctx) {
    String s;
    try {
      String cur_user_string = conf.get(ctx, "cur_user");
      JSONObject json = new JSONObject(cur_user_string);
      s = json.getJSONObject("member").optString("email");
      if (TextUtils.isEmpty(s))
        s = json.getJSONObject("member").optString("telephone");
    } catch (Exception e) {
      s = null;
    }
    return s;
  }

  public void onDestroy() {
    // Cleared first so network callbacks that check payHandler stop posting once the activity is
    // going away.
    payHandler = null;
    SLog.i(TAG, "start onDestroy~~~" + cur_order.toJSONString().length());
    // Saves the order, including status bits set during this screen, back to AppConf.
    conf.put(activity, "cur_order", cur_order.toJSONString());
    dismissProgressDialog();
    super.onDestroy();
  }

  @Override
  public void onPaymentItemClicked(WandoujiaPayment payment) {
    // Alipay runs in place through the helper; the two WAP card types open AlipayWapActivity with
    // a cardType; Recharge_Card opens ShenzhouActivity; Game_Card swaps in a fragment.
    switch (payment) {
      case Alipay:
        alipay.pay(PayActivity.this);
        break;
      case Union_Pay:
        startPaymentActivity(AlipayWapActivity.class, "DEBIT_EXPRESS", REQUEST_ALIPAYWAP_BANK_PAY,
            true);
        break;
      case Credit_Card:
        startPaymentActivity(AlipayWapActivity.class, "OPTIMIZED_MOTO",
            REQUEST_ALIPAYWAP_CREDIT_PAY, true);
        break;
      case Recharge_Card:
        startPaymentActivity(ShenzhouActivity.class, null, REQUEST_SHENZHOU_PAY, false);
        break;
      case Game_Card:
        GameCardPaymentFragment gameCardPaymentFragment = new GameCardPaymentFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(RR.id("payment_main_container"), gameCardPaymentFragment);
        // On the back stack so Back in onKeyDown pops back to the payment list.
        transaction.addToBackStack(null);
        gameCardPaymentFragment.setPaymentHandler(PayActivity.this);
        transaction.commitAllowingStateLoss();
        break;
    }
  }

  private void startPaymentActivity(Class targetClass, String paymentType, int requestCode,
      boolean needLog) {
    Intent intent = new Intent(PayActivity.this, targetClass);
    // cardType is added only when given, so ShenzhouActivity gets no such extra.
    if (!TextUtils.isEmpty(paymentType)) {
      intent.putExtra("cardType", paymentType);
    }
    startActivityForResult(intent, requestCode);
    // Only the WAP flows set this time, since only their results in onActivityResult report it as
    // costtime.
    if (needLog) {
      log_wap_start_time = System.currentTimeMillis();
    }
  }

  @Override
  public boolean doBalancePurchaseOrNot() {
    // Both values are in hundredths; e.g. balance 500 against money 600 gives false.
    return userBalance >= cur_order.money;
  }

  @Override
  public String getBalance() {
    // null when the balance is zero or below; otherwise the amount from the last successful query,
    // such as "25".
    return userBalance > 0 ? accountMoney.toPlainString() : null;
  }

  @Override
  public void doBalancePurchase(String password) {
    // An empty password only shows a toast and sends no request.
    if (TextUtils.isEmpty(password)) {
      setToast("请输入账户登陆密码");
      return;
    }
    doPay(username, password, wdj_auth);
  }

  @Override
  public void onResultOfCardPay(int resultCode, String note) {
    finish_pay = true;
    conf.put(activity, cur_order.order_no + cache_status, "done");
    conf.put(activity, "note", note);

    // TIMEOUT means the card charge is still pending, as in the ShenzhouActivity result path.
    if (note.contains("TIMEOUT"))
      finishPayLayout(note, "cardpay_pending");
    else
      finishPayLayout(note, "cardpay");
  }

  /**
   * Also rejects the text "null", which the string concatenation in this class produces from a
   * null value.
   */
  public static boolean isValidAlipayAccount(String email) {
    return !TextUtils.isEmpty(email) && !email.equals("null");
  }
}
