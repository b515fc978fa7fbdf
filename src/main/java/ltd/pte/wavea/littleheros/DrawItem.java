/*
 * Holds one sprite to draw: its bitmap, float position, id, draw level and file name, all fixed at
 * construction. Items order by draw level and then by file name, so sorting them puts lower levels
 * first and draws them first.
 */
package ltd.pte.wavea.littleheros;

import android.graphics.Bitmap;

final class DrawItem implements Comparable {

    final LittleHero hero;
    private final Bitmap bitmap;
    private final float posX;
    private final float posY;
    private final int alingNo;
    private final int drawLevel;
    private final String fileName;

    DrawItem(final LittleHero hero, final Bitmap bitmap, final float posX, final float posY, final int alingNo,
            final int drawLevel, final String fileName) {
        this.hero = hero;
        this.bitmap = bitmap;
        this.posX = posX;
        this.posY = posY;
        this.alingNo = alingNo;
        this.drawLevel = drawLevel;
        this.fileName = fileName;
    }

    final Bitmap getBitmap() {
        return bitmap;
    }

    final float getX() {
        return posX;
    }

    final float getY() {
        return posY;
    }

    final int getId() {
        return alingNo;
    }

    final int getDrawLevel() {
        return drawLevel;
    }

    final String getFileName() {
        return fileName;
    }

    /**
     * Lower levels draw first; two sprites on one level are told apart by their file names.
     */
    @Override
    public final int compareTo(final Object other) {
        // The cast throws ClassCastException if the other object is not a DrawItem.
        final DrawItem item = (DrawItem) other;
        if (drawLevel != item.drawLevel) {
            // Comparing the levels avoids the overflow that subtracting them could give; e.g.
            // levels 1 and 3 give -1, so level 1 sorts first.
            return drawLevel < item.drawLevel ? -1 : 1;
        }
        // Equal levels fall back to String's lexicographic order, e.g. "btn_a" before "btn_b"; the
        // same level and the same name compare as 0.
        return fileName.compareTo(item.fileName);
    }
}
