package com.sydelix.advertise.madhouse;

/**
 * Single callback carrying an int status; no status values are defined here.
 */
public interface SmartmadTrackingCodeListener {
	void onTrackingStatus(int status);
}
