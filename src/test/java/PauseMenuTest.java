/*
 * Starts a quick game, deals, and pauses it with the left soft key. With no trial plays left and
 * no activation, Resume (16) is refused and the pause menu stays; once plays are restored, Resume
 * returns to play. Quit (17) asks first: No goes back to the pause menu, and Yes shows the main
 * menu with no battle left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause menu (6) that the left soft key opens during play. */
@RunWith(Emulator.class)
public class PauseMenuTest {

    @Test
    public void leftSoftKeyPausesResumeNeedsATrialPlayQuitAsksFirst() throws Exception {
        final GameScreen canvas = Table.launch();
        Table.startQuickGame(0, 2);
        Table.key(Table.FIRE); // deal

        pause(canvas);
        assertTrue(Battle.inputBlocked);
        assertFalse(GMIDlet.license.isActivated());
        int playsLeft = GameData.playsLeft;
        // The real count is saved above and restored before the second Resume, which must succeed.
        GameData.playsLeft = -1; // the trial is over: Resume is refused
        Table.select(16);
        // State 3 with item 16 still listed means the refusal kept the pause menu up.
        assertEquals(3, canvas.thread_state);
        assertTrue(Table.indexOf(canvas.currentMenu, 16) >= 0);
        GameData.playsLeft = playsLeft;
        Table.select(16);
        Table.until(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.thread_state == 5 && MainCanvas.state == 1 && !Battle.inputBlocked;
            }
        });

        pause(canvas);
        Menu pauseMenu = canvas.currentMenu;
        Table.select(17); // Quit asks; No goes back
        assertEquals(MainCanvas.texts[30], ((MenuItem) canvas.currentMenu.items.elementAt(0)).content);
        Emulator.press(Table.RSOFT);
        assertSame(pauseMenu, canvas.currentMenu);
        Table.select(17);
        Emulator.press(Table.LSOFT); // Yes
        assertSame(canvas.mainMenu, canvas.currentMenu);
        assertNull(MainCanvas.lBattle);
    }

    private static void pause(final GameScreen canvas) throws Exception {
        // The key is pressed without a release. The test then polls until the worker is in state 3
        // and shows a menu listing item 16.
        canvas.keyPressed(Table.LSOFT);
        Table.until(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.thread_state == 3 && canvas.currentMenu != null && Table.indexOf(canvas.currentMenu, 16) >= 0;
            }
        });
    }
}
