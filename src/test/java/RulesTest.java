import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules the seven games rest on, called on Battle as the table calls them. The program is
 * started once (to the trial Form) so texts and sprite types are loaded; no game runs.
 */
@RunWith(Emulator.class)
public class RulesTest {

    /**
     * Runs once for the class, so Battle's static fields outlive each test; every test sets the
     * ones it reads through table() and seat().
     */
    @BeforeClass
    public static void loadTheGame() throws Exception {
        Emulator.start();
        Table.untilTrialForm();
    }

    // a fresh table of the game; seats are added with seat()
    private static void table(int gameMode) {
        GameScreen.mode = 3;
        Battle.gameMode = gameMode;
        // A new array of eight slots drops every seat an earlier test left; betUnit 10 is what the
        // stud payout below is reckoned from.
        Battle.pieces = new BattleUnit[8];
        Battle.messageLines = null;
        Battle.betUnit = 10;
    }

    /**
     * Call table() first: pieces must exist, and the game mode decides how the card string is
     * read.
     */
    private static BattleUnit seat(int slot, int chips, int stake, int state, String cards) {
        BattleUnit unit = new BattleUnit(0, 0, slot, chips);
        unit.stake = stake;
        unit.state = state;
        if (cards != null) {
            // Mode 4 reads the string as dice faces; every other mode reads it as cards.
            unit.cards = Battle.gameMode == 4 ? Cards.dice(cards) : Cards.of(cards);
        }
        Battle.pieces[slot] = unit;
        // Slot 0 is always the player, which the blackjack and dice tests rely on.
        if (slot == 0) {
            Battle.player = unit;
        }
        return unit;
    }

