// Stand-in for Google Maps' CameraUpdateFactory: newLatLngBounds fits the bounds, with padding, to
// the view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

  public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
    return new CameraUpdate() {
      @Override
      public CameraPosition apply(CameraPosition camera, int width, int height) {
        double x1 = Projection.toX(bounds.southwest.longitude), x2 = Projection.toX(bounds.northeast.longitude);
        double y1 = Projection.toY(bounds.northeast.latitude), y2 = Projection.toY(bounds.southwest.latitude);
        LatLng center = new LatLng(Projection.toLat((y1 + y2) / 2), Projection.toLon((x1 + x2) / 2));
        double spanX = Math.max(x2 - x1, 1e-9), spanY = Math.max(y2 - y1, 1e-9);
        double fit = Math.min(Math.max(width - 2 * padding, 1) / spanX, Math.max(height - 2 * padding, 1) / spanY);
        // A zero-sized view keeps the old zoom, where Google Maps throws until layout; zoom is
        // capped at 21 and may be fractional.
        float zoom = width == 0 || height == 0 ? camera.zoom : (float) Math.min(21, Math.log(fit / Projection.TILE) / Math.log(2));
        return new CameraPosition(center, zoom);
      }
    };
  }

  public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
    return new CameraUpdate() {
      @Override
      public CameraPosition apply(CameraPosition camera, int width, int height) {
        return new CameraPosition(target, zoom);
      }
    };
  }
}
