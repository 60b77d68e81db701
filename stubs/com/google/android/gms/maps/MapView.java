// Stand-in for Google Maps' MapView: a plain background with a real camera (GoogleMap) that a drag
// pans; getMapAsync hands the map over on the view's message queue.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {

  private final GoogleMap map = new GoogleMap(this);
  private float lastX;
  private float lastY;

  public MapView(Context context, GoogleMapOptions options) {
    super(context);
    setBackgroundColor(Color.rgb(232, 234, 214));
  }

  /**
   * Empty here; the real MapView needs each lifecycle call forwarded.
   */
  public void onCreate(Bundle state) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onDestroy() {
  }

  public void getMapAsync(final OnMapReadyCallback callback) {
    post(new Runnable() {
      @Override
      public void run() {
        callback.onMapReady(map);
      }
    });
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only drags pan; Google Maps also zooms by pinch and double tap.
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = event.getX();
        lastY = event.getY();
        return true;
      case MotionEvent.ACTION_MOVE:
        CameraPosition camera = map.getCameraPosition();
        double world = Projection.world(camera.zoom);
        double x = Projection.toX(camera.target.longitude) - (event.getX() - lastX) / world;
        double y = Projection.toY(camera.target.latitude) - (event.getY() - lastY) / world;
        lastX = event.getX();
        lastY = event.getY();
        map.move(new CameraPosition(new LatLng(Projection.toLat(y), Projection.toLon(x)), camera.zoom), 1);
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }
}
