// Stand-in for Google Play services' LocationServices: a = getFusedLocationProviderClient.
package u1;

import android.content.Context;

public class f_2 {

  public static b_2 a(Context context) {
    return new b_2(context);
  }
}
