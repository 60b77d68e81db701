// Stand-in for Google Play services' FusedLocationProviderClient. The device position comes from
// Android's LocationManager; getLastLocation answers the newest last-known fix of all providers.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads Android's LocationManager instead of Play services, and every call returns a Task already
 * marked successful.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

  private final LocationManager manager;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public Task<Location> getLastLocation() {
    Location newest = null;
    for (String provider : manager.getAllProviders()) {
      Location next = manager.getLastKnownLocation(provider);
      if (next != null && (newest == null || next.getTime() > newest.getTime())) {
        newest = next;
      }
    }
    return new Task<>(newest, true);
  }

  public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
    LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        callback.onLocationResult(new LocationResult(location));
      }
    };
    listeners.put(callback, listener);
    for (String provider : manager.getAllProviders()) {
      // Each provider reports on its own, so callbacks are not fused into one stream.
      manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
          looper != null ? looper : Looper.getMainLooper());
    }
    return new Task<>(null, true);
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      manager.removeUpdates(listener);
    }
    return new Task<>(null, true);
  }
}
