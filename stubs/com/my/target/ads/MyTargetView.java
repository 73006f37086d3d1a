// Stand-in for myTarget's MyTargetView: a banner, shown as a plain solid bar with a word on it.
// A slot id above zero fills; any other gets no ad. Answers come later on the main looper.
package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class MyTargetView extends TextView {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView myTargetView);

        void onNoAd(String reason, MyTargetView myTargetView);

        void onClick(MyTargetView myTargetView);
    }

    private int slotId;
    private MyTargetViewListener listener;
    private boolean destroyed = false;

    public MyTargetView(Context context) {
        super(context);
        setText("myTarget");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(211, 47, 47));
    }

    public void init(int slotId) {
        this.slotId = slotId;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (slotId > 0) {
                listener.onLoad(this);
            } else {
                listener.onNoAd("No ad for slot " + slotId, this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