    @Test
    public void handCategoriesRankInOrderAndTheAceAlsoPlaysLow() {
        // Listed from the highest category down. result[1] is the category and result[0] the full
        // rank, so a strict drop at each step means no two hands tie, and the ten-high straight
        // outranks the wheel after it.
        String[] hands = {"As 2s 3s 4s 5s", "7s 7h 7d 7c 2s", "5s 5h 5d Ks Kh", "2d 9d Jd Qd Ad", "6s 7h 8d 9c Ts",
            "As 2h 3d 4c 5s", "Qs Qh Qd 4c 2s", "Js Jh 4d 4c As", "Ts Th 8d 6c 2s", "As Kh 9d 6c 3s"};
        int[] categories = {8, 7, 6, 5, 4, 4, 3, 2, 1, 0};
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < hands.length; i++) {
            int[] result = Battle.evaluateHand(Cards.of(hands[i]), null);
            assertEquals(hands[i], categories[i], result[1]);
            assertTrue(hands[i] + " ranks below the hand before it", result[0] < previous);
            previous = result[0];
        }
        // hold'em: two own cards and the board; the wheel beats the kings on the board
        int[] wheel = Battle.evaluateHand(Cards.of("Ah 2d"), Cards.of("3s 4c 5h Kd Kc"));
        assertEquals(4, wheel[1]);
        // Same rank as the bare wheel, so the board's kings add nothing once the straight is made.
        assertEquals(Battle.evaluateHand(Cards.of("As 2h 3d 4c 5s"), null)[0], wheel[0]);
    }

    @Test
    public void omahaPlaysExactlyTwoOwnCardsAndThreeFromTheBoard() {
        // four aces in hand make only a pair of aces
        assertEquals(7, Battle.evaluateHand(Cards.of("Ah Ad Ac As"), Cards.of("Kd Qc 7h 4s 2d"))[1]);
        // The third argument false asks for the high hand, true for the low.
        int[] aces = Battle.bestCombo(Cards.of("Ah Ad Ac As"), Cards.of("Kd Qc 7h 4s 2d"), false);
        assertEquals(1, aces[1]);
        // Ah Ad with the board's three highest cards, Kd Qc 7h, as kickers.
        assertEquals(Battle.evaluateHand(Cards.of("Ah Ad Kd Qc 7h"), null)[0], aces[0]);
        // four hearts on the board and one in hand make no flush
        assertEquals(5, Battle.evaluateHand(Cards.of("Kh 9c 5d 3s"), Cards.of("Ah Qh Jh 7h 2c"))[1]);
        assertEquals(0, Battle.bestCombo(Cards.of("Kh 9c 5d 3s"), Cards.of("Ah Qh Jh 7h 2c"), false)[1]);
    }

    @Test
    public void hiLoLowTakesTheLowestFiveCardsOfEightOrLower() {
        int[] board = Cards.of("2s 3d 7h 8c Kh");
        int[] low = Battle.bestCombo(Cards.of("4d 5c 6h Jd"), board, true);
        assertEquals(Battle.evaluateHand(Cards.of("7h 5c 4d 3d 2s"), null)[0], low[0]);
        // Positions count the own cards first, then the board (0 to 3, then 4 to 8): 4d 5c from
        // the hand and 2s 3d 7h from the board.
        assertArrayEquals(new int[]{0, 1, 4, 5, 6}, new int[]{low[4], low[5], low[6], low[7], low[8]});
        // no low: one own card of 8 or lower, or two low cards on the board
        assertEquals(0, Battle.bestCombo(Cards.of("4d Jc Qd Ks"), board, true)[0]);
        // Only 2s and 3d are low on this board, one short of the three the low must take from it.
        assertEquals(0, Battle.bestCombo(Cards.of("4d 5c 6h Jd"), Cards.of("2s 3d Th Kc Qh"), true)[0]);
    }

    @Test
    public void sidePotsGoToTheBestHandThatPaidIntoThemAndTiesSplit() {
        table(0);
        BattleUnit allIn = seat(0, 0, 10, 3, null);
        BattleUnit b = seat(1, 0, 30, 1, null);
        BattleUnit c = seat(2, 0, 30, 1, null);
        BattleUnit folded = seat(3, 0, 21, 0, null);
        // stats[0] is the rank payPots compares; the folded seat's 999 shows that a fold loses
        // even with the best rank.
        allIn.stats[0] = 900;
        b.stats[0] = 500;
        c.stats[0] = 500;
        folded.stats[0] = 999;
        // bankedPoints is static and carries over from earlier tests, so only its rise is checked.
        int banked = Battle.bankedPoints;
        Battle.payPots();
        // main pot 4 x 10 to the all-in hand; side pot 20 + 20 + 11 split by the tie, 1 banked
        assertEquals(40, allIn.chips);
        assertEquals(25, b.chips);
        assertEquals(25, c.chips);
        assertEquals(0, folded.chips);
        assertEquals(banked + 1, Battle.bankedPoints);
    }

    @Test
    public void hiLoPotIsSharedByTheHighHandAndTheBestLowOnly() {
        // evaluateTarget compares each low with every other contender's, so the 7-6 low loses
        // to the better 7-5 low and takes nothing.
        table(2);
        Battle.hand = Cards.of("2s 3s 7d Kc Qh");
        BattleUnit high = seat(0, 0, 20, 1, "Kd Kh As Ad");
        BattleUnit worseLow = seat(2, 0, 20, 1, "4d 6h Jc Jd");
        BattleUnit bestLow = seat(3, 0, 20, 1, "4c 5h 9s Ts");
        // Slot 1 stays empty, so the null check is needed; stats gets the high combo only.
        for (int slot = 0; slot < 4; slot++) {
            if (Battle.pieces[slot] != null) {
                Battle.pieces[slot].stats = Battle.bestCombo(Battle.pieces[slot].cards, Battle.hand, false);
            }
        }
        Battle.payPots();
        // The 60 chips split in half: 30 for the three kings, 30 for the 7-5 low.
        assertEquals(30, high.chips);
        assertEquals(30, bestLow.chips);
        assertEquals(0, worseLow.chips);
    }

    @Test
    public void blackjackSettlesEachOutcomeAndCountsAces() {
        assertEquals(21, Battle.handValue(Cards.of("As Kd"), false));
        assertEquals(11, Battle.handValue(Cards.of("As Kd"), true));
        // 11 + 1 + 9 = 21: one ace counts high and the other low.
        assertEquals(21, Battle.handValue(Cards.of("As Ad 9c"), false));
        assertEquals(21, Battle.handValue(Cards.of("Kd Qc As"), true));
        assertEquals(0, Battle.handValue(Cards.of("9c 7d"), true));
        // outcome, player total, dealer total -> player's and dealer's chips after a stake of 10
        int[][] cases = {{0, 21, 20, 110, 90}, {1, 18, 20, 90, 110}, {2, 15, 0, 110, 90}, {3, 20, 18, 110, 90},
            {3, 18, 20, 90, 110}, {3, 19, 19, 100, 100}, {4, 15, 19, 110, 90}};
        for (int i = 0; i < cases.length; i++) {
            // A fresh table for each case, since endRound has already moved the chips of the case
            // before.
            BattleUnit dealer = dealBlackjack(90, 10);
            Battle.player.stats[2] = cases[i][1];
            dealer.stats[2] = cases[i][2];
            // Cleared so the check below shows that endRound set 6.
            GameScreen.state2 = 0;
            Battle.endRound(cases[i][0]);
            assertEquals("case " + i, cases[i][3], Battle.player.chips);
            assertEquals("case " + i, cases[i][4], dealer.chips);
            assertEquals(6, GameScreen.state2);
        }
        // a natural 21 on the bet: the dealer pays twice, settled at once
        BattleUnit dealer = dealBlackjack(100, 0);
        Battle.player.stats[2] = 21;
        Battle.turnActions = 0;
        Battle.player.placeBet(10);
        // 100 - 10 staked + 10 back + 20 won = 120; the dealer's 100 - 20 = 80.
        assertEquals(120, Battle.player.chips);
        assertEquals(80, dealer.chips);
        assertEquals(6, GameScreen.state2);
    }

    @Test
    public void blackjackPushReturnsEachSideItsOwnStake() {
        // A dealer short of chips covers only part of the bet; a tie (Battle.endRound
        // outcome 3) returns each side its own stake, 10 and 5, not half the total each.
        BattleUnit dealer = dealBlackjack(0, 0);
        Battle.player.chips = 10;
        dealer.chips = 5;
        Battle.player.stats[2] = 19;
        Battle.turnActions = 1;
        Battle.player.placeBet(10);
        dealer.stats[2] = 19;
        Battle.endRound(3);
        assertEquals(10, Battle.player.chips);
        assertEquals(5, dealer.chips);
    }

    // player (slot 0) against the dealer (slot 3), each with these chips and stake
    private static BattleUnit dealBlackjack(int chips, int stake) {
        table(6);
        seat(0, chips, stake, 12, null);
        // Must match the slot the dealer is seated in below.
        Battle.dealerIndex = 3;
        return seat(3, chips, stake, -1, null);
    }

    @Test
    public void liarsDiceChallengeCostsTheLoserADie() throws Exception {
        // four 2s on the table: a bid of four 2s stands (the challenger loses), five 2s fails
        for (int bid = 4; bid <= 5; bid++) {
            table(4);
            // The 1 is not counted as a 2: there are four 2s in all, so a bid of five fails.
            BattleUnit challenger = seat(0, 100, 0, 8, "2 2 5 6 1");
            BattleUnit bidder = seat(3, 100, 0, 7, "2 3 4 2 6");
            // The bid is set both on the bidder and as the table's current bet.
            bidder.bid = bid;
            Battle.currentBet = bid;
            Battle.betFace = 2;
            Battle.dealerIndex = 3;
            Battle.activeIndex = 0;
            Battle.turnActions = 1;
            // Each fire moves state2 on, from 13 to 12 to 14, and the lost die shows only at 14.
            Battle.resolveAction();
            assertEquals(13, GameScreen.state2);
            GameScreen.handleCommand(4);
            assertEquals(12, GameScreen.state2);
            GameScreen.handleCommand(4);
            assertEquals(14, GameScreen.state2);
            assertEquals("bid " + bid, bid == 4 ? 4 : 5, challenger.diceCount);
            assertEquals("bid " + bid, bid == 4 ? 5 : 4, bidder.diceCount);
        }
    }

    @Test
    public void liarIsRefusedWhileNoBidIsOnTheTable() {
        // After the player's Liar! wins a round, the roll that opens the next one puts the
        // controls back on the bid; with Liar still selected, fire must not challenge a bid
        // nobody made, but bid.
        table(4);
        BattleUnit player = seat(0, 100, 0, -1, "2 2 5 6 1");
        seat(3, 100, 0, -1, "2 3 4 2 6");
        GameScreen.state2 = 14;
        GameScreen.actionIndex = 2;
        GameScreen.handleCommand(4);
        // Leaving that screen puts the selection back on the bid.
        assertEquals(0, GameScreen.actionIndex);
        Battle.currentBet = 0;
        Battle.dealerIndex = 3;
        Battle.activeIndex = 0;
        Battle.turnActions = 0;
        GameScreen.state2 = 11;
        GameScreen.actionIndex = 2;
        GameScreen.handleCommand(4);
        // State 7 is the one the bidder held in the test above; the challenger's was 8.
        assertEquals(7, player.state);
    }

    @Test
    public void aShortStacksLargestRaiseIsItsAllIn() {
        // 17 chips behind and 5 to call: up stops at a raise of 12, which puts all 17 in
        table(0);
        BattleUnit player = seat(0, 17, 5, 9, "Ah 6h");
        // That leaves 5 to call against the bet of 10, so 17 - 5 = 12 is the largest raise.
        player.spent = 5;
        seat(3, 90, 10, 9, "As 8c");
        Battle.currentBet = 10;
        Battle.activeIndex = 0;
        Battle.aliveCount = 2;
        Battle.deadCount = 0;
        GameScreen.state2 = 0;
        GameScreen.actionIndex = 2;
        GameScreen.selectedValue = 10;
        Battle.keyRepeat = 1;
        // The value must come to rest at 12 however many presses follow.
        for (int i = 0; i < 8; i++) {
            GameScreen.handleCommand(0);
        }
        assertEquals(12, GameScreen.selectedValue);
        GameScreen.handleCommand(4);
        assertEquals(3, player.state);
        assertEquals(0, player.chips);
        // The 5 already in plus all 17 chips makes 22, with state 3 as for the all-in seat in the
        // side-pot test.
        assertEquals(22, player.stake);
    }

    @Test
    public void studPlaysEachHandAgainstTheBanker() {
        table(5);
        BattleUnit banker = seat(3, 1000, 0, -1, "5s 5h 9d 7c 2s");
        BattleUnit better = seat(0, 0, 40, 9, "Js Jh 4d 4c As");
        BattleUnit tie = seat(1, 0, 40, 9, "5d 5c 9h 7s 2h");
        BattleUnit worse = seat(2, 0, 40, 9, "Ks Qh 9c 6d 3s");
        BattleUnit folded = seat(4, 0, 10, 0, "Kd Kc Ks 6h 3h");
        for (int slot = 0; slot < 5; slot++) {
            // Every seat from 0 to 4 is filled, so no null check is needed.
            Battle.pieces[slot].stats = Battle.evaluateHand(Battle.pieces[slot].cards, null);
        }
        Battle.dealerIndex = 3;
        Battle.payPots();
        // two pairs (category 2) win the stake back plus 3 x 3 x betUnit from the banker
        assertEquals(40 + 90, better.chips);
        // Same rank as the banker's: the stake comes back and nothing more.
        assertEquals(40, tie.chips);
        assertEquals(0, worse.chips);
        assertEquals(0, folded.chips);
        // The banker pays 90 and takes the worse hand's 40 and the fold's 10: 960.
        assertEquals(1000 - 90 + 40 + 10, banker.chips);
    }
}
