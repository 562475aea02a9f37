package com.brarofen.paydef;

/**
 * Result of creating an order; the order carries the reason in its message, and is null when no
 * order was given.
 */
public interface OrderCallBack {
    public abstract void onSuccess(WandouOrder order);
    /**
     * Failure reasons arrive in the order's message, so read them there rather than from a
     * separate code.
     */
    public abstract void onError(WandouOrder order);
}
