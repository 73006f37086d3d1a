// Stand-in for myTarget's MyTargetPrivacy: the user's consent and age restriction that the SDK
// applies to its requests.
package com.my.target.common;

public final class MyTargetPrivacy {
    /**
     * Nothing here reads these values, so every request is the same whatever consent or age
     * restriction is set.
     */
    private static Boolean userConsent;
    private static boolean userAgeRestricted = false;

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }

    public static void setUserAgeRestricted(boolean ageRestricted) {
        userAgeRestricted = ageRestricted;
    }
}
