/*
 * Interface through which callers set a toolbar's visibility and location by integer code.
 */
package com.ralnevan.android.notification;

public interface MenuBarController {
	public abstract void setRalnevanToolbarVisibility(int visibility);

	public abstract void setRalnevanToolbarLocation(int location);
}
