/*
 * Runs a multi-tap entry of up to seven characters, where '.' marks an empty slot and the slot
 * under the cursor. start seeds the buffer and builds cycleOffsets, which handleKey needs before
 * any digit is handled. handleKey cycles the current slot's letter and moves to the next slot when
 * a different key is pressed, and draw moves on after 1.5 seconds without a key. Key code -6 ends
 * entry and stores the result in text.
 */
import javax.microedition.lcdui.Canvas;

public final class Camera {
    // multi-tap characters for keys 0-9, laid out consecutively
    private static String keyChars = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";
    /**
     * Characters per key within keyChars; start turns them into offsets 0, 1, 2, 6, 10, 14, 18,
     * 22, 27 and 31.
     */
    private static int[] cycleLengths = {1, 1, 4, 4, 4, 4, 4, 5, 4, 5};
    private static int[] cycleOffsets;
    private static int centerX;
    private static int baselineY;
    private static int cursor;
    private static char[] buffer = new char[7];
    private static int frame;
    private static String label;
    public static String text;
    public static int lastKey;
    public static int lastKeyTime;
    public static int repeatCount;
    private static MenuItem savedState;

    public static final void start(String prompt, int x, int y, String initial, Menu ctx) {
        if (initial == null || initial.length() == 0) {
            // With no initial text the menu's OK command (leftCommand) is hidden until the first digit is
            // pressed.
            initial = ".";
            savedState = ctx.leftCommand;
            ctx.leftCommand = null;
        }
        label = prompt;
        centerX = x;
        baselineY = y;
        int len = initial.length();
        len = Math.min(6, len);
        for (int i = 0; i < len; i++) {
            char c = Character.toUpperCase(initial.charAt(i));
            if ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                c = '.';
            }
            buffer[i] = c;
        }
        // The cursor sits on the last copied character, or on a fresh '.' after it when that
        // character is real; e.g. "AB" leaves the cursor at 2.
        cursor = Math.max(0, len - 1);
        if (buffer[cursor] != '.') {
            cursor++;
            buffer[cursor] = '.';
        }
        lastKeyTime = (int)System.currentTimeMillis() - 1500;
        repeatCount = 0;
        int offset = 0;
        cycleOffsets = new int[cycleLengths.length];
        for (int i = 0; i < cycleOffsets.length; i++) {
            cycleOffsets[i] = offset;
            offset += cycleLengths[i];
        }
    }

    public static final boolean handleKey(int keyCode, Menu ctx) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            lastKeyTime = (int)System.currentTimeMillis();
            // a different key ends the current multi-tap cycle
            if (lastKey != keyCode && repeatCount > 0) {
                repeatCount = 0;
                // At the last slot the cursor stays put, so the next letter overwrites the one
                // just committed.
                if (cursor < 6) {
                    cursor++;
                    buffer[cursor] = '.';
                }
            }
            if (ctx.leftCommand == null) {
                ctx.leftCommand = savedState;
                ctx.updateSoftKeys();
            }
            lastKey = keyCode;
            keyCode -= Canvas.KEY_NUM0;
            // Picks the character for this press; e.g. key 7 pressed a third time gives 22 + 2 % 5
            // = 24, which is 'R'.
            keyCode = cycleOffsets[keyCode] + (repeatCount % cycleLengths[keyCode]);
            buffer[cursor] = keyChars.charAt(keyCode);
            repeatCount++;
            return true;
        } 
        // Returns false with text set, unless nothing has been typed, in which case editing goes
        // on.
        if (keyCode == -6) {
            if (buffer[0] == '.') {
                return true;
            }
            int end = cursor + 1;
            // A trailing '.' placeholder is left out of text; e.g. "AB." gives "AB".
            if (buffer[cursor] == '.') {
                end--;
            }
            text = new String(buffer, 0, end);
            return false;
        } else if (keyCode == -7 || keyCode == -8) {
            if (cursor > 0 && buffer[cursor] == '.') {
                cursor--;
            }
            // Backspace clears the letter being typed, or else steps back over the last one, and
            // ends any multi-tap cycle.
            buffer[cursor] = '.';
            repeatCount = 0;
            lastKeyTime = 0;
            // Emptying the buffer hides the left command again and saves it, so the next digit
            // restores it.
            if (cursor == 0 && ctx.leftCommand != null) {
                savedState = ctx.leftCommand;
                ctx.leftCommand = null;
                ctx.updateSoftKeys();
            }
            return true;
        } else {
            return true;
        }
    }

    public static final String getText() {
        return text;
    }

    public static final void draw() {
        int dt = (int)System.currentTimeMillis() - lastKeyTime;
        // A pending multi-tap letter is committed after 1.5 seconds without a key, as if a
        // different key had been pressed.
        if (repeatCount > 0 && dt > 1500 && cursor < 6) {
            cursor++;
            repeatCount = 0;
            buffer[cursor] = '.';
        }
        frame++;
        if (label != null) {
            Font.drawString(0, label, (MainCanvas.screenWidth / 2), 2, 17);
        }
        // The width always includes the cursor slot, so the text does not shift while the cursor
        // blinks.
        int w = Font.measureChars(0, buffer, 0, cursor + 1);
        // The cursor slot is hidden on three of every eight frames, when frame & 7 is 0, 1 or 2.
        Font.drawChars(0, buffer, 0, ((frame & 0x7) > 2) ? cursor + 1 : cursor, centerX - w / 2, baselineY, 36);
    }
}
