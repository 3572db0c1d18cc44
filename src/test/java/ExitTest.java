/*
 * Launches the program and opens the main menu's Exit item twice: No must bring back the main
 * menu, and Yes must end the worker thread and remove the MIDlet's context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** Main menu → Exit: the confirm's No returns, its Yes ends the program. */
@RunWith(Emulator.class)
public class ExitTest {

    @Test
    public void exitAsksAndYesEndsTheProgram() throws Exception {
        final GameScreen canvas = Table.launch();
        final GMIDlet midlet = Emulator.midlet();
        Table.select(79);
        // Selecting 79 replaces the main menu with a confirm whose first row is text 104.
        assertNotSame(canvas.mainMenu, canvas.currentMenu);
        assertEquals(MainCanvas.texts[104], ((MenuItem) canvas.currentMenu.items.elementAt(0)).content);
        Emulator.press(Table.RSOFT); // No
        assertSame(canvas.mainMenu, canvas.currentMenu);

        // The context still exists after No, so its absence at the end shows that Yes destroyed
        // the MIDlet.
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Table.select(79);
        Emulator.press(Table.LSOFT); // Yes
        Table.until(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.thread_state == -1 && !MainCanvas.thread.isAlive()
                        && MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
    }
}
