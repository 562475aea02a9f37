package com.brarofen.paydef;

/**
 * Result of a payment, with the paying user and the order (its message tells why it failed).
 */
public interface PayCallBack {
    public abstract void onSuccess(User user, WandouOrder order);
    /**
     * The order's message says why the payment failed. The user is passed on both paths.
     */
    public abstract void onError(User user, WandouOrder order);
}
