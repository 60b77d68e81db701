// Stand-in for Google Play services' LocationRequest: a = create, o = setInterval,
// n = setFastestInterval, q = setSmallestDisplacement, p = setPriority.
package com.google.android.gms.location;

public class LocationRequest {

  private long interval;

  public static LocationRequest a() {
    return new LocationRequest();
  }

  public LocationRequest o(long interval) {
    this.interval = interval;
    return this;
  }

  public LocationRequest n(long fastest) {
    return this;
  }

  public LocationRequest q(float meters) {
    return this;
  }

  public LocationRequest p(int priority) {
    return this;
  }

  public long getInterval() {
    return interval;
  }
}
