// Stand-in for Google Play services' LocationResult.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Holds one fix, where Google's holds a list.
 */
public class LocationResult {

  private final Location location;

  public LocationResult(Location location) {
    this.location = location;
  }

  public Location getLastLocation() {
    return location;
  }
}
