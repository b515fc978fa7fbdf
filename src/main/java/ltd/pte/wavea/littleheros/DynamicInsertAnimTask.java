/*
 * A DynamicInsertTask that hands input type 1 to drawEditText and passes every other argument on
 * unchanged.
 */
package ltd.pte.wavea.littleheros;

final class DynamicInsertAnimTask extends DynamicInsertTask {

    DynamicInsertAnimTask(final LittleHero hero, final int no, final int type, final int posX, final int posY,
            final int limit, final int red, final int green, final int blue, final boolean reset, final int width,
            final int height) {
        super(hero, no, type, posX, posY, limit, red, green, blue, reset, width, height, 1);
    }
}
