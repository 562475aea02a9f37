/*
 * Callback contract for one request: a raw response string, an I/O failure, or a WeiboException.
 */
package com.ralnevan.android.Sina;

import java.io.IOException;

public interface RequestListener {

    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
