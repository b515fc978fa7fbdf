/*
 * Handles taps on the option screen's buttons. The title button first starts a new game; after
 * that, either button closes the option screen and hides its layout.
 */
package ltd.pte.wavea.littleheros;

import android.view.View;

final class OptionListener implements View.OnClickListener {

    final LittleHero hero;

    OptionListener(final LittleHero hero) {
        this.hero = hero;
    }

    @Override
    public final void onClick(final View view) {
        if (view.getId() == R.id.title) {
            hero.startNewGame();
        }
        LittleHero.closeOption(hero);
        hero.optionLayout.setVisibility(View.GONE);
    }
}
