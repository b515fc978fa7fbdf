/*
 * Starts the game through Play and checks that it opens on the title scene: running, waiting for a
 * tap, drawing the title image and its message, and not finishing.
 */
package ltd.pte.wavea.littleheros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private final Play play = new Play();

    @After
    public void stop() {
        play.stop();
    }

    @Test
    public void startsAtTheTitleSceneAndWaitsForATap() {
        // Launches the activity and waits until the game thread has drawn a frame.
        play.start();
        LittleHero hero = play.hero;
        assertTrue(hero.running);
        assertTrue(hero.keyWaiting);
        // The script row sits inside scene 0, the title.
        assertEquals(0, LittleHero.sceneIndexOf(hero, hero.scriptRow));
        assertEquals("title_0", ((DrawItem) hero.areaSprites.first()).getFileName());
        assertEquals("Little Heros", ((MessageEntry) hero.messagesShown.get(0)).getText());
        // the game thread drew the title: its colour fills the game area
        assertEquals(0xFF1D3D7A, play.frame.getPixel(10, 400));
        assertFalse(hero.isFinishing());
    }
}
