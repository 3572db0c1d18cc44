import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StartTest {

    @Test
    public void startsThroughGMIDletAndReachesTheMainMenu() throws Exception {
        // The game starts as a trial.
        final GMIDlet midlet = Emulator.start();
        final GameScreen canvas = midlet.canvas;
        assertFalse(GMIDlet.license.isActivated());

        // The trial form comes first.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() instanceof Form;
            }
        }, 10000);
        // The form's first item holds the trial message.
        Form trial = (Form) Emulator.current();
        String message = ((StringItem) trial.get(0)).getText();
        assertTrue(message, message.indexOf("3 times free trial") >= 0);
        Emulator.command("Try");
        // Try shows the game canvas straight away.
        assertSame(canvas, Emulator.current());

        // First launch: the language chooser (flag menu, option 0x10000) is open; pick row 0.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.currentMenu != null && (canvas.currentMenu.options & 0x10000) != 0;
            }
        }, 10000);
        assertEquals(0, canvas.currentMenu.selectedIndex);
        // Fire picks the selected row, the first language.
        Emulator.press(Table.FIRE);
        // The name entry (text input, option 0x20000): the left soft key takes the offered name.
        assertTrue((canvas.currentMenu.options & 0x20000) != 0);
        Emulator.press(Table.LSOFT);
        // The sound prompt, whose No leads to the main menu.
        assertSame(canvas.mainMenu, canvas.currentMenu.rightCommand.content);
        Emulator.press(Table.RSOFT);

        assertSame(canvas.mainMenu, canvas.currentMenu);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < canvas.mainMenu.items.size(); i++) {
            // Each item's first reference indexes into texts, giving the label shown.
            labels.add(MainCanvas.texts[((MenuItem) canvas.mainMenu.items.elementAt(i)).refIndexes[0]]);
        }
        assertEquals(Arrays.asList("Play", "Buy", "Profiles", "High scores", "Options", "Help", "About", "Exit"),
                labels);
        // Reaching the menu must not activate the license.
        assertFalse(GMIDlet.license.isActivated());
    }

    @Test
    public void soundBankAndSpriteDataAreReadInStep() throws Exception {
        // A tone entry (type 5, no audio) bound to slot 3, then the game's first sound: its slot
        // byte and trailing short are read, so the sound after it still gets its slot 0. (The test
        // emulator makes no players, so the slots are read back.)
        byte[] sounds = Emulator.readAll(getClass().getResourceAsStream("/sounds"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count of two entries, the tone and the first of the game's sounds; the file's own
        // first two bytes are skipped below.
        out.writeShort(2);
        out.write(new byte[]{5, 60, 0, 100, 100, 0, 1, 3, 0, 0});
        out.write(sounds, 2, sounds.length - 2);
        SoundPlayer.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Field slots = SoundPlayer.class.getDeclaredField("soundSlots");
        slots.setAccessible(true);
        // soundSlots maps slot to entry: the tone, entry 0, sits at slot 3, and the game's sound,
        // entry 1, at slot 0. A misread length would put the wrong entry in slot 0.
        assertEquals(0, ((int[]) slots.get(null))[3]);
        assertEquals(1, ((int[]) slots.get(null))[0]);

        // A sprite type read with bit order flag 4 off, one empty frame and a type-0 sequence of
        // two steps of four shorts (ticks, dx, dy, frame): the copy keeps the bit order and the
        // second step sets the velocity (4, 5).
        bytes.reset();
        out.write(new byte[12]);
        out.write(new byte[]{0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 1, 0});
        out.write(new byte[]{0, 1, 0, 2, 0, 3, 0, 0, 0, 1, 0, 4, 0, 5, 0, 0});
        // One type, made and loaded by hand here.
        Sprite.initTypes(1);
        Sprite.types[0] = new Sprite();
        Sprite.types[0].loadFrames(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Sprite copy = new Sprite();
        copy.copyFrom(Sprite.types[0]);
        // copyFrom must carry reverseBits over.
        assertFalse(copy.reverseBits);
        copy.setSequence(0);
        // Each advance applies the next step: dx 2 after the first, then dx 4 and dy 5.
        copy.advanceSequence();
        assertEquals(2, copy.velocityX);
        copy.advanceSequence();
        assertEquals(4, copy.velocityX);
        assertEquals(5, copy.velocityY);
    }
}
