import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A heads-up quick game of each shared-board poker game (three trial plays), played by keys:
 * the player checks or calls to the end, and the settled pot must match the hands.
 */
@RunWith(Emulator.class)
public class PokerGamesTest extends AtTheTable {

    @Test
    public void texasHoldemPotGoesToTheBestSevenCardHand() throws Exception {
        playHeadsUp(0);
    }

    @Test
    public void omahaPotGoesToTheBestTwoPlusThreeHand() throws Exception {
        playHeadsUp(1);
    }

    @Test
    public void omahaHiLoPotGoesToTheHighHandUnlessALowShares() throws Exception {
        playHeadsUp(2);
    }

    private static void playHeadsUp(int game) throws Exception {
        Table.startQuickGame(game, 2);
        // banked is read first, so the chip check counts only points banked during this hand.
        int banked = Battle.bankedPoints;
        Table.key(Table.FIRE); // deal
        assertEquals(game, Battle.gameMode);
        Table.callDown();

        BattleUnit player = Battle.player;
        BattleUnit opponent = Table.opponent();
        int stack = GameScreen.chipOptions[0];
        // Both stacks start at chipOptions[0]. For a stack of 100, player + opponent + newly
        // banked must be 200.
        assertEquals("chips are kept", 2 * stack, player.chips + opponent.chips + Battle.bankedPoints - banked);
        // A folded opponent (state 0) leaves no hands to compare.
        if (opponent.state == 0) {
            assertTrue("a fold leaves the pot to the player", player.chips > stack);
            return;
        }
        // The sign is 1 if the player's high hand is better, -1 if worse and 0 on a tie.
        int high = Integer.signum(score(player) - score(opponent));
        BattleUnit loser = high > 0 ? opponent : player;
        // In hi-lo (game 2), a qualifying low for the high loser splits the pot, so the high
        // winner only has to keep its stack.
        if (game == 2 && high != 0 && Battle.bestCombo(loser.cards, Battle.hand, true)[0] > 0) {
            // a qualifying low takes up to half the pot
            assertTrue((high > 0 ? player.chips : opponent.chips) >= stack);
            return;
        }
        // Otherwise the winner ends above the stack, the loser below it, and a tie leaves both at
        // the stack.
        assertEquals(high, Integer.signum(player.chips - stack));
    }

    private static int score(BattleUnit unit) {
        // Hold'em takes the best five of all seven cards; the other games use bestCombo.
        if (Battle.gameMode == 0) {
            return Battle.evaluateHand(unit.cards, Battle.hand)[0];
        }
        return Battle.bestCombo(unit.cards, Battle.hand, false)[0];
    }
}
