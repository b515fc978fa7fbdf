/*
 * Gesture listener that passes each single tap-up to the hero's onAreaTouch and returns its result
 * as whether the tap was consumed.
 */
package ltd.pte.wavea.littleheros;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class TouchHandler extends GestureDetector.SimpleOnGestureListener {

    final LittleHero hero;
    /**
     * Set only by the three-argument constructor; with the one-argument constructor, getDetector
     * returns null.
     */
    private GestureDetector detector;

    TouchHandler(final LittleHero hero) {
        this.hero = hero;
    }

    TouchHandler(final LittleHero hero, final Context context, final GestureDetector detector) {
        this.hero = hero;
        this.detector = detector;
    }

    final GestureDetector getDetector() {
        return detector;
    }

    @Override
    public final boolean onSingleTapUp(final MotionEvent event) {
        return hero.onAreaTouch(event);
    }
}
