// Stand-in for Google Maps' GoogleMapOptions: h = liteMode.
package com.google.android.gms.maps;

public class GoogleMapOptions {

  public GoogleMapOptions h(boolean lite) {
    return this;
  }
}
