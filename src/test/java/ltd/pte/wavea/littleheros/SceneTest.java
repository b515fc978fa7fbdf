/*
 * Checks the script interpreter: how a new game reaches its first plain scene, tapped areas and
 * their labels, arrow buttons, area clears, flag displays, flag arithmetic, argument splitting,
 * script indexing, lookup of a row's scene and group, and flags that are not set. Some tests play
 * through taps on a Play. Others load a hero with Games.loaded and feed rows straight to analyze.
 * After each test, stop() ends the game.
 */
package ltd.pte.wavea.littleheros;

import static ltd.pte.wavea.littleheros.Games.flag;
import static ltd.pte.wavea.littleheros.Games.messages;
import static ltd.pte.wavea.littleheros.Games.row;
import static ltd.pte.wavea.littleheros.Games.sprites;
import static ltd.pte.wavea.littleheros.Games.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {

    private final Play play = new Play();

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void newGameRunsTheEntrySceneIntoTheFirstPlainScene() {
        LittleHero hero = Games.started(play);
        Games.toGate(play);
        assertEquals("51", flag(hero, "R2"));
        assertTrue(hero.plainScene);
        assertTrue(messages(hero).contains("Gate|"));
        // The first area sprite is the room background.
        assertEquals("room_0", ((DrawItem) hero.areaSprites.first()).getFileName());
        // leaving scene 50 put the option and save buttons up
        assertTrue(sprites(hero.staticSprites).contains("btn_option_01|btn_save_01|"));
        assertEquals(1, hero.hotspotStrings.size());
    }

    @Test
    public void tappedAreasSetR1OrJumpToTheirLabels() {
        LittleHero hero = Games.started(play);
        Games.toHall(play);
        tap(play, Games.LEVER);
        // Each lever tap stores 1 in R1 and raises F1 by one, so F1 reads 1 and then 2.
        assertEquals("1", flag(hero, "R1"));
        assertEquals("1", flag(hero, "F1"));
        tap(play, Games.LEVER);
        assertEquals("2", flag(hero, "F1"));
        // g1 subtracts 1 from F2 (wrapping to 9), doubles R6 after adding 2, and returns to the wait
        tap(play, Games.BELL);
        // F2 going from 0 gives 9, and a result of 4 means R6 started at 0: (0 + 2) * 2 = 4.
        assertEquals("9", flag(hero, "F2"));
        assertEquals("4", flag(hero, "R6"));
        assertTrue(messages(hero).contains("Ding! The bell rings 7 times|"));
        // The game is back waiting for a tap, so the sign and door taps below are taken.
        assertTrue(hero.keyWaiting);
        tap(play, Games.SIGN);
        assertTrue(messages(hero).contains("The sign says: gold and moon|"));
        tap(play, Games.DOOR);
        assertEquals("53", flag(hero, "R2"));
    }

    @Test
    public void arrowButtonsShowWhereATargetIsSetAndMoveThere() {
        LittleHero hero = Games.started(play);
        Games.toHall(play);
        assertEquals("52", flag(hero, "R2"));
        // In the hall only a right target is set, so only the right arrow shows and the left tap
        // below leaves R2 at 52.
        assertEquals("btn_option_01|btn_save_01|btn_right_01|", sprites(hero.staticSprites));
        tap(play, Games.LEFT);
        assertEquals("52", flag(hero, "R2"));
        tap(play, Games.RIGHT);
        assertEquals("53", flag(hero, "R2"));
        // Scene 53 has left, right and back targets, and each one shows its button.
        assertEquals("btn_option_01|btn_save_01|btn_left_01|btn_right_01|btn_back_01|", sprites(hero.staticSprites));
        tap(play, Games.LEFT);
        assertEquals("52", flag(hero, "R2"));
    }

    @Test
    public void areaClearsRemoveTheirNumbersAndRunTheRestOfTheRow() {
        LittleHero hero = Games.loaded();
        hero.analyze("A30,10,10,10,10");
        hero.analyze("A31,10,10,10,10");
        // AC30 removes only area 30, and the rest of the row (SF5=1) still runs.
        hero.analyze("AC30,SF5=1");
        assertFalse(hero.areaRects.containsKey("30"));
        assertTrue(hero.areaRects.containsKey("31"));
        assertEquals("1", flag(hero, "F5"));
    }

    @Test
    public void highFlagDisplaysReplaceTheirOwnEntryOnly() {
        LittleHero hero = Games.loaded();
        // Entries numbered 500 go to the high lists. The repeated DF500 replaces its entry instead
        // of adding a second one, and DR500 sits in its own list.
        hero.analyze("DR500,220,10,0,255,255,DF500,190,10,255,255,255,DF500,190,10,255,255,255");
        assertEquals(1, hero.drawFlagEntriesHigh.size());
        assertEquals(1, hero.drawRegisterEntriesHigh.size());
    }

    @Test
    public void fFlagsWrapWithinOneDigitAndOtherFlagsDoNot() {
        LittleHero hero = Games.loaded();
        // F results above 9 become 0 and results below 0 become 9: 8 + 3 = 11 gives 0, 2 - 5 = -3
        // gives 9, and 4 * 3 = 12 gives 0.
        hero.analyze("SF1=8,SF1=+3");
        assertEquals("0", flag(hero, "F1"));
        hero.analyze("SF2=2,SF2=-5");
        assertEquals("9", flag(hero, "F2"));
        hero.analyze("SF3=4,SF3=*3");
        assertEquals("0", flag(hero, "F3"));
        // R flags keep the plain result: 11, -3 and 12.
        hero.analyze("SR7=8,SR7=+3,SR8=2,SR8=-5,SR9=4,SR9=*3");
        assertEquals("11", flag(hero, "R7"));
        assertEquals("-3", flag(hero, "R8"));
        assertEquals("12", flag(hero, "R9"));
    }

    @Test
    public void splitArgsDropsCommentsAndSpacesOfShortRowsOnly() {
        // The three-field row loses its spaces, its leading comma and the text from the slash on.
        // The seven-field row keeps "a/b c" whole.
        assertArrayEquals(new String[] { "1", "2", "3" }, LittleHero.splitArgsOf(",1, 2,3 /comment"));
        assertArrayEquals(new String[] { "1", "2", "3", "4", "5", "6", "a/b c" },
                LittleHero.splitArgsOf("1,2,3,4,5,6,a/b c"));
        // Empty text and a lone comma both give null, not an empty array.
        assertNull(LittleHero.splitArgsOf(""));
        assertNull(LittleHero.splitArgsOf(","));
    }

    @Test
    public void loadScriptIndexesRowsScenesAndGroups() {
        LittleHero hero = Games.loaded();
        assertEquals(0, hero.sceneRows[0]);
        assertEquals("N000", row(hero, 0));
        assertEquals("GC", row(hero, 1));
        assertEquals("N050", row(hero, hero.sceneRows[50]));
        assertEquals("N070", row(hero, hero.sceneRows[70]));
        // Each group starts at its "g" row, and the row just before it is "@".
        assertEquals("g149", row(hero, hero.tagRows[149]));
        assertEquals("@", row(hero, hero.tagRows[149] - 1));
    }

    @Test
    public void sceneAndGroupOfARow() {
        LittleHero hero = Games.loaded();
        assertEquals(0, LittleHero.sceneIndexOf(hero, 3));
        assertEquals(52, LittleHero.sceneIndexOf(hero, hero.sceneRows[52] + 2));
        // the last scene ends before the first group
        assertEquals(70, LittleHero.sceneIndexOf(hero, hero.tagRows[1] - 1));
        // The first group's start row lies in no scene, and it gives 0, the same answer as for
        // scene 0.
        assertEquals(0, LittleHero.sceneIndexOf(hero, hero.tagRows[1]));
        assertEquals(0, LittleHero.groupOf(hero, hero.sceneRows[52] + 2));
        // The row just before group 149's header belongs to group 148.
        assertEquals(148, LittleHero.groupOf(hero, hero.tagRows[149] - 1));
        // the last group runs to the end
        assertEquals(149, LittleHero.groupOf(hero, hero.tagRows[149] + 20));
    }

    @Test
    public void unsetFlagsCompareAsTheirDefaults() {
        LittleHero hero = Games.loaded();
        hero.flagValues.remove("R1");
        // With R1 removed, R1 and R4 compare as -1 and R7 compares as 0, so each condition holds
        // and the rest of its row runs.
        hero.analyze("ifR1=-1,SF5=1");
        hero.analyze("ifR4=-1,SF6=1");
        hero.analyze("ifR7=0,SF7=1");
        assertEquals("1", flag(hero, "F5"));
        assertEquals("1", flag(hero, "F6"));
        assertEquals("1", flag(hero, "F7"));
        // Comparing an unset flag stores its default, so R1 reads "-1" afterwards.
        assertEquals("-1", flag(hero, "R1"));
        // the comparison is on the stored text, and a false condition drops the rest of the row
        hero.analyze("SR8=5");
        hero.analyze("ifR8=05,SF8=1");
        // ifn is the negated test: with R8 at "5", ifnR8=5 fails as well.
        hero.analyze("ifnR8=5,SF9=1");
        assertNull(flag(hero, "F8"));
        assertNull(flag(hero, "F9"));
        // A skipped SF does not even create the key.
        assertFalse(hero.flagValues.containsKey("F8"));
    }
}
