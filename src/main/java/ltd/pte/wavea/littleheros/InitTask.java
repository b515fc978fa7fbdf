package ltd.pte.wavea.littleheros;

import android.app.Application;
import android.view.Window;

final class InitTask implements Runnable {

    final LittleHero hero;

    InitTask(final LittleHero hero, final Application application, final Window window) {
        this.hero = hero;
    }

    @Override
    public final void run() {
        // The order matters: the script must be loaded before a new game starts from it.
        hero.loadScript();
        hero.startNewGame();
        hero.loadAd();
        // From here on each tick of the game thread runs the script.
        hero.running = true;
    }
}
