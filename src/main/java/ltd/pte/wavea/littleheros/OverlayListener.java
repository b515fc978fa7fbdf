/*
 * Click listener that takes the title overlay away on any tap, whichever view it is attached to.
 */
package ltd.pte.wavea.littleheros;

import android.view.View;

final class OverlayListener implements View.OnClickListener {

    final LittleHero hero;

    OverlayListener(final LittleHero hero) {
        this.hero = hero;
    }

    @Override
    public final void onClick(final View view) {
        hero.removeOverlay();
    }
}
