/*
 * Tracks the device location and sends location-based social requests to native code. getLocation
 * registers network and GPS listeners, guarded by two flags so each is registered once. The first
 * fix from either listener is cached in location and passed to onComplete_, and then all listeners
 * are removed. updateLocation and recallUpdateLBS send the cached fix, and getNearbyFriends and
 * getNearbyUsers send a distance with paging options, each as a JSON request through JNIProxy
 * keyed by an id from CallbackRegistry. updateLocation can only send once a fix has arrived;
 * before that it reports error -1.
 */
package com.ralnevan.android.social.cn;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class LBS {
	private static final String NAMESPACE = "Social.Common.LBS";
	private static final String TAG= "LBS";
	
	/**
	 * True while networkListener is registered with LocationManager. It keeps getLocation from
	 * registering the listener twice and tells gpsListener whether the network provider is still
	 * active.
	 */
	private static boolean networkLBSListened = false;
	private static boolean gpsLBSListened = false;
	/**
	 * Last fix from either provider. It is kept after the listeners are removed and is read by
	 * updateLocation and recallUpdateLBS.
	 */
	private static Location location;
	/**
	 * Receives the location fix or provider errors. Each getLocation call replaces it, so only the
	 * latest caller hears the next fix.
	 */
	private static OnGetLocationComplete onComplete_;
	/**
	 * Callback kept by updateLocation for a later recallUpdateLBS, which clears it after
	 * resending.
	 */
	private static OnUpdateLocationComplete onComplete;
	
	/**
	 * Starts an asynchronous call to get the location information.
	 *
	 * @param onComplete The callback to be invoked when the get location request finishes.
	 */
	public static void getLocation(OnGetLocationComplete onComplete) {
		if (onComplete != null) {
			if (onComplete_ != null) {
				// The lock is taken on the previously stored callback object, so the swap waits
				// for listener code that is synchronized on that same object.
				synchronized (onComplete_) {
					onComplete_ = onComplete;
				}
			} else {
				onComplete_ = onComplete;
			}
			LocationManager mLocationManager = (LocationManager)ActivityStorage.getInstance().getCurrent().getSystemService(Context.LOCATION_SERVICE);
			// With both providers off, error -2 is reported. The two checks below then register
			// nothing, so no fix will follow.
			if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				synchronized (onComplete_) {
					com.ralnevan.android.Error error = new com.ralnevan.android.Error();
					error.setCode(-2);
					error.setDescription("LBS is not available");
					onComplete_.onError(error);
				}
			}

			if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !networkLBSListened) {
				// Zero time and zero distance ask for updates as often as the provider gives them;
				// the first fix removes the listener anyway.
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, networkListener);
				networkLBSListened = true;
			}
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !gpsLBSListened) {
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, gpsListener);
				gpsLBSListened = true;
			}
		}
	}
	
	/**
	 * Starts an asynchronous call to update the location information.
	 *
	 * @param onComplete The callback to be invoked when the update location request finishes.
	 */
	public static void updateLocation(OnUpdateLocationComplete onComplete) {
		if (onComplete != null) {
			if (onComplete_ != null) {
				synchronized (onComplete_) {
					LBS.onComplete = onComplete;
				}
			} else {
				LBS.onComplete = onComplete;
			}
			// Example: calling this before any fix arrives sends error -1 to the given callback
			// and sends nothing to native code.
			if (location == null) {
				MLog.d(TAG, "Location has not been retrieved yet.");
				com.ralnevan.android.Error error = new com.ralnevan.android.Error();
				error.setCode(-1);
				error.setDescription("Location has not been retrieved yet.");
				LBS.onComplete.onError(error);
			} else {
				// The callback is pushed to CallbackRegistry, and the key it returns is sent as
				// request_id along with the namespace and method.
				int cbKey = CallbackRegistry.getInstance().push(onComplete);
				LBS.onComplete = onComplete;
				try {
					JSONObject json = new JSONObject();
					JSONObject entryJson = new JSONObject();
					entryJson.put("longitude", location.getLongitude());
					entryJson.put("latitude", location.getLatitude());
					// Altitude and accuracy are optional. A fix without altitude yields entries
					// holding only longitude, latitude and, if present, accuracy.
					if (location.hasAltitude()) {
						entryJson.put("altitude", location.getAltitude());
					}
					if (location.hasAccuracy()) {
						entryJson.put("accuracy", location.getAccuracy());
					}
					json.put("request_id", Integer.toString(cbKey));
					json.put("namespace", NAMESPACE);
					// The method field is the enum ordinal, so its value follows the declaration
					// order of JNIProxy.SocialAPIs.
					json.put("method", JNIProxy.SocialAPIs.UPDATE_LBS.ordinal());
					json.put("entries", entryJson);
					
					MLog.v(TAG, "sending social api request:" + json.toString());
					JNIProxy.sendSocialAPIRequest(json.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
				}
			}
		}
	}
	
	/**
	 * Returns a list of friends who are nearby according to specified distance and friendship relation.<br>
	 *
	 * @param distance The current distance to locate.
	 * @param options The friendship relation with pagingOption.
	 * @param onComplete The callback to be invoked when the get nearby friends request finishes.
	 */
	public static void getNearbyFriends(double distance, PagingOption options, OnGetNearbyUsersComplete onComplete) {
		// A null options argument is replaced by a default PagingOption before it is serialised
		// into the request.
		int cbKey = CallbackRegistry.getInstance().push(onComplete);
		if (options == null) {
			options = new PagingOption();
		}
		try {
			JSONObject json = new JSONObject();

			json.put("request_id", Integer.toString(cbKey));
			json.put("namespace", NAMESPACE);
			json.put("method", JNIProxy.SocialAPIs.GET_NEARBY_FRIENDS.ordinal());
			json.put("distance", distance);
			json.put("options", options.toJsonObject());
			
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}
	
	/**
	 * Returns a list of users who are nearby according to specified distance.<br>
	 *
	 * @param distance The current distance to locate.
	 * @param options The friendship relation with pagingOption.
	 * @param onComplete The callback to be invoked when the get nearby users request finishes.
	 */
	public static void getNearbyUsers(double distance, PagingOption options, OnGetNearbyUsersComplete onComplete) {
		// Same request shape as getNearbyFriends, differing only in the method value
		// GET_NEARBY_USERS.
		int cbKey = CallbackRegistry.getInstance().push(onComplete);
		if (options == null) {
			options = new PagingOption();
		}
		try {
			JSONObject json = new JSONObject();

			json.put("request_id", Integer.toString(cbKey));
			json.put("namespace", NAMESPACE);
			json.put("method", JNIProxy.SocialAPIs.GET_NEARBY_USERS.ordinal());
			json.put("distance", distance);
			json.put("options", options.toJsonObject());
			
			MLog.v(TAG, "sending social api request:" + json.toString());
			JNIProxy.sendSocialAPIRequest(json.toString());
		} catch (Exception e) {
			Log.e(TAG, "json serialize error:", e);
		}
	}
	
	/**
	 * Resends the cached fix with the callback saved by updateLocation, then clears that callback.
	 * Example: two calls in a row after one updateLocation send one request, and the second call
	 * finds onComplete null and only logs a warning. With no fix but a saved callback, error -3
	 * goes to that callback and the callback is kept.
	 */
	public static void recallUpdateLBS() {
		if ((location != null) && (onComplete != null)) {
			int cbKey = CallbackRegistry.getInstance().push(onComplete);
			try {
				JSONObject json = new JSONObject();
				JSONObject entryJson = new JSONObject();
				entryJson.put("longitude", location.getLongitude());
				entryJson.put("latitude", location.getLatitude());
				if (location.hasAltitude()) {
					entryJson.put("altitude", location.getAltitude());
				}
				if (location.hasAccuracy()) {
					entryJson.put("accuracy", location.getAccuracy());
				}
				json.put("request_id", Integer.toString(cbKey));
				json.put("namespace", NAMESPACE);
				json.put("method", JNIProxy.SocialAPIs.UPDATE_LBS.ordinal());
				json.put("entries", entryJson);
				
				MLog.v(TAG, "sending social api request:" + json.toString());
				JNIProxy.sendSocialAPIRequest(json.toString());
			} catch (Exception e) {
				Log.e(TAG, "json serialize error:", e);
			}
			onComplete = null;
		} else {
			MLog.w(TAG, "Location or callback has not been set when recalling Update LBS.");
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(-3);
			error.setDescription("Location or callback has not been set when recalling Update LBS.");
			if (onComplete != null) {
				onComplete.onError(error);
			}
		}
	}
	
	/**
	 * Define a listener that responds to location updates from network
	 */
	private static LocationListener networkListener = new LocationListener() {

        // The first network fix is cached and delivered, then both listeners are removed and their
        // flags reset, so the next getLocation registers them again.
        public void onLocationChanged(Location loc) {
            location = loc;
            synchronized (onComplete_) {
            	onComplete_.onSuccess(loc);
            }
            
            LocationManager mLocationManager = (LocationManager)ActivityStorage.getInstance().getCurrent().getSystemService(Context.LOCATION_SERVICE);
            if (gpsLBSListened) {
            	mLocationManager.removeUpdates(gpsListener);
            	gpsLBSListened = false;
            }
            mLocationManager.removeUpdates(networkListener);
            networkLBSListened = false;
            
            MLog.d(TAG, "latitude:" + loc.getLatitude() + ", longitude:" + loc.getLongitude() + ", altitude:" + loc.getAltitude() + ", accuracy:" + loc.getAccuracy());
        }
        
        public void onProviderDisabled(String provider) {
        	 MLog.d(TAG, "Provider " + provider + " Disabled");
        	 LocationManager mLocationManager = (LocationManager)ActivityStorage.getInstance().getCurrent().getSystemService(Context.LOCATION_SERVICE);
        	 // If GPS is still registered, only the network listener is dropped and GPS is left to
        	 // deliver the fix. Otherwise error -3 goes to the location callback onComplete_.
        	 if (gpsLBSListened) {
        		 mLocationManager.removeUpdates(networkListener);
        		 networkLBSListened = false;
        	 } else {
        		 synchronized (onComplete_) {
	        		 com.ralnevan.android.Error error = new com.ralnevan.android.Error();
	        		 error.setCode(-3);
	        		 error.setDescription("Location Provider GPS disabled and NETWORK just not disabled");
	        		 onComplete_.onError(error);
        		 }
        		 mLocationManager.removeUpdates(networkListener);
        		 networkLBSListened = false;
        	 }
        }
        
        public void onProviderEnabled(String provider) {
        	MLog.d(TAG, "Provider " + provider + " Enabled");
        }
        
        // Status changes are ignored; only fixes and disabled providers change state.
        public void onStatusChanged(String provider, int status, Bundle extras) {
        	
        }
	};

	/**
	 * Define a listener that responds to location updates from GPS
	 */
	private static LocationListener gpsListener = new LocationListener() {

	    // A GPS fix ends the lookup the same way: it caches the fix, delivers it to onComplete_,
	    // removes both listeners and clears both flags.
	    public void onLocationChanged(Location loc) {
	        location = loc;
	        synchronized (onComplete_) {
	        	onComplete_.onSuccess(loc);
	        }
	        
	        LocationManager mLocationManager = (LocationManager)ActivityStorage.getInstance().getCurrent().getSystemService(Context.LOCATION_SERVICE);
			mLocationManager.removeUpdates(networkListener);
			mLocationManager.removeUpdates(gpsListener);
			networkLBSListened = false;
			gpsLBSListened = false;
	        
	        MLog.d(TAG, "latitude:" + loc.getLatitude() + ", longitude:" + loc.getLongitude() + ", altitude:" + loc.getAltitude() + ", accuracy:" + loc.getAccuracy());
	    }
	    
	    public void onProviderDisabled(String provider) {
	    	 MLog.d(TAG, "Provider " + provider + " Disabled");
	    	 LocationManager mLocationManager = (LocationManager)ActivityStorage.getInstance().getCurrent().getSystemService(Context.LOCATION_SERVICE);
	    	 // Mirror of the network case. If the network listener is still registered, only GPS
	    	 // is dropped. Otherwise error -4 goes to onComplete_.
	    	 if (networkLBSListened) {
	    		 mLocationManager.removeUpdates(gpsListener);
	    		 gpsLBSListened = false;
	    	 } else {
	    		 synchronized (onComplete_) {
	    			 com.ralnevan.android.Error error = new com.ralnevan.android.Error();
	    			 error.setCode(-4);
	    			 error.setDescription("Location Provider NETWORK disabled and GPS not available");
	    			 onComplete_.onError(error);
	    		 }
	    		 mLocationManager.removeUpdates(gpsListener);
	    		 gpsLBSListened = false;
	    	 }
	    }
	    
	    public void onProviderEnabled(String provider) {
	    	MLog.d(TAG, "Provider " + provider + " Enabled");
	    }
	    
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    	
	    }
	};
	
	/**
	 * Returns the listeners currently registered, judged by the two flags. For example, with only
	 * GPS pending the list holds just gpsListener, and after a fix the list is empty.
	 */
	public static ArrayList<LocationListener> getLocationListeners() {
		ArrayList<LocationListener> list = new ArrayList<LocationListener>();
		if (networkLBSListened) {
			list.add(networkListener);
		}
		if (gpsLBSListened) {
			list.add(gpsListener);
		}
		return list;
	}
	
	/**
	 * Callback for getLocation. onSuccess gets the first fix from either provider, and onError
	 * gets code -2, -3 or -4.
	 */
	public interface OnGetLocationComplete {
		void onSuccess(Location location);
		void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Callback passed to updateLocation and kept for recallUpdateLBS. onSuccess receives a list of
	 * id strings.
	 */
	public interface OnUpdateLocationComplete {
		void onSuccess(ArrayList<String> ids);
		void onError(com.ralnevan.android.Error error);
	}
	
	/**
	 * Callback for both nearby queries, registered under the request_id sent to native code.
	 */
	public interface OnGetNearbyUsersComplete {
		void onSuccess(ArrayList<LBSUser> list, PagingResult pagingResult);
		void onError(com.ralnevan.android.Error error);
	}
}
