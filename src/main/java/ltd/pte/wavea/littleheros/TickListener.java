/*
 * A single callback, which the game loop calls once per tick before it draws.
 */
package ltd.pte.wavea.littleheros;

interface TickListener {

    void onUpdate();
}
