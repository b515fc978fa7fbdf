/*
 * Stand-in for the support library helper that the app calls as android.a.a.a (outside code, not
 * in any registry under this name): it picks the bitmap config for decoding.
 */
package android.a.a;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

public final class a {

    /**
     * RGB_565 on a low-RAM device, ARGB_8888 elsewhere.
     */
    public static Bitmap.Config a(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice() ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
    }
}
