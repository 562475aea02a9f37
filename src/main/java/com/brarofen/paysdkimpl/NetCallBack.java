/*
 * Callback for an asynchronous request: the success body or the failure exception.
 */
package com.brarofen.paysdkimpl;

public abstract interface NetCallBack {
    public abstract void onSuccess(String content);

    public abstract void onError(Exception e);
}
