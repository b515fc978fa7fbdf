package ltd.pte.wavea.littleheros;

/**
 * Ends a WT wait in one run and changes nothing else on the hero.
 */
final class WaitTask implements Runnable {

    final LittleHero hero;

    WaitTask(final LittleHero hero) {
        this.hero = hero;
    }

    @Override
    public final void run() {
        // Ends a WT wait: taps count again and the script goes on.
        hero.timedWait = false;
        hero.keyWaiting = false;
    }
}
