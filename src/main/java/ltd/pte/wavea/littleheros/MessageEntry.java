/*
 * An unchangeable on-screen message: its number, position, red, green and blue parts and its text.
 * All are set once in the constructor and only read back through getters.
 */
package ltd.pte.wavea.littleheros;

final class MessageEntry {

    final LittleHero hero;
    private final int no;
    private final int posX;
    private final int posY;
    /**
     * The colour parts are stored exactly as given, with no clamping to the 0 to 255 range of a
     * colour channel.
     */
    private final int red;
    private final int green;
    private final int blue;
    private final String text;

    MessageEntry(final LittleHero hero, final int no, final int posX, final int posY, final int red, final int green,
            final int blue, final String text) {
        this.hero = hero;
        this.no = no;
        this.posX = posX;
        this.posY = posY;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.text = text;
    }

    final int getNo() {
        return no;
    }

    final int getX() {
        return posX;
    }

    final int getY() {
        return posY;
    }

    final int getRed() {
        return red;
    }

    final int getGreen() {
        return green;
    }

    final int getBlue() {
        return blue;
    }

    final String getText() {
        return text;
    }
}
