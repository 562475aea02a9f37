/*
 * Collects a recharge card's number, password and face value and passes them, with the order
 * amount, to a ShenzhouActivity.RechargePaymentWrapper. The wrapper must be set through
 * setRechargePaymentWrapper before any click. The order is read from the AppConf store when the
 * view is created. The back button cancels through the wrapper. The purchase button proceeds only
 * when the agreement box is checked.
 */
package com.brarofen.paysdk.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.brarofen.paydef.WandouOrder;
import com.brarofen.paysdk.widget.ToggleButtonGroupTableLayout;
import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.paysdkimpl.ShenzhouActivity;
import com.brarofen.util.AppConf;
import com.brarofen.util.RR;

/**
 * 充值卡支付页面
 */
public class RechargeCardPaymentFragment extends Fragment implements View.OnClickListener {

  private EditText mRechargeCardNoInput, mRechargeCardSecretInput;
  private ToggleButtonGroupTableLayout mRechargeCardSelector;
  private ShenzhouActivity.RechargePaymentWrapper mRechargePaymentWrapper;
  private Context mContext;
  private CheckBox mAgreementCheck;
  private View mRootView;
  public static final String FRAGMENT_TAG = "recharge_card_payment_fragment";
  private AppConf mAppConf;
  private WandouOrder mOrder;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mContext = getActivity();
    // Retaining the instance keeps the wrapper set by the setter when the activity is recreated.
    setRetainInstance(true);
    mAppConf = new AppConf("wdjLogin", 0);
    // The order is read once, when the view is created, and its money field becomes the price sent
    // to pay.
    mOrder = mAppConf.getOrder(mContext);
    mRootView = inflater.inflate(RR.layout("wdj_recharge_card_purchase_fragment_layout"), null);
    mAgreementCheck = (CheckBox) mRootView.findViewById(RR.id("recharge_card_payment_agreement_check"));
    mRechargeCardNoInput = (EditText) mRootView.findViewById(RR.id("recharge_card_no_input"));
    mRechargeCardSecretInput =
        (EditText) mRootView.findViewById(RR.id("recharge_card_password_input"));
    mRechargeCardSelector =
        (ToggleButtonGroupTableLayout) mRootView.findViewById(RR.id("recharge_card_selector"));
    ((Button) mRootView.findViewById(RR.id("recharge_card_back_to_button")))
        .setOnClickListener(this);
    ((Button) mRootView.findViewById(RR.id("recharge_card_purchase_at_once_button")))
        .setOnClickListener(this);
    return mRootView;
  }

  public void setRechargePaymentWrapper(
      ShenzhouActivity.RechargePaymentWrapper paymentWrapper) {
    mRechargePaymentWrapper = paymentWrapper;
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();
    if (RR.id("payment_help") == viewId)
      com.brarofen.paysdkimpl.HelpActivity.callFeedbackActivity(mContext);
    else if (RR.id("recharge_card_back_to_button") == viewId)
      mRechargePaymentWrapper.cancelPayment();
    else {

      // Any click other than help and back counts as a purchase. If the agreement box is not
      // checked, a toast is shown and nothing is sent.
      if (!mAgreementCheck.isChecked()) {
        Toast.makeText(mContext, "请同意并勾选条款协议", Toast.LENGTH_SHORT).show();
        return;
      }
      long purchaseItemPriceInLong = mOrder.money;
      // pay takes the price as an int, so the long amount is narrowed; for example, money 600 is
      // passed as 600.
      int purchaseItemPrice = (int) purchaseItemPriceInLong;

      // The card number and password are sent as raw text, and the third argument is always 1.
      mRechargePaymentWrapper.pay(mRechargeCardNoInput.getText().toString(),
          mRechargeCardSecretInput.getText().toString(), 1, getSelectedRechargeCardValue(),
          purchaseItemPrice);
    }
  }

  /**
   * Maps the checked toggle in the selector to a card face value; for example, recharge_card_fifty
   * gives 50. Any id not listed, including one for no selection, gives 200.
   */
  private int getSelectedRechargeCardValue() {
    int selectedViewId = mRechargeCardSelector.getCheckedRadioButtonId();
    if (RR.id("recharge_card_ten") == selectedViewId)
      return 10;
    else if (RR.id("recharge_card_twenty") == selectedViewId)
      return 20;
    else if (RR.id("recharge_card_thirty") == selectedViewId)
      return 30;
    else if (RR.id("recharge_card_fifty") == selectedViewId)
      return 50;
    else if (RR.id("recharge_card_one_hundred") == selectedViewId)
      return 100;
    else
      return 200;
  }

}
