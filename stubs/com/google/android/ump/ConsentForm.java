// Stand-in for the User Messaging Platform's ConsentForm and its dismissed listener.
package com.google.android.ump;

public class ConsentForm {

  public interface OnConsentFormDismissedListener {

    void onConsentFormDismissed(FormError error);
  }
}
