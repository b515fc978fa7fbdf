/*
 * Checks typewriter text, timed waits, background music and the sound toggle, using Robolectric's
 * MediaPlayer and SoundPool shadows. media() records every MediaPlayer the game creates, so
 * playing() can list the ones that have started. typeSoundPlayed() reads SoundPlayer2's private
 * static pool through reflection and asks its shadow whether the typing sound was played.
 */
package ltd.pte.wavea.littleheros;

import static ltd.pte.wavea.littleheros.Games.row;
import static ltd.pte.wavea.littleheros.Games.sprites;
import static ltd.pte.wavea.littleheros.Games.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTextTest {

    private final Play play = new Play();
    /**
     * Every MediaPlayer created during the test, filled by the create listener that media()
     * installs.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void media() {
        // every resource is a long piece of music to the shadow of MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // Installed before each test starts the game, so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stop() {
        play.stop();
    }

    private static boolean typeSoundPlayed() throws Exception {
        Field pool = SoundPlayer2.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        // The field is static, so get takes null. The SoundPool shadow records each resource that
        // was played.
        return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.se_type);
    }

    /** The resource ids of the music that is playing. */
    private List<Integer> playing() {
        List<Integer> ids = new ArrayList<Integer>();
        for (MediaPlayer player : players) {
            ShadowMediaPlayer shadow = Shadow.extract(player);
            // Only started players count; paused and stopped ones are skipped.
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                ids.add(shadow.getSourceResId());
            }
        }
        return ids;
    }

    @Test
    public void typewriterTextTypesWithSoundShowsWholeThenClears() throws Exception {
        LittleHero hero = Games.started(play);
        tap(play, Games.NEW_GAME);
        // 45 steps lets the typing run part of the way: some of the text is typed but not all of
        // it.
        play.settle(45);
        String text = hero.inputBox.getCurrentText();
        assertTrue(text.startsWith("Hello, hero!"));
        assertTrue(hero.inputLength > 0 && hero.inputLength < text.length());
        assertTrue(typeSoundPlayed());
        assertEquals("WK14", row(hero, hero.scriptRow));
        // The first tap shows the whole text and stays on WK14. The second tap clears the text and
        // moves on to WK20.
        tap(play, Games.TEXT);
        assertEquals(text.length(), hero.inputLength);
        assertEquals("WK14", row(hero, hero.scriptRow));
        tap(play, Games.TEXT);
        assertNull(hero.inputBox.getCurrentText());
        assertEquals(0, hero.inputLength);
        assertEquals("WK20", row(hero, hero.scriptRow));
    }

    @Test
    public void timedWaitIgnoresTapsThenGoesOnByItself() {
        LittleHero hero = Games.started(play);
        tap(play, Games.NEW_GAME);
        assertTrue(hero.timedWait);
        assertEquals("WT40", row(hero, hero.scriptRow));
        // The tap is ignored while the timed wait lasts.
        tap(play, Games.TEXT);
        assertTrue(hero.timedWait);
        assertEquals("WT40", row(hero, hero.scriptRow));
        play.settle(30);
        assertFalse(hero.timedWait);
        assertEquals("WK14", row(hero, hero.scriptRow));
    }

    @Test
    public void musicPlaysOneBgmAtATime() {
        Games.started(play);
        Games.toHall(play);
        List<Integer> expected = new ArrayList<Integer>();
        expected.add(R.raw.bgm_2);
        assertEquals(expected, playing());
        tap(play, Games.SAVE);
        expected.set(0, R.raw.bgm_7);
        // Saving swaps bgm_2 for bgm_7, and the list still holds a single started player.
        assertEquals(expected, playing());
    }

    @Test
    public void soundToggleSwapsItsIconAndSilencesMusicAndTyping() throws Exception {
        LittleHero hero = Games.started(play);
        tap(play, Games.SOUND);
        assertFalse(hero.soundEnabled);
        // The icon reads sound_1 when sound is off and sound_0 when it is on.
        assertEquals("sound_1|", sprites(hero.staticSprites));
        tap(play, Games.SOUND);
        assertTrue(hero.soundEnabled);
        assertEquals("sound_0|", sprites(hero.staticSprites));
        // A third tap turns sound off again before the new game. Text still types, but no music
        // starts and no typing sound plays.
        tap(play, Games.SOUND);
        tap(play, Games.NEW_GAME);
        play.settle(45);
        assertTrue(hero.inputLength > 0);
        assertTrue(playing().isEmpty());
        assertFalse(typeSoundPlayed());
    }
}
