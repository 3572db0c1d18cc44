import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        final GMIDlet midlet = Emulator.start();
        final GameScreen canvas = midlet.canvas;
        assertFalse(GMIDlet.license.isActivated());

        // The trial form comes first.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() instanceof Form;
            }
        }, 10000);
        Form trial = (Form) Emulator.current();
        String message = ((StringItem) trial.get(0)).getText();
        assertTrue(message, message.indexOf("3 times free trial") >= 0);
        Emulator.command("Try");
        assertSame(canvas, Emulator.current());

        // First launch: the language chooser (flag menu, option 0x10000) is open; pick row 0.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.currentMenu != null && (canvas.currentMenu.options & 0x10000) != 0;
            }
        }, 10000);
        assertEquals(0, canvas.currentMenu.selectedIndex);
        Emulator.press(-5);
        // The name entry (text input, option 0x20000): the left soft key takes the offered name.
        assertTrue((canvas.currentMenu.options & 0x20000) != 0);
        Emulator.press(-6);
        // The sound prompt, whose No leads to the main menu.
        assertSame(canvas.mainMenu, canvas.currentMenu.rightCommand.content);
        Emulator.press(-7);

        assertSame(canvas.mainMenu, canvas.currentMenu);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < canvas.mainMenu.items.size(); i++) {
            labels.add(MainCanvas.texts[((MenuItem) canvas.mainMenu.items.elementAt(i)).refIndexes[0]]);
        }
        assertEquals(Arrays.asList("Play", "Buy", "Profiles", "High scores", "Options", "Help", "About", "Exit"),
                labels);
        assertFalse(GMIDlet.license.isActivated());
    }
}
