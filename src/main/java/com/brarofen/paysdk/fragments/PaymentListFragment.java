/*
 * Builds the payment-choice screen and forwards the user's choice to a WandoujiaPaymentHandler.
 * refreshMainUI does nothing until setPaymentHandler has been called, so the handler must be set
 * before onCreateView for the screen to be filled. When the handler asks for a balance purchase,
 * the balance stub is shown with a password field and a pay button. Otherwise the scrollable list
 * shows every enabled payment item. If a valid saved Alipay account exists, the Alipay item shows
 * it masked, and the other items stay collapsed behind a show-more button until the user expands
 * them. All clicks go through the single onClick, which maps view ids to handler calls.
 */
package com.brarofen.paysdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.WandoujiaPayment;
import com.brarofen.paysdk.WandoujiaPaymentHandler;
import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.PayActivity;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;
import com.brarofen.util.SLog;

import java.util.ArrayList;
import java.util.List;

public class PaymentListFragment extends Fragment implements View.OnClickListener {

  /**
   * Views of the enabled non-Alipay items. The collapse and expand steps hide or show them as one
   * group.
   */
  private List<View> mOtherPaymentItemViews = new ArrayList<View>();
  private WandoujiaPaymentHandler mPaymentHandler;
  /**
   * Assigned only when the Alipay payment is enabled. showPreferredPaymentOrNot writes the masked
   * account into its description.
   */
  private View mAlipayItemView;
  private View mRootView;
  private Context mContext;
  private EditText mPasswordInput;
  public static final String FRAGMENT_TAG = "wandoujia_payment_list_fragment";
  /**
   * Set once the user expands the list and never cleared, so later refreshes do not collapse the
   * other items again.
   */
  private boolean hadBeenExpandedAlready;
  private WandouOrder mOrder;
  private AppConf mAppConf;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mContext = getActivity();
    // Keeps this fragment object when the activity is recreated, and with it the handler from
    // setPaymentHandler and the expanded flag.
    setRetainInstance(true);
    // Opens the same store name and mode as RechargeCardPaymentFragment. The saved Alipay account
    // is read from it.
    mAppConf = new AppConf("wdjLogin", 0);
    mRootView = inflater.inflate(RR.getLayoutId("payment_list_layout"), null);
    refreshMainUI();
    return mRootView;
  }

  public void refreshMainUI() {
    if (mPaymentHandler == null)
      return;
    // The handler decides the mode. A balance purchase hides the payment list completely.
    if (mPaymentHandler.doBalancePurchaseOrNot()){
      showBalancePurchaseView();
    }
    else{
      inflatePaymentsList();
    }
  }

  private void showBalancePurchaseView() {
    // findViewById finds the stub only before it is first inflated, because inflating replaces the
    // stub in the tree. The null check lets a second refresh reuse the views that are already
    // inflated.
    ViewStub balancePaymentStubView = (ViewStub) mRootView.findViewById(RR.id("stub_balance_payment"));
    if (null != balancePaymentStubView) {
      balancePaymentStubView.setVisibility(View.VISIBLE);
    }
    //隐藏其它支付方式容器
    mRootView.findViewById(RR.id("payment_scroll_list")).setVisibility(View.GONE);
    //初始化余额信息
    ((TextView)mRootView.findViewById(RR.id("account_balance_view"))).setText(
        mContext.getString(RR.string("balance_value_view_text"), mPaymentHandler.getBalance()));
    //初始化密码区域
    mPasswordInput = (EditText)mRootView.findViewById(RR.id("balance_payment_password_input"));
    CheckBox showPasswordCheck = (CheckBox)mRootView.findViewById(RR.id("show_passowrd_check"));
    //设置密码明文显示
    showPasswordCheck.setOnCheckedChangeListener(mShowPasswordCheckListener);
    // Applies the current check state once, so the input matches the box before the user touches
    // it.
    mShowPasswordCheckListener.onCheckedChanged(showPasswordCheck, showPasswordCheck.isChecked());
    mRootView.findViewById(RR.id("balance_payment_button")).setOnClickListener(this);
  }


  /**
   * Checked shows the password as plain text; unchecked masks it. mPasswordInput must be assigned
   * before this runs.
   */
  private CompoundButton.OnCheckedChangeListener mShowPasswordCheckListener = new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      mPasswordInput.setTransformationMethod(
          isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod
              .getInstance());
    }
  };
  
  private void initPaymentItemView(int viewId, WandoujiaPayment payment,
      View.OnClickListener listener) {
    View itemView = (View) mRootView.findViewById(viewId);
    // Disabled payments are hidden and not tracked, so they are skipped by collapse and expand and
    // get no click listener.
    if (!payment.isEnable()) {
      itemView.setVisibility(View.GONE);
      return;
    }
    // The Alipay item is kept apart because it stays visible while the other items are collapsed.
    if (payment == WandoujiaPayment.Alipay) {
      mAlipayItemView = itemView;
    } else
      mOtherPaymentItemViews.add(itemView);
    ((ImageView) itemView.findViewById(RR.id("payment_icon"))).setImageResource(payment.iconId());
    ((TextView) itemView.findViewById(RR.id("payment_title"))).setText(payment.titleId());
    ((TextView) itemView.findViewById(RR.id("payment_description"))).setText(payment
        .descriptionId());
    // A null listener leaves the item without a click handler. Every call shown here passes this,
    // so clicks reach onClick.
    if (null != listener)
      itemView.setOnClickListener(listener);
    itemView.setVisibility(View.VISIBLE);
  }

  private void inflatePaymentsList() {
    mRootView.findViewById(RR.id("payment_scroll_list")).setVisibility(View.VISIBLE);
    String balance = mPaymentHandler.getBalance();
    TextView balanceNotEnoughView = ((TextView) mRootView
        .findViewById(RR.id("balance_not_enough_prompt")));
    // An empty or null balance hides the prompt. Otherwise the same balance string fills both
    // format arguments.
    if (!TextUtils.isEmpty(balance)) {
      balanceNotEnoughView.setText(mContext.getString(RR.string("balance_not_enough_prompt"),
          balance, balance));
      balanceNotEnoughView.setVisibility(View.VISIBLE);
    } else
      balanceNotEnoughView.setVisibility(View.GONE);

    // Cleared before re-registering the items, so repeated refreshes do not add the same views
    // twice.
    mOtherPaymentItemViews.clear();
    WandoujiaPayment.getEnablePaymentList();
    initPaymentItemView(RR.id("alipay_in_wandoujia_payment"), WandoujiaPayment.Alipay, this);
    initPaymentItemView(RR.id("union_pay_in_wandoujia_payment"), WandoujiaPayment.Union_Pay, this);
    initPaymentItemView(RR.id("credit_card_in_wandoujia_payment"), WandoujiaPayment.Credit_Card, this);
    initPaymentItemView(RR.id("recharge_card_in_wandoujia_payment"), WandoujiaPayment.Recharge_Card, this);
    initPaymentItemView(RR.id("game_card_in_wandoujia_payment"), WandoujiaPayment.Game_Card, this);
    //显示最近使用的支付方式
    showPreferredPaymentOrNot();
  }

  private void showPreferredPaymentOrNot() {
    String alipayAccount = mAppConf.get(mContext, "account_alipay");
    com.brarofen.util.SLog.w("alipay", "" + alipayAccount);

    // Without a valid saved account the method returns early, so nothing is collapsed and all
    // enabled items stay visible.
    if (PayActivity.isValidAlipayAccount(alipayAccount))
      alipayAccount = PayActivity.hideAlipayAccount(alipayAccount);
    else
      return;
    //仅对默认支付方式做了隐藏处理
    ((TextView) mAlipayItemView.findViewById(RR.getItemId("payment_description"))).setText("正在使用："
        + alipayAccount);
    // Collapses the other items only while the list has never been expanded. After an expansion,
    // refreshes leave every item visible.
    if (!hadBeenExpandedAlready) {
      Button showMorePaymentListButton =
          (Button) mRootView.findViewById(RR.id("show_the_other_payment_view"));
      showMorePaymentListButton.setOnClickListener(this);;//显示更多支付方式
      initWithOtherPaymentItemsInVisible(showMorePaymentListButton);
    }
  }

