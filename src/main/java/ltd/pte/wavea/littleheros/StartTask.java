/*
 * Removes the title overlay, hides the option layout if it has been created, then clears the
 * resume loop and the pending row.
 */
package ltd.pte.wavea.littleheros;

import android.view.View;

final class StartTask implements Runnable {

    final LittleHero hero;

    StartTask(final LittleHero hero) {
        this.hero = hero;
    }

    @Override
    public final void run() {
        hero.removeOverlay();
        if (hero.optionLayout != null) {
            hero.optionLayout.setVisibility(View.GONE);
        }
        LittleHero.clearResumeLoop(hero);
        LittleHero.clearPendingRow(hero);
    }
}
