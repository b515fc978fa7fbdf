package ltd.pte.wavea.littleheros;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

/**
 * Ways into the game for the tests: taps that bring a started game to a scene, and a hero whose
 * script is loaded with no game thread, for the rules.
 */
final class Games {

    /** Screen points of the first scenes' areas and buttons. */
    static final float[] NEW_GAME = { 300, 400 }, CONTINUE = { 300, 505 }, HOW_TO_PLAY = { 300, 610 },
            SOUND = { 600, 680 }, TEXT = { 360, 1100 }, CHEST = { 150, 450 }, GATE = { 570, 500 },
            ITEM_0 = { 45, 45 }, ITEM_1 = { 135, 45 }, LEVER = { 150, 450 }, BELL = { 375, 450 },
            SIGN = { 570, 300 }, DOOR = { 560, 550 }, SHELF = { 540, 450 }, DESK = { 180, 450 },
            RIGHT = { 675, 450 }, LEFT = { 45, 450 }, OK = { 525, 607 }, SKIP = { 165, 607 },
            WORD = { 270, 356 }, CLOSE = { 594, 261 }, OPTION = { 50, 878 }, SAVE = { 670, 878 };

    /** Starts the game with actions given fewer ticks than Play's. */
    static LittleHero started(Play play) {
        // 12 ticks (0.6 s) per action instead of Play's 30 keeps the tests short. Longer waits go
        // through settle.
        play.ticks = 12;
        play.start();
        return play.hero;
    }

    static void tap(Play play, float[] at) {
        play.tap(at[0], at[1]);
    }

    /** From the title to the gate scene, past its timed wait and its text. */
    static void toGate(Play play) {
        tap(play, NEW_GAME);
        // 45 ticks, 2.25 s, to outlast the gate scene's timed wait.
        play.settle(45);
        tap(play, TEXT);
        tap(play, TEXT);
    }

    /** From the title to the hall: the key from the chest opens the gate. */
    static void toHall(Play play) {
        toGate(play);
        tap(play, CHEST);
        tap(play, ITEM_0);
        tap(play, GATE);
    }

    /** From the title to the note's popup in the library. */
    static void toNotePopup(Play play) {
        toHall(play);
        tap(play, DOOR);
        tap(play, SHELF);
        tap(play, ITEM_1);
        tap(play, DESK);
    }

    /** A hero at the title scene with its script loaded, and no game thread. */
    static LittleHero loaded() {
        LittleHero hero = Robolectric.buildActivity(LittleHero.class).setup().get();
        // Runs the main looper's posted work, so the loaded script and the UI posts are done
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return hero;
    }

    static String flag(LittleHero hero, String name) {
        return (String) hero.flagValues.get(name);
    }

    /** The text of a script row. */
    static String row(LittleHero hero, int row) {
        return LittleHero.readScriptOf(hero, hero.rowOffsets[row][0], hero.rowOffsets[row][1]);
    }

    /** The texts of the messages on screen. */
    static String messages(LittleHero hero) {
        StringBuilder texts = new StringBuilder();
        for (Object entry : hero.messagesShown) {
            // '|' ends each text, so an empty screen gives "" and a single message gives "text|".
            texts.append(((MessageEntry) entry).getText()).append('|');
        }
        return texts.toString();
    }

    /** The file names of the static sprites: buttons and icons. */
    static String sprites(java.util.Collection sprites) {
        StringBuilder names = new StringBuilder();
        // Reads through a copy, because the game thread may change the live collection.
        for (Object sprite : new java.util.ArrayList(sprites)) {
            names.append(((DrawItem) sprite).getFileName()).append('|');
        }
        return names.toString();
    }
}
