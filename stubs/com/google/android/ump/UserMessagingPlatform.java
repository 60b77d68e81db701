// Stand-in for the User Messaging Platform's entry point (UserMessagingPlatform):
// loadAndShowConsentFormIfRequired here needs no form and reports it dismissed at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {

  private static final ConsentInformation information = new ConsentInformation();

  public static ConsentInformation getConsentInformation(Context context) {
    return information;
  }

  public static void loadAndShowConsentFormIfRequired(Activity activity,
      ConsentForm.OnConsentFormDismissedListener listener) {
    listener.onConsentFormDismissed(null);
  }
}
