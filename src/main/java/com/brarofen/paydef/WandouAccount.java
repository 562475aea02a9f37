/*
 * Declares account operations: two login variants, logout, reading the current user, and
 * registering a game role for a user.
 */
package com.brarofen.paydef;

import android.app.Activity;
import android.content.Context;

public interface WandouAccount {
    public abstract void doLogin(Activity activity, LoginCallBack lcb);
    public abstract void doLogout(Context context, LoginCallBack lcb);
    public abstract User getUser();
    public abstract void createRole(Context context, User user, String role_id, String role_name);
	public abstract void doLogin(Activity activity, boolean pendingIntent, LoginCallBack lcb);
}
