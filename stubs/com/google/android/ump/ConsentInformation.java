// Stand-in for the User Messaging Platform's ConsentInformation: requestConsentInfoUpdate reports
// success at once (no form is needed here).
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

  public interface OnConsentInfoUpdateFailureListener {

    void onConsentInfoUpdateFailure(FormError error);
  }

  public interface OnConsentInfoUpdateSuccessListener {

    void onConsentInfoUpdateSuccess();
  }

  public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
      OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
    success.onConsentInfoUpdateSuccess();
  }
}
