// Stand-in for AdMob's RewardItem: the reward a watched video earns.
package com.google.android.gms.ads.reward;

/**
 * Has no type or amount here, unlike AdMob's, which gives them through getType and getAmount.
 */
public interface RewardItem {
}
