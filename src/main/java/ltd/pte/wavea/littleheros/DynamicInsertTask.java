package ltd.pte.wavea.littleheros;

/**
 * Draws the answer box of a DI row on the UI thread. The DIA, DIN and DIJ tasks differ only in
 * the input type they hand on: 0 here, 1 letters and digits, 2 numbers, 3 any text.
 */
class DynamicInsertTask implements Runnable {

    final LittleHero hero;
    private final int no, type, posX, posY, limit, red, green, blue, width, height, inputType;
    private final boolean reset;

    /**
     * The plain DI form, which hands on input type 0.
     */
    DynamicInsertTask(final LittleHero hero, final int no, final int type, final int posX, final int posY,
            final int limit, final int red, final int green, final int blue, final boolean reset, final int width,
            final int height) {
        this(hero, no, type, posX, posY, limit, red, green, blue, reset, width, height, 0);
    }

    DynamicInsertTask(final LittleHero hero, final int no, final int type, final int posX, final int posY,
            final int limit, final int red, final int green, final int blue, final boolean reset, final int width,
            final int height, final int inputType) {
        this.hero = hero;
        this.no = no;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.limit = limit;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.reset = reset;
        this.width = width;
        this.height = height;
        this.inputType = inputType;
    }

    @Override
    public final void run() {
        // Every field is handed on unchanged. This class keeps no state of its own between runs,
        // so each run draws the same box.
        LittleHero.drawEditText(hero, no, type, posX, posY, limit, red, green, blue, reset, width, height, inputType);
    }
}
