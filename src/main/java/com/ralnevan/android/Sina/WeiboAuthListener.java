/*
 * Callback contract for authorization: result values in a Bundle, a dialog error, a cancel, or a
 * WeiboException.
 */
package com.ralnevan.android.Sina;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
