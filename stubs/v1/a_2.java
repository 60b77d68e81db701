// Stand-in for Google Maps' CameraUpdate: turns the map's camera into a new one.
package v1;

import com.google.android.gms.maps.model.CameraPosition;

public interface a_2 {

  CameraPosition apply(CameraPosition camera, int width, int height);
}
