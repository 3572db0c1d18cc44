import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The hold'em tutorial (play menu id 46), played as its lines say, to the showdown of its first
 * hand: its fixed deal, its scripted opponent and its lines (section 61) in step order; a quick
 * game started after it is quit shows none of those lines.
 */
@RunWith(Emulator.class)
public class HoldemTutorialTest extends AtTheTable {

    @Test
    public void quickGameAfterTheTutorialHasNoTutorialLines() throws Exception {
        Table.select(80);
        Table.startGame(46);
        Table.quit();
        Table.startQuickGame(4, 2);
        String[] lines = GameScreen.loadTextLines(61, Emulator.canvas().getClass());
        // FIRE closes each message or rolls until the bid (state2 11) with no message open. None
        // of the messages shown on the way may be a tutorial line. The bound is 15 s.
        for (long end = System.currentTimeMillis() + 15000; GameScreen.state2 != 11 || Battle.messageLines != null;) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no bid; state2 " + GameScreen.state2);
            }
            assertEquals(-1, Table.shown(lines));
            Table.key(Table.FIRE); // roll
        }
        assertEquals(-1, Table.shown(lines));
    }

    @Test
    public void scriptedHandEndsWithTheFullHouseTakingThePot() throws Exception {
        GameScreen canvas = Emulator.canvas();
        Table.select(80);
        Table.startGame(46);
        String[] lines = GameScreen.loadTextLines(61, canvas.getClass());
        String[] seen = null;
        int last = -1; // the tutorial line shown last, and the step it was shown at
        int step = -1;
        long end = System.currentTimeMillis() + 60000;
        // The loop runs until the showdown (state2 6) with no message open, within 60 s.
        while (GameScreen.state2 != 6 || Battle.messageLines != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no showdown; state2 " + GameScreen.state2);
            }
            String[] open = Battle.messageLines;
            if (open != null) {
                int line = Table.shown(lines);
                // The same array stays open until FIRE closes it, so comparing with seen checks
                // each message only once.
                if (open != seen && line >= 0) {
                    // line 0 opens; each later line is the one the script's next step names
                    // (line 0 shows at step 1, so line 1 never shows)
                    if (last < 0) {
                        assertEquals(0, line);
                    } else {
                        assertEquals(step + 1, GameScreen.bonusFlags);
                        assertEquals(GameScreen.bonusFlags, line);
                    }
                    last = line;
                    step = GameScreen.bonusFlags;
                }
                seen = open;
                Table.key(Table.FIRE);
            } else if (GameScreen.state2 == 0) {
                // In state2 0 the panel waits for the player's action; control(1) moves the choice
                // to call.
                if (GameScreen.actionIndex != 2) { // call, unless the panel preselects a raise
                    Table.control(1);
                }
                Table.key(Table.FIRE);
            }
            Thread.sleep(20);
        }
        // The tutorial must reach its last line.
        assertEquals(lines.length - 1, last);

        BattleUnit player = Battle.player;
        BattleUnit opponent = Table.opponent();
        assertArrayEquals(Cards.of("Ad 5c 6c 8s 6s"), Battle.hand);
        assertArrayEquals(Cards.of("Ah 6h"), player.cards);
        assertArrayEquals(Cards.of("As 8c"), opponent.cards);
        assertEquals(6, player.stats[1]); // full house
        assertEquals(2, opponent.stats[1]); // two pairs
        // blinds 10 each, a raise of 2 on the flop, 2 and 2 more on the turn, 1 on the river
        assertEquals(2 * 17, Battle.pot);
        assertEquals(100 + 17, player.chips);
        assertEquals(100 - 17, opponent.chips);
    }
}
