// Stand-in for AdMob's AdRequest: an empty request; this build has no test devices.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
  private AdRequest() {}

  public boolean isTestDevice(Context context) {
    // Always false; AdMob checks the device.
    return false;
  }

  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
