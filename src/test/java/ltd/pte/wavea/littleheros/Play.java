package ltd.pte.wavea.littleheros;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part of running the game under Robolectric. It starts LittleHero, gives
 * it a surface that the game thread draws on, lets the game run, and plays the actions of
 * -Dplay="x,y;type:TEXT;pause;restart", writing target/play/NN.png after the start and after each
 * action. -Dplay.locale=ja runs on a Japanese device. Tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    /** Ticks of 50 ms that one action is given to settle. */
    static final int SETTLE_TICKS = 30;

    /** Ticks that each action is given; tests give fewer. */
    int ticks = SETTLE_TICKS;

    ActivityController<LittleHero> controller;
    LittleHero hero;
    Bitmap frame;

    /** The surface: lockCanvas gives a canvas on the frame, as a device's surface would. */
    final SurfaceHolder holder = new SurfaceHolder() {
        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Canvas lockCanvas() {
            // Every lock draws onto the same frame bitmap, so the last picture stays readable
            // after the thread moves on.
            return new Canvas(frame);
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        // There is nothing to post, because the frame already holds what was drawn.
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, frame.getWidth(), frame.getHeight());
        }

        public Surface getSurface() {
            return null;
        }
    };

    /** Starts the game as Android does: the activity, window focus, then the surface. */
    void start() {
        // Robolectric's setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(LittleHero.class).setup();
        hero = controller.get();
        controller.windowFocusChanged(true);
        View screen = hero.getWindow().getDecorView();
        // The frame matches the decor view's size, so tap points and pixel reads share one
        // coordinate space.
        frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // This replaces the activity's own GameState with one that draws through this holder onto
        // the frame.
        hero.gameState = new GameState(hero, holder, hero.gameView);
        hero.gameView.surfaceCreated(holder);
        settle(ticks);
    }

    /** Lets the game thread and the main looper run for the given number of ticks. */
    void settle(int ticks) {
        for (int i = 0; i < ticks; i++) {
            try {
                // The real sleep lets the game thread run its tick. idleFor then moves the main
                // looper's clock by the same 50 ms, so posted and delayed work keeps pace.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L));
        }
    }

    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one single tap for the gesture
        // detector.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        hero.dispatchTouchEvent(down);
        hero.dispatchTouchEvent(up);
        settle(ticks);
    }

    /** Types into the focused answer box. */
    void type(String text) {
        ViewGroup boxes = (ViewGroup) hero.findViewById(222);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            // Only the focused box gets the text. With no box focused, the text is dropped.
            if (boxes.getChildAt(i).isFocused()) {
                ((EditText) boxes.getChildAt(i)).append(text);
            }
        }
        settle(ticks);
    }

    void pause() {
        controller.pause();
        // The game stays paused for two ticks before it resumes.
        settle(2);
        controller.resume();
        settle(ticks);
    }

    /** Ends the activity and starts a new one on the same saved preferences. */
    void restart() {
        controller.pause();
        // The surface goes before stop and destroy, as on a device.
        hero.gameView.surfaceDestroyed(holder);
        controller.stop().destroy();
        start();
    }

    void stop() {
        if (hero != null) {
            // hero is null when start never ran, and then there is nothing to tear down.
            hero.gameView.surfaceDestroyed(holder);
        }
    }

    /** The screen: the game's last frame with the window's own views drawn over it. */
    Bitmap screen() {
        Bitmap screen = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // Takes the holder's lock, as GameState does while drawing, so the copy is never a
        // half-drawn frame.
        synchronized (holder) {
            canvas.drawBitmap(frame, 0.0F, 0.0F, null);
        }
        ViewGroup root = hero.rootLayout;
        int[] at = new int[2];
        root.getLocationInWindow(at);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The game view is skipped, because its picture is the frame already drawn above.
            if (child != hero.gameView && child.getVisibility() == View.VISIBLE) {
                canvas.save();
                // Each view draws at its window position: the root's offset plus the child's own.
                canvas.translate(at[0] + child.getLeft(), at[1] + child.getTop());
                child.draw(canvas);
                canvas.restore();
            }
        }
        return screen;
    }

    void write(File file) throws Exception {
        // Creates target/play when it is missing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void play() throws Exception {
        String locale = System.getProperty("play.locale");
        if (locale != null && locale.length() > 0) {
            // The country is JP for ja and otherwise the language upper-cased, so fr gives fr-FR.
            Locale device = new Locale(locale, locale.equals("ja") ? "JP" : locale.toUpperCase(Locale.ROOT));
            Locale.setDefault(device);
            // A qualifier such as +ja-rJP switches the resources, so locale-specific drawables are
            // picked.
            RuntimeEnvironment.setQualifiers("+" + locale + "-r" + device.getCountry());
        }
        start();
        String actions = System.getProperty("play", "");
        // An empty or blank -Dplay gives no steps, not one empty tap.
        String[] steps = actions.trim().length() == 0 ? new String[0] : actions.split(";");
        File dir = new File("target/play");
        write(new File(dir, "00.png"));
        System.out.println("start -> target/play/00.png finishing=" + hero.isFinishing());
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.startsWith("type:")) {
                type(step.substring(5));
            } else if (step.equals("pause")) {
                pause();
            } else if (step.equals("restart")) {
                restart();
            } else {
                String[] xy = step.split(",");
                // Any other step is an x,y tap. A step without a comma or a number fails the run.
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
            // Step i writes frame i+1, so the frames follow the start's 00 from 01 on.
            String name = String.format(Locale.ROOT, "%02d.png", i + 1);
            write(new File(dir, name));
            System.out.println(step + " -> target/play/" + name + " finishing=" + hero.isFinishing());
        }
        stop();
    }
}
