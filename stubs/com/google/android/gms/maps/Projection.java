// Stand-in for Google Maps' Projection: fromScreenLocation works by Web Mercator from the camera's
// target and zoom and the view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {

  static final double TILE = 256;

  private final CameraPosition camera;
  private final int width;
  private final int height;

  Projection(CameraPosition camera, int width, int height) {
    this.camera = camera;
    this.width = width;
    this.height = height;
  }

  static double toX(double lon) {
    return (lon + 180) / 360;
  }

  static double toY(double lat) {
    double r = Math.toRadians(lat);
    return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
  }

  static double toLon(double x) {
    return x * 360 - 180;
  }

  static double toLat(double y) {
    return Math.toDegrees(Math.atan(Math.sinh(Math.PI - 2 * Math.PI * y)));
  }

  static double world(float zoom) {
    return TILE * Math.pow(2, zoom);
  }

  /**
   * No bearing or tilt is applied here, unlike Google Maps.
   */
  public LatLng fromScreenLocation(Point point) {
    double world = world(camera.zoom);
    double x = toX(camera.target.longitude) + (point.x - width / 2.0) / world;
    double y = toY(camera.target.latitude) + (point.y - height / 2.0) / world;
    return new LatLng(toLat(y), toLon(x));
  }
}
