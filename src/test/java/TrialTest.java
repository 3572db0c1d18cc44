import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The trial: each game start uses one of three plays and is saved; the fourth start finds the
 * trial finished, opens the blocking menu, and the game cannot be resumed. The count survives a
 * fresh load of GameData, as after a restart.
 */
@RunWith(Emulator.class)
public class TrialTest {

    @Test
    public void threePlaysThenTheTrialBlocksTheGame() throws Exception {
        Emulator.start();
        final GameScreen canvas = Emulator.canvas();
        PurchaseTest.waitForTitle("Trial Version");
        Emulator.command("Try");
        // First launch: language, name, sound prompt (No) -> main menu.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.currentMenu != null && (canvas.currentMenu.options & 0x10000) != 0;
            }
        }, 10000);
        Emulator.press(Table.FIRE, Table.LSOFT, Table.RSOFT);
        assertSame(canvas.mainMenu, canvas.currentMenu);

        for (int play = 1; play <= 3; play++) {
            startQuickGame();
            Form form = PurchaseTest.waitForTitle("Trial Version");
            // The form shows the count before this start uses it: play 1 reads 3 while playsLeft
            // drops to 2.
            assertTrue(message(form).indexOf("Remaining free trial access: " + (4 - play)) >= 0);
            waitForPlaysLeft(3 - play);
            Emulator.command("Try");
            waitForMenuWith(16); // the game opens paused: Resume, Options, Quit
            // The third row is Quit; the second fire answers its question with yes.
            Emulator.press(Table.DOWN, Table.DOWN, Table.FIRE, Table.FIRE); // Quit, yes
            assertSame(canvas.mainMenu, canvas.currentMenu);
        }

        startQuickGame();
        Form form = PurchaseTest.waitForTitle("Trial Version");
        assertTrue(message(form).startsWith("Trial Version is finished"));
        // -1 is the finished state, one below the last free play.
        waitForPlaysLeft(-1);
        // Behind the form the blocking menu is open: Buy (200) and Quit (6), no way to play on.
        waitForMenuWith(200);
        assertTrue(ids(canvas.currentMenu).contains(6));
        assertFalse(ids(canvas.currentMenu).contains(16));

        // Buy, then Back from the payment list: the game returns paused and Resume is refused.
        Emulator.command("Buy");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() instanceof javax.microedition.lcdui.List;
            }
        }, 5000);
        Emulator.command("Back");
        waitForMenuWith(16);
        Menu paused = canvas.currentMenu;
        // Resume is the highlighted row, but firing it must leave the same menu open.
        assertEquals(16, ((MenuItem) paused.items.elementAt(paused.selectedIndex)).id);
        Emulator.press(Table.FIRE);
        assertSame(paused, canvas.currentMenu);
        assertEquals(3, canvas.thread_state); // still in the menus, the game loop is not running
        assertFalse(GMIDlet.license.isActivated());

        // A fresh copy of GameData, as after a restart, reads the saved count from store "trial".
        assertEquals(-1, freshGameDataClass().getField("playsLeft").getInt(null));
    }

    // Main menu -> Play -> Quick game -> Start.
    private static void startQuickGame() throws Exception {
        // Depends on the row order: fire opens Play, one down and fire open Quick game, five downs
        // reach Start. Moving a row breaks this path.
        Emulator.press(Table.FIRE, Table.DOWN, Table.FIRE, Table.DOWN, Table.DOWN, Table.DOWN, Table.DOWN, Table.DOWN, Table.FIRE);
    }

    private static void waitForPlaysLeft(final int expected) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameData.playsLeft == expected;
            }

            public String toString() {
                return "playsLeft " + expected + " (now " + GameData.playsLeft + ")";
            }
        }, 5000);
    }

    private static void waitForMenuWith(final int id) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Menu menu = Emulator.canvas().currentMenu;
                return menu != null && ids(menu).contains(id);
            }

            public String toString() {
                Menu menu = Emulator.canvas().currentMenu;
                return "a menu with item " + id + " (now " + (menu == null ? null : ids(menu)) + ")";
            }
        }, 10000);
    }

    private static List<Integer> ids(Menu menu) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < menu.items.size(); i++) {
            ids.add(((MenuItem) menu.items.elementAt(i)).id);
        }
        return ids;
    }

    private static String message(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    // Loads GameData once more, in a loader of its own, so its static initialiser runs again.
    private static Class<?> freshGameDataClass() throws Exception {
        final byte[] bytes = Emulator.readAll(GameData.class.getClassLoader().getResourceAsStream("GameData.class"));
        // The parent is the MIDlet loader's parent, so the GameData already loaded there is never
        // returned.
        ClassLoader loader = new ClassLoader(GameData.class.getClassLoader().getParent()) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (!name.equals("GameData")) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }

            // The default loadClass asks the parent first. Here GameData stays in this loader, and
            // findLoadedClass stops a second defineClass, which would throw LinkageError.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("GameData")) {
                    synchronized (this) {
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : findClass(name);
                    }
                }
                return super.loadClass(name, resolve);
            }
        };
        // initialize true runs the static initialiser of the new copy.
        Class<?> fresh = Class.forName("GameData", true, loader);
        assertTrue(fresh != GameData.class);
        return fresh;
    }
}
