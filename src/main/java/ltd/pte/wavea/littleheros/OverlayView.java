/*
 * Builds its single child, an ImageView, in the constructor. Afterwards the host can attach a tap
 * listener to the whole frame through setTapListener.
 */
package ltd.pte.wavea.littleheros;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The title overlay: drawable "overlay_<locale>", or else "overlay", scaled to the screen.
 */
final class OverlayView extends FrameLayout {

    final LittleHero hero;

    OverlayView(final LittleHero hero, final float scaleX, final float scaleY, final float density,
            final FrameLayout.LayoutParams params, final String locale) {
        super(hero);
        this.hero = hero;
        setLayoutParams(params);
        final Resources res = hero.getResources();
        // E.g. locale "ja" looks for drawable overlay_ja first; getIdentifier gives 0 when there
        // is no such drawable.
        int resourceId = res.getIdentifier("overlay_" + locale, "drawable", hero.getPackageName());
        if (resourceId == 0) {
            resourceId = res.getIdentifier("overlay", "drawable", hero.getPackageName());
        }
        // Decoded bitmaps are in device pixels; the scale applies to the design size.
        final Bitmap bitmap = BitmapFactory.decodeResource(res, resourceId);
        // E.g. a bitmap decoded 1080 pixels wide at density 3 is 360 units; with scaleX 2 that
        // gives round(1080 * 2 / 3) = 720 pixels.
        final int width = Math.round(bitmap.getWidth() * scaleX / density);
        final int height = Math.round(bitmap.getHeight() * scaleY / density);
        final ImageView image = new ImageView(hero);
        // Filtering smooths the resize, and the child is laid out at the same width and height, so
        // the image is not scaled a second time.
        image.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
        addView(image, new FrameLayout.LayoutParams(width, height, Gravity.CENTER_HORIZONTAL));
    }

    final void setTapListener(final View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
