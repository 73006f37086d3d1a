// Stand-in for AdMob's AdSize.
package com.google.android.gms.ads;

public final class AdSize {
    /** As wide as the screen, as high as the screen size asks. */
    public static final AdSize SMART_BANNER = new AdSize();

    /**
     * An AdSize here carries no width or height, unlike AdMob's, which reports them through
     * getWidth and getHeight.
     */
    private AdSize() {
    }
}
