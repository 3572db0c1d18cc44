/*
 * Plays one heads-up quick game of liar's dice by keys: after the roll it answers each open player
 * turn until the challenge state 13, then works out the loser from both hands and checks that the
 * loser is the new dealer and drops from five dice to four. Each wait polls every 20 ms within one
 * minute.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A heads-up quick game of liar's dice, played by keys to the first challenge and its cost. */
@RunWith(Emulator.class)
public class DiceGameTest {

    @Test
    public void liarsDiceChallengeIsCountedAndTheLoserGivesUpADie() throws Exception {
        Table.launch();
        MainCanvas.settings[2] = 1; // fast computer turns
        Table.startQuickGame(4, 2);
        Table.key(Table.FIRE); // roll
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.state2 != 13) { // the player bids the least, then calls Liar!
            // Acts only when no message is open; a standing bid switches the choice from control 0
            // to control 2.
            if (GameScreen.state2 == 11 && Battle.messageLines == null) {
                Table.control(Battle.currentBet > 0 ? 2 : 0);
                Table.key(Table.FIRE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no challenge; state2 " + GameScreen.state2);
            }
            Thread.sleep(20);
        }
        Table.state(13);
        BattleUnit player = Battle.player;
        BattleUnit opponent = Table.opponent();
        // The challenger is whichever unit is in state 8.
        BattleUnit challenger = player.state == 8 ? player : opponent;
        int count = 0;
        for (int i = 0; i < 5; i++) {
            count += (player.cards[i] == Battle.betFace ? 1 : 0) + (opponent.cards[i] == Battle.betFace ? 1 : 0);
        }
        // If the bid face shows at least the bid count across both five-die hands, the bid stood
        // and the challenger loses; bet 3 on face 5 with fives counted 2 and 1 gives count 3, so
        // the challenger loses.
        BattleUnit loser = count >= Battle.currentBet ? challenger : challenger == player ? opponent : player;
        assertSame(loser, Battle.pieces[Battle.dealerIndex]);

        Table.key(Table.FIRE); // the dice are shown
        Table.state(12);
        Table.key(Table.FIRE);
        Table.state(14);
        assertEquals(4, loser.diceCount);
        assertEquals(5, (loser == player ? opponent : player).diceCount);
    }
}
