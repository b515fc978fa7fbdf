/*
 * Robolectric tests of items and answer boxes, written in two ways. Some start the full game
 * through Play and tap their way to a scene, then check flags, sprite lists, views and pixels of
 * the drawn frame. Others load the script with no game thread and pass single script rows to
 * analyze. Answer boxes have view ids of 1000 plus their answer id.
 */
package ltd.pte.wavea.littleheros;

import static ltd.pte.wavea.littleheros.Games.flag;
import static ltd.pte.wavea.littleheros.Games.sprites;
import static ltd.pte.wavea.littleheros.Games.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemTest {

    /**
     * A fresh Play for each test; stop destroys its surface after each test and is skipped when no
     * game was started.
     */
    private final Play play = new Play();

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void anItemIsFoundSelectedAndUsed() {
        // Each later tap then settles for 12 ticks of 50 ms instead of 30.
        LittleHero hero = Games.started(play);
        Games.toGate(play);
        tap(play, Games.CHEST);
        assertEquals("1", flag(hero, "I0"));
        assertEquals("item_icon_0_1|", sprites(hero.itemSprites));
        tap(play, Games.ITEM_0);
        assertEquals("1", flag(hero, "R3"));
        // the red outline of the selected cell
        assertTrue(Color.red(play.frame.getPixel(45, 0)) > 100);
        tap(play, Games.GATE);
        // Using the key on the gate sets I0 to 10, marks item 0 as pending, clears the selection
        // flag R3 and sets R2 to 52.
        assertEquals("10", flag(hero, "I0"));
        assertEquals("0", flag(hero, "R3"));
        assertTrue(hero.pendingItemNos.contains(0));
        assertEquals("52", flag(hero, "R2"));
        // the used key is drawn darkened
        assertTrue(Color.red(play.frame.getPixel(45, 45)) < 0xA0);
    }

    @Test
    public void anItemPopupShowsItsCloseButtonAndClosesBackToTheScene() {
        LittleHero hero = Games.started(play);
        Games.toNotePopup(play);
        // The note's popup sets R4 to 1, swaps the scene's buttons for the close button comm_0,
        // and shows box 1001.
        assertEquals("1", flag(hero, "R4"));
        assertEquals("btn_option_01|btn_save_01|comm_0|", sprites(hero.staticSprites));
        assertTrue(hero.popUpShown);
        assertEquals(View.VISIBLE, hero.findViewById(1001).getVisibility());
        // the scene's areas do not answer while the popup is up
        tap(play, Games.SHELF);
        assertEquals("1", flag(hero, "R4"));
        tap(play, Games.CLOSE);
        // Closing sets R4 to -1 and brings back the scene's buttons; box 1001 is hidden, not
        // removed, and the right arrow works again.
        assertEquals("-1", flag(hero, "R4"));
        assertEquals("btn_option_01|btn_save_01|btn_left_01|btn_right_01|btn_back_01|", sprites(hero.staticSprites));
        assertFalse(hero.popUpShown);
        assertEquals(View.GONE, hero.findViewById(1001).getVisibility());
        tap(play, Games.RIGHT);
        assertEquals("54", flag(hero, "R2"));
    }

    @Test
    public void theDrawersPlainAndAnyTextBoxesAreCheckedWhenItsGroupRunsAgain() {
        LittleHero hero = Games.started(play);
        Games.toHall(play);
        tap(play, Games.DOOR);
        tap(play, Games.DESK);
        assertEquals("0", flag(hero, "R4"));
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) hero.findViewById(1003)).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) hero.findViewById(1004)).getInputType());
        // type appends only to the focused box, so the tap on WORD between the two calls sets
        // which box receives "gold".
        play.type("moon");
        tap(play, Games.WORD);
        play.type("gold");
        tap(play, Games.OK);
        assertEquals("1", flag(hero, "F8"));
        assertEquals("1", flag(hero, "I2"));
        assertNull(hero.findViewById(1003));
        assertNull(hero.findViewById(1004));
    }

    @Test
    public void answerBoxesCheckTheirAnswers() {
        LittleHero hero = Games.started(play);
        Games.toNotePopup(play);
        EditText word = (EditText) hero.findViewById(1001);
        EditText number = (EditText) hero.findViewById(1002);
        // The word box takes visible-password text and the number box takes numbers; the number
        // box starts with focus.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, word.getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, number.getInputType());
        assertTrue(number.isFocused());
        play.type("8");
        tap(play, Games.OK);
        assertNull(flag(hero, "F9"));
        assertNotNull(hero.findViewById(1002));
        // Skip drops the number box and its answer
        tap(play, Games.SKIP);
        assertNull(hero.findViewById(1002));
        // an empty answer is wrong
        tap(play, Games.OK);
        assertNull(flag(hero, "F9"));
        // With the number box gone, only the word answer is left, so "open" alone passes: F9 and
        // I1 are set and the answer store ends up empty.
        tap(play, Games.WORD);
        play.type("open");
        tap(play, Games.OK);
        assertEquals("1", flag(hero, "F9"));
        assertEquals("10", flag(hero, "I1"));
        assertNull(hero.findViewById(1001));
        assertTrue(hero.answerStore.getFieldMap().isEmpty());
    }

    @Test
    public void itemFlagsMapToIconFrames() {
        LittleHero hero = Games.loaded();
        hero.plainScene = true;
        // PI sets up the icon of item 0 at 45,45; each later SI0 value chooses the frame that
        // appears in the icon's file name.
        hero.analyze("PI0,0,3,0,0,45,45,40,40,0,0,0");
        hero.analyze("SI0=7");
        assertEquals("item_icon_0_2|", sprites(hero.itemSprites));
        // 10 shows frame 1 and also marks item 0 as pending; 1 keeps frame 1 but clears that mark.
        hero.analyze("SI0=10");
        assertEquals("item_icon_0_1|", sprites(hero.itemSprites));
        assertTrue(hero.pendingItemNos.contains(0));
        hero.analyze("SI0=1");
        assertEquals("item_icon_0_1|", sprites(hero.itemSprites));
        assertFalse(hero.pendingItemNos.contains(0));
        // 12 maps to frame 3, which has no art
        hero.analyze("SI0=12");
        assertEquals("", sprites(hero.itemSprites));
        // Item 1 has no PI row here, so setting its flag draws nothing.
        hero.analyze("SI1=1,SI1=0");
        assertEquals("", sprites(hero.itemSprites));
    }

    @Test
    public void answersMatchAnyOfTheirAlternatives() {
        AnswerStore store = new AnswerStore(Games.loaded());
        // Alternatives are split on commas and compared exactly, so case matters, an empty text
        // matches nothing and an unknown id never matches.
        store.put(1, "open,OPEN", 1);
        assertTrue(store.matches(1, "open"));
        assertTrue(store.matches(1, "OPEN"));
        assertFalse(store.matches(1, "Open"));
        assertFalse(store.matches(1, ""));
        assertFalse(store.matches(2, "open"));
        assertEquals(1, store.getMode(1));
        assertEquals(1001, store.getViewId(1));
    }

    @Test
    public void checkInputsPassesOnlyWhenEveryAnswerMatches() {
        LittleHero hero = Games.loaded();
        // with no answers at all the check fails
        hero.analyze("PWN,SF1=1,SF2=1");
        assertEquals("1", flag(hero, "F1"));
        hero.analyze("PWD,1,open");
        // An answer whose box is not on screen still fails, and sets F3 just as the empty case set
        // F1.
        hero.analyze("PWN,SF3=1,SF4=1");
        assertEquals("1", flag(hero, "F3"));
        // Built by hand with id 1001, the view id the check looks up for answer 1.
        EditText box = new EditText(hero);
        box.setId(1001);
        box.setText("open");
        ((FrameLayout) hero.findViewById(222)).addView(box);
        hero.analyze("PWN,SF5=1,SF6=1");
        assertNull(flag(hero, "F5"));
        assertEquals("1", flag(hero, "F6"));
        // remove drops the answer at once but posts the view's removal to the main looper, so the
        // box is only gone after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hero.answerStore.getFieldMap().isEmpty());
        assertNull(hero.findViewById(1001));
    }
}
