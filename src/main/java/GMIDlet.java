import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: builds the game canvas, the purchase controller and the trial screen, then
 * sets the canvas going. Also holds the shared image slots and the image drawing helpers.
 */
public final class GMIDlet extends MIDlet {
    public static GMIDlet instance;
    public static Graphics graphics;
    /**
     * Image ids 0 to 43; a slot stays null until something loads into it.
     */
    public static Image[] images = new Image[44];
    public static SmsPurchase license;
    public static TrialScreen meter;
    public GameScreen canvas;

    public void startApp() {
        // startApp runs again after every pauseApp; the canvas then resumes through showNotify,
        // so a trial or purchase screen that is showing stays in front.
        if (instance != null) {
            return;
        }
        instance = this;
        canvas = new GameScreen(this);
        license = new SmsPurchase();
        license.startWithDisplayable(this, canvas, null);
        meter = new TrialScreen(this, license, Display.getDisplay(this), canvas);
        canvas.begin();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void exitGame() {
        // Does not destroy the MIDlet itself; it only sets the canvas state.
        canvas.thread_state = -1;
    }

    // A short count followed by that many UTF strings.
    public static final String[] readStrings(DataInputStream in) throws IOException {
        // readShort is signed: a count above 32767 reads negative and the array creation throws. A
        // count of 0 gives an empty array.
        String[] strings = new String[in.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
        return strings;
    }

    // A short length followed by that many bytes of PNG data; kept in images[slot] when slot >= 0.
    public static final Image loadImage(DataInputStream in, int slot, boolean keep) throws IOException {
        // The same signed length rule; readFully throws EOFException if the stream ends before the
        // data does.
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        // createImage throws IllegalArgumentException when the bytes are not a decodable image.
        Image image = Image.createImage(data, 0, data.length);
        // A negative slot returns the image without touching images[].
        if (slot >= 0) {
            images[slot] = image;
        }
        return image;
    }

    public static final void loadImages(DataInputStream in, Image[] dest, byte[] flags, int index, int slot, boolean keep) throws IOException {
        dest[index] = loadImage(in, -1, keep);
        // flags[index] marks dest[index] as loaded; the image never goes into images[].
        flags[index] = 1;
    }

    public static final int getImageWidth(int id) {
        // id must name a loaded slot: images[id] is null until then.
        return images[id].getWidth();
    }

    public static final int getImageHeight(int id) {
        return images[id].getHeight();
    }

    public static final void drawImage(int id, int x, int y, int anchor) {
        graphics.drawImage(images[id], x, y, anchor);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    // Draws cell (col, row) of an image cut into cols x rows equal cells, top-left at (x, y).
    public static final void drawFrame(Image image, int x, int y, int cols, int rows, int col, int row) {
        // Integer division: a 50-pixel-wide image in 4 columns gives 12-pixel cells, and its last
        // 2 pixels are never drawn.
        int w = image.getWidth() / cols;
        int h = image.getHeight() / rows;
        graphics.drawRegion(image, col * w, row * h, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
