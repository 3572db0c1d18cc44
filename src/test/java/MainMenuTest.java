import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's jobs, driven by keys through the running program. */
@RunWith(Emulator.class)
public class MainMenuTest {
    private static GameScreen canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Table.launch();
    }

    // every test starts in the main menu with profile 0 "JACK" (the first-launch name) alone
    @Before
    public void oneProfileInTheMainMenu() {
        // This resets the in-memory profile state only. Store "op" keeps whatever earlier tests of
        // this class saved, because the runner empties stores only per class.
        canvas.profileNames = new String[]{"JACK", null, null};
        canvas.profileData = new byte[3][];
        canvas.currentProfile = 0;
        canvas.selectedProfile = 0;
        if (canvas.currentMenu != canvas.mainMenu) {
            canvas.setMenu(canvas.mainMenu);
        }
    }

    private static void backToMainMenu() throws Exception {
        // At most four Back presses; the menus these tests open nest no deeper.
        for (int i = 0; i < 4 && canvas.currentMenu != canvas.mainMenu; i++) {
            Emulator.press(Table.RSOFT);
        }
        assertSame(canvas.mainMenu, canvas.currentMenu);
    }

    // forgets names, progress and the current profile, then reads store "op" back
    private static void reload() {
        canvas.profileNames = new String[3];
        canvas.profileData = new byte[3][];
        // currentProfile is set to 2 so that the asserts prove load restored it.
        canvas.currentProfile = 2;
        canvas.load();
    }

    @Test
    public void profilesAreCreatedRenamedSelectedDeletedAndKept() throws Exception {
        Table.select(57);
        Table.select(67); // empty slot: the name editor, offering JACK
        assertTrue((canvas.currentMenu.options & 0x20000) != 0);
        // '2' adds A to the offered JACK.
        Emulator.press('2', Table.LSOFT);
        assertEquals("JACKA", canvas.profileNames[1]);
        assertEquals(1, canvas.currentProfile);
        // Switching to profile 1 stored profile 0's progress.
        assertTrue(canvas.profileData[0].length > 1); // profile 0's progress was put away

        Table.select(67);
        Table.select(59); // Rename
        Emulator.press('3', Table.LSOFT);
        assertEquals("JACKAD", canvas.profileNames[1]);

        Table.select(66);
        Table.select(58); // Select
        assertEquals(0, canvas.currentProfile);
        assertSame(canvas.mainMenu, canvas.currentMenu);

        Table.select(57);
        Table.select(66);
        Table.select(61); // Delete, then No
        Emulator.press(Table.RSOFT);
        assertTrue(canvas.profileData[0].length > 1);
        Table.select(61); // Delete, then Yes
        Emulator.press(Table.LSOFT);
        // A deleted profile's progress is the single byte -1.
        assertArrayEquals(new byte[]{-1}, canvas.profileData[0]);
        backToMainMenu(); // Back from Profiles saves

        // Reading back from the store proves that Back from Profiles saved.
        reload();
        assertEquals("JACKAD", canvas.profileNames[1]);
        assertEquals(0, canvas.currentProfile);
        assertArrayEquals(new byte[]{-1}, canvas.profileData[0]);
        assertTrue(canvas.profileData[1].length > 1);
    }

    @Test
    public void fireOpensTheHighlightedProfile() throws Exception {
        // The list opens on the current profile's row, and fire acts on that row, not row 0.
        canvas.currentProfile = 2;
        Table.select(57);
        assertEquals(2, canvas.currentMenu.selectedIndex);
        Emulator.press(Table.FIRE);
        assertEquals(2, canvas.selectedProfile);
    }

    @Test
    public void deletingAProfileEmptiesItsSlot() throws Exception {
        // Delete's Yes empties the slot (name and progress) and shows the profile list, not the
        // deleted profile's own menu (17).
        Table.select(57);
        Table.select(66);
        Table.select(61);
        Emulator.press(Table.LSOFT);
        assertTrue("back in the profile list", Table.indexOf(canvas.currentMenu, 66) >= 0);
        // A deleted slot's name reads as text 20.
        assertEquals(MainCanvas.texts[20], canvas.getProfileName(0));
    }

    @Test
    public void nameEditorTypesMultiTapDeletesAndRefusesAnEmptyName() throws Exception {
        Table.select(57);
        Table.select(68);
        Menu editor = canvas.currentMenu;
        // Four deletes empty JACK. OK on an empty name keeps the editor open and stores no name.
        Emulator.press(Table.RSOFT, Table.RSOFT, Table.RSOFT, Table.RSOFT); // JACK deleted
        Emulator.press(Table.LSOFT);
        assertSame(editor, canvas.currentMenu);
        assertNull(canvas.profileNames[2]);
        Emulator.press('2', '2', '3', Table.LSOFT); // 2 twice is B, 3 moves on: D
        assertEquals("BD", canvas.profileNames[2]);
        assertNotSame(editor, canvas.currentMenu);
        backToMainMenu();
    }

    @Test
    public void backspaceDeletesOnlyTheLetterBeingTyped() {
        // While a letter is still cycling (less than 1.5 s after its key) the right soft key
        // deletes that letter only: "B", "D", delete leaves "B".
        Menu editor = canvas.createMenu(16, canvas.mainMenu);
        for (int i = 0; i < 4; i++) {
            Camera.handleKey(Table.RSOFT, editor);
        }
        Camera.handleKey('2', editor);
        Camera.handleKey('2', editor);
        Camera.handleKey('3', editor);
        Camera.handleKey(Table.RSOFT, editor);
        assertFalse("the name is accepted", Camera.handleKey(Table.LSOFT, editor));
        assertEquals("B", Camera.getText());
    }

    @Test
    public void highScoresKeepOneBestRowPerProfileAndListThem() throws Exception {
        MainCanvas.resetHighScores(); // 8000 5000 3000 2000 1000
        canvas.submitScore(4000); // pushes 3000 and 2000 down, 1000 out
        canvas.submitScore(6000); // raises JACK's row past 5000
        canvas.submitScore(3500); // below JACK's row: no change
        canvas.profileNames[1] = "BD";
        canvas.currentProfile = 1;
        canvas.submitScore(1500); // below the fifth row: dropped
        // There is one row per profile: JACK's 4000 row was raised to 6000, not joined by a second
        // row.
        assertArrayEquals(new int[]{8000, 6000, 5000, 3000, 2000}, MainCanvas.highScores);
        assertArrayEquals(new String[]{"Davy Jones", "JACK", "Tia Dalma", "Jack Sparrow", "Sao Feng"},
                MainCanvas.highScoreNames);

        Table.select(3);
        assertEquals(5, canvas.currentMenu.items.size());
        for (int i = 0; i < 5; i++) {
            // Each row's content is three strings: rank with ". ", name and score.
            assertArrayEquals(new String[]{(i + 1) + ". ", MainCanvas.highScoreNames[i], "" + MainCanvas.highScores[i]},
                    (String[]) ((MenuItem) canvas.currentMenu.items.elementAt(i)).content);
        }
        backToMainMenu();
    }

    @Test
    public void optionsAreSavedOnBackAndLoadedAgain() throws Exception {
        // The language is checked by its index only, not by its texts.
        Table.select(7);
        int[] rows = {9, 8, 10, 81, 82}; // music volume, sound, language, speed, deal
        for (int i = 0; i < rows.length; i++) {
            // Value 1 is picked on each of the five rows. Language goes to langIndex, and the
            // other four go to settings[0..3].
            Table.pick(rows[i], 1);
        }
        Emulator.press(Table.RSOFT); // Back
        assertSame(canvas.mainMenu, canvas.currentMenu);
        // 250 / 70 is 3 in integer division.
        assertEquals(250 / 70, Battle.turnDelay); // fast
        assertArrayEquals(new byte[]{1, 1, 1, 1}, MainCanvas.settings);
        assertEquals(1, MainCanvas.langIndex);

        // The values are zeroed so that only a reload from the store can bring the 1s back.
        MainCanvas.settings[0] = MainCanvas.settings[1] = MainCanvas.settings[2] = MainCanvas.settings[3] = 0;
        MainCanvas.langIndex = 0;
        reload();
        assertArrayEquals(new byte[]{1, 1, 1, 1}, MainCanvas.settings);
        assertEquals(1, MainCanvas.langIndex);
    }

    @Test
    public void helpOpensEachTopicAndAboutShowsTheVersion() throws Exception {
        Table.select(13);
        Menu topics = canvas.currentMenu;
        for (int id = 83; id <= 91; id++) { // sections 2 to 10 start with their topic's name
            MenuItem topic = Table.moveTo(id);
            Emulator.press(Table.FIRE);
            assertNotSame(topics, canvas.currentMenu);
            // A topic's page starts with the text its menu item refers to.
            assertEquals(MainCanvas.texts[topic.refIndexes[0]], ((MenuItem) canvas.currentMenu.items.elementAt(0)).content);
            Emulator.press(Table.RSOFT);
            assertSame(topics, canvas.currentMenu);
        }
        backToMainMenu();

        Table.select(14);
        java.util.Vector rows = canvas.currentMenu.items;
        String about = GameScreen.loadTextLines(11, canvas.getClass())[0];
        assertTrue(about.startsWith((String) ((MenuItem) rows.elementAt(0)).content));
        // MIDlet-Version is null under this runner (no JAD or manifest)
        assertEquals("Version: " + Emulator.midlet().getAppProperty("MIDlet-Version"),
                ((MenuItem) rows.lastElement()).content);
        backToMainMenu();
    }
}
