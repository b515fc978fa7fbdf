/*
 * Stand-in for the ad SDK's banner view (an ad service is not rebuilt): a plain grey view of the
 * ad's size that loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private final AdSize size;

    public AdView(final Activity activity, final AdSize size, final String adUnitId) {
        super(activity);
        this.size = size;
        // Grey here; the SDK's view shows a loaded ad.
        setBackgroundColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(size.width * density), Math.round(size.getHeight() * density));
    }

    /**
     * Loads an ad: there is none to load.
     */
    public void loadAd(final AdRequest request) {
    }

    /**
     * Destroys the view's ad: there is none.
     */
    public void destroy() {
    }
}
