/*
 * Shows the outcome of a payment: a success or warning icon and title chosen by mWasSuccessful,
 * plus the content text. showPaymentResult is the entry point. It creates the fragment and stores
 * the result and the UI handler on it. It then replaces whatever is in payment_main_container with
 * the fragment and adds that change to the back stack. The back-to-game button sends message 0 to
 * the handler, and the feedback link opens the help activity.
 */
package com.brarofen.paysdk.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarofen.paysdkimpl.HelpActivity;
import com.brarofen.util.RR;

/**
 * 支付结果展示界面
 */
public class PaymentResultFragment extends Fragment implements View.OnClickListener {

  private static final String FRAGMENT_TAG = "payment_result_fragment";
  private View mRootView;
  /**
   * Set by setResult before the view is built. The default false selects the warning icon and
   * title.
   */
  private boolean mWasSuccessful;
  private String mContent;
  private Handler mUiHandler;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setRetainInstance(true);
    mRootView = inflater.inflate(RR.layout("wdj_payment_result_fragment_layout"), null);
    // Must run after inflation because it writes into child views of mRootView.
    setUpPaymentResult();
    
    mRootView.findViewById(RR.id("payment_result_feedback_link_text")).setOnClickListener(this);
    mRootView.findViewById(RR.id("payment_result_back_to_game_button")).setOnClickListener(this);
    
    return mRootView;
  }

  private void setUpPaymentResult() {
    int iconId = 0, titleId = 0;
    if (mWasSuccessful) {
      iconId = RR.drawable("wdj_payment_success_icon");
      titleId = RR.string("payment_succeed_text");
    } else {
      iconId = RR.drawable("wdj_payment_warning_icon");
      titleId = RR.string("purchase_not_to_account");
    }
    ((ImageView) mRootView.findViewById(RR.id("payment_result_icon"))).setImageResource(iconId);
    ((TextView) mRootView.findViewById(RR.id("payment_result_title"))).setText(titleId);
    ((TextView) mRootView.findViewById(RR.id("payment_result_information"))).setText(mContent);
  }

  public static void showPaymentResult(FragmentManager fragmentManager,
      Handler handler, boolean wasSuccessful, String content) {
    PaymentResultFragment fragment = new PaymentResultFragment();
    fragment.setResult(wasSuccessful, content);
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(RR.id("payment_main_container"), fragment);
    // Adding to the back stack lets Back restore the screen that was replaced.
    fragmentTransaction.addToBackStack(null);
    // Stored before the commit, so the handler is already in place when the view is created.
    fragment.setUiHandler(handler);
    // Commits even after the activity state is saved, so the result still appears. The change can
    // be lost if the activity is later restored from that state.
    fragmentTransaction.commitAllowingStateLoss();
  }

  private void setResult(boolean wasSuccessful, String content) {
    mWasSuccessful = wasSuccessful;
    mContent = content;
  }

  private void setUiHandler(Handler handler) {
    mUiHandler = handler;
  }

  @Override
  public void onClick(View v) {
    int viewId = v.getId();
    // The back-to-game button only sends empty message 0; the owner of the handler decides what
    // happens next.
    if (RR.id("payment_result_feedback_link_text") == viewId)
      com.brarofen.paysdkimpl.HelpActivity.callFeedbackActivity(getActivity());
    else if (RR.id("payment_result_back_to_game_button") == viewId)
      mUiHandler.sendEmptyMessage(0);
  }
}
