// Stand-in for Google Play services' LocationRequest; only the interval is used.
package com.google.android.gms.location;

public class LocationRequest {

  public static final int PRIORITY_HIGH_ACCURACY = 100;

  private long interval;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setInterval(long interval) {
    this.interval = interval;
    return this;
  }

  public LocationRequest setFastestInterval(long fastest) {
    return this;
  }

  public LocationRequest setSmallestDisplacement(float meters) {
    return this;
  }

  /**
   * Priority is dropped, so every request in this stub acts alike.
   */
  public LocationRequest setPriority(int priority) {
    return this;
  }

  public long getInterval() {
    return interval;
  }
}
