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

    final Bitmap a() {
        return bitmap;
    }

    final int b() {
        return posX;
    }

    final int c() {
        return posY;
    }

    final int d() {
        return 1;
    }

    final int e() {
        return 1;
    }

    final String f() {
        return fileName;
    }
}
