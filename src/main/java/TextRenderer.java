/*
 * Measures and draws with one small, plain system font chosen once by create(), so the widths from
 * charWidth and stringWidth are those of the text the draw methods put on screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text with the phone's own font, in the colour set on the Graphics.
 */
public final class TextRenderer {
    private Font font;

    static TextRenderer create() {
        TextRenderer renderer = new TextRenderer();
        renderer.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return renderer;
    }

    int height() {
        return font.getHeight();
    }

    int charWidth(char c) {
        return font.charWidth(c);
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * The font is set on every call because a Graphics keeps whatever font was last set on it, and
     * other code may draw with another.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    void drawChar(Graphics g, char c, int x, int y, int anchor) {
        g.setFont(font);
        g.drawChar(c, x, y, anchor);
    }

    void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        g.setFont(font);
        g.drawChars(chars, offset, length, x, y, anchor);
    }
}
