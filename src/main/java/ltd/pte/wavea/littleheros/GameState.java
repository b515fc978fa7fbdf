/*
 * Runs the game loop on its own thread. Each pass advances the game through a HeroTickListener,
 * draws one frame onto the holder's canvas, then sleeps 50 ms. setRunning(false) ends the loop
 * once the current pass is done.
 */
package ltd.pte.wavea.littleheros;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

final class GameState extends Thread {

    final LittleHero hero;
    private final SurfaceHolder holder;
    private final GameView view;
    /**
     * Volatile so that a setRunning call from another thread reaches the loop; it starts false, so
     * setRunning(true) must come before start or run returns at once.
     */
    private volatile boolean running = false;

    GameState(final LittleHero hero, final SurfaceHolder holder, final GameView view) {
        this.hero = hero;
        this.holder = holder;
        this.view = view;
    }

    final void setRunning(final boolean running) {
        this.running = running;
    }

    @Override
    public final void run() {
        final TickListener listener = new HeroTickListener(hero);
        while (running) {
            listener.onUpdate();
            final Canvas canvas = holder.lockCanvas();
            // lockCanvas can give null when no surface is ready; that frame is skipped, but the
            // tick has still run.
            if (canvas != null) {
                synchronized (holder) {
                    view.onDraw(canvas);
                }
                holder.unlockCanvasAndPost(canvas);
            }
            // One tick is 1/20 s, the unit that scheduleWait counts in.
            try {
                sleep(50L);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
