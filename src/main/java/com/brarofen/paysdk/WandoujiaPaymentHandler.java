package com.brarofen.paysdk;

/**
 * 统一处理类。
 */
public interface WandoujiaPaymentHandler {

  /**
   * 当用户点击了某一支付方式时调用这个方法。
   * @param payment 对应支付方式
   */
  void onPaymentItemClicked(WandoujiaPayment payment);

  /**
   * 是否进行余额支付
   */
  boolean doBalancePurchaseOrNot();

  /**
   * 获取余额的信息
   */
  String getBalance();

  /**
   * 进行余额支付
   */
  void doBalancePurchase(String balancePay);
  /**
   * 游戏卡支付回调
   */
  void onResultOfCardPay(int code,String msg);

}