private void initWithOtherPaymentItemsInVisible(View btnShowOhterPaymentListView) {
  btnShowOhterPaymentListView.setVisibility(View.VISIBLE);
  for (View view : mOtherPaymentItemViews)
    view.setVisibility(View.GONE);
}

  /**
   * Hides the show-more button, shows every tracked non-Alipay item and records the expansion.
   */
  private void showMorePaymentList(View button) {
    button.setVisibility(View.GONE);
    for (View view : mOtherPaymentItemViews)
      view.setVisibility(View.VISIBLE);
    hadBeenExpandedAlready = true;
  }

  public void setPaymentHandler(WandoujiaPaymentHandler handler) {
    mPaymentHandler = handler;
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();
    // Ids are tested in order, and an id matching none of the earlier checks is treated as the
    // Game_Card item. The balance button passes the password text exactly as typed.
    if (RR.getItemId("show_the_other_payment_view") == viewId)
      showMorePaymentList(v);
    else if (RR.getItemId("payment_help") == viewId)
      HelpActivity.callFeedbackActivity(mContext);
    else if (RR.getItemId("balance_payment_button") == viewId)
      mPaymentHandler.doBalancePurchase(mPasswordInput.getText().toString());
    else if (RR.getItemId("alipay_in_wandoujia_payment") == viewId)
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Alipay);
    else if (RR.getItemId("union_pay_in_wandoujia_payment") == viewId)
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Union_Pay);
    else if (RR.getItemId("credit_card_in_wandoujia_payment") == viewId)
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Credit_Card);
    else if (RR.getItemId("recharge_card_in_wandoujia_payment") == viewId)
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Recharge_Card);
    else
      mPaymentHandler.onPaymentItemClicked(WandoujiaPayment.Game_Card);
  }
}
