// Stand-in for Kidoz's PANEL_TYPE: the edge a panel sits on.
package com.kidoz.sdk.api.ui_views.panel_view;

public enum PANEL_TYPE {
    TOP, BOTTOM
}
