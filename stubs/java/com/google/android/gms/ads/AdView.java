// Stand-in for AdMob's AdView: no ad network is reachable here, so every load fails, reported
// later on the main thread to the listener set by then, as the SDK reports it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
  private AdListener adListener;

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdListener getAdListener() {
    return adListener;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest request) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (adListener != null) {
        adListener.onAdFailedToLoad(new LoadAdError(2, "no ad network in this build"));
      }
    });
  }

  /**
   * Empty, unlike AdMob, which pauses, resumes or releases the loaded ad.
   */
  public void pause() {}

  public void resume() {}

  public void destroy() {}
}
