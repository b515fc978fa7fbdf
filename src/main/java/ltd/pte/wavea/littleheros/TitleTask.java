/*
 * Runnable that shows the title overlay through LittleHero.showOverlay.
 */
package ltd.pte.wavea.littleheros;

final class TitleTask implements Runnable {

    final LittleHero hero;

    TitleTask(final LittleHero hero) {
        this.hero = hero;
    }

    @Override
    public final void run() {
        LittleHero.showOverlay(hero);
    }
}
