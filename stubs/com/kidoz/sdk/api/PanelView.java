// Stand-in for Kidoz's PanelView: a plain solid bar with a word on it, on the top or bottom edge
// of its parent and aligned to the handle position; expanding makes it taller.
package com.kidoz.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE;

public class PanelView extends FrameLayout {
    private final TextView bar;
    private IOnPanelViewEventListener listener;
    private boolean expanded = false;

    public PanelView(Context context) {
        super(context);
        bar = new TextView(context);
        bar.setText("Kidoz");
        bar.setTextColor(Color.BLACK);
        bar.setBackgroundColor(Color.rgb(255, 193, 7));
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, 60));
    }

    public void setOnPanelViewEventListener(IOnPanelViewEventListener listener) {
        this.listener = listener;
    }

    public void setPanelConfiguration(PANEL_TYPE panelType, HANDLE_POSITION handlePosition) {
        int vertical = panelType == PANEL_TYPE.TOP ? Gravity.TOP : Gravity.BOTTOM;
        int horizontal = handlePosition == HANDLE_POSITION.END ? Gravity.END
                : handlePosition == HANDLE_POSITION.START ? Gravity.START : Gravity.CENTER_HORIZONTAL;
        ((LayoutParams) bar.getLayoutParams()).gravity = vertical | horizontal;
        bar.requestLayout();
        KidozSDK.post(() -> { if (listener != null) listener.onPanelReady(); });
    }

    public boolean getIsPanelViewExpanded() {
        return expanded;
    }

    public void expandPanelView() {
        // Expanding here only makes the bar taller and shows no content, while the Kidoz panel
        // opens to show its content when expanded.
        resize(true, 240);
        KidozSDK.post(() -> { if (listener != null) listener.onPanelViewExpanded(); });
    }

    public void collapsePanelView() {
        resize(false, 60);
        KidozSDK.post(() -> { if (listener != null) listener.onPanelViewCollapsed(); });
    }

    private void resize(boolean expanded, int height) {
        this.expanded = expanded;
        bar.getLayoutParams().height = height;
        bar.requestLayout();
    }
}
