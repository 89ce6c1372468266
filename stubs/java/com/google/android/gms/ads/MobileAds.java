// Stand-in for AdMob's MobileAds: there is nothing to set up, so initialising only reports that
// it is done.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
  public interface OnInitializationCompleteListener {
    /**
     * Takes no InitializationStatus argument, unlike AdMob.
     */
    void onInitializationComplete();
  }

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    listener.onInitializationComplete();
  }
}
