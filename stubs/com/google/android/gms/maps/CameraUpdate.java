// Stand-in for Google Maps' CameraUpdate: turns the map's camera into a new one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraUpdate {

  CameraPosition apply(CameraPosition camera, int width, int height);
}
