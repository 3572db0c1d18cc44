import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Story mode: a stage played from the map to its result screen (one trial play), the rules
 * Battle.finishLevel applies to the profile's progress, and that progress kept per profile.
 */
@RunWith(Emulator.class)
public class StoryTest {
    // texts[] that open the result screens
    private static final int WON = 107, LOST = 108, TROPHY = 109, FIRST_WIN = 110, STORY_END = 111;
    /**
     * Shared by all tests, since the game is launched only once.
     */
    private static GameScreen canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Table.launch();
        MainCanvas.settings[2] = 1; // fast computer turns
    }

    // every test starts in the main menu, profile 0 "JACK" with no progress, story mode
    @Before
    public void newProfileInTheMainMenu() {
        // The third profile slot is empty.
        canvas.profileNames = new String[]{"JACK", "ANNE", null};
        // No profile has saved progress yet.
        canvas.profileData = new byte[3][];
        canvas.currentProfile = 0;
        canvas.selectedProfile = 0;
        canvas.resetProgress();
        GameScreen.mode = 0;
        Battle.canvas = canvas; // for direct finishLevel calls, as a Battle sets it
        Battle.penalty = 0;
        Battle.bankedPoints = 0;
        Battle.pot = 0;
        // setMenu is called only when another menu is open.
        if (canvas.currentMenu != canvas.mainMenu) {
            canvas.setMenu(canvas.mainMenu);
        }
    }

    // a direct finishLevel call leaves finished set, which would end the next battle at once
    @After
    public void noBattleLeftFinished() {
        if (MainCanvas.lBattle == null) {
            Battle.finished = false;
        }
    }

    // the story job: map, stage 0, its intro, a win, the first-win screen, back to the map
    @Test
    public void winningTheFirstStageBanksTheChipsUnlocksTheNextAndScores() throws Exception {
        Table.select(80);
        Table.select(22);
        Menu map = Table.menu();
        // Item 100 is stage 0, the first choice on the map.
        assertEquals(100, map.selectedItem.id);
        Emulator.press(Table.DOWN); // stage 1 is locked: down passes it, and fire starts nothing
        assertNotEquals(101, map.selectedItem.id);
        // Fire on a locked stage leaves the map open and starts no battle.
        Emulator.press(Table.FIRE);
        assertSame(map, Table.menu());
        assertNull(MainCanvas.lBattle);

        Table.startGame(100);
        Table.state(9); // the stage's banner
        BattleUnit player = Battle.player;
        BattleUnit opponent = Table.opponent();
        // Both changes are made under Battle.instance's lock, together.
        synchronized (Battle.instance) { // he has lost all his chips to the player
            player.chips += opponent.chips;
            opponent.chips = 0;
        }
        // Text block 13 holds the intro; its lines are checked one at a time as fire advances
        // them.
        String[] dialog = GameScreen.loadTextLines(13, canvas.getClass()); // stage 0's intro
        Table.key(Table.FIRE);
        assertEquals(0, Table.shown(dialog));
        Table.key(Table.FIRE);
        assertEquals(1, Table.shown(dialog));
        Table.key(Table.FIRE); // the deal finds him broke: the stage is won
        assertEquals(23, GameScreen.state2);
        assertEquals(0, Table.shown(GameScreen.loadTextLines(14, canvas.getClass()))); // its win

        // Winnings net of the stage's buy-in, counting the chips banked and still in the pot.
        int gold = player.chips + Battle.bankedPoints + Battle.pot - GameScreen.stageChips[0];
        // With every score at 0, the new one takes row 0.
        Arrays.fill(MainCanvas.highScores, 0); // room for any score
        Table.lastKey();
        assertEquals(FIRST_WIN, screen());
        assertEquals(gold, GameScreen.gold);
        // After a first win, saveCounter equals the gold.
        assertEquals(gold, GameScreen.saveCounter);
        assertEquals(1, GameScreen.currentStage);
        assertEquals(1, GameScreen.stageUnlocked[1]);
        assertEquals(gold, MainCanvas.highScores[0]);
        assertEquals("JACK", MainCanvas.highScoreNames[0]);

        Emulator.press(Table.FIRE); // Continue: the map again, where stage 1 can now be chosen
        map = Table.menu();
        assertEquals(100, map.selectedItem.id);
        Emulator.press(Table.DOWN);
        assertEquals(101, map.selectedItem.id);
    }

    // a loss: the buy-in is lost (never below 0 gold), the story stays where it was
    @Test
    public void lossCostsTheBuyInDownToZeroAndOpensNothing() {
        GameScreen.currentStage = 2;
        GameScreen.stageUnlocked[1] = GameScreen.stageUnlocked[2] = 1;
        // This works only because stageChips[2] is at least 125: two losses of it take 250 to 0,
        // where the floor holds it.
        GameScreen.gold = 250;
        GameScreen.saveCounter = 180;
        // Copied so that any change to the array's contents shows.
        byte[] unlocked = GameScreen.stageUnlocked.clone();
        assertEquals(LOST, finish(2, false, 0));
        assertEquals(250 - GameScreen.stageChips[2], GameScreen.gold);
        assertEquals(LOST, finish(2, false, 0));
        assertEquals(0, GameScreen.gold);
        assertArrayEquals(unlocked, GameScreen.stageUnlocked);
        assertEquals(2, GameScreen.currentStage);
        // A loss leaves saveCounter as it was.
        assertEquals(180, GameScreen.saveCounter);
    }

    // the normal route's exceptions: 3 and 5 close once won, 8 is open from 5 to 6
    @Test
    public void stagesThreeAndFiveLockAgainAndStageEightOpensOnlyBetweenFiveAndSix() {
        GameScreen.currentStage = 3;
        GameScreen.stageUnlocked[3] = 1;
        assertEquals(WON, finish(3, true, 300));
        assertEquals(0, GameScreen.stageUnlocked[3]);
        assertEquals(1, GameScreen.stageUnlocked[4]);
        assertEquals(4, GameScreen.currentStage);

        GameScreen.currentStage = 5;
        GameScreen.stageUnlocked[5] = 1;
        finish(5, true, 300);
        assertEquals(0, GameScreen.stageUnlocked[5]);
        assertEquals(1, GameScreen.stageUnlocked[6]);
        assertEquals(1, GameScreen.stageUnlocked[8]);
        // Winning 6 opens 7 and locks 8 again.
        finish(6, true, 500);
        assertEquals(1, GameScreen.stageUnlocked[7]);
        assertEquals(0, GameScreen.stageUnlocked[8]);
        assertEquals(7, GameScreen.currentStage);
    }

    // a boss stage won with its trophy (player.trophy) records it and says so; stage 12 stays
    // the current stage until every trophy is won
    @Test
    public void trophyStagesRecordTheWinnersTrophy() {
        GameScreen.currentStage = 12;
        // Trophy 5 comes from stage 12; trophy t sets trophyFlags[t - 1].
        assertEquals(TROPHY, finish(12, true, 1000, 5));
        assertEquals(12, GameScreen.currentStage); // trophies 1 to 4 still to win
        int[] stages = {4, 8, 9, 11};
        for (int i = 0; i < stages.length; i++) {
            GameScreen.currentStage = (byte) stages[i];
            assertEquals(TROPHY, finish(stages[i], true, 1000, i + 1));
            assertEquals(1, GameScreen.trophyFlags[i]);
        }
        GameScreen.currentStage = 12;
        // With trophies 1 to 5 all won, the story moves past 12.
        finish(12, true, 1000, 5);
        assertEquals(13, GameScreen.currentStage);
    }

    // stage 7 chains two re-matches before it counts as won
    @Test
    public void stageSevenCountsOnlyAfterTwoRematches() {
        GameScreen.currentStage = 7;
        for (int rematch = 1; rematch <= 2; rematch++) {
            assertEquals(WON, finish(7, true, 200));
            // bonusStages counts the rematches played.
            assertEquals(rematch, GameScreen.bonusStages);
            assertEquals(7, GameScreen.currentStage);
            assertEquals(107, canvas.currentMenu.leftCommand.id); // Continue plays stage 7 again
        }
        // The third win counts, with trophy 2 setting trophyFlags[1].
        assertEquals(TROPHY, finish(7, true, 200, 2));
        assertEquals(8, GameScreen.currentStage);
        assertEquals(1, GameScreen.trophyFlags[1]);
    }

    // the last stage's win ends the story (and still banks its chips)
    @Test
    public void lastStageEndsTheStory() {
        GameScreen.currentStage = 13;
        GameScreen.gold = 400;
        assertEquals(STORY_END, finish(13, true, 3000));
        assertEquals(400 + 3000 - GameScreen.stageChips[13], GameScreen.gold);
        // saveCounter follows the gold at the story's end.
        assertEquals(GameScreen.gold, GameScreen.saveCounter);
    }

    // a stage with a penalty option neither pays nor costs gold
    @Test
    public void penaltyStagesLeaveGoldAlone() {
        Battle.penalty = 1;
        GameScreen.gold = 120;
        // Won with 500 chips, yet the gold stays at 120.
        finish(0, true, 500);
        assertEquals(120, GameScreen.gold);
        finish(0, false, 0);
        assertEquals(120, GameScreen.gold);
    }

    // a beaten stage played again pays, but moves neither the story nor the score
    @Test
    public void replayingABeatenStageOnlyAddsGold() {
        GameScreen.currentStage = 3;
        GameScreen.stageUnlocked[1] = GameScreen.stageUnlocked[2] = GameScreen.stageUnlocked[3] = 1;
        GameScreen.gold = 100;
        GameScreen.saveCounter = 77;
        byte[] unlocked = GameScreen.stageUnlocked.clone();
        // Stage 1 lies below the current stage 3, so this counts as a replay.
        assertEquals(WON, finish(1, true, 200));
        assertEquals(100 + 200 - GameScreen.stageChips[1], GameScreen.gold);
        assertEquals(3, GameScreen.currentStage);
        assertEquals(77, GameScreen.saveCounter);
        assertArrayEquals(unlocked, GameScreen.stageUnlocked);
    }

    // GameScreen.loadGame/unloadGame/resetProgress keep the story per profile, through Select,
    // save and load, and Delete
    @Test
    public void progressBelongsToItsProfileIsSavedAndGoesWithADelete() throws Exception {
        // progress() with no story is the blank state to compare against.
        String none = progress();
        GameScreen.currentStage = 4;
        GameScreen.stageUnlocked[4] = 1;
        GameScreen.trophyFlags[2] = 1;
        GameScreen.gold = 321;
        GameScreen.saveCounter = 300;
        GameScreen.bonusStages = 1;
        GameScreen.hardMode = true;
        String progress = progress();

        Table.select(57);
        Table.select(67);
        Table.select(58); // Select ANNE: her progress, none yet
        assertEquals(1, canvas.currentProfile);
        assertEquals(none, progress());
        Table.select(57);
        Table.select(66);
        Table.select(58); // Select JACK again
        assertEquals(progress, progress());

        // Saved, wiped from memory, then read back: the same progress returns.
        canvas.save();
        canvas.profileData = new byte[3][];
        canvas.resetProgress();
        canvas.load();
        canvas.loadGame();
        assertEquals(progress, progress());

        Table.select(57);
        Table.select(66);
        Table.select(61);
        Emulator.press(Table.LSOFT); // Delete JACK: Yes
        assertEquals(none, progress());
    }

    private static String progress() {
        return GameScreen.currentStage + " " + Arrays.toString(GameScreen.stageUnlocked) + " "
                + Arrays.toString(GameScreen.trophyFlags) + " " + GameScreen.gold + " " + GameScreen.saveCounter + " "
                + GameScreen.bonusStages + " " + GameScreen.hardMode;
    }

    private static int finish(int stage, boolean won, int chips) {
        return finish(stage, won, chips, 0);
    }

    // Battle.finishLevel as the battle calls it, the player ending with these chips and trophy;
    // returns the result screen it opens
    private static int finish(int stage, boolean won, int chips, int trophy) {
        // finishLevel reads the stage selected on the map.
        MainCanvas.selectedIndex = stage;
        Battle.player = new BattleUnit(0, 0, 0, chips);
        Battle.player.trophy = trophy;
        // startStake is the stage's buy-in, so the gold moves by the chips minus it.
        Battle.startStake = GameScreen.stageChips[stage];
        Battle.finishLevel(won);
        return screen();
    }

    // the result screen open now, by the text of its first row
    private static int screen() {
        // The text of the first row identifies the screen.
        String first = (String) ((MenuItem) canvas.currentMenu.items.elementAt(0)).content;
        // The result texts run in a row, WON to STORY_END, 107 to 111.
        for (int text = WON; text <= STORY_END; text++) {
            if (MainCanvas.texts[text].startsWith(first)) {
                return text;
            }
        }
        // No result screen is open.
        return -1;
    }
}
