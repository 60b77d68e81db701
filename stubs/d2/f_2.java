// Stand-in for the User Messaging Platform's entry point (UserMessagingPlatform): a = the
// consent information, b = loadAndShowConsentFormIfRequired, which here needs no form and
// reports it dismissed at once.
package d2;

import android.app.Activity;
import android.content.Context;

public class f_2 {

  private static final c_2 information = new c_2();

  public static c_2 a(Context context) {
    return information;
  }

  public static void b(Activity activity, b_2.a_2 listener) {
    listener.onConsentFormDismissed(null);
  }
}
