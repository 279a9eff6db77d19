package com.vivo.mobilead.unified.nativead;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vivo.mobilead.unified.base.callback.MediaListener;

/** Plain stand-in for the vivo native template view: a solid card with the words "原生广告". */
public class VivoNativeExpressView extends FrameLayout {

    public VivoNativeExpressView(Context context) {
        super(context);
        TextView card = new TextView(context);
        card.setText("原生广告");
        card.setTextColor(Color.WHITE);
        card.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        card.setGravity(Gravity.CENTER);
        int padding = (int) (48 * context.getResources().getDisplayMetrics().density);
        card.setPadding(padding * 2, padding, padding * 2, padding);
        addView(card);
    }

    /**
     * Ignores the listener, so no video callback ever fires, unlike the vivo SDK's view.
     */
    public void setMediaListener(MediaListener mediaListener) {
    }

    public void destroy() {
        removeAllViews();
    }
}
