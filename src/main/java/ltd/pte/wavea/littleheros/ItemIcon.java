/*
 * Holds an item icon's bitmap, integer position and file name. Its id and draw level are not
 * stored: both always read 1. Unlike DrawItem, it is not Comparable, so icons carry no sort order.
 */
package ltd.pte.wavea.littleheros;

import android.graphics.Bitmap;

final class ItemIcon {

    final LittleHero hero;
    private final Bitmap bitmap;
    private final int posX;
    private final int posY;
    private final String fileName;

    ItemIcon(final LittleHero hero, final Bitmap bitmap, final int posX, final int posY, final String fileName) {
        this.hero = hero;
        this.bitmap = bitmap;
        this.posX = posX;
        this.posY = posY;
        this.fileName = fileName;
    }

    final Bitmap getBitmap() {
        return bitmap;
    }

    final int getX() {
        return posX;
    }

    final int getY() {
        return posY;
    }

    final int getId() {
        return 1;
    }

    final int getDrawLevel() {
        return 1;
    }

    final String getFileName() {
        return fileName;
    }
}
