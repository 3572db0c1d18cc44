import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A heads-up quick game of one-card poker, five-card stud and blackjack (three trial plays),
 * played by keys until the hand is settled; the chips must move as the game's rules say.
 */
@RunWith(Emulator.class)
public class TableGamesTest extends AtTheTable {
    /**
     * The quick game is taken to deal the first stack and blind options.
     */
    private static final int STACK = GameScreen.chipOptions[0], BLIND = GameScreen.blindOptions[0];

    @Test
    public void oneCardPokerPotGoesToTheHigherRank() throws Exception {
        Table.startQuickGame(3, 2);
        Table.key(Table.FIRE); // deal
        Table.callDown();
        BattleUnit player = Battle.player;
        BattleUnit opponent = Table.opponent();
        // Two seats, so the chips only move between them.
        assertEquals(2 * STACK, player.chips + opponent.chips);
        // Rank is the card mod 13; equal ranks give 0, so the stack stays unchanged. Cards 14 and
        // 27 both have rank 1.
        int expected = opponent.state == 0 ? 1 : Integer.signum(player.cards[0] % 13 - opponent.cards[0] % 13);
        assertEquals(expected, Integer.signum(player.chips - STACK));
    }

    @Test
    public void studAntesPlaysAndSettlesAgainstTheBanker() throws Exception {
        Table.startQuickGame(5, 2);
        Table.key(Table.FIRE); // deal
        Table.state(0);
        Table.key(Table.FIRE); // ante
        Table.state(0);
        Table.control(1);
        Table.key(Table.FIRE); // play: three antes more
        Table.state(6);
        BattleUnit banker = Battle.pieces[Battle.dealerIndex];
        int[] mine = Battle.evaluateHand(Battle.player.cards, null);
        int[] his = Battle.evaluateHand(banker.cards, null);
        // Ante BLIND plus play 3 BLIND makes a loss cost 4 BLIND. A win pays (mine[1] + 1) * 3 *
        // BLIND: mine[1] = 1 gives 6 BLIND.
        int won = mine[0] > his[0] ? (mine[1] + 1) * 3 * BLIND : mine[0] == his[0] ? 0 : -4 * BLIND;
        assertEquals(STACK + won, Battle.player.chips);
        assertEquals(STACK - won, banker.chips);
    }

    @Test
    public void blackjackBetStandAndTheDealerSettles() throws Exception {
        Table.startQuickGame(6, 2);
        Table.key(Table.FIRE); // deal
        Table.state(0);
        Table.key(Table.FIRE); // bet the amount offered
        BattleUnit player = Battle.player;
        BattleUnit dealer = Table.opponent();
        int bet = player.stake;
        int won;
        if (player.stats[2] == 21) { // a natural pays two to one at once
            won = 2 * bet;
        } else {
            assertEquals(bet, dealer.stake); // the dealer matches the bet
            Table.control(2);
            Table.key(Table.FIRE); // stand
            Table.state(6);
            assertTrue("the dealer draws to 17", dealer.stats[2] == 0 || dealer.stats[2] >= 17);
            // A dealer total of 0 pays the bet; otherwise the higher total takes it and a tie
            // moves nothing.
            won = dealer.stats[2] == 0 ? bet : bet * Integer.signum(player.stats[2] - dealer.stats[2]);
        }
        Table.state(6);
        assertEquals(STACK + won, player.chips);
        assertEquals(STACK - won, dealer.chips);
    }
}
