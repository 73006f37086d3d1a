// Stand-in for Kidoz's IOnPanelViewEventListener.
package com.kidoz.sdk.api.interfaces;

public interface IOnPanelViewEventListener {
    void onPanelViewCollapsed();

    void onPanelViewExpanded();

    void onPanelReady();
}
