// Stand-in for Google Maps' CameraUpdateFactory: a = newLatLngBounds (fit the bounds, with
// padding, to the view's size), b = newLatLngZoom.
package v1;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class b_2 {

  public static a_2 a(final LatLngBounds bounds, final int padding) {
    return new a_2() {
      @Override
      public CameraPosition apply(CameraPosition camera, int width, int height) {
        double x1 = h_2.toX(bounds.a.b), x2 = h_2.toX(bounds.b.b);
        double y1 = h_2.toY(bounds.b.a), y2 = h_2.toY(bounds.a.a);
        LatLng center = new LatLng(h_2.toLat((y1 + y2) / 2), h_2.toLon((x1 + x2) / 2));
        double spanX = Math.max(x2 - x1, 1e-9), spanY = Math.max(y2 - y1, 1e-9);
        double fit = Math.min(Math.max(width - 2 * padding, 1) / spanX, Math.max(height - 2 * padding, 1) / spanY);
        float zoom = width == 0 || height == 0 ? camera.b : (float) Math.min(21, Math.log(fit / h_2.TILE) / Math.log(2));
        return new CameraPosition(center, zoom);
      }
    };
  }

  public static a_2 b(final LatLng target, final float zoom) {
    return new a_2() {
      @Override
      public CameraPosition apply(CameraPosition camera, int width, int height) {
        return new CameraPosition(target, zoom);
      }
    };
  }
}
