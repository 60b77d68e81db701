// Stand-in for Google Mobile Ads' MobileAds (obfuscated member a = initialize): an ad service
// that can't be had here, so it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

  public static void a(Context context) {
  }
}
