// Stand-in for Google Maps' GoogleMapOptions.
package com.google.android.gms.maps;

public class GoogleMapOptions {

  public GoogleMapOptions liteMode(boolean lite) {
    return this;
  }
}
