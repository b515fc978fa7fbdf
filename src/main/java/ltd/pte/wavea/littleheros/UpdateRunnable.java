/*
 * Calls prepareButtons on the listener's hero; HeroTickListener posts it through hero.mainHandler
 * after each step.
 */
package ltd.pte.wavea.littleheros;

final class UpdateRunnable implements Runnable {

    final HeroTickListener listener;

    UpdateRunnable(final HeroTickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.hero.prepareButtons();
    }
}
