import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;

/**
 * Test support (not a test): drives the running program the way a player does. Runs inside the
 * MIDlet class loader, like the tests that call it.
 */
public final class Table {
    /**
     * Negative codes passed straight to keyPressed and keyReleased; press and the helpers below
     * use the same values.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    private Table() {
    }

    /** Starts the program and takes the first-launch path (Try, language row 0, name, no sound). */
    public static GameScreen launch() throws Exception {
        final GameScreen canvas = Emulator.start().canvas;
        tryTrial();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The first menu whose options have bit 0x10000 set; the three presses then answer
                // one prompt each: language row 0, the name, and no sound.
                return canvas.currentMenu != null && (canvas.currentMenu.options & 0x10000) != 0;
            }
        });
        Emulator.press(FIRE, LSOFT, RSOFT);
        // Every later helper starts from the main menu, so a different first-launch flow fails
        // here rather than somewhere later.
        if (canvas.currentMenu != canvas.mainMenu) {
            throw new AssertionError("the first-launch path did not end in the main menu");
        }
        return canvas;
    }

    /** Waits for the trial Form and takes its Try. */
    public static void tryTrial() throws Exception {
        untilTrialForm();
        Emulator.command("Try");
    }

    /** Waits until the trial Form shows (at start-up: once the game has loaded). */
    public static void untilTrialForm() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() instanceof Form;
            }
        });
    }

    /** Moves the selection of the open menu to the item with this id and fires it. */
    public static void select(int id) throws Exception {
        moveTo(id);
        Emulator.press(FIRE);
    }

    /**
     * Moves down until the item with this id is both the highlighted row and the selected item
     * (they can differ: MainCanvas.createMenu(14) highlights the current profile's row).
     */
    public static MenuItem moveTo(int id) throws Exception {
        Menu menu = menu();
        int target = indexOf(menu, id);
        if (target < 0) {
            throw new AssertionError("no item " + id + " in the open menu");
        }
        MenuItem item = (MenuItem) menu.items.elementAt(target);
        // Both must match, as the javadoc says. The bound of twice the item count plus two covers
        // a full wrap and more, so an item the cursor skips fails the test instead of looping
        // forever.
        for (int i = 0; menu.selectedIndex != target || menu.selectedItem != item; i++) {
            if (i > 2 * menu.items.size() + 2) {
                throw new AssertionError("cannot reach item " + id);
            }
            Emulator.press(DOWN);
        }
        return item;
    }

    /** Index of the item with this id in the menu, or -1. */
    public static int indexOf(Menu menu, int id) {
        for (int i = 0; i < menu.items.size(); i++) {
            if (((MenuItem) menu.items.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    public static Menu menu() {
        return Emulator.canvas().currentMenu;
    }

    /**
     * From the main menu: Play, Quick game, picks the game and the player count (rows 50 and 49,
     * with the right key) and a fair deal, then Start (see startGame).
     */
    public static void startQuickGame(int game, int players) throws Exception {
        select(80);
        select(23);
        pick(50, game);
        // Choice index 0 is two players: players 2 gives index 0, players 4 gives index 2.
        pick(49, players - 2);
        pick(53, 1);
        startGame(48);
    }

    /**
     * Fires the menu item with this id, which starts a game (Start, a story stage, a tutorial);
     * takes the trial Form's Try and the pause menu's Resume, and waits for the table's first
     * message or banner.
     */
    public static void startGame(int id) throws Exception {
        select(id);
        tryTrial();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Thread state 3 with item 16 shown is the pause menu over the new game; 16 is
                // then fired as Resume.
                return menu() != null && indexOf(menu(), 16) >= 0 && Emulator.canvas().thread_state == 3;
            }
        });
        select(16);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // the battle drops keys until its third frame (update's start-up resume)
                return Emulator.canvas().thread_state == 5
                        && (Battle.messageLines != null || GameScreen.messageLines != null)
                        && Battle.instance != null && Battle.instance.started;
            }
        });
    }

    /** Sets the choice row with this id to choice index with the right key. */
    public static void pick(int id, int index) throws Exception {
        MenuItem item = moveTo(id);
        // Ten presses at most; a row without that choice fails instead of spinning.
        for (int i = 0; item.index != index; i++) {
            if (i > 10) {
                throw new AssertionError("row " + id + " never shows choice " + index);
            }
            Emulator.press(RIGHT);
        }
    }

    /**
     * Sends keys to the table; each returns once the battle loop has handled it and finished that
     * frame (the key's command goes to Battle.pendingCommand, read once per frame).
     */
    public static void key(int... keys) throws Exception {
        GameScreen canvas = Emulator.canvas();
        for (int key : keys) {
            // Read before the press. Pending -1 means the command was taken, and two frames later
            // at least one whole frame has run after it: pressed in frame 7, the wait ends at
            // frame 9.
            final int frame = Battle.frameCount;
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return Battle.pendingCommand == -1 && Battle.frameCount >= frame + 2;
                }
            });
            seeTheBattle();
        }
    }

    /** Index of the text, among texts, that the open message box shows; -1 for none. */
    public static int shown(String[] texts) {
        seeTheBattle();
        for (int i = 0; i < texts.length; i++) {
            // Wraps each candidate the same way as the lines in messageLines, so the two arrays
            // compare line by line.
            if (java.util.Arrays.equals(Menu.wrapText(GameScreen.resolveName(texts[i]), -1, 2), Battle.messageLines)) {
                return i;
            }
        }
        return -1;
    }

    /** Sends fire as the battle's last key and waits until the battle is over. */
    public static void lastKey() throws Exception {
        final GameScreen canvas = Emulator.canvas();
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // State 3 with lBattle cleared means the battle has closed and the menus run
                // again.
                return canvas.thread_state == 3 && MainCanvas.lBattle == null;
            }
        });
    }

    /** Waits for a battle sub-state (GameScreen.state2) with no message box open. */
    public static void state(final int state2) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.state2 == state2 && Battle.messageLines == null;
            }
        });
        seeTheBattle();
    }

    // The battle loop waits on its Battle once a frame: taking that lock makes all it wrote before
    // visible here.
    private static void seeTheBattle() {
        Battle battle = Battle.instance;
        if (battle != null) {
            synchronized (battle) {
                Thread.yield();
            }
        }
    }

    /** The seat other than the player's, at a two-seat table. */
    public static BattleUnit opponent() {
        // Gives the first seat that is neither empty nor the player's; at a larger table that is
        // just the first other seat.
        for (int i = 0; i < Battle.pieces.length; i++) {
            if (Battle.pieces[i] != null && Battle.pieces[i] != Battle.player) {
                return Battle.pieces[i];
            }
        }
        throw new AssertionError("no opponent");
    }

    /** Picks the action control (GameScreen.actionIndex) with left and right. */
    public static void control(int index) throws Exception {
        seeTheBattle();
        for (int i = 0; GameScreen.actionIndex != index; i++) {
            if (i > 4) {
                throw new AssertionError("control " + index + " cannot be picked");
            }
            key(GameScreen.actionIndex < index ? RIGHT : LEFT);
        }
    }

    /** Poker (games 0-3): the player checks or calls every turn until the hand is settled. */
    public static void callDown() throws Exception {
        // One deadline for the whole hand, on top of the 15 seconds each key may wait.
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.state2 != 6 || Battle.messageLines != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hand did not settle; state2 " + GameScreen.state2);
            }
            // Message boxes are dismissed first. In state2 0 control 1 is fired; in any other
            // state the loop only sleeps while the table plays on.
            if (Battle.messageLines != null) {
                key(FIRE);
            } else if (GameScreen.state2 == 0) {
                control(1);
                key(FIRE);
            }
            Thread.sleep(20);
        }
        seeTheBattle();
    }

    /** Pauses with the left soft key, Quit and its Yes: back in the main menu. */
    public static void quit() throws Exception {
        final GameScreen canvas = Emulator.canvas();
        canvas.keyPressed(LSOFT);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return canvas.thread_state == 3 && menu() != null && indexOf(menu(), 17) >= 0;
            }
        });
        select(17);
        Emulator.press(LSOFT);
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        // Fifteen seconds per wait.
        Emulator.waitFor(condition, 15000);
    }
}
