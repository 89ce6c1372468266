// Stand-in for Yandex Mobile Ads' BannerAdView: no ad network is reachable here, so every load
// fails, reported later on the main thread as the SDK reports it.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {
  private BannerAdEventListener listener;

  public BannerAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Both setters keep nothing, whereas Yandex loads the banner for the size and unit id set here.
   */
  public void setAdSize(BannerAdSize size) {}

  public void setAdUnitId(String adUnitId) {}

  public void setBannerAdEventListener(BannerAdEventListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener != null) {
        listener.onAdFailedToLoad(new AdRequestError(3, "no ad network in this build"));
      }
    });
  }

  public void destroy() {
    listener = null;
  }
}
