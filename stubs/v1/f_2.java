// Stand-in for Google Maps' OnMapReadyCallback.
package v1;

public interface f_2 {

  void onMapReady(c_2 map);
}
