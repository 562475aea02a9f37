package com.brarofen.paydef;

/**
 * Result of a login or logout: onSuccess with the user and the way it ended (the login screen's
 * message code), or onError with a code and the reason (e.g. "USER_CANCEL_LOGIN").
 */
public interface LoginCallBack {
    public abstract void onSuccess(User user, int code);
    /**
     * code is the error code and info is the reason text for the game to show or check.
     */
    public abstract void onError(int code, String info);
}
