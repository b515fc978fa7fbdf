/*
 * Keeps at most one MediaPlayer, in a static field. Each play call stops and releases the current
 * piece before it starts the next one.
 */
package ltd.pte.wavea.littleheros;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays the music: raw resource "bgm_<n>", one piece at a time, looped.
 */
final class SoundPlayer {

    private static MediaPlayer player = null;
    private static int streamType = AudioManager.STREAM_MUSIC;

    static void setStreamType(final Application application, final int type) {
        streamType = type;
    }

    static void play(final Context context, final int n) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        final int resourceId = context.getResources().getIdentifier("bgm_" + n, "raw", context.getPackageName());
        // An unknown track number leaves silence, because the old player was already released
        // above.
        if (resourceId == 0) {
            return;
        }
        player = MediaPlayer.create(context, resourceId);
        if (player == null) {
            return;
        }
        // setStreamType affects only players that are created after it is called.
        player.setAudioStreamType(streamType);
        player.setLooping(true);
        player.start();
    }
}
