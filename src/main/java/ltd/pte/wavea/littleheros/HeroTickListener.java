/*
 * On each tick while hero.running is set, advances the hero one step, then posts an UpdateRunnable
 * through hero.mainHandler to refresh the buttons.
 */
package ltd.pte.wavea.littleheros;

final class HeroTickListener implements TickListener {

    final LittleHero hero;

    HeroTickListener(final LittleHero hero) {
        this.hero = hero;
    }

    @Override
    public final void onUpdate() {
        LittleHero.refreshLog();
        if (hero.running) {
            LittleHero.stepHero(hero);
            hero.mainHandler.post(new UpdateRunnable(this));
        }
    }
}
