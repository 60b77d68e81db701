// Stand-in for Google Maps' LatLngBounds: a = southwest, b = northeast.
package com.google.android.gms.maps.model;

public class LatLngBounds {

  public final LatLng a;
  public final LatLng b;

  public LatLngBounds(LatLng southwest, LatLng northeast) {
    a = southwest;
    b = northeast;
  }
}
