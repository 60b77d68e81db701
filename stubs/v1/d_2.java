// Stand-in for Google Maps' MapView: a plain background with a real camera (c_2) that a drag
// pans; getMapAsync hands the map over on the view's message queue.
package v1;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class d_2 extends FrameLayout {

  private final c_2 map = new c_2(this);
  private float lastX;
  private float lastY;

  public d_2(Context context, GoogleMapOptions options) {
    super(context);
    setBackgroundColor(Color.rgb(232, 234, 214));
  }

  public void onCreate(Bundle state) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onDestroy() {
  }

  public void getMapAsync(final f_2 callback) {
    post(new Runnable() {
      @Override
      public void run() {
        callback.onMapReady(map);
      }
    });
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastX = event.getX();
        lastY = event.getY();
        return true;
      case MotionEvent.ACTION_MOVE:
        CameraPosition camera = map.a();
        double world = h_2.world(camera.b);
        double x = h_2.toX(camera.a.b) - (event.getX() - lastX) / world;
        double y = h_2.toY(camera.a.a) - (event.getY() - lastY) / world;
        lastX = event.getX();
        lastY = event.getY();
        map.move(new CameraPosition(new LatLng(h_2.toLat(y), h_2.toLon(x)), camera.b), 1);
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }
}
