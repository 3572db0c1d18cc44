import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The game's text, drawn with the device font. Font 0 is for headers and the name editor, 1 for
 * the selected menu row (drawn in the highlight colour) and 2 for body text. The anchor is applied
 * here, so combinations lcdui refuses for text (such as HCENTER | LEFT) still place the text.
 */
public final class Font {
    private static final javax.microedition.lcdui.Font[] fonts = {
        javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL),
        javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL),
        javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL)
    };
    private static final int highlightColor = 0xFFD040;

    // No bitmap font ships with the game; the device font needs no loading.
    public static final void load(DataInputStream in) {
    }

    public static final void init(Class owner) {
    }

    private static javax.microedition.lcdui.Font get(int font) {
        // Font numbers outside 0 to 2 fall back to the body font rather than throwing.
        return fonts[font < 0 || font >= fonts.length ? 2 : font];
    }

    public static final int getHeight(int font) {
        return get(font).getHeight();
    }

    public static final int stringWidth(int font, String s) {
        return get(font).stringWidth(s);
    }

    public static final int charWidth(int font, char c) {
        return get(font).charWidth(c);
    }

    public static final int measureChars(int font, char[] chars, int offset, int length) {
        return get(font).charsWidth(chars, offset, length);
    }

    public static final void drawString(int font, String s, int x, int y, int anchor) {
        // A null string draws nothing.
        if (s != null) {
            draw(font, s, x, y, anchor, get(font).stringWidth(s));
        }
    }

    public static final void drawChars(int font, char[] chars, int offset, int length, int x, int y, int anchor) {
        draw(font, new String(chars, offset, length), x, y, anchor, get(font).charsWidth(chars, offset, length));
    }

    private static void draw(int font, String s, int x, int y, int anchor, int width) {
        // Draws on MainCanvas.graphics, which must be set for the current paint.
        Graphics g = MainCanvas.graphics;
        // HCENTER is tested before RIGHT, so a combined anchor centres. Text 40 pixels wide
        // anchored HCENTER at x 100 starts at 80.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        // BOTTOM wins over VCENTER; any other vertical anchor, BASELINE included, puts the top at
        // y.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight(font);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight(font) / 2;
        }
        // The caller's colour is restored afterwards, so the highlight of font 1 does not carry
        // into later drawing.
        int color = g.getColor();
        if (font == 1) {
            g.setColor(highlightColor);
        }
        g.setFont(get(font));
        // The offsets are already applied, so lcdui always gets TOP | LEFT, which it accepts for
        // text.
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }
}
