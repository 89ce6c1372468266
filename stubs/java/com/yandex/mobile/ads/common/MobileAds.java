// Stand-in for Yandex Mobile Ads' MobileAds: there is nothing to set up, so initialising only
// reports that it is done.
package com.yandex.mobile.ads.common;

import android.content.Context;

public class MobileAds {
  public interface InitializationListener {
    void onInitializationCompleted();
  }

  public static void initialize(Context context, InitializationListener listener) {
    listener.onInitializationCompleted();
  }
}
