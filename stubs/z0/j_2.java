// Stand-in for Google Play services' GoogleApiAvailability: f = getInstance,
// g = isGooglePlayServicesAvailable, which answers 0 (SUCCESS): the stand-ins are always there.
package z0;

import android.content.Context;

public class j_2 {

  private static final j_2 instance = new j_2();

  public static j_2 f() {
    return instance;
  }

  public int g(Context context) {
    return 0;
  }
}
