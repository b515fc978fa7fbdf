package ltd.pte.wavea.littleheros;

final class MessageEntry {

    final LittleHero hero;
    private final int no;
    private final int posX;
    private final int posY;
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

    final int a() {
        return no;
    }

    final int b() {
        return posX;
    }

    final int c() {
        return posY;
    }

    final int d() {
        return red;
    }

    final int e() {
        return green;
    }

    final int f() {
        return blue;
    }

    final String g() {
        return text;
    }
}
