import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The liar's dice tutorial (play menu id 47), played as its lines say (section 62, in step
 * order): it ends after its two scripted rounds, back in the main menu.
 */
@RunWith(Emulator.class)
public class DiceTutorialTest {

    @Test
    public void twoScriptedRoundsThenBackToTheMainMenu() throws Exception {
        GameScreen canvas = Table.launch();
        MainCanvas.settings[2] = 1; // fast computer turns
        Table.select(80);
        Table.startGame(47);
        BattleUnit opponent = Table.opponent();
        String[] lines = GameScreen.loadTextLines(62, canvas.getClass());
        String[] seen = null;
        int last = -1;
        long end = System.currentTimeMillis() + 60000;
        // Stays at 5 while the tutorial plays, so the loop ends when play leaves it.
        while (canvas.thread_state == 5) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the tutorial did not end; state2 " + GameScreen.state2);
            }
            String[] open = Battle.messageLines;
            if (open != null) {
                int line = Table.shown(lines);
                // The same message stays open over many polls, so each array is checked once. Text
                // not taken from section 62 is skipped.
                if (open != seen && line >= 0) { // each line in turn, the one the step names
                    // Lines must come in order, and bonusFlags must name the step being shown.
                    assertEquals(last + 1, line);
                    assertEquals(line, GameScreen.bonusFlags);
                    last = line;
                }
                seen = open;
                Table.key(Table.FIRE);
            } else if (GameScreen.state2 == 12 && Battle.handNumber >= 1) {
                Table.lastKey(); // the second round's dice are shown
            } else if (GameScreen.state2 == 11 || GameScreen.state2 == 12 || GameScreen.state2 == 13
                    || GameScreen.state2 == 14) {
                if (GameScreen.state2 == 11 && Battle.currentBet == 0 && Battle.handNumber >= 1) {
                    Table.control(0); // line 4: pick the bid yourself
                }
                Table.key(Table.FIRE);
            }
            Thread.sleep(20);
        }
        assertEquals(5, last);
        assertEquals(1, Battle.handNumber); // two rounds, no third
        assertEquals(4, opponent.diceCount); // his bid of three fives was a lie
        assertSame(canvas.mainMenu, canvas.currentMenu);
        // The program keeps running after the tutorial ends.
        assertTrue(MainCanvas.thread.isAlive());
    }
}
