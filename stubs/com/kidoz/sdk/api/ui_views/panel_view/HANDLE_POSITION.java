// Stand-in for Kidoz's HANDLE_POSITION: where along its edge a panel's handle sits.
package com.kidoz.sdk.api.ui_views.panel_view;

public enum HANDLE_POSITION {
    START, CENTER, END, NONE
}
