/*
 * Keeps one static SoundPool for the typing sound. createPool must run before load, and load
 * before updateVolume, because each one uses a field that the earlier call sets. playTypeSound
 * does nothing until a sound id has been loaded.
 */
package ltd.pte.wavea.littleheros;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The typing sound, raw resource "se_type", on a SoundPool.
 */
final class SoundPlayer2 {

    private static SoundPool soundPool = null;
    private static AudioManager audioManager = null;
    private static int soundId = 0;
    private static float volume = 1.0F;

    static void createPool() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    static void load(final Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int resourceId = context.getResources().getIdentifier("se_type", "raw", context.getPackageName());
        if (resourceId != 0) {
            soundId = soundPool.load(context, resourceId, 1);
        }
    }

    /**
     * Plays at the music stream's volume.
     */
    static void updateVolume() {
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // E.g. stream volume 5 of a maximum of 15 gives 0.33 on both channels; a maximum of 0
        // gives silence instead of a division by zero.
        volume = max > 0 ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0.0F;
    }

    static void playTypeSound() {
        if (soundId != 0) {
            soundPool.play(soundId, volume, volume, 1, 0, 1.0F);
        }
    }
}
