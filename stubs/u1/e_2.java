// Stand-in for Google Play services' LocationCallback.
package u1;

import com.google.android.gms.location.LocationResult;

public abstract class e_2 {

  public void onLocationResult(LocationResult result) {
  }
}
