// Stand-in for Yandex Mobile Ads' ImpressionData; no impression happens here.
package com.yandex.mobile.ads.common;

public interface ImpressionData {}
