// Stand-in for AdMob's UnifiedNativeAd: a native ad (no plugin call loads one).
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
}
