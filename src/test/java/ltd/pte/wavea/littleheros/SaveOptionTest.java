/*
 * Drives the game activity through Play and the Games helpers under Robolectric with native
 * graphics, and checks the option screen, saving, continuing, saving on pause, the how-to-play
 * overlay, the Japanese script, new-game detection and the jump to scene 70. Most tests tap screen
 * points as a player would, then read the activity's fields, its message and sprite lists, and the
 * shared preferences that hold the save. A few call the script interpreter directly through
 * analyze instead. After each test, stop() ends the game that the test started.
 */
package ltd.pte.wavea.littleheros;

import static ltd.pte.wavea.littleheros.Games.flag;
import static ltd.pte.wavea.littleheros.Games.messages;
import static ltd.pte.wavea.littleheros.Games.sprites;
import static ltd.pte.wavea.littleheros.Games.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.view.View;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveOptionTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own Play and no game state
     * carries over.
     */
    private final Play play = new Play();

    @After
    public void stop() {
        // Runs after every test, pass or fail, to end the game that the test started.
        play.stop();
    }

    /** Taps the middle of one of the window's views, as a finger would. */
    private void tapView(int id) {
        View view = play.hero.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the view's top-left corner in window coordinates, and half the
        // size is added to reach the centre. For example, a 100 x 40 view at (20, 300) is tapped
        // at (70, 320).
        play.tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    private static SharedPreferences saved(LittleHero hero) {
        // Mode 0 is Context.MODE_PRIVATE. These are the preferences under LittleHero.prefsName,
        // where the game writes its save.
        return hero.getSharedPreferences(LittleHero.prefsName, 0);
    }

    @Test
    public void theOptionScreenBlocksTheSceneClosesAndGoesBackToTheTitle() {
        LittleHero hero = Games.started(play);
        Games.toGate(play);
        tap(play, Games.OPTION);
        assertTrue(hero.optionOpen);
        assertEquals(View.VISIBLE, hero.optionLayout.getVisibility());
        // While the option screen is open, tapping the chest leaves I0 at "0". In the save test
        // the same tap turns it to "1".
        tap(play, Games.CHEST);
        assertEquals("0", flag(hero, "I0"));
        tapView(R.id.close);
        assertFalse(hero.optionOpen);
        assertEquals(View.GONE, hero.optionLayout.getVisibility());
        tap(play, Games.OPTION);
        // Pausing with the option screen open closes it.
        play.pause();
        assertFalse(hero.optionOpen);
        assertEquals(View.GONE, hero.optionLayout.getVisibility());
        tap(play, Games.OPTION);
        tapView(R.id.title);
        assertFalse(hero.optionOpen);
        assertEquals(View.GONE, hero.optionLayout.getVisibility());
        // The title button takes the script back to scene 0. Only the title message remains and no
        // static buttons are drawn.
        assertEquals(0, LittleHero.sceneIndexOf(hero, hero.scriptRow));
        assertTrue(messages(hero).startsWith("Little Heros|"));
        assertEquals("", sprites(hero.staticSprites));
    }

    @Test
    public void saveEndsTheGameAndContinueRestoresIt() {
        LittleHero hero = Games.started(play);
        // No Continue entry exists before anything is saved.
        assertFalse(messages(hero).contains("Continue|"));
        Games.toGate(play);
        tap(play, Games.CHEST);
        tap(play, Games.SAVE);
        // Saving finishes the activity. I0 "1" comes from the chest tap and R2 "51" is the Gate
        // scene.
        assertTrue(hero.isFinishing());
        assertEquals("1", saved(hero).getString("I0", null));
        assertEquals("51", saved(hero).getString("R2", null));
        // restart makes a new activity, so the hero reference has to be read from play again.
        play.restart();
        hero = play.hero;
        assertTrue(messages(hero).contains("Continue|"));
        tap(play, Games.CONTINUE);
        // R38 is never written to the preferences (see savesAndRestoresLeaveR22R38AndR39Out), yet
        // it reads "5" after continuing.
        assertEquals("5", flag(hero, "R38"));
        assertEquals("51", flag(hero, "R2"));
        assertEquals("1", flag(hero, "I0"));
        assertEquals("item_icon_0_1|", sprites(hero.itemSprites));
    }

    @Test
    public void continueFromTheHallDrawsTheHall() {
        LittleHero hero = Games.started(play);
        Games.toHall(play);
        // Records the hall as drawn before saving, so that the continued game can be compared with
        // it exactly.
        String hall = sprites(hero.areaSprites) + messages(hero);
        tap(play, Games.SAVE);
        assertEquals("52", saved(hero).getString("R2", null));
        play.restart();
        hero = play.hero;
        tap(play, Games.CONTINUE);
        assertEquals("52", flag(hero, "R2"));
        assertEquals(hall, sprites(hero.areaSprites) + messages(hero));
    }

    @Test
    public void pausingInAPlainSceneSaves() {
        LittleHero hero = Games.started(play);
        Games.toHall(play);
        tap(play, Games.LEVER);
        // No save button is tapped here: pausing in a plain scene writes the save by itself,
        // including F1 "1" from the lever.
        play.pause();
        assertEquals("1", saved(hero).getString("F1", null));
        assertEquals("52", saved(hero).getString("R2", null));
    }

    @Test
    public void howToPlayFadesTheOverlayInAndATapClosesIt() {
        LittleHero hero = Games.started(play);
        tap(play, Games.HOW_TO_PLAY);
        assertNotNull(hero.overlayView);
        assertEquals(hero.rootLayout, hero.overlayView.getParent());
        // A tap on the overlay removes it. The field goes back to null and the shown flag is
        // cleared.
        play.tap(360, 300);
        assertNull(hero.overlayView);
        assertFalse(hero.overlayShown);
    }

    @Test
    @Config(qualifiers = "+ja-rJP")
    public void aJapaneseDevicePlaysTheJapaneseScript() {
        // Sets the JVM default locale as well as the resource qualifier, so both report Japanese.
        Locale.setDefault(Locale.JAPAN);
        LittleHero hero = Games.started(play);
        assertEquals("ja", hero.locale);
        assertTrue(messages(hero).startsWith("リトルヒーローズ|"));
        // title_0_ja is drawn in place of title_0
        assertEquals(0xFF4B2A7A, play.frame.getPixel(10, 400));
    }

    @Test
    public void newGameMeansNoSaveMarkAboveOne() {
        LittleHero hero = Games.loaded();
        assertTrue(LittleHero.isNewGame(hero));
        // A save mark of 1 still counts as a new game; only a mark above one does not.
        LittleHero.saveMark(hero, 1);
        assertTrue(LittleHero.isNewGame(hero));
        // every saved value is read as a number
        saved(hero).edit().putString("F1", "x").commit();
        try {
            // A non-numeric F1 makes isNewGame throw, which shows that it parses each stored value
            // and not just the mark.
            LittleHero.isNewGame(hero);
            fail();
        } catch (NumberFormatException expected) {
        }
        // Removes the bad value so that the next check reads numbers only.
        saved(hero).edit().remove("F1").commit();
        LittleHero.saveMark(hero, 2);
        assertFalse(LittleHero.isNewGame(hero));
    }

    @Test
    public void savesAndRestoresLeaveR22R38AndR39Out() {
        // Builds the activity with a controller instead of Play, so the test can call pause
        // itself. setup runs create, start and resume.
        ActivityController<LittleHero> controller = Robolectric.buildActivity(LittleHero.class).setup();
        LittleHero hero = controller.get();
        // Runs the work queued on the main looper during startup before the test changes any
        // state.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        hero.analyze("SR22=1,SR38=5,SR39=1,SF4=3");
        // Places the script one row into scene 52, the hall, where pausing saves.
        hero.scriptRow = hero.sceneRows[52] + 1;
        controller.pause();
        assertEquals("3", saved(hero).getString("F4", null));
        assertFalse(saved(hero).contains("R22") || saved(hero).contains("R38") || saved(hero).contains("R39"));
        // Writes the three excluded flags into the preferences by hand, to check that restoring
        // skips them too.
        saved(hero).edit().putString("R22", "1").putString("R38", "1").putString("R39", "1").commit();
        hero.flagValues.clear();
        hero.analyze("SR38=5");
        hero.scriptRow = 3;
        // Jumping to scene 50 from row 3, inside scene 0, reads the save back. F4 returns, R22 and
        // R39 stay unset even though they are stored, and R38 keeps its in-memory "5" rather than
        // the stored "1".
        hero.analyze("JN050");
        assertEquals("3", flag(hero, "F4"));
        assertNull(flag(hero, "R22"));
        assertNull(flag(hero, "R39"));
        assertEquals("5", flag(hero, "R38"));
    }

    @Test
    public void scene70DropsTheTargetsAndTheOptionAndSaveButtons() {
        LittleHero hero = Games.loaded();
        hero.scriptRow = hero.sceneRows[50] + 1;
        // Leaving scene 50 puts up the option and save buttons.
        hero.analyze("JN052");
        assertEquals("btn_option_01|btn_save_01|", sprites(hero.staticSprites));
        // WL sets the arrow targets; here the left target is scene 53.
        hero.analyze("WL,1N053,2N054,3N051");
        assertEquals("N053", hero.leftScene);
        // Entering scene 70 clears the buttons, all three targets, and register areas 49 and 50.
        hero.analyze("JN070");
        assertEquals("", sprites(hero.staticSprites));
        assertNull(hero.leftScene);
        assertNull(hero.rightScene);
        assertNull(hero.backScene);
        assertFalse(hero.registerRects.containsKey("49") || hero.registerRects.containsKey("50"));
    }
}
