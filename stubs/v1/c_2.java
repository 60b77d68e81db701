// Stand-in for Google Maps' GoogleMap, with a real camera and no tiles: a = getCameraPosition,
// b = getProjection, c = moveCamera, d = setMapStyle, e = setMyLocationEnabled, f..i set the
// camera idle, move-canceled, move and move-started listeners, each fired on every move.
package v1;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class c_2 {

  public interface a_2 {

    void onCameraIdle();
  }

  public interface b_2 {

    void onCameraMoveCanceled();
  }

  public interface c_3 {

    void onCameraMove();
  }

  public interface d_2 {

    void onCameraMoveStarted(int reason);
  }

  private final v1.d_2 host;
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
  private a_2 idle;
  private c_3 move;
  private d_2 started;

  c_2(v1.d_2 host) {
    this.host = host;
  }

  public CameraPosition a() {
    return camera;
  }

  public h_2 b() {
    return new h_2(camera, host.getWidth(), host.getHeight());
  }

  public void c(v1.a_2 update) {
    move(update.apply(camera, host.getWidth(), host.getHeight()), 3);
  }

  void move(CameraPosition next, int reason) {
    camera = next;
    if (started != null) {
      started.onCameraMoveStarted(reason);
    }
    if (move != null) {
      move.onCameraMove();
    }
    if (idle != null) {
      idle.onCameraIdle();
    }
    host.invalidate();
  }

  public boolean d(x1.b_2 style) {
    return true;
  }

  public void e(boolean enabled) {
  }

  public void f(a_2 listener) {
    idle = listener;
  }

  public void g(b_2 listener) {
  }

  public void h(c_3 listener) {
    move = listener;
  }

  public void i(d_2 listener) {
    started = listener;
  }
}
