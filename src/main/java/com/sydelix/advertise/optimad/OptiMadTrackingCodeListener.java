/*
 * Callback that receives a tracking status as an int.
 */
package com.sydelix.advertise.optimad;

public interface OptiMadTrackingCodeListener {
	void onTrackingStatus(int status);
}
