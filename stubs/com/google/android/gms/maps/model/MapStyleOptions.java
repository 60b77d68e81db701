// Stand-in for Google Maps' MapStyleOptions (the style JSON); the plain map draws no style.
package com.google.android.gms.maps.model;

public class MapStyleOptions {

  final String json;

  public MapStyleOptions(String json) {
    this.json = json;
  }
}
