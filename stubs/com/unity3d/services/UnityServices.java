// Stand-in for Unity's UnityServices: the errors of an initialize.
package com.unity3d.services;

public class UnityServices {
    public enum UnityServicesError {
        INVALID_ARGUMENT, INIT_SANITY_CHECK_FAIL
    }
}
