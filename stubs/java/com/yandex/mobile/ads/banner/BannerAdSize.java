// Stand-in for Yandex Mobile Ads' BannerAdSize: only the sticky size that MainActivity asks for.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
  private BannerAdSize() {}

  public static BannerAdSize stickySize(Context context, int widthDp) {
    // Ignores the width, which Yandex sizes by.
    return new BannerAdSize();
  }
}
