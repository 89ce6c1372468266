// Stand-in for AdMob's AdListener: the callbacks MainActivity overrides, doing nothing by default.
package com.google.android.gms.ads;

/**
 * Lacks AdMob's onAdImpression callback.
 */
public abstract class AdListener {
  public void onAdClosed() {}

  public void onAdFailedToLoad(LoadAdError error) {}

  public void onAdLoaded() {}

  public void onAdClicked() {}

  public void onAdOpened() {}
}
