// Stand-in for Google Play services' GoogleApiAvailability: isGooglePlayServicesAvailable
// answers 0 (SUCCESS): the stand-ins are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

  private static final GoogleApiAvailability instance = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return instance;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return 0;
  }
}
