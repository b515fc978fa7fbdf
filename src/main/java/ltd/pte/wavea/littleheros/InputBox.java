package ltd.pte.wavea.littleheros;

/**
 * Holds the typewriter's current text. Null, not an empty string, marks it as cleared.
 */
final class InputBox {

    final LittleHero hero;
    private String text = null;

    InputBox(final LittleHero hero) {
        this.hero = hero;
    }

    final void clear() {
        text = null;
    }

    final void setText(final String text) {
        this.text = text;
    }

    /**
     * The text the typewriter shows, or null when it was cleared.
     */
    final String getCurrentText() {
        return text;
    }
}
