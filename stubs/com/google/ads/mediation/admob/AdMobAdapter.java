// Stand-in for AdMob's AdMobAdapter: the key under which a request's network extras are kept.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
