// Stand-in for Google Mobile Ads' MobileAds: an ad service that can't be had here, so initialize
// does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

  public static void initialize(Context context) {
  }
}
