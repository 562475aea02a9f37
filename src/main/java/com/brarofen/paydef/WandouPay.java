package com.brarofen.paydef;

import android.app.Activity;

/**
 * The pay API: createOrder registers an order with the pay server, pay opens the cashier for it.
 */
public interface WandouPay {
    /**
     * The outcome comes back through call, and any failure reason is in the order's message.
     */
    public abstract void createOrder(Activity activity, WandouOrder order, OrderCallBack call);
    public abstract void pay(Activity activity, WandouOrder order, PayCallBack call);
}
