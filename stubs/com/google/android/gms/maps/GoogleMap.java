// Stand-in for Google Maps' GoogleMap, with a real camera and no tiles: the camera idle, move and
// move-started listeners are each fired on every move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class GoogleMap {

  public interface OnCameraIdleListener {

    void onCameraIdle();
  }

  public interface OnCameraMoveCanceledListener {

    void onCameraMoveCanceled();
  }

  public interface OnCameraMoveListener {

    void onCameraMove();
  }

  public interface OnCameraMoveStartedListener {

    void onCameraMoveStarted(int reason);
  }

  private final MapView host;
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
  private OnCameraIdleListener idle;
  private OnCameraMoveListener move;
  private OnCameraMoveStartedListener started;

  GoogleMap(MapView host) {
    this.host = host;
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  public Projection getProjection() {
    return new Projection(camera, host.getWidth(), host.getHeight());
  }

  public void moveCamera(CameraUpdate update) {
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

  /**
   * Always true and draws nothing; Google Maps returns false for a style it cannot parse.
   */
  public boolean setMapStyle(MapStyleOptions style) {
    return true;
  }

  /**
   * Does nothing; the real map shows the location dot.
   */
  public void setMyLocationEnabled(boolean enabled) {
  }

  public void setOnCameraIdleListener(OnCameraIdleListener listener) {
    idle = listener;
  }

  /**
   * Dropped, so no cancel is ever reported.
   */
  public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
  }

  public void setOnCameraMoveListener(OnCameraMoveListener listener) {
    move = listener;
  }

  public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    started = listener;
  }
}
