/*
 * Relay for location results. A successful fix becomes a JSON object with longitude, latitude,
 * altitude and accuracy, and an error is sent as its toJson text.
 */
package com.ralnevan.android.unity3d;

import android.location.Location;
import android.util.Log;

import com.ralnevan.android.social.cn.LBS;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relays a location result to the Unity object "RalnevanCallback" as a JSON string.
 */
class UnityProxy$1$1 implements LBS.OnGetLocationComplete
{
  final UnityProxy$1 owner;

  UnityProxy$1$1(UnityProxy$1 owner)
  {
    this.owner = owner;
  }

  public void onSuccess(Location location)
    
  {
    try
    {
      JSONObject result = new JSONObject();
      result.put("longitude", location.getLongitude());
      result.put("latitude", location.getLatitude());
      result.put("altitude", location.getAltitude());
      result.put("accuracy", location.getAccuracy());
      // UnitySendMessage calls the OnGetLocationCompleteSuccess method on the RalnevanCallback
      // object, passing the JSON text as its one string argument.
      UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetLocationCompleteSuccess", result.toString());
    }
    catch (JSONException jsone)
    {
      // On a serialization failure this method sends Unity no message at all, neither success nor
      // error.
      Log.e("RalnevanUnitySocialMethod", "json serialize error:", jsone);
    }
  }
  
  public void onError(com.ralnevan.android.Error error)
    
  {
    UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetLocationCompleteError", error.toJson().toString());
  }
}
