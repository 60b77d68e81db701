// Stand-in for Google Play services' FusedLocationProviderClient. The device position comes from
// Android's LocationManager: d = getLastLocation (the newest last-known fix of all providers),
// c = requestLocationUpdates, a = removeLocationUpdates.
package u1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.HashMap;
import java.util.Map;

import c2.e_2;

@SuppressLint("MissingPermission")
public class b_2 {

  private final LocationManager manager;
  private final Map<u1.e_2, LocationListener> listeners = new HashMap<>();

  b_2(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public e_2 d() {
    Location newest = null;
    for (String provider : manager.getAllProviders()) {
      Location next = manager.getLastKnownLocation(provider);
      if (next != null && (newest == null || next.getTime() > newest.getTime())) {
        newest = next;
      }
    }
    return new e_2(newest, true);
  }

  public e_2 c(LocationRequest request, final u1.e_2 callback, Looper looper) {
    LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        callback.onLocationResult(new LocationResult(location));
      }
    };
    listeners.put(callback, listener);
    for (String provider : manager.getAllProviders()) {
      manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
          looper != null ? looper : Looper.getMainLooper());
    }
    return new e_2(null, true);
  }

  public e_2 a(u1.e_2 callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      manager.removeUpdates(listener);
    }
    return new e_2(null, true);
  }
}
