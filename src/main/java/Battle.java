/*
 * Runs a card and dice table game for up to eight seats held in pieces, with every method sharing
 * the static state. initBattle builds the seats from setup options or a level resource and loads
 * images. startHand for the card games, or startDiceRound for the dice game, then begins each
 * hand, dealing through dealHands, dealCards, dealOneCard, dealTwoCards or rollDice, which mark
 * used cards as -1 in deck. update runs once per 70 ms tick and switches on GameScreen.state2:
 * computer seats decide once delayTicks runs out, advanceTurn or resolveAction move play on,
 * beginRound closes each betting round, and payPots or endRound settle the chips. evaluateHand,
 * bestCombo and their helpers score each hand as one integer, so a higher category always outranks
 * a lower one. Messages open through showMessage and close in handlePendingCommand, where
 * pendingAction decides whether the level ends through showResult and finishLevel.
 */
import java.io.DataInputStream;
import java.util.Random;

public final class Battle
{
	/**
	 * Set once by the constructor. Used for menu changes, immediate repaints and the class lookups
	 * that load text resources.
	 */
	public static MainCanvas canvas;

	/**
	 * Set by pause and cleared by resume. While true, the key handlers drop input and update skips
	 * commands and state stepping, keeping only its 70 ms pacing.
	 */
	public static boolean inputBlocked;

	/**
	 * When this is set and messageLines is null, all three key handlers ignore keys.
	 */
	public static boolean messageActive;

	/**
	 * Counts update calls since initBattle reset it to 0. Once it passes 1, update runs the
	 * one-time start that clears the menu and plays sound 1.
	 */
	public static int frameCount;

	/**
	 * Set when a hand's settling has finished. In gameMode 5, state 16 clears it so that update's
	 * state 6 can step through the seats first, setting it again on the way back to dealerIndex.
	 */
	public static boolean turnOver;

	/**
	 * When false, the deals favour the player: startHand calls dealCards to build a chosen hand
	 * category, and dealOneCard and dealTwoCards receive true for favourPlayer. Stages at or past
	 * stageTotal force it to false.
	 */
	public static boolean shuffleDeal;

	/**
	 * Points at the running battle between initBattle and releaseLevel, which sets it back to
	 * null.
	 */
	public static Battle instance;

	/**
	 * Command code from keyToCommand, or -1 for none. update hands it to GameScreen.handleCommand
	 * and clears it on every unblocked tick; pause and resume also clear it.
	 */
	public static int pendingCommand = -1;

	/**
	 * False after initBattle. update sets it on the first tick after frameCount exceeds 1, so the
	 * start work runs exactly once per battle.
	 */
	public boolean started;

	/**
	 * Returned by update so its caller knows the battle is over. finishLevel sets it and
	 * releaseLevel clears it.
	 */
	public static boolean finished = false;

	/**
	 * Index of the first wrapped message line on screen. handlePendingCommand moves it by whole
	 * pages of messageStep and resets it to 0 when the box closes.
	 */
	public static int scrollOffset;

	// messages
	public static String[] messageLines;
	/**
	 * Pixel height of the message box, or -1 while none is open. showMessage sets it, and closing
	 * the box restores -1.
	 */
	public static int messageHeight = -1;
	/**
	 * Top of the box in pixels, chosen by the layout argument of showMessage.
	 */
	public static int messageY;
	/**
	 * Reset to 0 by every showMessage call.
	 */
	public static int messageIndex;
	/**
	 * Lines shown per page, which is also the distance one scroll command moves. Closing a box
	 * restores 5.
	 */
	public static int messageStep = 5;

	/**
	 * Tells handlePendingCommand what to do once the last message page and any remaining dialog
	 * text are gone: 1 calls finishLevel(won), 0 sends command 4 to GameScreen.handleCommand, 2
	 * advances roundNumber, and -1 does nothing. showMessage resets it to -1, so it must be set
	 * after that call.
	 */
	public static byte pendingAction = -1;

	// pointers
	public static BattleUnit[] pieces = new BattleUnit[ 8 ];
	/**
	 * The seat driven by the keys; initBattle always creates it in pieces[0]. startHand and
	 * startDiceRound keep this object even when it drops out, so the result code can still read
	 * it.
	 */
	public static BattleUnit player;
	/**
	 * One seat per position of GameScreen.tileOrder, rebuilt by initBattle. An entry is cleared
	 * when its seat leaves the table.
	 */
	public static BattleUnit[] activeUnits = new BattleUnit[ 8 ];
	/**
	 * initBattle replaces this with a Sprite array that holds one display copy per tileOrder
	 * position, set to sequence 1. releaseLevel releases and clears them.
	 */
	public static Sprite[] portraits = new BattleUnit[ 8 ];

	/**
	 * Collects the chips of seats knocked out of the dice game. The last seat left, when it is the
	 * player, takes them in startDiceRound.
	 */
	public static int pot;
	/**
	 * Amount each seat must match in the current betting round: 2*betUnit after the forced bets,
	 * and 0 at each later round. The dice game offers currentBet + 1 as the human's first bid.
	 */
	public static int currentBet;
	/**
	 * Chips held outside every seat: the stacks of seats dropped for being short and the
	 * remainders of uneven pot splits. A story-mode win adds them to the gold total.
	 */
	public static int bankedPoints;
	/**
	 * Betting round within the hand. It is -1 after initBattle and 0 after beginRound(true), and
	 * the hand goes to showdown once it reaches maxRounds.
	 */
	public static int roundNumber;
	/**
	 * In the card games, the number of times turn order has passed dealerIndex this round. In the
	 * dice game, the face value 1..6 that resolveAction counts.
	 */
	public static int betFace;
	/**
	 * Reset to 0 at the start of every card hand.
	 */
	public static int raiseCount;
	/**
	 * Last betting round of a hand, set by initBattle: 1 for gameMode 3, 2 for gameMode 5 and 4
	 * for the others.
	 */
	public static int maxRounds;
	/**
	 * Hands played this level, -1 after initBattle; startHand(true) sets it to 0. On stages at or
	 * past stageTotal the dice game also uses it to pick a fixed dice row.
	 */
	public static int handNumber;
	/**
	 * Sum of diceCount over the seats still in play, recounted by startDiceRound.
	 */
	public static int totalDice;

	/**
	 * Cleared at the start of every dice round.
	 */
	public static boolean repeatFace;

	/**
	 * Slot whose turn it is. The turn loops wrap it modulo the eight seats.
	 */
	public static byte activeIndex;

	/**
	 * Ticks left before a computer seat acts or a settled hand is paid. update decrements it once
	 * per 70 ms tick.
	 */
	public static int delayTicks;
	/**
	 * Starting value for delayTicks: 500 / 70 = 7 ticks when setting 2 is 0, otherwise 250 / 70 =
	 * 3 ticks.
	 */
	public static int turnDelay = 7;

	/**
	 * The dealer in the shared-board games, and the house seat the others play against in
	 * gameModes 5 and 6. In the dice game, the seat whose bid is being tested.
	 */
	public static byte dealerIndex;
	/**
	 * Seat that posts betUnit as the first forced bet: the first occupied slot after dealerIndex.
	 */
	public static byte nextIndex;
	/**
	 * Seat that posts 2*betUnit: the first occupied slot after nextIndex.
	 */
	public static byte afterNextIndex;

	/**
	 * One row per stake level in payPots, holding up to eight contending slots, with -1
	 * for empty. resolveAction reuses [0][0] and [1][0].
	 */
	public static byte[][] targetSlots = new byte[ 8 ][ 8 ];
	/**
	 * Chips each slot received in the latest settlement. resolveAction reuses entry 0 as its count
	 * of matching dice faces.
	 */
	public static int[] winnings = new int[ 8 ];

	/**
	 * Highest stats[0] among the pot contenders in payPots. endRound sets it to 1 only for outcome
	 * 0.
	 */
	public static int winningScore;

	/**
	 * -1 when unset. payPots keeps the lowest qualifying low score in gameMode 2; endRound stores
	 * the dealer seat's side for outcome 2 and 0 for outcome 1.
	 */
	public static int bestRank;

	/**
	 * Shared board cards seen by every seat, five long in the board games. It is null in gameModes
	 * 3, 5 and 6 and after releaseLevel.
	 */
	public static int[] hand;

	/**
	 * Card ids 0..51, with rank = card % 13 and suit = card / 13. Rank 12 counts as the ace in
	 * straights and in handValue. A dealt card is marked -1 in place.
	 */
	public static int[] deck = new int[ 52 ];

	/**
	 * One generator for every random choice, reached through randomRange.
	 */
	public static Random random = new Random();

	/**
	 * Next deck index for sequential deals. shuffle resets it to 0 on every call.
	 */
	public static int deckPosition = 0;

	/**
	 * Game played this level, read from the level resource or derived from the setup options. 0 to
	 * 2 use a five-card shared board, with 1 and 2 giving four own cards; 3 deals one card; 4
	 * brings in the cup sprite; 5 deals five own cards against dealerIndex; 6 deals two cards
	 * against dealerIndex.
	 */
	public static int gameMode;

	/**
	 * Chips every seat starts with. A story-mode win subtracts it from the gold gained.
	 */
	public static int startStake;

	/**
	 * Read from level option 2. finishLevel changes gold only when this is 0.
	 */
	public static int penalty;

	/**
	 * Size of the small forced bet; the large one is twice this. In setup-option games it is
	 * capped at startStake / 4.
	 */
	public static int betUnit;

	/**
	 * Amount one key step moves the bet selection: 1, or 10 when betUnit is 100 or more.
	 * onKeyRepeat multiplies it by ten.
	 */
	public static int keyRepeat;

	/**
	 * Number appended to the intro image resource name. Values 1 and 3 select tile bank 2, and 0
	 * keeps the decoration sprite.
	 */
	public static int introVariant;

	public static int hitTimer;

	/**
	 * Byte table set by initBattle, by level option 5 or by spawnEnemies.
	 */
	public static byte[] spawnTable;

	/**
	 * 1 in setup-option games and 0 in story games, unless level option 6 sets it.
	 */
	public static byte effectFlag = 0;

	/**
	 * Takes the same defaults as effectFlag; level option 7 overrides it in story games.
	 */
	public static byte battleFlag = 0;

	/**
	 * Flag bits from level option 0. Value 1 lets dealCards turn up one opponent card at random;
	 * value 2 keeps specialCard out of the deal.
	 */
	public static int options;

	/**
	 * Card id kept out of deals while options bit 2 is set, 12 when nothing set it earlier. -1
	 * means no card is withheld.
	 */
	public static int specialCard = -1;

	public static int spawnTick = 0;

	/**
	 * Actions taken in the current round; advanceTurn keeps turns going only while it is below
	 * aliveCount - deadCount. In the dice game, 0 means the next bidder must still be chosen.
	 */
	public static int turnActions;

	/**
	 * Seats still in the hand. Setting it to 1 makes beginRound end the hand.
	 */
	public static int aliveCount;

	/**
	 * Zeroed with aliveCount at each hand. beginRound treats aliveCount == deadCount as nobody
	 * left who can bet.
	 */
	public static int deadCount;

	/**
	 * Set to 1 when the chosen dice bidder is in state 7; resolveAction clears it after counting.
	 */
	public static int specialFlag;

	/**
	 * Outcome passed to showResult. It is read again when that message closes, to call
	 * finishLevel.
	 */
	public static boolean won;

	// AI temperament in the poker games: folds less and raises more
	public static boolean aggressive;

	// trophy an all-in loser leaves for the winner of the hand
	public static int pendingBonus;

	// colour of a chip count that shows a stack rather than a bet
	public static int badgeColor = 0x60D060;

	/**
	 * Only stores the canvas; the setup happens in initBattle.
	 */
	public Battle( MainCanvas canvas )
	{
		Battle.canvas = canvas;
	}

	/**
	 * Moves activeIndex to the next piece that can act: not null and not in state 0 or 3. Passing
	 * dealerIndex counts a lap in betFace, and gameMode 5 skips that slot. Arriving back at
	 * the starting slot means no other piece can act, so the hand moves to beginRound with
	 * aliveCount 1.
	 */
	public static final void advanceTurn()
	{
		// Gives the next computer seat its full pause before update lets it act.
		delayTicks = turnDelay;

		// Drops the previous seat's prompt text.
		GameScreen.messageLines = null;

		// gameMode 6 rotates no turns here. The seat at dealerIndex only gets the 14-tick
		// countdown that update also gives each seat after it acts.
		if( gameMode == 6 )
		{
			if( pieces[ dealerIndex ] != null )
				pieces[ dealerIndex ].countdown = 14;
			return;
		}

		// Runs only while turnActions is below aliveCount - deadCount and more than one piece is alive;
		// otherwise the round ends.
		if( turnActions < aliveCount - deadCount && aliveCount > 1 )
		{
			// Remembered so that a full lap with no other seat able to act can be detected.
			byte prevIndex = activeIndex;

			// Clears the leaving seat's marked flag unless it holds 1, which is kept.
			if( pieces[ activeIndex ] != null && pieces[ activeIndex ].marked != 1 )
				pieces[ activeIndex ].marked = 0;

			do
			{
				activeIndex++;

				// Wraps from slot 7 back to slot 0.
				activeIndex %= pieces.length;

				if( activeIndex == dealerIndex )
				{
					// Counts one completed lap of the table.
					betFace++;

					// In gameMode 5 the dealer never takes a betting turn, so its slot is stepped
					// over.
					if( gameMode == 5 )
					{
						activeIndex++;
						activeIndex %= pieces.length;
					}
				}

				// Back at the starting slot means no other seat can act, so the round is closed as
				// if only one seat remained. gameMode 5 skips this check.
				if( prevIndex == activeIndex && gameMode != 5 )
				{
					aliveCount = 1;

					beginRound( false );
					return;
				}
			}
			while( pieces[ activeIndex ] == null || pieces[ activeIndex ].state == 3 || pieces[ activeIndex ].state == 0 );

			// Computer seats act later: state2 1 makes update count delayTicks down, then call the
			// gameMode's decide method and advanceTurn.
			if( pieces[ activeIndex ].isComputer )
			{
				// On stage stageTotal, rounds 1 and 3 step bonusFlags, show its message and preset
				// selectedValue to 1.
				if( MainCanvas.selectedIndex == GameScreen.stageTotal && ( roundNumber == 1 || roundNumber == 3 ) )
				{
					GameScreen.selectedValue = 1;

					GameScreen.bonusFlags++;

					GameScreen.showMessage( GameScreen.bonusFlags, true, 3 );
				}

				GameScreen.state2 = 1;
			}
			else
			{
				// bid ends as the smaller of 2*betUnit and the piece's chips.
				pieces[ activeIndex ].bid = 2 * betUnit;

				if( pieces[ activeIndex ].chips < 2 * betUnit )
					pieces[ activeIndex ].bid = pieces[ activeIndex ].chips;

				// The human's amount starts at that bid. For example, with betUnit 10 a seat
				// holding 15 chips is offered 15, and one holding 50 chips is offered 20.
				GameScreen.selectedValue = pieces[ activeIndex ].bid;

				// On stage stageTotal in rounds 2 and 3, bonusFlags presets the choice: at 9,
				// action 1 with amount 1; otherwise action 2 with amount 2, lowered to 1 at 11.
				if( MainCanvas.selectedIndex == GameScreen.stageTotal && ( roundNumber == 2 || roundNumber == 3 ) )
				{
					GameScreen.bonusFlags++;

					GameScreen.showMessage( GameScreen.bonusFlags, true, 3 );

					if( GameScreen.bonusFlags == 9 )
					{
						GameScreen.selectedValue = 1;
						GameScreen.actionIndex = 1;
					}
					else
					{
						GameScreen.actionIndex = 2;
						GameScreen.selectedValue = 2;

						if( GameScreen.bonusFlags == 11 )
							GameScreen.selectedValue = 1;
					}
				}

				// In GameScreen.mode 5 the prompt names the seat about to act and waits in state
				// 17 instead of state 0.
				if( GameScreen.mode == 5 )
				{
					GameScreen.messageLines = Menu.wrapText( MainCanvas.extraTexts[ 137 ] + " " + BattleUnit.describe( pieces[ activeIndex ] ), -1, 0 );

					turnOver = true;

					GameScreen.state2 = 17;
				}
				else
					GameScreen.state2 = 0;
			}
			return;
		}

		// The round is over when every remaining seat has acted or only one seat is left.
		beginRound( false );
	}

	/**
	 * On the first turn of a hand outside gameModes 5 and 6, nextIndex pays betUnit and
	 * afterNextIndex pays 2*betUnit. currentBet, the amount to match, becomes 2*betUnit, and
	 * play starts after afterNextIndex. Later turns clear per-round counters, raise roundNumber
	 * and reopen every piece not in state 0, 3 or 9. The hand then ends through state2 16 when one
	 * piece remains, when aliveCount equals deadCount, or when roundNumber reaches maxRounds.
	 */
	public static final void beginRound( boolean firstRound )
	{
		if( firstRound )
		{
			// A new hand starts with the cards hidden.
			GameScreen.showdown = false;
			roundNumber = 0;

			// Starting at dealerIndex lets advanceTurn move on to the first seat after it.
			if( gameMode == 5 )
				activeIndex = dealerIndex;

			else if( gameMode == 6 )
				activeIndex = 0;

			else
			{
				// Forced bets. With betUnit 10, nextIndex posts 10 and afterNextIndex posts 20, so
				// currentBet is 20 and advanceTurn begins with the seat after afterNextIndex.
				pieces[ nextIndex ].postForcedBet( betUnit );
				pieces[ afterNextIndex ].postForcedBet( 2 * betUnit );

				activeIndex = afterNextIndex;

				currentBet = 2 * betUnit;
			}
		}
		else
		{
			// Per-round amounts start again at 0 for every seat.
			for( int slot = 0; slot < pieces.length; slot++ )
				if( pieces[ slot ] != null )
				{
					pieces[ slot ].spent = 0;
					pieces[ slot ].countdown = 0;
				}

			roundNumber++;

			// State -1 reopens betting for every seat not in state 0, 3 or 9. GameScreen.modes 4
			// and 5 keep the states as they are.
			if( GameScreen.mode != 5 && GameScreen.mode != 4 )
				for( int slot = 0; slot < pieces.length; slot++ )
					if( pieces[ slot ] != null && pieces[ slot ].state != 0 && pieces[ slot ].state != 3 && pieces[ slot ].state != 9 )
						pieces[ slot ].state = -1;

			currentBet = 0;

			if( MainCanvas.selectedIndex == GameScreen.stageTotal && roundNumber == 1 )
			{
				GameScreen.bonusFlags++;

				GameScreen.showMessage( GameScreen.bonusFlags, true, 3 );
			}
		}

		// gameMode 5 counts the dealer's turn as already taken.
		if( gameMode == 5 )
			turnActions = 1;
		else
			turnActions = 0;

		// The lap count restarts with the round.
		betFace = 0;

		// On story stage 0, the first later round shows a hint on hand 0 (only while setting 3 is
		// 0) or on hand 1.
		if( GameScreen.mode == 0 && MainCanvas.selectedIndex == 0 && roundNumber == 1 )
		{
			if( handNumber == 0 && MainCanvas.getSetting( 3 ) == 0 )
			{
				showMessage( GameScreen.resolveName( MainCanvas.extraTexts[ 147 ] ), -1, -1 );

				pendingAction = -1;
			}
			else if( handNumber == 1 )
			{
				showMessage( GameScreen.resolveName( MainCanvas.extraTexts[ 148 ] ), -1, -1 );

				pendingAction = -1;
			}
		}

		// With one seat left, the cards are shown only if deadCount is above 0, the player is not
		// in state 0 and rounds remain. Otherwise the round increment is undone.
		if( aliveCount == 1 )
		{
			if( deadCount > 0 && player.state != 0 && roundNumber <= maxRounds )
				GameScreen.showdown = true;
			else
			{
				GameScreen.showdown = false;

				roundNumber--;
			}

			delayTicks = turnDelay;

			if( pieces[ activeIndex ] != null )
				pieces[ activeIndex ].countdown = 14;

			// In state 16, update runs delayTicks below 0 and then calls payPots.
			GameScreen.state2 = 16;
			return;
		}

		// Every seat still in counts in deadCount, so no betting can happen. When tryBonusRound
		// returns true, the round count steps back and the cards stay hidden; closing its message
		// with pendingAction 2 moves roundNumber on again.
		if( aliveCount == deadCount && roundNumber < maxRounds )
		{
			if( tryBonusRound() && roundNumber < maxRounds )
			{
				roundNumber--;

				GameScreen.showdown = false;
			}
			else
				GameScreen.showdown = true;

			delayTicks = turnDelay;

			if( pieces[ activeIndex ] != null )
				pieces[ activeIndex ].countdown = 14;

			GameScreen.state2 = 16;
			return;
		}

		// Once the last round has passed, the hand is paid at once and moves to state 6, except in
		// gameMode 5 or on stage stageTotal. There it is paid after the state 16 delay.
		if( roundNumber >= maxRounds )
		{
			GameScreen.showdown = true;

			if( gameMode != 5 && MainCanvas.selectedIndex != GameScreen.stageTotal )
			{
				payPots();

				turnOver = true;
				GameScreen.handSettled = true;
				GameScreen.state2 = 6;
				return;
			}

			delayTicks = turnDelay;
			pieces[ activeIndex ].countdown = 14;
			GameScreen.state2 = 16;
			return;
		}

		if( aliveCount > 1 && gameMode != 6 )
		{
			// With two seats left and deadCount 0, the table switches to formation 2 if the
			// remaining opponent has a partner sprite.
			if( deadCount == 0 && aliveCount == 2 && player != null && player.state != 0 && GameScreen.formation != 2 && GameScreen.mode != 4 && GameScreen.mode != 5 )
			{
				boolean haveBoss = false;

				for( int slot = 0; slot < pieces.length; slot++ )
					if( pieces[ slot ] != null && pieces[ slot ] != player && pieces[ slot ].state != 0 && pieces[ slot ].partner != null )
					{
						haveBoss = true;
						break;
					}

				if( haveBoss )
					GameScreen.setFormation( 2, true );
			}

			// Hands the first turn of the new round to the next seat.
			advanceTurn();
		}
	}

	/**
	 * Starts a new hand. It drops pieces that cannot cover the minimum, ends the level if the
	 * player dropped or only one piece remains, and moves dealerIndex on. It then deals by
	 * gameMode and calls beginRound(true).
	 */
	public static final void startHand( boolean firstHand )
	{
		deadCount = 0;
		aliveCount = 0;
		// No low hand is known yet.
		bestRank = -1;

		// 7 ticks when setting 2 is 0, otherwise 3, by integer division by the 70 ms tick.
		turnDelay = ( MainCanvas.getSetting( 2 ) == 0 ? 500 : 250 ) / 70;

		GameScreen.introFrame = GameScreen.animCurve.length;

		boolean lostPlayer = false;

		// In GameScreen.modes 0 to 2, setting 3 chooses a random deal. Stages at or past
		// stageTotal always get the arranged deal.
		if( GameScreen.mode == 0 || GameScreen.mode == 1 || GameScreen.mode == 2 )
			shuffleDeal = MainCanvas.getSetting( 3 ) != 0;

		if( MainCanvas.selectedIndex >= GameScreen.stageTotal )
			shuffleDeal = false;

		for( int slot = 0; slot < pieces.length; slot++ )
			if( pieces[ slot ] != null )
			{
				// Resets every seat's dealer flag, countdown and stake for this hand.
				pieces[ slot ].isDealer = false;
				pieces[ slot ].countdown = 0;
				pieces[ slot ].stake = 0;

				if( gameMode != 6 && pieces[ slot ] != player )
				{
					// Opponents and their partners switch to frame mask 1, except in gameMode 6.
					pieces[ slot ].maskIndex = 1;

					if( pieces[ slot ].partner != null )
						pieces[ slot ].partner.maskIndex = 1;
				}

				pieces[ slot ].marked = 0;

				// the smallest stack that can still afford a full round
				int minMoves = ( gameMode == 5 ? 4 : 2 ) * betUnit + 1;

				// In story mode, pieces with a trophy are topped up above the minimum so they stay
				// in play. This holds only on stages at or past currentStage, and not in gameMode
				// 5 or on stage 4.
				if( GameScreen.mode == 0 && pieces[ slot ].trophy > 0 && pieces[ slot ].chips < minMoves && pieces[ slot ] != player && MainCanvas.selectedIndex >= GameScreen.currentStage && gameMode != 5 && MainCanvas.selectedIndex != 4 )
					pieces[ slot ].chips = minMoves + 1;

				// A piece below the minimum leaves, and its chips go to bankedPoints. For example,
				// betUnit 10 needs 21 (41 in gameMode 5). The player object is never cleared, so
				// showResult can still read it.
				if( pieces[ slot ].chips < minMoves )
				{
					bankedPoints += pieces[ slot ].chips;

					if( pieces[ slot ] == player ) lostPlayer = true;

					// In gameMode 5 the dropped piece held dealerIndex, so another is chosen. In
					// story mode it is the last slot whose stats[0] is at least the best found so
					// far, and that slot inherits the trophy. Otherwise it is the highest occupied
					// slot other than the dropped one.
					if( gameMode == 5 && slot == dealerIndex )
					{
						if( GameScreen.mode == 0 )
						{
							byte target = dealerIndex;

							for( byte other = 0; other < pieces.length; other++ )
								if( other != slot && pieces[ other ] != null && pieces[ other ].state != 0 && pieces[ other ].stats[ 0 ] >= pieces[ target ].stats[ 0 ] )
									target = other;

							if( pieces[ dealerIndex ].trophy > 0 )
								pieces[ target ].trophy = pieces[ dealerIndex ].trophy;

							dealerIndex = target;
						}
						else
						{
							dealerIndex = (byte)( pieces.length - 1 );

							while( dealerIndex > 0 && ( dealerIndex == slot || pieces[ dealerIndex ] == null ) )
								dealerIndex--;
						}
					}

					// Removes the seat from the display list indexed by tileOrder position.
					for( int figure = 0; figure < GameScreen.tileOrder.length; figure++ )
						if( pieces[ slot ].side == GameScreen.tileOrder[ figure ] )
						{
							activeUnits[ figure ] = null;
							break;
						}

					if( pieces[ slot ] != player )
					{
						Sprite.release( pieces[ slot ].typeIndex );
						pieces[ slot ] = null;
					}

					// Freed sprite data is collected before the knock-out sound plays.
					System.gc();

					SoundPlayer.play( 9 );

					// Skips the count below, so a dropped seat never adds to aliveCount.
					continue;
				}

				// State -1 marks the seat as in this hand and not yet acted.
				pieces[ slot ].state = -1;
				aliveCount++;
			}

		// On story stages 8, 9, 11 and 12, a player holding a trophy wins the level at once.
		if( GameScreen.mode == 0 && player != null && player.trophy > 0 && ( MainCanvas.selectedIndex == 8 || MainCanvas.selectedIndex == 9 || MainCanvas.selectedIndex == 11 || MainCanvas.selectedIndex == 12 ) )
		{
			showResult( true );
			return;
		}

		if( lostPlayer )
		{
			showResult( false );
			return;
		}

		// A dropped player has already returned above, so a lone seat here is the player and the
		// level is won.
		if( aliveCount == 1 )
		{
			showResult( player != null );
			return;
		}

		if( firstHand )
		{
			// First hand: the dealer is slot 0, or slot 1 on stages at or past stageTotal.
			handNumber = 0;
			specialFlag = 0;
			dealerIndex = 0;

			if( gameMode != 5 && gameMode != 6 )
			{
				if( MainCanvas.selectedIndex >= GameScreen.stageTotal )
					dealerIndex = 1;
			}
			else
			{
				// gameModes 5 and 6 search for the dealer from slot 4 downward, wrapping from 1 to
				// 7, so slot 0 is never picked. With seats in slots 0 and 2 the dealer is 2; with
				// seats only in 0 and 6 it is 6.
				dealerIndex = 5;

				do
				{
					dealerIndex--;

					if( dealerIndex <= 0 )
						dealerIndex = (byte)( pieces.length - 1 );
				}
				while( pieces[ dealerIndex ] == null );
			}
		}
		else
		{
			// Later hands move the dealer to the next occupied slot, wrapping past 7.
			handNumber++;

			// gameModes 5 and 6 keep dealerIndex from hand to hand.
			if( gameMode != 5 && gameMode != 6 )
				do
				{
					dealerIndex++;
					dealerIndex %= pieces.length;
				}
				while( pieces[ dealerIndex ] == null );
		}

		// nextIndex and afterNextIndex are the next occupied slots after dealerIndex, and each
		// stops at dealerIndex. For example, with pieces only in slots 0 and 3 and dealerIndex
		// 0, nextIndex is 3 and afterNextIndex is 0.
		nextIndex = dealerIndex;

		do
		{
			nextIndex++;
			nextIndex %= pieces.length;
		}
		while( nextIndex != dealerIndex && pieces[ nextIndex ] == null );

		afterNextIndex = nextIndex;

		do
		{
			afterNextIndex++;
			afterNextIndex %= pieces.length;
		}
		while( afterNextIndex != dealerIndex && pieces[ afterNextIndex ] == null );

		// A hand starts with an empty pot and no bet to match.
		pot = 0;
		currentBet = 0;
		raiseCount = 0;
		betFace = 0;
		// gameMode 6 plays from slot 0. The others start at the dealer and let beginRound and
		// advanceTurn move on.
		activeIndex = ( gameMode == 6 ) ? 0 : dealerIndex;

		if( pieces[ dealerIndex ] != null )
			pieces[ dealerIndex ].isDealer = true;

		// Lays the seats out again, since some may have left.
		if( aliveCount >= 2 )
			GameScreen.setFormation( GameScreen.formation, true );

		// gameMode 3 deals one card each, favouring the player when shuffleDeal is off.
		if( gameMode == 3 )
			dealOneCard( !shuffleDeal );
		else if( gameMode == 6 )
		{
			// actionIndex 0 is where the key repeat and hold handlers adjust the amount in
			// gameMode 6.
			GameScreen.actionIndex = 0;

			// The gameMode 6 amount defaults to betUnit and never exceeds the player's chips.
			if( GameScreen.selectedValue <= 0 )
				GameScreen.selectedValue = betUnit;

			if( GameScreen.selectedValue > player.chips )
				GameScreen.selectedValue = player.chips;

			dealTwoCards( !shuffleDeal );
		}
		else if( GameScreen.mode != 4 && GameScreen.mode != 5 )
		{
			// Shared-board games get either a plain shuffled deal or an arranged one from
			// dealCards.
			if( shuffleDeal )
				dealHands( pieces, gameMode );
			else
				dealCards( gameMode, -1 );
		}
		else
		{
			// GameScreen.modes 4 and 5 always get a plain shuffled deal.
			GameScreen.actionIndex = 1;
			dealHands( pieces, gameMode );
		}

		// Stays false until payPots or endRound settles this hand.
		GameScreen.handSettled = false;

		beginRound( true );
	}

	/**
	 * With turnActions 0 this passes play to the next occupied slot after the current one. Otherwise it
	 * counts every face equal to betFace across all pieces and reveals them, then compares the
	 * count with the bid of dealerIndex. When the bid is reached, dealerIndex is recorded
	 * in targetSlots[0][0] and play passes to activeIndex; otherwise activeIndex is recorded.
	 * targetSlots[1][0] keeps the piece that was tested.
	 */
	public static final void resolveAction()
	{
		delayTicks = turnDelay;

		GameScreen.messageLines = null;

		if( turnActions == 0 )
		{
			// The seat whose turn just ended holds the current bid and becomes dealerIndex.
			dealerIndex = activeIndex;

			do
			{
				activeIndex++;

				activeIndex %= pieces.length;

				// A full lap found no other seat, so a new dice round starts.
				if( dealerIndex == activeIndex )
				{
					aliveCount = 1;

					startDiceRound();
					return;
				}
			}
			while( pieces[ activeIndex ] == null );

			// A bidder in state 7 raises specialFlag for this bid.
			if( pieces[ activeIndex ].state == 7 )
				specialFlag = 1;

			// Computer bidders act later: state 10 makes update call decideBid after delayTicks
			// and then call resolveAction again.
			if( pieces[ activeIndex ].isComputer )
			{
				if( MainCanvas.selectedIndex == GameScreen.stageTotal + 1 )
				{
					GameScreen.bonusFlags++;

					GameScreen.showMessage( GameScreen.bonusFlags, true, 4 );
				}

				GameScreen.state2 = 10;
				return;
			}

			// The human's bid proposal starts one above currentBet, on the current face.
			pieces[ activeIndex ].bid = currentBet + 1;

			GameScreen.selectedValue = betFace;

			// On stage stageTotal + 1, bonusFlags presets the proposal: bid 2 on face 5 at 0,
			// action 2 at 3, and bid 2 on face 3 at 5.
			if( MainCanvas.selectedIndex == GameScreen.stageTotal + 1 )
			{
				GameScreen.bonusFlags++;

				if( GameScreen.bonusFlags == 0 )
				{
					pieces[ activeIndex ].bid = 2;
					GameScreen.selectedValue = 5;
				}
				else if( GameScreen.bonusFlags == 3 )
					GameScreen.actionIndex = 2;
				else if( GameScreen.bonusFlags == 5 )
				{
					pieces[ activeIndex ].bid = 2;
					GameScreen.selectedValue = 3;
				}

				GameScreen.showMessage( GameScreen.bonusFlags, true, 4 );
			}

			// In GameScreen.mode 5 the prompt names the bidder and waits in state 20. Otherwise
			// state 11 takes the human's bid.
			if( GameScreen.mode == 5 )
			{
				GameScreen.messageLines = Menu.wrapText( MainCanvas.extraTexts[ 137 ] + " " + BattleUnit.describe( pieces[ activeIndex ] ), -1, 0 );

				GameScreen.state2 = 20;
				return;
			}

			GameScreen.state2 = 11;
			return;
		}

		// The player's 7s, dealt 10% of the time on later story stages, count as betFace.
		if( GameScreen.mode == 0 && player != null && pieces[ dealerIndex ] == player )
			for( int card = 0; card < player.cards.length; card++ )
				if( player.cards[ card ] == 7 )
					player.cards[ card ] = betFace;

		// Counts every face equal to betFace on the table and turns it face up. For example,
		// betFace 4 with faces 4,4,2 on one seat and 4,1 on another counts 3, which meets a bid of
		// 3.
		winnings[ 0 ] = 0;

		for( int slot = 0; slot < pieces.length; slot++ )
			if( pieces[ slot ] != null )
				for( int card = 0; card < pieces[ slot ].cards.length; card++ )
					if( betFace == pieces[ slot ].cards[ card ] )
					{
						pieces[ slot ].cardRevealed[ card ] = true;

						winnings[ 0 ]++;
					}

		// Records the seat whose bid was tested, before dealerIndex may change.
		targetSlots[ 1 ][ 0 ] = dealerIndex;

		// If the bid was reached, the bidder goes in targetSlots[0][0] and the seat at activeIndex
		// becomes dealerIndex. If the bid was missed, activeIndex goes in targetSlots[0][0].
		if( winnings[ 0 ] >= pieces[ dealerIndex ].bid )
		{
			targetSlots[ 0 ][ 0 ] = dealerIndex;

			dealerIndex = activeIndex;
		}
		else
			targetSlots[ 0 ][ 0 ] = activeIndex;

		specialFlag = 0;

		SoundPlayer.play( 13 );

		// State 13 passes the result to the screen code.
		GameScreen.state2 = 13;
	}

	/**
	 * Starts a round of the face-counting game. It removes pieces with no dice, ends the level
	 * if the player is out or alone, picks the starting slot, rolls betFace from 1..6 and
	 * deals new faces.
	 */
	public static final void startDiceRound()
	{
		totalDice = 0;
		specialFlag = 0;

		aliveCount = 0;
		repeatFace = false;

		// Uses the same 7-or-3 tick pause as startHand.
		turnDelay = ( MainCanvas.getSetting( 2 ) == 0 ? 500 : 250 ) / 70;

		GameScreen.waitTicks = 0;

		boolean lostPlayer = false;

		for( int slot = 0; slot < pieces.length; slot++ )
			if( pieces[ slot ] != null )
			{
				// A seat with no dice left leaves the table. When GameScreen.animateChips returns
				// false, its chips are added to pot here at once.
				if( pieces[ slot ].diceCount <= 0 )
				{
					if( !GameScreen.animateChips( 1, pieces[ slot ].drawX, pieces[ slot ].drawY, GameScreen.battleX, GameScreen.battleY - GameScreen.h / 4, pieces[ slot ].chips, 10, 1 ) )
						pot += pieces[ slot ].chips;

					if( pieces[ slot ] == player ) lostPlayer = true;

					for( int figure = 0; figure < GameScreen.tileOrder.length; figure++ )
						if( pieces[ slot ].side == GameScreen.tileOrder[ figure ] )
						{
							activeUnits[ figure ] = null;
							break;
						}

					// The player object stays in pieces so showResult can read it. Other seats
					// release their sprite type and are removed.
					if( pieces[ slot ] != player )
					{
						Sprite.release( pieces[ slot ].typeIndex );

						pieces[ slot ] = null;
					}

					System.gc();

					SoundPlayer.play( 9 );

					continue;
				}

				// State -1 and a minimum bid of 1 open the new round for every seat still in play.
				pieces[ slot ].state = -1;
				pieces[ slot ].bid = 1;

				if( pieces[ slot ] != player )
				{
					// Opponents and their partners switch to frame mask 2.
					pieces[ slot ].maskIndex = 2;

					if( pieces[ slot ].partner != null )
						pieces[ slot ].partner.maskIndex = 2;
				}

				pieces[ slot ].marked = 0;
				aliveCount++;
				totalDice += pieces[ slot ].diceCount;
			}

		if( lostPlayer )
		{
			showResult( false );
			return;
		}

		// With one seat left, the level is lost if the player is null; otherwise the player takes
		// the pot and wins.
		if( aliveCount == 1 )
		{
			if( player == null )
			{
				showResult( false );
				return;
			}

			// The player as sole survivor also collects the pot.
			player.chips += pot;

			showResult( true );
			return;
		}

		handNumber++;

		// initBattle leaves handNumber at -1, so this rotation runs only when the increment brings
		// it to 0.
		if( handNumber == 0 )
		{
			do
			{
				dealerIndex++;
				dealerIndex %= pieces.length;
			}
			while( pieces[ dealerIndex ] == null );
		}

		// Stages at or past stageTotal always start the bidding from slot 1.
		if( MainCanvas.selectedIndex >= GameScreen.stageTotal )
			dealerIndex = 1;

		activeIndex = dealerIndex;

		GameScreen.selectedValue = 1;

		currentBet = 0;
		// randomRange excludes its upper bound, so the face is 1..6.
		betFace = randomRange( 1, 7 );
		// turnActions 0 tells resolveAction to pick the first bidder.
		turnActions = 0;

		if( aliveCount > 1 )
		{
			// handNumber picks the fixed dice row on stages at or past stageTotal, and those rows
			// exist only for hands 0 and 1.
			rollDice( pieces, handNumber );

			// With two seats left, the table switches to formation 2 if the opponent has a partner
			// sprite.
			if( aliveCount == 2 && player != null && GameScreen.formation != 2 )
			{
				boolean haveBoss = false;

				for( int slot = 0; slot < pieces.length; slot++ )
					if( pieces[ slot ] != null && pieces[ slot ] != player && pieces[ slot ].partner != null )
					{
						haveBoss = true;
						break;
					}

				if( haveBoss )
					GameScreen.setFormation( 2, true );
			}

			// Starts bidding with the seat after dealerIndex.
			resolveAction();
		}
	}

	/**
	 * Ends the level. Outside story mode it returns to the main menu. In story mode a win pays
	 * gold, moves currentStage on, unlocks stages and opens the next screen, while a loss charges
	 * the stage's chips and opens screen 26.
	 */
	public static final void finishLevel( boolean heroWon )
	{
		// update returns this flag, which stops the battle loop.
		finished = true;

		if( GameScreen.mode != 0 )
		{
			canvas.setMenu( canvas.mainMenu );
			return;
		}

		if( heroWon )
		{
			if( GameScreen.mode == 0 )
			{
				if( penalty == 0 )
				{
					// A win with penalty 0 adds the final chips plus the banked amounts, minus the
					// starting chips, floored at 0. Example: 150 + 3 - 100 = 53. The last pot is
					// already in the winner's chips.
					GameScreen.gold += player.chips + bankedPoints;

					bankedPoints = 0;

					GameScreen.gold -= startStake;

					if( GameScreen.gold < 0 ) GameScreen.gold = 0;
				}

				// Only a stage at or past currentStage updates saveCounter.
				if( MainCanvas.selectedIndex >= GameScreen.currentStage )
					GameScreen.saveCounter = GameScreen.gold;
			}

			// Winning the last stage opens screen 38 instead.
			if( MainCanvas.selectedIndex + 1 >= GameScreen.stageTotal )
			{
				canvas.setMenu( canvas.createMenu( 38, null ) );
				return;
			}

			// Default screen after a won stage.
			int nextScreen = 20;

			if( GameScreen.mode == 0 )
			{
				// The rest runs only when this stage's mapped index is at or past currentStage.
				if( GameScreen.mapStageIndex( MainCanvas.selectedIndex ) >= GameScreen.currentStage )
				{
					// Stage 7 repeats up to two extra times, counted by bonusStages. Dialog text
					// 12 + (stageTotal + bonusStages - 1) * 3 + 1 is loaded and menu item 12 is
					// selected instead of moving on.
					if( MainCanvas.selectedIndex == 7 && GameScreen.bonusStages < 2 )
					{
						GameScreen.bonusStages++;

						GameScreen.dialogLines = GameScreen.loadTextLines( 12 + ( GameScreen.stageTotal + GameScreen.bonusStages - 1 ) * 3 + 1, MainCanvas.instance.getClass() );

						Thread.yield();

						GameScreen.showDialog( 0, 21, MainCanvas.screenHeight / 2 + 10, true );

						GameScreen.textIndex = -1;

						MenuItem menuItem = new MenuItem( 0, -1, -1 );
						menuItem.id = 12;

						MainCanvas.instance.onItemSelected( menuItem, null );

						return;
					}

					// currentStage becomes one past the mapped index of the stage just won.
					GameScreen.currentStage = (byte)( GameScreen.mapStageIndex( MainCanvas.selectedIndex ) + 1 );

					// These stages record the player's trophy in trophyFlags (trophy numbers start
					// at 1) and open screen 30.
					if( MainCanvas.selectedIndex == 12 || MainCanvas.selectedIndex == 7 || MainCanvas.selectedIndex == 4 ||
						MainCanvas.selectedIndex == 9 || MainCanvas.selectedIndex == 11 || MainCanvas.selectedIndex == 8 )
					{
						if( player.trophy > 0 )
							GameScreen.trophyFlags[ player.trophy - 1 ] = 1;

						nextScreen = 30;
					}

					// Winning stage 0 while stage 1 is still locked opens screen 31.
					if( MainCanvas.selectedIndex == 0 && GameScreen.stageUnlocked[ 1 ] == 0 )
						nextScreen = 31;

					// Stage 12 keeps currentStage at 12 while any trophy flag is still 0.
					if( MainCanvas.selectedIndex == 12 )
						for( int trophy = 0; trophy < GameScreen.trophyFlags.length; trophy++ )
							if( GameScreen.trophyFlags[ trophy ] == 0 )
								GameScreen.currentStage = 12;

					// Hard mode unlocks in its own order: stage 8 locks 6 and opens 9, 9 opens 6,
					// 6 opens 7, 7 opens 10, and any other stage opens the next one.
					if( GameScreen.hardMode )
					{
						if( MainCanvas.selectedIndex == 8 )
						{
							GameScreen.stageUnlocked[ 6 ] = 0;
							GameScreen.stageUnlocked[ 9 ] = 1;
						}
						else if( MainCanvas.selectedIndex == 9 )
							GameScreen.stageUnlocked[ 6 ] = 1;
						else if( MainCanvas.selectedIndex == 6 )
							GameScreen.stageUnlocked[ 7 ] = 1;
						else if( MainCanvas.selectedIndex == 7 )
							GameScreen.stageUnlocked[ 10 ] = 1;
						else
							GameScreen.stageUnlocked[ MainCanvas.selectedIndex + 1 ] = 1;
					}
					else
					{
						// Normal mode opens the next stage. Stage 5 also opens 8, and stage 6
						// locks 8.
						if( MainCanvas.selectedIndex == 5 )
							GameScreen.stageUnlocked[ 8 ] = 1;
						else if( MainCanvas.selectedIndex == 6 )
							GameScreen.stageUnlocked[ 8 ] = 0;

						GameScreen.stageUnlocked[ MainCanvas.selectedIndex + 1 ] = 1;
					}
				}

				// Stages 3 and 5 lock themselves after every win.
				if( MainCanvas.selectedIndex == 3 || MainCanvas.selectedIndex == 5 )
					GameScreen.stageUnlocked[ MainCanvas.selectedIndex ] = 0;
			}

			canvas.setMenu( canvas.createMenu( nextScreen, null ) );
			return;
		}

		if( GameScreen.mode == 0 && penalty == 0 )
		{
			// A loss costs stageChips for the stage, the same value initBattle used as startStake.
			GameScreen.gold -= GameScreen.stageChips[ MainCanvas.selectedIndex ];

			if( GameScreen.gold < 0 ) GameScreen.gold = 0;
		}

		// Loss sound, played before the loss screen opens.
		SoundPlayer.play( 8 );

		canvas.setMenu( canvas.createMenu( 26, null ) );
	}

	/**
	 * Rebuilds the seats on sides 2 and 3 and replaces spawnTable first. Side 2 becomes sprite
	 * type 19 without a partner; side 3 becomes type 11 with a new partner of type 36. Both are
	 * laid out again for the current formation.
	 */
	public static final void spawnEnemies()
	{
		spawnTable = new byte[]{ 3, 0, 2, 4, 3, 0, 2, 4, 7, 6, 8, 9 };

		for( int count = 0; count < pieces.length; count++ )
			if( pieces[ count ] != null )
			{
				if( pieces[ count ].side == 2 )
				{
					pieces[ count ].copyFrom( Sprite.types[ 19 ] );

					pieces[ count ].kind = 50;

					if( pieces[ count ].partner != null )
					{
						// The partner's sprite type is released before the reference is dropped.
						Sprite.release( pieces[ count ].partner.typeIndex );
						pieces[ count ].partner = null;
					}

					// Takes a hold on type 19 before the images are refreshed.
					Sprite.acquire( 19 );

					Sprite.refreshImages();
					pieces[ count ].layout( GameScreen.formation );
				}
				else if( pieces[ count ].side == 3 )
				{
					pieces[ count ].copyFrom( Sprite.types[ 11 ] );

					pieces[ count ].kind = 37;

					Sprite.acquire( 11 );

					pieces[ count ].partner = new Sprite( 36 );
					pieces[ count ].partner.start();
					pieces[ count ].partner.visible = true;

					Sprite.refreshImages();
					pieces[ count ].layout( GameScreen.formation );
				}
			}
	}

	/**
	 * Announces the level result: it stores the outcome in won and plays sound 3 or 2. In story
	 * mode it updates trophies, loads the stage's closing dialog or a single fallback text, and
	 * shows the first line with pendingAction 1, so closing the last line calls finishLevel. Other
	 * modes show text 124 or 125 the same way.
	 */
	public static final void showResult( boolean heroWon )
	{
		won = heroWon;

		GameScreen.textIndex = 0;
		GameScreen.dialogLines = null;
		GameScreen.portraitSprite = null;

		if( heroWon )
			SoundPlayer.play( 3 );
		else
			SoundPlayer.play( 2 );

		if( GameScreen.mode == 0 )
		{
			boolean lastTrophy = false;

			if( gameMode == 4 )
			{
				// In gameMode 4, winning stage 7 grants trophy 2.
				if( MainCanvas.selectedIndex == 7 )
				{
					if( heroWon )
						player.trophy = 2;
				}
				else if( MainCanvas.selectedIndex == 12 )
				{
					if( heroWon )
					{
						// On a win at stage 12, the player's trophy becomes the highest unearned
						// trophy, numbered from 1. lastTrophy means only trophy 0 was left. A loss
						// instead clears the first earned trophy.
						for( int trophy = GameScreen.trophyFlags.length - 1; trophy >= 0; trophy-- )
							if( GameScreen.trophyFlags[ trophy ] == 0 )
							{
								player.trophy = trophy + 1;

								if( trophy == 0 )
									lastTrophy = true;
								break;
							}
					}
					else
						for( int trophy = 0; trophy < GameScreen.trophyFlags.length; trophy++ )
							if( GameScreen.trophyFlags[ trophy ] == 1 )
							{
								GameScreen.trophyFlags[ trophy ] = 0;
								break;
							}
				}
			}

			// Winning stage 4 grants trophy 3.
			if( MainCanvas.selectedIndex == 4 && heroWon )
				player.trophy = 3;

			// Dialog text numbers run three per stage from 12, plus 2 for a win and plus 3 for a
			// loss, so winning stage 5 loads 29. Stage 7's repeats use the numbers after the last
			// stage. Other stages load dialog only when at or past currentStage, and stage 12 only
			// when lastTrophy is set.
			if( MainCanvas.selectedIndex == 7 && GameScreen.bonusStages > 0 )
				GameScreen.dialogLines = GameScreen.loadTextLines( 12 + ( GameScreen.stageTotal + GameScreen.bonusStages - 1 ) * 3 + ( heroWon ? 2 : 3 ), canvas.getClass() );
			else if( ( MainCanvas.selectedIndex != 12 || lastTrophy ) && MainCanvas.selectedIndex >= GameScreen.currentStage )
				GameScreen.dialogLines = GameScreen.loadTextLines( 12 + MainCanvas.selectedIndex * 3 + ( heroWon ? 2 : 3 ), canvas.getClass() );

			Thread.yield();

			// When no dialog loaded, one fixed text stands in: 128 for a first win of stage 12,
			// 124 for other wins and 125 for losses.
			if( GameScreen.dialogLines == null || GameScreen.dialogLines.length == 0 )
			{
				GameScreen.dialogLines = new String[ 1 ];

				if( heroWon )
				{
					if( MainCanvas.selectedIndex == 12 && MainCanvas.selectedIndex >= GameScreen.currentStage )
						GameScreen.dialogLines[ 0 ] = MainCanvas.extraTexts[ 128 ];
					else
						GameScreen.dialogLines[ 0 ] = MainCanvas.extraTexts[ 124 ];
				}
				else
					GameScreen.dialogLines[ 0 ] = MainCanvas.extraTexts[ 125 ];
			}

			if( GameScreen.dialogLines != null && GameScreen.dialogLines.length > 0 )
			{
				GameScreen.state2 = 23;

				GameScreen.showDialog( GameScreen.textIndex, 5, GameScreen.centerY, true );

				// pendingAction is set after showMessage, which resets it.
				showMessage( GameScreen.resolveName( GameScreen.dialogLines[ GameScreen.textIndex ] ), -1, -1 );

				pendingAction = 1;
			}
			else
				finishLevel( heroWon );

			return;
		}

		GameScreen.state2 = 23;

		showMessage( MainCanvas.extraTexts[ heroWon ? 124 : 125 ], -1, -1 );

		pendingAction = 1;
	}

	/**
	 * Clears pendingAction, so callers that need one must set it afterwards. messageStep is the
	 * number of lines per page, and messageHeight ends as that many line heights of font 2 plus 2
	 * pixels each; layout 3 uses it as a height to place the box. messageY is derived from the
	 * canvas height.
	 */
	public static final void showMessage( String text, int maxWidth, int layout )
	{
		pendingAction = -1;

		// One line's height is font 2 plus 2 pixels, so with a 12-pixel font a five-line box is 70
		// pixels tall.
		messageHeight = Font.getHeight( 2 ) + 2;

		// Layout -1: five lines, placed above GameScreen.h at the bottom of the screen.
		if( layout == -1 )
		{
			messageHeight *= 5;

			messageStep = 5;

			messageY = MainCanvas.screenHeight - GameScreen.h - 5 * Font.getHeight( 2 );
		}
		else if( layout == 1 )
		{
			messageY = 5;

			messageHeight *= 2;

			messageStep = 2;
		}
		else if( layout != 3 && layout != 4 )
		{
			messageHeight *= 3;

			messageStep = 3;

			messageY = MainCanvas.screenHeight - 5 * Font.getHeight( 2 ) - 28;
		}
		else
		{
			messageHeight *= 5;

			if( layout == 3 )
				messageY = GameScreen.screenHeight - GameScreen.h - messageHeight - 20 - 13;
			else
				messageY = 5;

			messageStep = 5;
		}

		messageIndex = 0;

		// Wraps with font 2; maxWidth is passed straight to Menu.wrapText.
		messageLines = Menu.wrapText( text, maxWidth, 2 );
	}

	/**
	 * Lets keys through again and drops any command queued before the pause.
	 */
	public final void resume()
	{
		pendingCommand = -1;
		inputBlocked = false;
	}

	/**
	 * Blocks keys and update's state stepping until resume is called.
	 */
	public final void pause()
	{
		pendingCommand = -1;
		inputBlocked = true;
	}

	/**
	 * Queues the command for this key unless input is blocked or a message is pending without
	 * text. A later key press replaces a command not yet handled.
	 */
	public final void onKeyPress( int keyCode )
	{
		if( inputBlocked || ( messageActive && messageLines == null ) )
			return;

		pendingCommand = keyToCommand( keyCode );
	}

	/**
	 * Repeats affect only the bet amount: state2 0 with actionIndex 2, or with actionIndex 0 in
	 * gameMode 6.
	 */
	public final void onKeyRepeat( int keyCode )
	{
		if( inputBlocked || ( messageActive && messageLines == null ) )
			return;

		if( GameScreen.state2 == 0 && ( gameMode != 6 && GameScreen.actionIndex == 2 || gameMode == 6 && GameScreen.actionIndex == 0 ) )
		{
			// A repeat moves ten times the held step: 10, or 100 when betUnit is 100 or more.
			keyRepeat = 10 * ( betUnit >= 100 ? 10 : 1 );

			pendingCommand = keyToCommand( keyCode );
		}
	}

	/**
	 * In the same bet-amount states, restores the single step of 1, or 10 when betUnit is 100 or
	 * more. It queues no command.
	 */
	public final void onKeyHold( int keyCode )
	{
		if( inputBlocked || ( messageActive && messageLines == null ) )
			return;

		if( GameScreen.state2 == 0 && ( gameMode != 6 && GameScreen.actionIndex == 2 || gameMode == 6 && GameScreen.actionIndex == 0 ) )
			keyRepeat = betUnit >= 100 ? 10 : 1;
	}

	/**
	 * Builds the battle for the selected stage or the setup options. It resets counters, creates
	 * the seats, loads images while GameScreen.dotCount counts the steps, picks the formation and
	 * opening message, and fills activeUnits and portraits. An exception ends setup wherever it
	 * was thrown, with no report.
	 */
	public final void initBattle()
	{
		try
		{
			// State -1 holds while loading, until an opening state is chosen.
			GameScreen.state2 = -1;

			GMIDlet.images[ 9 ] = null;


			GameScreen.centerX = GameScreen.screenWidth / 2;
			GameScreen.centerY = GameScreen.screenHeight / 2;

			GameScreen.bonusFlags = 0;

			// Starts at -1 so the first startDiceRound increment reaches 0 and rotates the dealer
			// once.
			handNumber = -1;

			roundNumber = -1;

			pot = 0;
			bankedPoints = 0;

			GameScreen.handSettled = false;

			turnDelay = ( MainCanvas.getSetting( 2 ) == 0 ? 500 : 250 ) / 70;

			shuffleDeal = MainCanvas.getSetting( 3 ) != 0;

			// Setup mode 3 takes the random-deal choice from option 4; modes 4 and 5 always deal
			// randomly.
			if( GameScreen.mode == 3 )
				shuffleDeal = GameScreen.optionValues[ 4 ] != 0;
			else if( GameScreen.mode == 4 || GameScreen.mode == 5 )
				shuffleDeal = true;

			SoundPlayer.stop();

			// dotCount rises from 3 to 9 as loading goes on, with a repaint after each step.
			GameScreen.dotCount = 3;

			instance = this;

			canvas.repaintNow();

			options = 0;
			aliveCount = 1;
			deadCount = 0;
			specialCard = -1;
			introVariant = 0;
			penalty = 0;

			// bonusStages is kept only while replaying stage 7.
			if( MainCanvas.selectedIndex != 7 )
				GameScreen.bonusStages = 0;

			byte floor = 0;
			byte background = 0;

			// Default table, replaced by level option 5 or by spawnEnemies.
			spawnTable = new byte[]{ 2, 3, 4, 6, 2, 3, 4, 6, 9, 10, 10, 11 };

			GameScreen.blackjackBet = 0;
			GameScreen.progressPos = 0;
			effectFlag = 1;
			battleFlag = 1;

			if( GameScreen.mode != 0 )
				GameScreen.dialogLines = null;

			if( GameScreen.mode != 0 && GameScreen.mode != 1 && GameScreen.mode != 2 )
			{
				if( GameScreen.mode == 3 )
				{
					// The opponent count is the chosen seat count minus the player. gameMode is
					// the chosen game's text entry minus 66.
					int enemyCount = GameScreen.playerCounts[ GameScreen.optionValues[ 0 ] ] - 1;

					gameMode = GameScreen.gameTexts[ GameScreen.optionValues[ 1 ] ] - 66;

					// gameMode 6 always has exactly one opponent.
					if( gameMode == 6 )
						enemyCount = 1;

					startStake = GameScreen.chipOptions[ GameScreen.optionValues[ 2 ] ];
					betUnit = GameScreen.blindOptions[ GameScreen.optionValues[ 3 ] ];

					// Keeps four times betUnit within startStake. For example, startStake 100 with
					// an amount of 40 gives 25.
					if( 4 * betUnit > startStake )
						betUnit = startStake / 4;

					// The player seat goes in slot 0 with the starting stake.
					pieces[ 0 ] = new BattleUnit( 0, 0, 0, startStake );

					player = pieces[ 0 ];
					player.setSequence( 0 );
					player.start();
					player.visible = true;

					Sprite.acquire( 0 );

					aliveCount = 1;

					int[] enemyLevels;

					// A single opponent gets level entry 2. More opponents get a shuffled
					// permutation of 0..3, or of 0..6 when there are more than four.
					if( enemyCount == 1 )
						enemyLevels = new int[]{ 2 };
					else
						enemyLevels = shuffle( new int[ enemyCount > 4 ? 7 : 4 ] );

					for( int enemy = 0; enemy < enemyCount; enemy++ )
					{
						// With more than four opponents, an entry of 3 is replaced by the value in
						// entry 6. For example, entries 3,0,5 with 4 in entry 6 give the first
						// opponent 4.
						if( enemyCount > 4 && enemyLevels[ enemy ] == 3 )
							enemyLevels[ enemy ] = enemyLevels[ 6 ];

						// createEnemy picks a free sprite type, and the seat is stored in the slot
						// given by its side.
						BattleUnit battleUnit = createEnemy( enemyLevels, enemy, enemyCount );

						battleUnit.isComputer = true;

						Sprite.acquire( battleUnit.typeIndex );

						pieces[ battleUnit.side ] = battleUnit;

						pieces[ battleUnit.side ].setSequence( 0 );
						pieces[ battleUnit.side ].start();
						pieces[ battleUnit.side ].visible = true;

						aliveCount++;
					}
				}
				else if( GameScreen.mode == 5 )
				{
					// unitCount includes the player. leaderCount is capped so the table holds at
					// most seven seats; for example, 4 seats with 5 computers keeps 3 computers.
					int unitCount = GameScreen.playerCounts[ GameScreen.optionValues[ 0 ] ];
					int leaderCount = GameScreen.computerCounts[ GameScreen.optionValues[ 5 ] ];

					if( leaderCount + unitCount > 7 )
						leaderCount = 8 - unitCount - 1;

					gameMode = GameScreen.gameTexts[ GameScreen.optionValues[ 1 ] ] - 66;
					startStake = GameScreen.chipOptions[ GameScreen.optionValues[ 2 ] ];
					betUnit = GameScreen.blindOptions[ GameScreen.optionValues[ 3 ] ];

					if( 4 * betUnit > startStake )
						betUnit = startStake / 4;

					pieces[ 0 ] = new BattleUnit( 0, 0, 0, startStake );

					player = pieces[ 0 ];
					player.setSequence( 0 );
					player.start();
					player.visible = true;

					Sprite.acquire( 0 );

					aliveCount = 1;

					// One permutation of 0..6 serves both loops, with created indexing it across
					// both.
					int[] enemyLevels = shuffle( new int[ 7 ] );

					int created = 0;

					for( int enemy = 1; enemy < unitCount; enemy++ )
					{
						if( enemyLevels[ enemy ] == 3 )
							enemyLevels[ enemy ] = enemyLevels[ 6 ];

						BattleUnit battleUnit = createEnemy( enemyLevels, created, 8 );

						created++;

						// Seats from this loop are not computer-controlled; those from the next
						// loop are.
						battleUnit.isComputer = false;

						Sprite.acquire( battleUnit.typeIndex );

						pieces[ battleUnit.side ] = battleUnit;

						pieces[ battleUnit.side ].setSequence( 0 );
						pieces[ battleUnit.side ].start();
						pieces[ battleUnit.side ].visible = true;

						aliveCount++;
					}

					for( int enemy = 0; enemy < leaderCount; enemy++ )
					{
						BattleUnit battleUnit = createEnemy( enemyLevels, created, 8 );

						created++;

						battleUnit.isComputer = true;

						Sprite.acquire( battleUnit.typeIndex );

						pieces[ battleUnit.side ] = battleUnit;

						pieces[ battleUnit.side ].setSequence( 0 );
						pieces[ battleUnit.side ].start();
						pieces[ battleUnit.side ].visible = true;

						aliveCount++;
					}
				}
			}
			else
			{
				effectFlag = 0;
				battleFlag = 0;

				// Level resource layout: a player sprite byte, a gameMode byte, a short option
				// count followed by tagged options, then a short unit count and one record per
				// unit.
				DataInputStream dataInputStream = new DataInputStream( getClass().getResourceAsStream( "/l" + MainCanvas.selectedIndex ) );

				byte playerSprite = dataInputStream.readByte();
				gameMode = dataInputStream.readByte();

				// gameMode 4 levels always use a random deal.
				if( gameMode == 4 )
					shuffleDeal = true;

				// Story stakes come from the per-stage tables, not from the resource.
				betUnit = GameScreen.stageBlinds[ MainCanvas.selectedIndex ];

				startStake = GameScreen.stageChips[ MainCanvas.selectedIndex ];

				pieces[ 0 ] = new BattleUnit( playerSprite, 0, 0, startStake );

				player = pieces[ 0 ];
				player.start();
				player.visible = true;

				Sprite.acquire( playerSprite );

				int optionCount = dataInputStream.readShort();

				// Each option is a tag byte followed by its value. An unknown tag reads no value.
				while( --optionCount >= 0 )
				{
					switch( dataInputStream.readByte() )
					{
						case 0 :
							options = dataInputStream.readByte();
							break;

						case 1 :
							introVariant = dataInputStream.readByte();
							break;

						case 2 :
							penalty = dataInputStream.readByte();
							break;

						case 3 :
							floor = dataInputStream.readByte();
							break;

						case 4 :
							background = dataInputStream.readByte();
							break;

						case 5 :
							// Tag 5 carries a short length followed by that many bytes.
							spawnTable = new byte[ dataInputStream.readShort() ];

							for( int index = 0; index < spawnTable.length; index++ )
								spawnTable[ index ] = dataInputStream.readByte();

							break;

						case 6 :
							effectFlag = dataInputStream.readByte();
							break;

						case 7 :
							battleFlag = dataInputStream.readByte();
							break;

						default :
							break;
					}
				}

				short unitCount = dataInputStream.readShort();

				for( int unitIndex = 0; unitIndex < unitCount; unitIndex++ )
				{
					BattleUnit battleUnit = new BattleUnit();
					battleUnit.loadAttributes( dataInputStream );

					Sprite.acquire( battleUnit.typeIndex );

					pieces[ battleUnit.side ] = battleUnit;

					pieces[ battleUnit.side ].setSequence( 0 );
					pieces[ battleUnit.side ].start();
					pieces[ battleUnit.side ].visible = true;

					aliveCount++;
				}

				// On stage 7's first repeat, the seats on sides 2 and 3 are rebuilt.
				if( MainCanvas.selectedIndex == 7 && GameScreen.bonusStages == 1 )
					spawnEnemies();

				dataInputStream.close();

				System.gc();
			}

			GameScreen.dotCount = 4;

			canvas.repaintNow();

			// Intro, floor and background images load into image slots 36, 26 and 27; releaseLevel
			// clears 26 and 27.
			MainCanvas.instance.loadImages( "/intro" + introVariant, 36, true );

			GameScreen.dotCount = 5;

			canvas.repaintNow();

			MainCanvas.instance.loadImages( "/floor" + floor, 26, true );

			GameScreen.dotCount = 6;

			canvas.repaintNow();

			MainCanvas.instance.loadImages( "/bg" + background, 27, true );

			GameScreen.dotCount = 7;

			canvas.repaintNow();

			int tileBank = 1;

			// Intro variants 1 and 3 use tile bank 2 and the others use bank 1, loaded into slots
			// 10 and 12.
			if( introVariant == 3 || introVariant == 1 )
				tileBank = 2;

			MainCanvas.instance.loadImages( "/tb" + tileBank, 10, true );

			MainCanvas.instance.loadImages( "/ts" + tileBank, 12, true );

			// gameMode 4 shows the cup sprite, created once and kept for later levels, and starts
			// bonusFlags at -1.
			if( gameMode == 4 )
			{
				GameScreen.bonusFlags = -1;

				if( GameScreen.cupSprite == null )
				{
					GameScreen.cupSprite = new Sprite( Sprite.types[ GameScreen.cupType ] );

					Sprite.acquire( GameScreen.cupType );
				}

				GameScreen.cupSprite.start();
				GameScreen.cupSprite.visible = true;
			}

			// The decoration sprite is kept only for intro variant 0.
			if( introVariant == 0 )
			{
				if( GameScreen.decorationSprite == null )
				{
					GameScreen.decorationSprite = new Sprite( Sprite.types[ GameScreen.decorationType ] );

					Sprite.acquire( GameScreen.decorationType );
					GameScreen.decorationSprite.start();
					GameScreen.decorationSprite.visible = true;
					GameScreen.decorationSprite.setSequence( 0 );
				}
			}
			else
				GameScreen.decorationSprite = null;

			Sprite.refreshImages();

			GameScreen.dotCount = 8;
			canvas.repaintNow();

			// The bet amount steps by 1, or by 10 once betUnit reaches 100.
			keyRepeat = betUnit >= 100 ? 10 : 1;

			if( gameMode == 3 )
				maxRounds = 1;
			else if( gameMode == 5 )
				maxRounds = 2;
			else
				maxRounds = 4;

			GameScreen.formation = 0;

			// Formation by seat count. More than five seats use 0, or 5 when a seat sits on side
			// 4; five use 4; three or four use 1, or 4 when side 2 or 3 is taken; two use 2.
			// GameScreen.modes 4 and 5 stay at 0.
			if( GameScreen.mode != 4 && GameScreen.mode != 5 )
			{
				if( aliveCount > 5 )
				{
					GameScreen.formation = 0;

					for( int slot = 0; slot < pieces.length; slot++ )
						if( pieces[ slot ] != null && pieces[ slot ].side == 4 )
						{
							GameScreen.formation = 5;
							break;
						}
				}
				else if( aliveCount == 5 )
					GameScreen.formation = 4;
				else if( aliveCount > 2 )
				{
					GameScreen.formation = 1;

					boolean leaderPresent = false;

					boolean bossPresent = false;

					for( int slot = 0; slot < pieces.length; slot++ )
						if( pieces[ slot ] != null )
						{
							if( pieces[ slot ].side == 2 )
								leaderPresent = true;

							if( pieces[ slot ].side == 3 )
								bossPresent = true;
						}

					if( leaderPresent || bossPresent )
						GameScreen.formation = 4;
				}
				else
					GameScreen.formation = 2;
			}

			GameScreen.setFormation( GameScreen.formation, true );
			GameScreen.introFrame = 0;

			GameScreen.portraitSprite = null;

			// Setup games show text 93 (94 in gameMode 4) with pendingAction 0, so closing it
			// sends command 4; stages at or past stageTotal use text 92. Story stages instead wrap
			// their intro text to the screen width minus 32 and wait in state 9.
			if( GameScreen.mode != 0 && GameScreen.mode != 1 && GameScreen.mode != 2 )
			{
				showMessage( MainCanvas.extraTexts[ gameMode == 4 ? 94 : 93 ], -1, 0 );
				pendingAction = 0;
				GameScreen.state2 = gameMode == 4 ? 14 : 2;
			}
			else if( MainCanvas.selectedIndex >= GameScreen.stageTotal )
			{
				showMessage( MainCanvas.extraTexts[ 92 ], -1, 0 );
				pendingAction = 0;
				GameScreen.state2 = gameMode == 4 ? 14 : 2;
			}
			else
			{
				GameScreen.messageLines = Menu.wrapText( MainCanvas.extraTexts[ MainCanvas.selectedIndex ], GameScreen.screenWidth - 32, 0 );

				GameScreen.state2 = 9;
			}

			// activeUnits and portraits are rebuilt in tileOrder order.
			activeUnits = new BattleUnit[ 8 ];
			portraits = new Sprite[ 8 ];

			for( int side = 0; side < GameScreen.tileOrder.length; side++ )
				for( int slot = 0; slot < pieces.length; slot++ )
					if( pieces[ slot ] != null && pieces[ slot ].side == GameScreen.tileOrder[ side ] )
					{
						// Opponent mask: 2 in gameMode 4 when two masks exist, otherwise 1 unless
						// in gameMode 6, otherwise 0. Partners copy it.
						if( pieces[ slot ].frameMasks != null && pieces[ slot ] != player )
						{
							pieces[ slot ].maskIndex = 0;

							if( gameMode == 4 && pieces[ slot ].frameMasks.length >= 2 )
								pieces[ slot ].maskIndex = 2;
							else if( gameMode != 6 && pieces[ slot ].frameMasks.length >= 1 )
								pieces[ slot ].maskIndex = 1;

							if( pieces[ slot ].partner != null )
								pieces[ slot ].partner.maskIndex = pieces[ slot ].maskIndex;
						}

						activeUnits[ side ] = pieces[ slot ];

						portraits[ side ] = new Sprite( Sprite.types[ activeUnits[ side ].typeIndex ] );

						portraits[ side ].start();

						portraits[ side ].visible = true;

						portraits[ side ].setSequence( 1 );
					}

			GameScreen.dotCount = 9;

			canvas.repaintNow();

			frameCount = 0;

			// update runs the start once frameCount passes 1.
			this.started = false;
		}
		catch( Exception e ) {}
	}

	/**
	 * Releases every sprite type taken for the battle, except those still used by portraitSprite,
	 * cupSprite or decorationSprite, and resets the deal state.
	 */
	public final void releaseLevel()
	{
		instance = null;

		// The background and floor images are dropped.
		GMIDlet.images[ 27 ] = null;

		GMIDlet.images[ 26 ] = null;

		// Each seat's partner sprite type and its own type are released before the seat is
		// removed.
		for( int piece = 0; piece < pieces.length; piece++ )
			if( pieces[ piece ] != null )
			{
				if( pieces[ piece ].partner != null )
				{
					Sprite.release( pieces[ piece ].partner.typeIndex );

					pieces[ piece ].partner = null;
				}

				Sprite.release( pieces[ piece ].typeIndex );

				pieces[ piece ] = null;
			}

		GameScreen.decorationSprite = null;

		// activeUnits and portraits are released separately from pieces.
		if( activeUnits != null )
			for( int enemy = 0; enemy < activeUnits.length; enemy++ )
				if( activeUnits[ enemy ] != null )
				{
					Sprite.release( activeUnits[ enemy ].typeIndex );
					activeUnits[ enemy ] = null;
				}

		if( portraits != null )
			for( int enemy = 0; enemy < portraits.length; enemy++ )
				if( portraits[ enemy ] != null )
				{
					Sprite.release( portraits[ enemy ].typeIndex );
					portraits[ enemy ] = null;
				}

		// Last, every loaded type not used by the three screen sprites is released.
		if( Sprite.types != null )
		{
			for( int spriteType = 0; spriteType < Sprite.types.length; spriteType++ )
				if( Sprite.types[ spriteType ] != null )
				{
					int type = Sprite.types[ spriteType ].typeIndex;

					if( ( GameScreen.portraitSprite == null || GameScreen.portraitSprite.typeIndex != type ) &&
						( GameScreen.cupSprite == null || GameScreen.cupSprite.typeIndex != type ) &&
						( GameScreen.decorationSprite == null || GameScreen.decorationSprite.typeIndex != type ) )
						Sprite.release( Sprite.types[ spriteType ].typeIndex );
				}
		}

		Sprite.refreshImages();

		// Pending dialog is kept on stage 7 while bonusStages is 2 or less, and on any stage while
		// stage 2 is not unlocked.
		if( ( MainCanvas.selectedIndex != 7 || MainCanvas.selectedIndex == 7 && GameScreen.bonusStages > 2 ) && GameScreen.stageUnlocked[ 2 ] == 1 )
			GameScreen.dialogLines = null;

		messageLines = null;

		finished = false;

		hand = null;

		pendingAction = -1;

		// The next deal starts from the top of the deck.
		deckPosition = 0;

		System.gc();

		Thread.yield();
	}

	/**
	 * Applies the queued command to the open message box and runs whatever follows when it closes.
	 * Command 8 pages back, 6 and 7 page forward or close after the last page, and 9 closes at
	 * once. Closing on stages stageTotal and stageTotal + 1 steps the bonusFlags sequence;
	 * elsewhere the next dialog line is shown, and after the last one pendingAction chooses what
	 * follows.
	 */
	public static final void handlePendingCommand()
	{
		boolean closing = false;

		if( pendingCommand != -1 )
		{
			if( pendingCommand == 8 )
			{
				// Paging back stops at the first page: offset 3 with step 5 goes to 0.
				if( ( scrollOffset -= messageStep ) < 0 )
					scrollOffset = 0;
			}
			else if( pendingCommand != 7 && pendingCommand != 6 )
			{
				if( pendingCommand == 9 )
					closing = true;
			}
			else if( scrollOffset + messageStep < messageLines.length )
				scrollOffset += messageStep;
			else
				closing = true;

			pendingCommand = -1;
		}

		if( closing )
		{
			// Closing returns the box to its empty state.
			scrollOffset = 0;
			messageLines = null;
			messageHeight = -1;
			messageStep = 5;
			GameScreen.portraitSprite = null;

			if( MainCanvas.selectedIndex == GameScreen.stageTotal )
			{
				// Only some bonusFlags values advance here: below 3, 4 and 5, 13 and 14, or 3 once
				// textIndex is nonzero.
				if( GameScreen.bonusFlags < 3 || GameScreen.bonusFlags > 3 && GameScreen.bonusFlags < 6 || GameScreen.bonusFlags > 12 && GameScreen.bonusFlags < 15 || GameScreen.bonusFlags == 3 && GameScreen.textIndex != 0 )
				{
					boolean showInitial = false;

					// The first close shows message 0 before counting.
					if( GameScreen.bonusFlags <= 0 )
					{
						GameScreen.showMessage( 0, true, 4 );

						showInitial = true;
					}

					GameScreen.bonusFlags++;

					// At 4, text 148 is shown and the counter steps back, holding it at 3 until
					// textIndex lets it move on.
					if( GameScreen.bonusFlags == 4 )
					{
						GameScreen.showMessage( 148, false, 4 );
						GameScreen.bonusFlags--;
					}
					else if( !showInitial )
						GameScreen.showMessage( GameScreen.bonusFlags, true, GameScreen.bonusFlags <= 3 ? 4 : 3 );

					// Reaching 2 deals the first hand; reaching 5 presets action 2 with amount 2.
					if( GameScreen.bonusFlags == 2 )
						startHand( true );
					else if( GameScreen.bonusFlags == 5 )
					{
						GameScreen.selectedValue = 2;
						GameScreen.actionIndex = 2;
					}
				}

				if( pendingAction == 0 )
					GameScreen.handleCommand( 4 );

				return;
			}

			if( MainCanvas.selectedIndex == GameScreen.stageTotal + 1 )
			{
				if( GameScreen.bonusFlags == 0 || GameScreen.bonusFlags == 9 )
				{
					GameScreen.bonusFlags++;

					GameScreen.showMessage( GameScreen.bonusFlags, true, GameScreen.bonusFlags == 1 ? 3 : 4 );
				}

				if( pendingAction == 0 )
					GameScreen.handleCommand( 4 );

				return;
			}

			// With more dialog left, the next line is shown and pendingAction is kept across
			// showMessage.
			if( GameScreen.dialogLines != null && ++GameScreen.textIndex < GameScreen.dialogLines.length )
			{
				GameScreen.showDialog( GameScreen.textIndex, 5, GameScreen.centerY, true );

				byte prevAction = pendingAction;

				showMessage( GameScreen.resolveName( GameScreen.dialogLines[ GameScreen.textIndex ] ), -1, -1 );

				pendingAction = prevAction;
				return;
			}

			GameScreen.dialogLines = null;

			// After the last dialog line, pendingAction decides what comes next.
			if( pendingAction == 1 )
			{
				pendingAction = -1;

				finishLevel( won );
				return;
			}

			if( pendingAction == 0 )
			{
				GameScreen.handleCommand( 4 );
				return;
			}

			if( pendingAction == 2 )
			{
				// pendingAction 2, set by tryBonusRound, advances the round. From maxRounds - 1
				// onward the cards are shown with no prompt; otherwise text 92 becomes the prompt.
				roundNumber++;

				if( roundNumber >= maxRounds - 1 )
				{
					GameScreen.showdown = true;

					GameScreen.messageLines = null;

					return;
				}

				GameScreen.messageLines = Menu.wrapText( MainCanvas.extraTexts[ 92 ], -1, 0 );
			}
		}
	}

	/**
	 * Runs one tick of about 70 ms and returns finished. The first tick after frameCount passes 1
	 * clears the menu and plays sound 1. While a message is open it only repaints and waits;
	 * otherwise it steps the waiting states of GameScreen.state2.
	 */
	public final boolean update()
	{
		if( !this.started && frameCount > 1 )
		{
			this.started = true;

			canvas.setMenu( null );

			canvas.repaintNow();

			SoundPlayer.play( 1 );
		}

		// Start time, used at the end to pad the tick to 70 ms.
		long tickStartTime = System.currentTimeMillis();

		frameCount++;

		if( !inputBlocked )
		{
			GameScreen.handleCommand( pendingCommand );

			pendingCommand = -1;

			// An open message freezes play: the screen repaints, waits a fixed 70 ms and skips the
			// state machine.
			if( messageLines != null )
			{
				canvas.repaintNow();

				synchronized( this )
				{
					try{ wait( 70L ); }
					catch( Exception exception ){}
				}

				return finished;
			}

			switch( GameScreen.state2 )
			{
				// State 1: a computer seat acts when delayTicks reaches 0, using the decision for
				// the current gameMode, and then the turn moves on.
				case 1:
					delayTicks--;

					if( delayTicks == 0 )
					{
						if( pieces[ activeIndex ] != null )
						{
							if( gameMode == 3 )
								pieces[ activeIndex ].decideOneCard();
							else if( gameMode == 5 )
								pieces[ activeIndex ].decideStud();
							else if( gameMode == 6 )
								pieces[ activeIndex ].reveal();
							else
								pieces[ activeIndex ].decidePoker();

							pieces[ activeIndex ].countdown = 14;
						}

						advanceTurn();
					}
					break;

				// State 2 in gameMode 6 after the first hand sends command 4 once waitTicks passes
				// 10.
				case 2:
					if( gameMode == 6 && handNumber > 0 )
					{
						GameScreen.waitTicks++;

						if( GameScreen.waitTicks > 10 )
							GameScreen.handleCommand( 4 );
					}
					break;

				// State 6: in gameMode 5, each remaining seat is visited in turn before the hand
				// is marked over.
				case 6:
					if( gameMode == 5 && !turnOver )
					{
						delayTicks--;

						if( delayTicks <= 0 )
						{
							// gameMode 5 visits each piece still in play with a 14-frame gap, and
							// marks turnOver on getting back to dealerIndex.
							do
							{
								activeIndex++;

								activeIndex %= pieces.length;

								delayTicks = 14;

								if( activeIndex == dealerIndex )
								{
									turnOver = true;
									break;
								}
							}
							while( pieces[ activeIndex ] == null || pieces[ activeIndex ].state == 0 );
						}
						break;
					}

					turnOver = true;
					break;

				// State 10: the dice game's computer bidder decides, then the bid is resolved.
				case 10:
					delayTicks--;

					if( delayTicks == 0 )
					{
						if( pieces[ activeIndex ] != null )
							pieces[ activeIndex ].decideBid();

						resolveAction();
					}
					break;

				// State 15: after 10 ticks the cup resets and a new dice round starts.
				case 15:
					GameScreen.waitTicks++;

					if( GameScreen.waitTicks > 10 )
					{
						GameScreen.cupSprite.reset();

						startDiceRound();
					}
					break;

				// State 16: the countdown pauses while aliveCount equals deadCount with rounds
				// left, no showdown and more than one seat. Starting from 7, it takes 8 ticks to
				// fall below 0.
				case 16:
					if( aliveCount != deadCount || roundNumber >= maxRounds || GameScreen.showdown || aliveCount <= 1 )
						delayTicks--;

					if( delayTicks < 0 )
					{
						delayTicks = 0;

						// The hand is paid before the next state shows the result.
						payPots();

						if( MainCanvas.selectedIndex == GameScreen.stageTotal )
						{
							GameScreen.bonusFlags++;

							GameScreen.showMessage( GameScreen.bonusFlags, true, 3 );
						}

						// In gameMode 5 with seats left, the seat-by-seat display starts from
						// dealerIndex.
						if( gameMode == 5 && aliveCount > 1 )
						{
							turnOver = false;
							activeIndex = dealerIndex;
						}
						else
							turnOver = true;

						GameScreen.handSettled = true;
						GameScreen.state2 = 6;
					}
					break;

				default:
					break;
			}

			canvas.repaintNow();
		}

		// Sleeps for the rest of the 70 ms tick, so 20 ms of work waits 50 ms. An overrun only
		// yields.
		long tickWaitTime = tickStartTime + 70L - System.currentTimeMillis();

		if( tickWaitTime > 0L )
			synchronized( this )
			{
				try{ wait( tickWaitTime ); }
				catch( InterruptedException exception ){}
			}
		else
			Thread.yield();

		return finished;
	}

	/**
	 * Maps a key code to a command. With a message open: -1 and '2' give 8, -2 and '8' give 7, -5,
	 * 0 and '5' give 6, -7 gives 9, and anything else gives -1. Otherwise -1 and '2' give 0, -2
	 * and '8' give 1, -3, '1' and '4' give 2, -4, '3' and '6' give 3, -5, 0 and '5' give 4, '0'
	 * gives 5, and '*' gives 12.
	 */
	public static final int keyToCommand( int keyCode )
	{
		if( messageLines != null )
		{
			if( keyCode == -1 || keyCode == 50 )
				return 8;

			if( keyCode == -2 || keyCode == 56 )
				return 7;

			if( keyCode == -5 || keyCode == 0 || keyCode == 53 )
				return 6;

			if( keyCode == -7 )
				return 9;

			return -1;
		}

		if( keyCode == -3 ) return 2;

		if( keyCode == -4 ) return 3;

		if( keyCode == -1 ) return 0;

		if( keyCode == -2 ) return 1;

		if( keyCode == -5 || keyCode == 0 ) return 4;

		// -7 gives 11 when the player is in state 0 outside state 6, otherwise 10.
		if( keyCode == -7 )
		{
			if( player.state == 0 && GameScreen.state2 != 6 )
				return 11;

			return 10;
		}

		if( keyCode == 42 ) return 12;

		switch( keyCode )
		{
			case 48:
				return 5;

			case 49:
			case 52:
				return 2;

			case 50:
				return 0;

			case 51:
			case 54:
				return 3;

			case 53:
				return 4;

			case 56:
				return 1;

			default:
				return -1;
		}
	}

	/**
	 * Resets the sprite to sequence 0; direction is not used.
	 */
	public final void applySprite( Sprite spriteObject, int direction )
	{
		spriteObject.setSequence( 0 );
	}

	/**
	 * Gives each living piece one face per die of its diceCount and recounts stats. Stages at or beyond
	 * stageTotal read fixed rows by round, so round must be 0 or 1 and diceCount at most 5.
	 */
	public static final void rollDice( BattleUnit[] units, int round )
	{
		if( units == null ) return;

		// Fixed faces by round for stages at or past stageTotal, five dice per row.
		int[][] playerDice = { { 5, 2, 5, 1, 4 }, { 3, 3, 1, 3, 6 } };

		int[][] enemyDice = { { 6, 2, 1, 4, 6 }, { 4, 3, 6, 4, 2 } };

		for( int count = 0; count < units.length; count++ )
			if( units[ count ] != null && units[ count ].diceCount > 0 )
			{
				// Faces are stored in cards, one per die, with none revealed.
				units[ count ].cards = new int[ units[ count ].diceCount ];
				units[ count ].cardRevealed = new boolean[ units[ count ].diceCount ];
				// stats restarts from zeros on each roll.
				units[ count ].stats = new int[ 9 ];
				units[ count ].stats[ 6 ] = 0;
				units[ count ].state = -1;

				for( int index = 0; index < units[ count ].cards.length; index++ )
				{
					if( MainCanvas.selectedIndex >= GameScreen.stageTotal )
						units[ count ].cards[ index ] = player == units[ count ] ? playerDice[ round ][ index ] : enemyDice[ round ][ index ];
					else if( GameScreen.mode == 0 && player == units[ count ] && MainCanvas.selectedIndex > 2 && randomRange( 0, 100 ) < 10 )
						units[ count ].cards[ index ] = 7;
					else
						units[ count ].cards[ index ] = randomRange( 1, 7 );

					// stats[0..5] count each face, stats[6] is the largest count and stats[7] its face
					units[ count ].stats[ units[ count ].cards[ index ] - 1 ]++;

					// Faces 3,5,3 leave stats[2] at 2, stats[6] at 2 and stats[7] at 3. A later
					// equal count does not replace stats[7].
					if( units[ count ].stats[ units[ count ].cards[ index ] - 1 ] > units[ count ].stats[ 6 ] )
					{
						units[ count ].stats[ 6 ] = units[ count ].stats[ units[ count ].cards[ index ] - 1 ];
						units[ count ].stats[ 7 ] = units[ count ].cards[ index ];
					}
				}
			}
	}

	/**
	 * Deals from a freshly shuffled deck. gameModes 0 to 2 put five cards in hand and give each
	 * seat two own cards (mode 0, scored by evaluateHand) or four (modes 1 and 2, scored by
	 * bestCombo). gameMode 5 gives five own cards and no board, and other values deal nothing.
	 */
	public static final void dealHands( BattleUnit[] objects, int lvl )
	{
		if( objects == null ) return;

		// Options bit 2 withholds specialCard, defaulting it to 12.
		if( ( options & 2 ) == 2 )
		{
			if( specialCard < 0 )
				specialCard = 12;
		}
		else specialCard = -1;

		// shuffle also resets deckPosition, so dealing starts at index 0.
		deck = shuffle( deck );

		switch( lvl )
		{
			case 0:
			case 1:
			case 2:
				hand = new int[ 5 ];

				for( int i = 0; i < 5; i++ )
				{
					int card = deck[ deckPosition++ ];

					// The withheld card is skipped by taking the next one. The deal is sequential,
					// so that card is unused.
					if( card == specialCard )
						card = deck[ deckPosition++ ];

					hand[ i ] = card;
				}

				for( int count = 0; count < objects.length; count++ )
					if( objects[ count ] != null )
					{
						if( lvl != 2 && lvl != 1 )
						{
							objects[ count ].cards = new int[ 2 ];
							objects[ count ].cardRevealed = new boolean[ 2 ];

							for( int i = 0; i < 2; i++ )
							{
								int card = deck[ deckPosition++ ];

								if( card == specialCard )
									card = deck[ deckPosition++ ];

								objects[ count ].cards[ i ] = card;
							}

							objects[ count ].stats = evaluateHand( objects[ count ].cards, hand );
						}
						else
						{
							objects[ count ].cards = new int[ 4 ];
							objects[ count ].cardRevealed = new boolean[ 4 ];

							for( int i = 0; i < 4; i++ )
							{
								int card = deck[ deckPosition++ ];

								if( card == specialCard )
									card = deck[ deckPosition++ ];

								objects[ count ].cards[ i ] = card;
							}

							objects[ count ].stats = bestCombo( objects[ count ].cards, hand, false );
							// Clears any low score left from an earlier hand.
							objects[ count ].lowScore = 0;
						}
					}
				return;

			case 5:
				// gameMode 5 has no board and does not skip specialCard.
				hand = null;
				specialCard = -1;
				GameScreen.actionIndex = 1;

				for( int count = 0; count < objects.length; count++ )
					if( objects[ count ] != null )
					{
						objects[ count ].cards = new int[ 5 ];
						objects[ count ].cardRevealed = new boolean[ 5 ];

						objects[ count ].cards[ 0 ] = deck[ deckPosition++ ];
						objects[ count ].cards[ 1 ] = deck[ deckPosition++ ];
						objects[ count ].cards[ 2 ] = deck[ deckPosition++ ];
						objects[ count ].cards[ 3 ] = deck[ deckPosition++ ];
						objects[ count ].cards[ 4 ] = deck[ deckPosition++ ];

						objects[ count ].stats = evaluateHand( objects[ count ].cards, null );
					}
				break;

			default:
				break;
		}
	}

	/**
	 * Deals two cards each to the player and to the piece at dealerIndex. It reshuffles first
	 * when deckPosition is 0 or past two thirds of the deck (2*52/3 = 34). drawCard never moves
	 * deckPosition, so the += 4 below is what advances it toward that limit.
	 */
	public static final int dealTwoCards( boolean favourPlayer )
	{
		if( pieces == null || player == null ) return -1;

		hand = null;
		GameScreen.messageLines = null;
		GameScreen.state2 = 0;

		// Reshuffle point: a fresh deck on the first deal, or once deckPosition passes 34, with
		// text 138 shown and state 2 waiting.
		if( deckPosition == 0 || deckPosition > 2 * deck.length / 3 )
		{
			if( deckPosition > 0 )
			{
				GameScreen.messageLines = Menu.wrapText( MainCanvas.extraTexts[ 138 ], -1, 0 );
				GameScreen.waitTicks = 0;
				GameScreen.state2 = 2;
			}

			deck = shuffle( deck );
		}

		player.cards = new int[ 2 ];
		player.cardRevealed = new boolean[ 2 ];

		for( int count = 0; count < player.cards.length; count++ )
		{
			// With favourPlayer, each of the player's cards has a 20% chance to be drawn from
			// ranks 8..12 in any suit. If no such card is left, any card is drawn.
			int roll = randomRange( 0, 100 );

			if( favourPlayer && roll < 20 )
			{
				player.cards[ count ] = drawCard( -1, randomRange( 8, 13 ) );

				if( player.cards[ count ] == -1 )
					player.cards[ count ] = drawCard( -1, -1 );
			}
			else
				player.cards[ count ] = drawCard( -1, -1 );
		}

		if( pieces[ dealerIndex ] != null )
		{
			pieces[ dealerIndex ].cards = new int[ 2 ];
			pieces[ dealerIndex ].cardRevealed = new boolean[ 2 ];

			for( int count = 0; count < pieces[ dealerIndex ].cards.length; count++ )
				pieces[ dealerIndex ].cards[ count ] = drawCard( -1, -1 );

			// Only the first card of the piece at dealerIndex is face up.
			pieces[ dealerIndex ].cardRevealed[ 0 ] = true;
		}

		for( int count = 0; count < pieces.length; count++ )
			if( pieces[ count ] != null )
			{
				// stats[0] counts the first ace as 11, stats[1] counts every ace as 1 and is 0
				// with no ace, and stats[2] keeps the higher one not above 21. Two aces and a
				// rank-8 card give 22, 12 and 12.
				pieces[ count ].stats = new int[ 9 ];
				pieces[ count ].stats[ 0 ] = handValue( pieces[ count ].cards, false );
				pieces[ count ].stats[ 1 ] = handValue( pieces[ count ].cards, true );
				pieces[ count ].stats[ 2 ] = 0;

				// stats[2] is the best total that does not go over 21
				if( pieces[ count ].stats[ 0 ] <= 21 ) pieces[ count ].stats[ 2 ] = pieces[ count ].stats[ 0 ];

				if( pieces[ count ].stats[ 1 ] <= 21 && pieces[ count ].stats[ 1 ] > pieces[ count ].stats[ 2 ] ) pieces[ count ].stats[ 2 ] = pieces[ count ].stats[ 1 ];
			}

		deckPosition += 4;

		return -1;
	}

	/**
	 * Gives every seat one face-up card from a fresh shuffle and stores its rank 0..12 in
	 * stats[0]. With favourPlayer, the player's card is picked first by a weighted roll and left
	 * face down.
	 */
	public static final int dealOneCard( boolean favourPlayer )
	{
		if( pieces == null || player == null ) return -1;

		hand = null;
		deck = shuffle( deck );

		if( favourPlayer )
		{
			int suit = randomRange( 0, 4 );

			int roll = randomRange( 0, 100 );

			int rank = 12;

			// Rank weights out of 100: ranks 0 to 4 get 1, 2, 2, 2 and 2; rank 5 gets 3, rank 6 5,
			// rank 7 7, rank 8 10, rank 9 13, rank 10 15, rank 11 18, and rank 12 the last 20. A
			// roll of 50 gives rank 10.
			if( roll < 1 ) rank = 0;
			else if( roll < 3 ) rank = 1;
			else if( roll < 5 ) rank = 2;
			else if( roll < 7 ) rank = 3;
			else if( roll < 9 ) rank = 4;
			else if( roll < 12 ) rank = 5;
			else if( roll < 17 ) rank = 6;
			else if( roll < 24 ) rank = 7;
			else if( roll < 34 ) rank = 8;
			else if( roll < 47 ) rank = 9;
			else if( roll < 62 ) rank = 10;
			else if( roll < 80 ) rank = 11;

			int card = rank + suit * 13;

			player.cards = new int[ 1 ];
			player.cards[ 0 ] = card;

			player.cardRevealed = new boolean[ 1 ];

			// The chosen card is marked -1 so no other seat is dealt it.
			for( int count = 0; count < deck.length; count++ )
				if( deck[ count ] == card )
				{
					deck[ count ] = -1;
					break;
				}
		}

		for( int count = 0; count < pieces.length; count++ )
			if( pieces[ count ] != null )
			{
				if( !favourPlayer || pieces[ count ] != player )
				{
					pieces[ count ].cards = new int[ 1 ];

					// The player's card is the only -1 in the shuffled deck, so one skip is
					// enough.
					if( deck[ deckPosition ] == -1 ) deckPosition++;

					pieces[ count ].cards[ 0 ] = deck[ deckPosition++ ];
					pieces[ count ].cardRevealed = new boolean[ 1 ];
					pieces[ count ].cardRevealed[ 0 ] = true;
				}

				pieces[ count ].stats = new int[ 9 ];
				pieces[ count ].stats[ 0 ] = pieces[ count ].cards[ 0 ] % 13;
			}

		return -1;
	}

	/**
	 * Deals the board games toward a chosen result. The player's hand category is rolled, or taken
	 * from forcedCategory, and the cards are laid out so the player's evaluation lands in it. Each
	 * opponent then gets up to three tries at cards reaching its own rolled category. It returns
	 * the category when the player's evaluation matches, otherwise -1; stages at or past
	 * stageTotal get one fixed deal and return 6.
	 */
	public static final int dealCards( int mode, int forcedCategory )
	{
		if( pieces == null || deck == null ) return -1;

		hand = new int[ 5 ];

		// Fixed deal: one board, one pair of own cards for the player, and the same other pair for
		// every opponent.
		if( MainCanvas.selectedIndex >= GameScreen.stageTotal )
		{
			hand[ 0 ] = 38;
			hand[ 1 ] = 42;
			hand[ 2 ] = 43;
			hand[ 3 ] = 6;
			hand[ 4 ] = 4;

			for( int piece = 0; piece < pieces.length; piece++ )
				if( pieces[ piece ] != null )
				{
					pieces[ piece ].cards = new int[ 2 ];
					pieces[ piece ].cardRevealed = new boolean[ 2 ];
					pieces[ piece ].cards[ 0 ] = pieces[ piece ] == player ? 25 : 12;
					pieces[ piece ].cards[ 1 ] = pieces[ piece ] == player ? 17 : 45;
					pieces[ piece ].stats = evaluateHand( pieces[ piece ].cards, hand );
				}

			return 6;
		}

		// The player's category odds come from column 3 in gameMode 5, otherwise from column 0.
		int category = forcedCategory == -1 ? rollCategory( mode == 5 ? 3 : 0 ) : forcedCategory;
		int suit = randomRange( 0, 4 );

		// The deck is reset to identity order, and arranged cards are marked -1 as they are
		// placed.
		for( int card = 0; card < deck.length; card++ )
			deck[ card ] = card;

		// ranks is a permutation of 0..12 used to pick distinct ranks; rank is 0..11.
		int[] ranks = shuffle( new int[ 13 ] );
		int rank = randomRange( 0, 12 );

		int dealSize = 7;
		int[] handLayout;

		// handLayout scatters the placement order over the dealt positions. dealt is later read in
		// order: in gameModes 1 and 2 two own cards, five board cards, then two own cards; in
		// gameMode 5 five own cards; otherwise five board cards, then two own cards.
		if( mode != 2 && mode != 1 )
		{
			if( mode == 5 )
			{
				dealSize = 5;
				handLayout = shuffle( new int[ 5 ] );
				GameScreen.actionIndex = 1;
				hand = null;
			}
			else
				handLayout = shuffle( new int[ 7 ] );
		}
		else
		{
			dealSize = 9;

			int[] holeOrder = shuffle( new int[ 4 ] );
			int[] boardOrder = shuffle( new int[ 5 ] );

			handLayout = new int[ 9 ];

			handLayout[ 0 ] = holeOrder[ 0 ];
			handLayout[ 1 ] = holeOrder[ 1 ];
			handLayout[ 2 ] = boardOrder[ 0 ] + 4;
			handLayout[ 3 ] = boardOrder[ 1 ] + 4;
			handLayout[ 4 ] = boardOrder[ 2 ] + 4;
			handLayout[ 5 ] = boardOrder[ 3 ] + 4;
			handLayout[ 6 ] = boardOrder[ 4 ] + 4;
			handLayout[ 7 ] = holeOrder[ 2 ];
			handLayout[ 8 ] = holeOrder[ 3 ];
		}

		int[] dealt = new int[ dealSize ];
		int placed = 0;

		// arrange the dealt cards so that the player ends up with the rolled hand category
		switch( category )
		{
			// High card: seven distinct ranks with the suit rotating each card, so no five share a
			// suit, retried while the ranks form a straight. Each retry first returns the previous
			// card at that position to the deck.
			case 0:
				do
				{
					placed = 0;
					ranks = shuffle( ranks );

					for( int index = 6; index >= 0 && placed < dealSize; index-- )
					{
						deck[ dealt[ handLayout[ placed ] ] ] = dealt[ handLayout[ placed ] ];
						suit = ( suit + 1 ) % 4;

						int card = ranks[ index ] + suit * 13;
						dealt[ handLayout[ placed++ ] ] = card;
						deck[ card ] = -1;
					}
				}
				while( highestStraight( dealt, -1 ) > 0 );
				break;

			// One pair: ranks[0] in two different suits, then five more distinct ranks.
			case 1:
				do
				{
					placed = 0;
					ranks = shuffle( ranks );

					int card = ranks[ 0 ] + suit * 13;
					placed++;
					dealt[ handLayout[ 0 ] ] = card;
					deck[ card ] = -1;

					suit = ( suit + randomRange( 1, 3 ) ) % 4;

					card = ranks[ 0 ] + suit * 13;
					placed++;
					dealt[ handLayout[ 1 ] ] = card;
					deck[ card ] = -1;

					for( int index = 4; index >= 0 && placed < dealSize; index-- )
					{
						suit = ( suit + 1 ) % 4;

						card = ranks[ index + 1 ] + suit * 13;
						dealt[ handLayout[ placed++ ] ] = card;
						deck[ card ] = -1;
					}
				}
				while( highestStraight( dealt, -1 ) > 0 );
				break;

			// Two pair: ranks[0] and ranks[1] twice each, then three other ranks.
			case 2:
				do
				{
					placed = 0;
					ranks = shuffle( ranks );

					int card = ranks[ 0 ] + suit * 13;
					placed++;
					dealt[ handLayout[ 0 ] ] = card;
					deck[ card ] = -1;

					int secondSuit = ( suit + randomRange( 1, 3 ) ) % 4;

					card = ranks[ 0 ] + secondSuit * 13;
					placed++;
					dealt[ handLayout[ 1 ] ] = card;
					deck[ card ] = -1;

					int thirdSuit = randomRange( 0, 4 );

					card = ranks[ 1 ] + thirdSuit * 13;
					placed++;
					dealt[ handLayout[ 2 ] ] = card;
					deck[ card ] = -1;

					suit = ( thirdSuit + randomRange( 1, 3 ) ) % 4;

					card = ranks[ 1 ] + suit * 13;
					placed++;
					dealt[ handLayout[ 3 ] ] = card;
					deck[ card ] = -1;

					for( int index = 2; index >= 0 && placed < dealSize; index-- )
					{
						suit = ( suit + 1 ) % 4;

						card = ranks[ index + 2 ] + suit * 13;
						dealt[ handLayout[ placed++ ] ] = card;
						deck[ card ] = -1;
					}
				}
				while( highestStraight( dealt, -1 ) > 0 );
				break;

			// Three of a kind: ranks[0] in three different suits.
			case 3:
				do
				{
					placed = 0;
					ranks = shuffle( ranks );

					int card = ranks[ 0 ] + suit * 13;
					placed++;
					dealt[ handLayout[ 0 ] ] = card;
					deck[ card ] = -1;

					int secondSuit = ( suit + randomRange( 1, 3 ) ) % 4;

					card = ranks[ 0 ] + secondSuit * 13;
					placed++;
					dealt[ handLayout[ 1 ] ] = card;
					deck[ card ] = -1;

					int thirdSuit;

					// thirdSuit steps on from secondSuit until it matches neither of the first two
					// suits.
					for( thirdSuit = secondSuit; thirdSuit == suit || thirdSuit == secondSuit; thirdSuit = ( thirdSuit + 1 ) % 4 ) {}

					card = ranks[ 0 ] + thirdSuit * 13;
					placed++;
					dealt[ handLayout[ 2 ] ] = card;
					deck[ card ] = -1;

					for( int index = 3; index >= 0 && placed < dealSize; index-- )
					{
						suit = ( suit + 1 ) % 4;

						card = ranks[ index + 1 ] + suit * 13;
						dealt[ handLayout[ placed++ ] ] = card;
						deck[ card ] = -1;
					}
				}
				while( highestStraight( dealt, -1 ) > 0 );
				break;

			// Straight: five descending ranks starting from 4..12 with rotating suits. For rank 8
			// the ranks are 8, 7, 6, 5 and 4.
			case 4:
				rank = randomRange( 4, 13 );

				for( int index = 4; index >= 0 && placed < dealSize; index-- )
				{
					suit = ( suit + 1 ) % 4;

					int card = rank + suit * 13;
					dealt[ handLayout[ placed++ ] ] = card;
					deck[ card ] = -1;

					rank--;
				}
				break;

			// Flush: five ranks in one suit, then two more ranks in other suits.
			case 5:
				do
				{
					placed = 0;
					ranks = shuffle( ranks );

					for( int index = 4; index >= 0 && placed < dealSize; index-- )
					{
						int card = ranks[ index ] + suit * 13;
						dealt[ handLayout[ placed++ ] ] = card;
						deck[ card ] = -1;
					}

					for( int index = 1; index >= 0 && placed < dealSize; index-- )
					{
						suit = ( suit + 1 ) % 4;

						int card = ranks[ index + 5 ] + suit * 13;
						dealt[ handLayout[ placed++ ] ] = card;
						deck[ card ] = -1;
					}
				}
				while( highestStraight( dealt, -1 ) > 0 );
				break;

			// Full house: three of ranks[0] and two of ranks[1], then two other ranks.
			case 6:
			{
				int card = ranks[ 0 ] + suit * 13;
				placed++;
				dealt[ handLayout[ 0 ] ] = card;
				deck[ card ] = -1;

				int secondSuit = ( suit + randomRange( 1, 3 ) ) % 4;

				card = ranks[ 0 ] + secondSuit * 13;
				placed++;
				dealt[ handLayout[ 1 ] ] = card;
				deck[ card ] = -1;

				int thirdSuit;

				for( thirdSuit = secondSuit; thirdSuit == suit || thirdSuit == secondSuit; thirdSuit = ( thirdSuit + 1 ) % 4 ) {}

				card = ranks[ 0 ] + thirdSuit * 13;
				placed++;
				dealt[ handLayout[ 2 ] ] = card;
				deck[ card ] = -1;

				int fourthSuit = ( suit + 1 ) % 4;

				card = ranks[ 1 ] + fourthSuit * 13;
				placed++;
				dealt[ handLayout[ 3 ] ] = card;
				deck[ card ] = -1;

				suit = ( fourthSuit + 1 ) % 4;

				card = ranks[ 1 ] + suit * 13;
				placed++;
				dealt[ handLayout[ 4 ] ] = card;
				deck[ card ] = -1;

				for( int index = 1; index >= 0 && placed < dealSize; index-- )
				{
					suit = ( suit + 1 ) % 4;

					card = ranks[ index + 2 ] + suit * 13;
					dealt[ handLayout[ placed++ ] ] = card;
					deck[ card ] = -1;
				}
				break;
			}

			// Four of a kind: rank in all four suits.
			case 7:
				for( int cardSuit = 3; cardSuit >= 0 && placed < dealSize; cardSuit-- )
				{
					int card = rank + cardSuit * 13;
					dealt[ handLayout[ placed++ ] ] = card;
					deck[ card ] = -1;
				}
				break;

			// Straight flush: five descending ranks in one suit.
			case 8:
				rank = randomRange( 4, 13 );

				for( int index = 4; index >= 0 && placed < dealSize; index-- )
				{
					int card = rank + suit * 13;
					dealt[ handLayout[ placed++ ] ] = card;
					deck[ card ] = -1;

					rank--;
				}
				break;

			default:
				break;
		}

		// The remaining positions take random unused cards whose rank differs from rank. After
		// four of a kind, this keeps the quad rank out.
		int dealIdx = 0;

		for( int index = placed; index < dealt.length; index++ )
		{
			int card;

			for( card = -1; card == -1 || card % 13 == rank; card = deck[ dealIdx ] )
				dealIdx = randomRange( 0, deck.length );

			dealt[ handLayout[ index ] ] = card;

			deck[ dealIdx ] = -1;
		}

		// dealt is now read out from index 0.
		deckPosition = 0;

		// A withheld specialCard that was dealt is swapped for another card.
		if( ( options & 2 ) == 2 )
		{
			if( specialCard < 0 )
				specialCard = 12;

			for( int index = 0; index < dealt.length; index++ )
				if( dealt[ index ] == specialCard )
					dealt[ index ] = drawCard( -1, -1 );
		}

		// Rebuilds deck as every card not in dealt, and not specialCard when it is withheld, so
		// opponent draws cannot repeat a dealt card.
		for( int card = 0; card < deck.length; card++ )
			deck[ card ] = card;

		for( int index = 0; index < dealt.length; index++ )
			deck[ dealt[ index ] ] = -1;

		if( ( options & 2 ) == 2 )
			deck[ specialCard ] = -1;

		if( mode != 2 && mode != 1 )
		{
			if( mode == 5 )
			{
				player.cards = new int[ 5 ];
				player.cardRevealed = new boolean[ 5 ];

				for( int index = 0; index < player.cards.length; index++ )
					player.cards[ index ] = dealt[ deckPosition++ ];

				player.stats = evaluateHand( player.cards, null );
			}
			else
			{
				for( int index = 0; index < hand.length; index++ )
					hand[ index ] = dealt[ deckPosition++ ];

				player.cards = new int[ 2 ];
				player.cards[ 0 ] = dealt[ deckPosition++ ];
				player.cards[ 1 ] = dealt[ deckPosition++ ];
				player.stats = evaluateHand( player.cards, hand );
			}
		}
		else
		{
			player.cards = new int[ 4 ];
			player.cards[ handLayout[ 0 ] ] = dealt[ deckPosition++ ];
			player.cards[ handLayout[ 1 ] ] = dealt[ deckPosition++ ];

			for( int index = 0; index < hand.length; index++ )
				hand[ handLayout[ index + 2 ] - 4 ] = dealt[ deckPosition++ ];

			player.cards[ handLayout[ 7 ] ] = dealt[ deckPosition++ ];
			player.cards[ handLayout[ 8 ] ] = dealt[ deckPosition++ ];

			player.stats = bestCombo( player.cards, hand, false );
			player.lowScore = 0;
		}

		// Opponents: each try rolls a target category from column level + 1 of the odds table.
		for( int slot = 0; slot < pieces.length; slot++ )
			if( pieces[ slot ] != player && pieces[ slot ] != null )
			{
				pieces[ slot ].cardRevealed = new boolean[ mode != 2 && mode != 1 ? 2 : 4 ];

				for( int attempt = 0; attempt < 3; attempt++ )
				{
					int target = rollCategory( pieces[ slot ].level + 1 );

					if( mode != 2 && mode != 1 )
					{
						if( mode == 5 )
						{
							pieces[ slot ].cards = new int[ 5 ];
							pieces[ slot ].cardRevealed = new boolean[ 5 ];
							// gameMode 5 gets a single try of five random cards.
							attempt = 3;
						}
						else
							pieces[ slot ].cards = new int[ 2 ];
					}
					else
						pieces[ slot ].cards = new int[ 4 ];

					for( int card = 0; card < pieces[ slot ].cards.length; card++ )
						pieces[ slot ].cards[ card ] = -1;

					if( mode == 5 )
					{
						for( int card = 0; card < pieces[ slot ].cards.length; card++ )
							pieces[ slot ].cards[ card ] = drawCard( -1, -1 );

						pieces[ slot ].stats = evaluateHand( pieces[ slot ].cards, null );
					}
					else
					{
						// pick is the board card where the searches below start, moving forward
						// and wrapping.
						int pick = randomRange( 0, hand.length );

						switch( target )
						{
							case 0:
								// Target 0: any two cards.
								pieces[ slot ].cards[ 0 ] = drawCard( -1, -1 );
								pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
								break;

							// Target 1: one card matching a board rank, trying each board card in
							// turn; the second card is random.
							case 1:
							{
								int tries = 0;

								pieces[ slot ].cards[ 0 ] = drawCard( -1, hand[ pick ] % 13 );

								for( ; pieces[ slot ].cards[ 0 ] == -1 && tries < hand.length; tries++ )
								{
									pick++;
									pick %= hand.length;

									pieces[ slot ].cards[ 0 ] = drawCard( -1, hand[ pick ] % 13 );
								}

								if( pieces[ slot ].cards[ 0 ] != -1 )
									pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
								break;
							}

							// Target 2: two cards matching two different board ranks.
							case 2:
							{
								int tries = 0;

								pieces[ slot ].cards[ 0 ] = drawCard( -1, hand[ pick ] % 13 );

								for( ; pieces[ slot ].cards[ 0 ] == -1 && tries < hand.length - 1; tries++ )
								{
									pick++;
									pick %= hand.length;

									pieces[ slot ].cards[ 0 ] = drawCard( -1, hand[ pick ] % 13 );
								}

								if( pieces[ slot ].cards[ 0 ] != -1 )
								{
									int other = ( pick + 1 ) % hand.length;

									pieces[ slot ].cards[ 1 ] = drawCard( -1, hand[ other ] % 13 );

									while( pieces[ slot ].cards[ 1 ] == -1 && other != pick )
									{
										other++;
										other %= hand.length;

										pieces[ slot ].cards[ 1 ] = drawCard( -1, hand[ other ] % 13 );
									}
								}
								break;
							}

							// Target 3: find a board rank with at least three copies across board
							// and deck. With three on the board draw anything, with two draw one
							// match, with one draw two matches.
							case 3:
							{
								int checked = 0;

								while( checked < hand.length )
								{
									rank = hand[ pick ] % 13;

									int inDeck = 0;
									int onBoard = 0;

									for( int index = 0; index < hand.length; index++ )
										if( hand[ index ] % 13 == rank )
											onBoard++;

									checked++;
									pick++;
									pick %= hand.length;

									for( int index = 0; index < deck.length; index++ )
										if( deck[ index ] % 13 == rank )
											inDeck++;

									if( onBoard > 0 && onBoard + inDeck >= 3 )
									{
										if( onBoard >= 3 )
										{
											pieces[ slot ].cards[ 0 ] = drawCard( -1, -1 );
											pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
											break;
										}

										if( onBoard == 2 )
										{
											pieces[ slot ].cards[ 0 ] = drawCard( -1, rank );
											pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
											break;
										}

										pieces[ slot ].cards[ 0 ] = drawCard( -1, rank );
										pieces[ slot ].cards[ 1 ] = drawCard( -1, rank );
										break;
									}
								}
								break;
							}

							// Target 4: walk ranks 0..12 looking for five in a row made of board
							// ranks and at most two ranks still in the deck, then draw those. A
							// board holding 3, 4 and 5 with 6 and 7 unused draws a 6 and a 7; a
							// need of -1 draws any card.
							case 4:
							{
								int boardRun = 0;
								int deckRun = 0;
								int firstNeeded = -1;
								int secondNeeded = -1;

								boolean[] onBoard = new boolean[ 13 ];

								for( int index = 0; index < hand.length; index++ )
									onBoard[ hand[ index ] % 13 ] = true;

								boolean[] inDeck = new boolean[ 13 ];

								for( int index = 0; index < deck.length; index++ )
									if( deck[ index ] != -1 )
										inDeck[ deck[ index ] % 13 ] = true;

								for( int cardRank = 0; cardRank <= 12; cardRank++ )
								{
									if( !onBoard[ cardRank ] && !inDeck[ cardRank ] )
									{
										boardRun = 0;
										deckRun = 0;
										firstNeeded = -1;
										secondNeeded = -1;
									}
									else
									{
										if( onBoard[ cardRank ] )
											boardRun++;
										else if( inDeck[ cardRank ] )
										{
											deckRun++;

											if( firstNeeded == -1 )
												firstNeeded = cardRank;
											else if( secondNeeded == -1 )
												secondNeeded = cardRank;

											if( deckRun > 2 )
											{
												boardRun = 0;
												deckRun = 0;
												firstNeeded = -1;
												secondNeeded = -1;
											}
										}

										if( boardRun + deckRun == 5 )
										{
											pieces[ slot ].cards[ 0 ] = drawCard( -1, firstNeeded );
											pieces[ slot ].cards[ 1 ] = drawCard( -1, secondNeeded );
											break;
										}
									}
								}
								break;
							}

							// Target 5: find a suit with at least three on the board and five in
							// total, then draw as many suited cards as the board lacks.
							case 5:
							{
								int checked = 0;

								while( checked < hand.length )
								{
									suit = hand[ pick ] / 13;

									int inDeck = 0;
									int onBoard = 0;

									for( int index = 0; index < hand.length; index++ )
										if( hand[ index ] / 13 == suit )
											onBoard++;

									checked++;
									pick++;
									pick %= hand.length;

									for( int index = 0; index < deck.length; index++ )
										if( deck[ index ] != -1 && deck[ index ] / 13 == suit )
											inDeck++;

									if( onBoard > 2 && onBoard + inDeck >= 5 )
									{
										if( onBoard > 4 )
										{
											pieces[ slot ].cards[ 0 ] = drawCard( -1, -1 );
											pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
											break;
										}

										if( onBoard == 4 )
										{
											pieces[ slot ].cards[ 0 ] = drawCard( suit, -1 );
											pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
											break;
										}

										pieces[ slot ].cards[ 0 ] = drawCard( suit, -1 );
										pieces[ slot ].cards[ 1 ] = drawCard( suit, -1 );
										break;
									}
								}
								break;
							}

							// Target 6: three of a board rank as in target 3, then a second card
							// pairing another board rank.
							case 6:
							{
								int checked = 0;

								while( checked < hand.length )
								{
									rank = hand[ pick ] % 13;

									int inDeck = 0;
									int onBoard = 0;

									for( int index = 0; index < hand.length; index++ )
										if( hand[ index ] % 13 == rank )
											onBoard++;

									checked++;
									pick++;
									pick %= hand.length;

									for( int index = 0; index < deck.length; index++ )
										if( deck[ index ] % 13 == rank )
											inDeck++;

									if( onBoard <= 0 || onBoard + inDeck < 3 )
										continue;

									if( onBoard == 2 )
										pieces[ slot ].cards[ 0 ] = drawCard( -1, rank );
									else if( onBoard == 1 )
									{
										pieces[ slot ].cards[ 0 ] = drawCard( -1, rank );
										pieces[ slot ].cards[ 1 ] = drawCard( -1, rank );
									}
									break;
								}

								int tries = 0;

								if( pieces[ slot ].cards[ 0 ] == -1 )
								{
									for( ; pieces[ slot ].cards[ 0 ] == -1 && tries < hand.length; tries++ )
									{
										pick++;
										pick %= hand.length;

										if( hand[ pick ] % 13 != rank )
											pieces[ slot ].cards[ 0 ] = drawCard( -1, hand[ pick ] % 13 );
									}

									if( pieces[ slot ].cards[ 0 ] != -1 )
										pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
									break;
								}

								if( pieces[ slot ].cards[ 1 ] == -1 )
								{
									for( int more = 0; pieces[ slot ].cards[ 1 ] == -1 && more < hand.length; more++ )
									{
										pick++;
										pick %= hand.length;

										if( hand[ pick ] % 13 != rank )
											pieces[ slot ].cards[ 1 ] = drawCard( -1, hand[ pick ] % 13 );
									}
								}
								break;
							}

							// Target 7: a board rank with at least two on the board and four in
							// total, completed with matching draws.
							case 7:
							{
								int checked = 0;

								while( checked < hand.length )
								{
									rank = hand[ pick ] % 13;

									int inDeck = 0;
									int onBoard = 0;

									for( int index = 0; index < hand.length; index++ )
										if( hand[ index ] % 13 == rank )
											onBoard++;

									checked++;
									pick++;
									pick %= hand.length;

									for( int index = 0; index < deck.length; index++ )
										if( deck[ index ] % 13 == rank )
											inDeck++;

									if( onBoard > 1 && onBoard + inDeck >= 4 )
									{
										if( onBoard >= 4 )
										{
											pieces[ slot ].cards[ 0 ] = drawCard( -1, -1 );
											pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
											break;
										}

										if( onBoard == 3 )
										{
											pieces[ slot ].cards[ 0 ] = drawCard( -1, rank );
											pieces[ slot ].cards[ 1 ] = drawCard( -1, -1 );
											break;
										}

										pieces[ slot ].cards[ 0 ] = drawCard( -1, rank );
										pieces[ slot ].cards[ 1 ] = drawCard( -1, rank );
										break;
									}
								}
								break;
							}

							// Target 8: the straight search of target 4, run within each suit in
							// turn.
							case 8:
								for( int flushSuit = 0; flushSuit < 4; flushSuit++ )
								{
									int boardRun = 0;
									int deckRun = 0;
									int firstNeeded = -1;
									int secondNeeded = -1;

									boolean[] onBoard = new boolean[ 13 ];

									for( int index = 0; index < hand.length; index++ )
										if( hand[ index ] / 13 == flushSuit )
											onBoard[ hand[ index ] % 13 ] = true;

									boolean[] inDeck = new boolean[ 13 ];

									for( int index = 0; index < deck.length; index++ )
										if( deck[ index ] != -1 && deck[ index ] / 13 == flushSuit )
											inDeck[ deck[ index ] % 13 ] = true;

									for( int cardRank = 0; cardRank <= 12; cardRank++ )
									{
										if( !onBoard[ cardRank ] && !inDeck[ cardRank ] )
										{
											boardRun = 0;
											deckRun = 0;
											firstNeeded = -1;
											secondNeeded = -1;
										}
										else
										{
											if( onBoard[ cardRank ] )
												boardRun++;
											else if( inDeck[ cardRank ] )
											{
												deckRun++;

												if( firstNeeded == -1 )
													firstNeeded = cardRank;
												else if( secondNeeded == -1 )
													secondNeeded = cardRank;

												if( deckRun > 2 )
												{
													boardRun = 0;
													deckRun = 0;
													firstNeeded = -1;
													secondNeeded = -1;
												}
											}

											if( boardRun + deckRun == 5 )
											{
												pieces[ slot ].cards[ 0 ] = drawCard( firstNeeded != -1 ? flushSuit : -1, firstNeeded );
												pieces[ slot ].cards[ 1 ] = drawCard( secondNeeded != -1 ? flushSuit : -1, secondNeeded );
												break;
											}
										}
									}

									if( pieces[ slot ].cards[ 0 ] != -1 && pieces[ slot ].cards[ 1 ] != -1 )
										break;
								}
								break;

							default:
								break;
						}

						// The cards are kept if they reach the target. On the first two tries a
						// miss returns both to the deck and tries again; the third try keeps
						// whatever it got.
						if( pieces[ slot ].cards[ 0 ] != -1 && pieces[ slot ].cards[ 1 ] != -1 )
						{
							pieces[ slot ].stats = evaluateHand( pieces[ slot ].cards, hand );

							if( pieces[ slot ].stats[ 1 ] == target )
								attempt = 2;
							else if( attempt < 2 )
							{
								deck[ pieces[ slot ].cards[ 0 ] ] = pieces[ slot ].cards[ 0 ];
								deck[ pieces[ slot ].cards[ 1 ] ] = pieces[ slot ].cards[ 1 ];
								pieces[ slot ].cards[ 0 ] = -1;
								pieces[ slot ].cards[ 1 ] = -1;
							}
						}
						else
						{
							// Incomplete draws go back to the deck, and stats[1] is set to -1.
							if( pieces[ slot ].cards[ 0 ] != -1 )
							{
								deck[ pieces[ slot ].cards[ 0 ] ] = pieces[ slot ].cards[ 0 ];
								pieces[ slot ].cards[ 0 ] = -1;
							}

							if( pieces[ slot ].cards[ 1 ] != -1 )
							{
								deck[ pieces[ slot ].cards[ 1 ] ] = pieces[ slot ].cards[ 1 ];
								pieces[ slot ].cards[ 1 ] = -1;
							}

							pieces[ slot ].stats[ 1 ] = -1;
						}
					}
				}
			}

		// gameModes 1 and 2 give opponents two more random own cards and score them with
		// bestCombo.
		if( mode == 2 || mode == 1 )
		{
			for( int piece = 0; piece < pieces.length; piece++ )
				if( pieces[ piece ] != player && pieces[ piece ] != null )
				{
					pieces[ piece ].lowScore = 0;

					if( pieces[ piece ].cards[ 0 ] != -1 )
					{
						pieces[ piece ].cards[ 2 ] = drawCard( -1, -1 );
						pieces[ piece ].cards[ 3 ] = drawCard( -1, -1 );

						if( pieces[ piece ].cards[ 1 ] != -1 && pieces[ piece ].cards[ 2 ] != -1 && pieces[ piece ].cards[ 3 ] != -1 )
							pieces[ piece ].stats = bestCombo( pieces[ piece ].cards, hand, false );
					}
				}
		}

		// Options bit 1: each opponent may show one card. Each card in order has a 20% chance,
		// stopping at the first one shown.
		if( ( options & 1 ) == 1 )
			for( int piece = 0; piece < pieces.length; piece++ )
				if( pieces[ piece ] != null && pieces[ piece ] != player )
					for( int card = 0; card < pieces[ piece ].cards.length; card++ )
						if( randomRange( 0, 100 ) < 20 )
						{
							pieces[ piece ].cardRevealed[ card ] = true;
							break;
						}

		// The category is reported only when the player's evaluation confirms it.
		if( player.stats[ 1 ] == category )
			return category;

		return -1;
	}

	/**
	 * Takes an unused card of the given suit and rank, where -1 means any. It scans from a random
	 * index, wrapping once around, marks the card -1 and returns it, or returns -1 when nothing
	 * matches. Suit 2 with rank 5 can only return 31.
	 */
	public static final int drawCard( int suit, int rank )
	{
		if( deck == null ) return -1;

		int checked = 0;

		int index = randomRange( 0, deck.length );

		do
		{
			if( deck[ index ] != -1 && ( suit == deck[ index ] / 13 || suit == -1 ) && ( rank == deck[ index ] % 13 || rank == -1 ) )
			{
				int card = deck[ index ];
				deck[ index ] = -1;
				return card;
			}

			index++;
			index %= deck.length;
			checked++;
		}
		while( checked <= deck.length );

		return -1;
	}

	/**
	 * Each categoryOddsTable row holds a cumulative percentage bound for one category at the given
	 * level column. The first row whose bound exceeds the roll decides the category. A roll past
	 * row 8 falls back to category 0. dealCards passes 0, 3 or a piece's level + 1 as the column.
	 */
	public static final int rollCategory( int level )
	{
		int category = 0;

		// The roll is 0..99, compared against the cumulative bounds below.
		int roll = randomRange( 0, 100 );

		if( roll < BattleUnit.categoryOddsTable[ 0 ][ level ] )
			category = 0;

		else if( roll < BattleUnit.categoryOddsTable[ 1 ][ level ] )
			category = 1;

		else if( roll < BattleUnit.categoryOddsTable[ 2 ][ level ] )
			category = 2;

		else if( roll < BattleUnit.categoryOddsTable[ 3 ][ level ] )
			category = 3;

		else if( roll < BattleUnit.categoryOddsTable[ 4 ][ level ] )
			category = 4;

		else if( roll < BattleUnit.categoryOddsTable[ 5 ][ level ] )
			category = 5;

		else if( roll < BattleUnit.categoryOddsTable[ 6 ][ level ] )
			category = 6;

		else if( roll < BattleUnit.categoryOddsTable[ 7 ][ level ] )
			category = 7;

		else if( roll < BattleUnit.categoryOddsTable[ 8 ][ level ] )
			category = 8;

		return category;
	}

	/**
	 * Overwrites array with 0..n-1 and shuffles it in place, swapping each position with a random
	 * one at or after it, then returns the same array. Its old contents are ignored, and every
	 * call resets deckPosition, even for arrays other than deck.
	 */
	public static final int[] shuffle( int[] array )
	{
		for( int count = 0; count < array.length; count++ ) array[ count ] = count;

		for( int count = 0; count < array.length; count++ )
		{
			int index = count + randomRange( 0, array.length - count );
			int tmp = array[ index ];
			array[ index ] = array[ count ];
			array[ count ] = tmp;
		}

		deckPosition = 0;
		return array;
	}

	/**
	 * Returns a value from the smaller bound up to, but not including, the larger one, so
	 * randomRange(8, 13) gives 8..12. Equal bounds return 0, not the bound.
	 */
	public static final int randomRange( int min, int max )
	{
		if( min == max ) return 0;

		int range = ( min > max ) ? min - max : max - min;

		return ( ( min > max ) ? max : min ) + Math.abs( random.nextInt() % range );
	}

	/**
	 * Sorts in place. Each pass moves the largest remaining value to the end, and the loop stops
	 * after a pass with no swap.
	 */
	public static final void sortAscending( int[] array )
	{
		int length = array.length;

		if( length > 1 )
		{
			boolean swapped;

			do
			{
				swapped = false;

				length--;

				for( int count = 0; count < length; count++ )
					if( array[ count ] > array[ count + 1 ] )
					{
						int tmp = array[ count ];
						array[ count ] = array[ count + 1 ];
						array[ count + 1 ] = tmp;

						swapped = true;
					}
			}
			while( swapped );
		}
	}

	/**
	 * Settles the combined stake of the player and the piece at dealerIndex. Outcomes 0, 2 and 4
	 * give everything to the player; outcome 2 also stores the opponent's side in bestRank, and
	 * outcome 0 sets winningScore to 1. Outcome 1 gives the pot to the opponent and takes half the
	 * total off each side's stake.
	 */
	public static final void endRound( int outcome )
	{
		// Both stakes together, for example 40 + 40 = 80.
		int totalMoves = player.stake + pieces[ dealerIndex ].stake;

		winningScore = 0;

		bestRank = -1;

		// Clears the per-slot payouts before this settlement.
		for( int count = 0; count < winnings.length; count++ )
			winnings[ count ] = 0;

		switch( outcome )
		{
			case 0:
			case 2:
				if( outcome == 2 )
					bestRank = pieces[ dealerIndex ].side;
				else
					winningScore = 1;

				player.chips += totalMoves;
				winnings[ 0 ] += totalMoves;
				pieces[ dealerIndex ].setSequence( 2 );
				break;

			case 1:
				bestRank = 0;
				pieces[ dealerIndex ].chips += totalMoves;
				winnings[ dealerIndex ] += totalMoves;
				pieces[ dealerIndex ].stake -= totalMoves / 2;
				player.stake -= totalMoves / 2;
				pieces[ dealerIndex ].setSequence( 1 );
				break;

			// Outcome 3 compares the best totals not above 21. 20 against 18 pays the player all
			// 80, and the reverse pays the dealer seat.
			case 3:
				if( player.stats[ 2 ] > pieces[ dealerIndex ].stats[ 2 ] )
				{
					player.chips += totalMoves;

					winnings[ 0 ] += totalMoves;

					pieces[ dealerIndex ].setSequence( 2 );
					break;
				}

				if( player.stats[ 2 ] < pieces[ dealerIndex ].stats[ 2 ] )
				{
					pieces[ dealerIndex ].chips += totalMoves;

					winnings[ dealerIndex ] += totalMoves;

					pieces[ dealerIndex ].setSequence( 1 );
					break;
				}

				// An equal stats[2] gives each side its own stake back.
				player.chips += player.stake;
				winnings[ 0 ] += player.stake;
				pieces[ dealerIndex ].chips += pieces[ dealerIndex ].stake;
				winnings[ dealerIndex ] += pieces[ dealerIndex ].stake;
				break;

			case 4:
				player.chips += totalMoves;
				winnings[ 0 ] += totalMoves;
				pieces[ dealerIndex ].setSequence( 2 );
				break;

			default:
				break;
		}

		// Every outcome ends in state 6 with the hand settled.
		GameScreen.handSettled = true;
		GameScreen.state2 = 6;
	}

	/**
	 * Pays out the chips staked this hand. In gameMode 5 every piece settles one-to-one against
	 * the piece at dealerIndex. Otherwise the stakes are split into one pot per distinct amount
	 * put in, and each pot goes to the best stats[0] among the pieces that put in at least that
	 * much.
	 */
	public static final void payPots()
	{
		// In GameScreen.mode 5, the player reference is reset to slot 0 before settling.
		if( GameScreen.mode == 5 && pieces[ 0 ] != null )
			player = pieces[ 0 ];

		winningScore = 0;
		bestRank = -1;

		// Clears every pot row and payout.
		for( int slot = 0; slot < targetSlots.length; slot++ )
			for( int index = 0; index < targetSlots[ slot ].length; index++ )
				targetSlots[ slot ][ index ] = -1;

		for( int slot = 0; slot < winnings.length; slot++ )
			winnings[ slot ] = 0;

		if( gameMode == 5 )
		{
			for( int current = 0; current < pieces.length; current++ )
			{
				if( pieces[ current ] != null && pieces[ current ] != player )
				{
					// Opponents' cards are unmasked for the reveal.
					pieces[ current ].maskIndex = 0;

					if( pieces[ current ].partner != null )
						pieces[ current ].partner.maskIndex = 0;
				}

				if( pieces[ current ] != null && current != dealerIndex )
				{
					int stake = pieces[ current ].stake;

					// A seat still in play with stats[0] at least the dealer's takes its stake
					// back on a tie, or its stake plus the bonus out of the dealer's chips on a
					// better hand. Otherwise the dealer takes the stake.
					if( pieces[ current ].state != 0 && pieces[ current ].stats[ 0 ] >= pieces[ dealerIndex ].stats[ 0 ] )
					{
						if( pieces[ current ].stats[ 0 ] == pieces[ dealerIndex ].stats[ 0 ] )
						{
							pieces[ current ].chips += stake;
							winnings[ current ] += stake;
						}
						else
						{
							// Beating dealerIndex also collects (category + 1) * 3 * betUnit
							// from it. For example, betUnit 10 and a category 2 hand take 90 on
							// top of the stake back.
							int bonus = ( pieces[ current ].stats[ 1 ] + 1 ) * ( 3 * betUnit );

							pieces[ dealerIndex ].chips -= bonus;

							winnings[ current ] += stake + bonus;
							pieces[ current ].chips += stake + bonus;

							SoundPlayer.play( 13 );
						}
					}
					else
					{
						pieces[ dealerIndex ].chips += stake;
						winnings[ dealerIndex ] += stake;
					}
				}
			}

			return;
		}

		// distinct stake levels of the players still in, used to split side pots
		int[] stakes = new int[ 8 ];
		int stakeCount = 0;

		for( byte slot = 0; slot < pieces.length; slot++ )
			if( pieces[ slot ] != null )
			{
				if( pieces[ slot ] != player )
				{
					pieces[ slot ].maskIndex = 0;

					if( pieces[ slot ].partner != null )
						pieces[ slot ].partner.maskIndex = 0;
				}

				if( pieces[ slot ].state != 0 )
				{
					boolean isNew = true;

					// Entries 0..stakeCount are checked. The unfilled entry is 0, so a stake of 0
					// is never recorded.
					for( int index = stakeCount; index >= 0; index-- )
						if( pieces[ slot ].stake == stakes[ index ] ) isNew = false;

					if( isNew )
					{
						stakes[ stakeCount ] = pieces[ slot ].stake;
						stakeCount++;
					}
				}
			}

		// Unused entries are 0; they sort first and are skipped below.
		sortAscending( stakes );

		// The part of each stake already split into lower pots. Stakes of 50, 100 and 100 give a
		// 150 pot at level 50 for all three, then a 100 pot at level 100 for the two that put in
		// 100.
		int assignedPower = 0;

		for( int level = 0; level < stakes.length; level++ )
		{
			if( stakes[ level ] <= 0 ) continue;

			int step = stakes[ level ] - assignedPower;
			int totalPower = 0;
			int contenders = 0;

			for( byte slot = 0; slot < pieces.length; slot++ )
				if( pieces[ slot ] != null )
				{
					// A piece in state 0 still pays into every level it reached but never
					// contends. Once its amount is used up, stake is cleared.
					if( pieces[ slot ].state == 0 && pieces[ slot ].stake > 0 )
					{
						if( pieces[ slot ].stake > stakes[ level ] )
							totalPower += step;
						else
						{
							totalPower += pieces[ slot ].stake - assignedPower;
							pieces[ slot ].stake = 0;
						}
					}
					else if( pieces[ slot ].stake >= stakes[ level ] )
					{
						totalPower += step;
						targetSlots[ level ][ contenders ] = slot;
						contenders++;
					}
				}

			assignedPower += step;

			// Best stats[0] among this pot's contenders.
			int strength = 0;

			for( int index = 0; index < targetSlots[ level ].length; index++ )
				if( targetSlots[ level ][ index ] != -1 && pieces[ targetSlots[ level ][ index ] ].stats[ 0 ] > strength )
					strength = pieces[ targetSlots[ level ][ index ] ].stats[ 0 ];

			if( strength > winningScore )
				winningScore = strength;

			int winners = 0;

			// Contenders below the best drop out of this pot, except in gameMode 2, where a
			// qualifying low hand from evaluateTarget also shares it.
			for( int index = 0; index < targetSlots[ level ].length; index++ )
				if( targetSlots[ level ][ index ] != -1 )
				{
					if( pieces[ targetSlots[ level ][ index ] ].stats[ 0 ] == strength )
						winners++;
					else if( gameMode == 2 )
					{
						int lowScore = evaluateTarget( targetSlots[ level ], targetSlots[ level ][ index ], strength );

						if( lowScore > 0 )
						{
							winners++;

							if( lowScore < bestRank || bestRank == -1 ) bestRank = lowScore;
						}
						else targetSlots[ level ][ index ] = -1;
					}
					else targetSlots[ level ][ index ] = -1;
				}

			// Equal shares with the remainder banked: 151 split between 2 winners pays 75 each and
			// banks 1.
			int splittedPower = totalPower / winners;

			bankedPoints += totalPower % winners;

			for( int index = 0; index < targetSlots[ level ].length; index++ )
				if( targetSlots[ level ][ index ] != -1 )
				{
					pieces[ targetSlots[ level ][ index ] ].chips += splittedPower;
					winnings[ targetSlots[ level ][ index ] ] += splittedPower;
				}
		}

		// Sound 13 plays when the player matches the best score.
		if( winningScore == player.stats[ 0 ] )
			SoundPlayer.play( 13 );
	}

	// result[0] is the score, [1] the hand category, [2] the tie-break value, [4..8] indexes of the cards used
	public static final int[] evaluateHand( int[] cards, int[] board )
	{
		int[] handEvaluation = new int[ 9 ];

		for( int count = 0; count < handEvaluation.length; count++ )
			handEvaluation[ count ] = -1;

		// cards and board are scored together as one list, cards first. The card indexes in the
		// result refer to that list.
		int handSize = 0;

		if( board != null )
			handSize = board.length;

		if( cards != null )
			handSize += cards.length;

		if( handSize == 0 ) return handEvaluation;

		int[] all = new int[ handSize ];

		if( cards != null )
			System.arraycopy( cards, 0, all, 0, cards.length );

		if( board != null )
			System.arraycopy( board, 0, all, cards.length, board.length );

		// Any undealt -1 returns the all -1 result.
		for( int count = 0; count < all.length; count++ )
			if( all[ count ] == -1 ) return handEvaluation;

		boolean hasStraight = false;
		boolean hasFlush = false;

		// The kicker count is limited to five cards.
		byte handMax = (byte)( all.length > 5 ? 5 : all.length );

		// groupCounts[n] is how many ranks appear exactly n times
		byte[] groupCounts = new byte[ 6 ];
		byte[] rankCounts = new byte[ 13 ];
		byte[][] groupRanks = new byte[ 6 ][ 2 ];
		byte straightHigh = 0;
		byte[] suitCounts = new byte[ 4 ];
		byte flushSuit = 0;

		for( int count = 0; count < all.length; count++ )
		{
			int card = all[ count ];

			byte rank = (byte)( card % 13 );
			byte suit = (byte)( card / 13 );

			rankCounts[ rank ]++;

			// Moving a rank from n-1 copies to n keeps groupCounts current, so 5,5,9 leaves one
			// pair and one single.
			groupCounts[ rankCounts[ rank ] ]++;

			if( rankCounts[ rank ] != 0 )
				groupCounts[ rankCounts[ rank ] - 1 ]--;

			// Any suit reaching five cards makes a flush.
			if( ++suitCounts[ suit ] >= 5 )
			{
				hasFlush = true;
				flushSuit = suit;
			}
		}

		// An ace starts the run at 1, so it can be the low end of a straight ending at rank 3.
		byte run = (byte)( rankCounts[ 12 ] != 0 ? 1 : 0 );

		for( int count = 0; count < 6; count++ )
		{
			// groupRanks[n] keeps the two highest ranks seen exactly n times, with 13 meaning
			// none. Scanning upward leaves the highest in [0].
			groupRanks[ count ][ 0 ] = 13;
			groupRanks[ count ][ 1 ] = 13;
		}

		for( int rank = 0; rank < 13; rank++ )
		{
			if( rankCounts[ rank ] != 0 )
			{
				if( ++run >= 5 )
				{
					hasStraight = true;
					straightHigh = (byte)rank;
				}
			}
			else run = 0;

			byte copies = rankCounts[ rank ];

			if( copies != 0 )
			{
				groupRanks[ copies ][ 1 ] = groupRanks[ copies ][ 0 ];
				groupRanks[ copies ][ 0 ] = (byte)rank;
			}
		}

		int used = 0;
		int straightFlushHigh;

		// Scores are category × 13^5 (371293) plus base-13 tie-break digits, so every hand in a
		// higher category outscores every hand in a lower one. The straight flush is checked
		// within the flush suit only.
		if( hasStraight && hasFlush && ( straightFlushHigh = highestStraight( all, flushSuit ) ) > 0 )
		{
			handEvaluation[ 0 ] = 2970344 + straightFlushHigh;
			handEvaluation[ 1 ] = 8;

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] / 13 == flushSuit && all[ count ] % 13 > straightFlushHigh - 5 && ( all[ count ] % 13 <= straightFlushHigh || straightFlushHigh == 3 && all[ count ] % 13 == 12 ) )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}

			return handEvaluation;
		}

		int handStrength;

		if( groupCounts[ 4 ] != 0 )
		{
			handEvaluation[ 1 ] = 7;

			// Four of a kind scores the quad rank × 13 plus the best other rank as a single
			// kicker; [8] holds the highest-ranked other card.
			int base = 2599051 + groupRanks[ 4 ][ 0 ] * 13;

			groupRanks[ 4 ][ 1 ] = 13;

			handEvaluation[ 2 ] = combinationValue( rankCounts, 1, groupRanks[ 4 ] );

			handStrength = base + handEvaluation[ 2 ];

			int kicker = -1;

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 == groupRanks[ 4 ][ 0 ] && used < 4 )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}
				else if( kicker == -1 )
					kicker = count;
				else if( all[ count ] % 13 >= all[ kicker ] % 13 )
					kicker = count;

			handEvaluation[ 8 ] = kicker;
		}
		else if( groupCounts[ 3 ] >= 2 )
		{
			// Two sets of three make a full house, using the lower set as the pair.
			handEvaluation[ 1 ] = 6;

			int base = 2227758 + groupRanks[ 3 ][ 0 ] * 13;

			handEvaluation[ 2 ] = groupRanks[ 3 ][ 1 ];

			handStrength = base + handEvaluation[ 2 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 == groupRanks[ 3 ][ 0 ] )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}

			for( int count = 0; count < all.length && used < 5; count++ )
				if( all[ count ] % 13 == groupRanks[ 3 ][ 1 ] )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}
		}
		else if( groupCounts[ 3 ] == 1 && groupCounts[ 2 ] != 0 )
		{
			// Full house from one set and a pair.
			handEvaluation[ 1 ] = 6;

			int base = 2227758 + groupRanks[ 3 ][ 0 ] * 13;

			handEvaluation[ 2 ] = groupRanks[ 2 ][ 0 ];

			handStrength = base + handEvaluation[ 2 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 == groupRanks[ 3 ][ 0 ] )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}

			for( int count = 0; count < all.length && used < 5; count++ )
				if( all[ count ] % 13 == groupRanks[ 2 ][ 0 ] )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}
		}
		else if( hasFlush )
		{
			handEvaluation[ 1 ] = 5;

			// Flush score: the five highest ranks in the suit as base-13 digits.
			handEvaluation[ 2 ] = sumOfSuit( all, 5, flushSuit );

			handStrength = 1856465 + handEvaluation[ 2 ];

			boolean[] allHigh = new boolean[ 13 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] / 13 == flushSuit )
					allHigh[ all[ count ] % 13 ] = true;

			for( int rank = 12; rank >= 0 && used < 5; rank-- )
				if( allHigh[ rank ] )
					for( int count = 0; count < all.length; count++ )
						if( all[ count ] % 13 == rank && all[ count ] / 13 == flushSuit )
						{
							handEvaluation[ 4 + used ] = count;
							used++;
							break;
						}
		}
		else if( hasStraight )
		{
			// Straight score: its top rank.
			handEvaluation[ 1 ] = 4;

			handEvaluation[ 2 ] = straightHigh;

			handStrength = 1485172 + straightHigh;

			boolean[] allHigh = new boolean[ 13 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 > straightHigh - 5 && ( all[ count ] % 13 <= straightHigh || straightHigh == 3 && all[ count ] % 13 == 12 ) )
					allHigh[ all[ count ] % 13 ] = true;

			for( int rank = 12; rank >= 0 && used < 5; rank-- )
				if( allHigh[ rank ] )
					for( int count = 0; count < all.length; count++ )
						if( all[ count ] % 13 == rank )
						{
							handEvaluation[ 4 + used ] = count;
							used++;
							break;
						}
		}
		else if( groupCounts[ 3 ] == 1 )
		{
			// Three of a kind: the set rank × 169 plus the two best other ranks.
			handEvaluation[ 1 ] = 3;

			int base = 1113879 + groupRanks[ 3 ][ 0 ] * 13 * 13;

			handEvaluation[ 2 ] = combinationValue( rankCounts, handMax - 3, groupRanks[ 3 ] );

			handStrength = base + handEvaluation[ 2 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 == groupRanks[ 3 ][ 0 ] )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}

			boolean[] allHigh = new boolean[ 13 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 != groupRanks[ 3 ][ 0 ] )
					allHigh[ all[ count ] % 13 ] = true;

			for( int rank = 12; rank >= 0 && used < 5; rank-- )
				if( allHigh[ rank ] )
					for( int count = 0; count < all.length; count++ )
						if( all[ count ] % 13 == rank )
						{
							handEvaluation[ 4 + used ] = count;
							used++;
						}
		}
		else if( groupCounts[ 2 ] >= 2 )
		{
			// Two pair: high pair × 169, low pair × 13, plus the best remaining rank. A third
			// pair's rank can serve as that kicker.
			handEvaluation[ 1 ] = 2;

			int base = 742586 + groupRanks[ 2 ][ 0 ] * 13 * 13;

			base += groupRanks[ 2 ][ 1 ] * 13;

			handEvaluation[ 2 ] = combinationValue( rankCounts, handMax - 4, groupRanks[ 2 ] );

			handStrength = base + handEvaluation[ 2 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 == groupRanks[ 2 ][ 0 ] || all[ count ] % 13 == groupRanks[ 2 ][ 1 ] )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}

			boolean[] allHigh = new boolean[ 13 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 != groupRanks[ 2 ][ 0 ] && all[ count ] % 13 != groupRanks[ 2 ][ 1 ] )
					allHigh[ all[ count ] % 13 ] = true;

			for( int rank = 12; rank >= 0 && used < 5; rank-- )
				if( allHigh[ rank ] )
					for( int count = 0; count < all.length; count++ )
						if( all[ count ] % 13 == rank )
						{
							handEvaluation[ 4 + used ] = count;
							used++;
							break;
						}
		}
		else if( groupCounts[ 2 ] == 1 )
		{
			// One pair, for example a pair of rank 5 with 12, 10 and 7, scores 371293 + 5 × 2197 +
			// 12 × 169 + 10 × 13 + 7 = 384443.
			handEvaluation[ 1 ] = 1;

			int base = 371293 + groupRanks[ 2 ][ 0 ] * 13 * 13 * 13;

			handEvaluation[ 2 ] = combinationValue( rankCounts, handMax - 2, groupRanks[ 2 ] );

			handStrength = base + handEvaluation[ 2 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 == groupRanks[ 2 ][ 0 ] )
				{
					handEvaluation[ 4 + used ] = count;
					used++;
				}

			boolean[] allHigh = new boolean[ 13 ];

			for( int count = 0; count < all.length; count++ )
				if( all[ count ] % 13 != groupRanks[ 2 ][ 0 ] )
					allHigh[ all[ count ] % 13 ] = true;

			for( int rank = 12; rank >= 0 && used < 5; rank-- )
				if( allHigh[ rank ] )
					for( int count = 0; count < all.length; count++ )
						if( all[ count ] % 13 == rank )
						{
							handEvaluation[ 4 + used ] = count;
							used++;
						}
		}
		else
		{
			// High card: the five best ranks as digits. groupRanks[2] holds 13s here, so no rank
			// is skipped.
			handEvaluation[ 1 ] = 0;

			handEvaluation[ 2 ] = combinationValue( rankCounts, handMax, groupRanks[ 2 ] );

			handStrength = handEvaluation[ 2 ];

			boolean[] allHigh = new boolean[ 13 ];

			for( int count = 0; count < all.length; count++ )
				allHigh[ all[ count ] % 13 ] = true;

			for( int rank = 12; rank >= 0 && used < 5; rank-- )
				if( allHigh[ rank ] )
					for( int count = 0; count < all.length; count++ )
						if( all[ count ] % 13 == rank )
						{
							handEvaluation[ 4 + used ] = count;
							used++;
						}
		}

		handEvaluation[ 0 ] = handStrength;

		return handEvaluation;
	}

	/**
	 * Checks whether piece origin holds a qualifying low hand: at least three shared cards and two
	 * own cards must be rank 6 or below. It returns the low score and stores it in lowScore. It
	 * returns -1 when the piece does not qualify, or when another listed piece without the top
	 * score has a lower low.
	 */
	public static final int evaluateTarget( byte[] targets, int origin, int compRole )
	{
		int lowBoardCards = 0;

		// Needs at least three board cards of rank 6 or below.
		for( int count = 0; count < hand.length; count++ )
			if( hand[ count ] % 13 <= 6 ) lowBoardCards++;

		if( lowBoardCards < 3 ) return -1;

		int lowOwnCards = 0;

		for( int count = 0; count < pieces[ origin ].cards.length; count++ )
			if( pieces[ origin ].cards[ count ] % 13 <= 6 )
				lowOwnCards++;

		if( lowOwnCards < 2 ) return -1;

		// Scores origin's best low five-card hand, where lower is better.
		int[] comboMax = bestCombo( pieces[ origin ].cards, hand, true );
		pieces[ origin ].lowScore = comboMax[ 0 ];

		if( pieces[ origin ].lowScore <= 0 ) return -1;

		// Any other listed seat without the top score that has a lower positive low score beats
		// origin.
		for( int count = 0; count < targets.length; count++ )
		{
			if( targets[ count ] != origin && targets[ count ] != -1 && pieces[ targets[ count ] ].stats[ 0 ] != compRole )
			{
				int[] comboMax2 = bestCombo( pieces[ targets[ count ] ].cards, hand, true );

				if( comboMax2[ 0 ] > 0 && comboMax2[ 0 ] < pieces[ origin ].lowScore ) return -1;
			}
		}

		return pieces[ origin ].lowScore;
	}

	/**
	 * Integer power by repeated multiplication: powerOf(13, 2) is 169, and exponent 0 gives 1.
	 */
	public static final int powerOf( int base, int exp )
	{
		int result = 1;

		while( exp-- > 0 ) result *= base;

		return result;
	}

	/**
	 * Creates an opponent whose sprite type no seated piece already has. One-opponent games draw
	 * types 24..37; otherwise types 1..7, or 8..22 when the level entry lies between lowLevel and
	 * highLevel, retrying on duplicates. Level is the entry plus 1, and tier becomes 3 at or above
	 * highLevel and 1 at or below lowLevel. With more than four opponents the bounds are 2 and 4,
	 * so entry 3 draws from 8..22 and keeps the constructor's tier.
	 */
	public static final BattleUnit createEnemy( int[] enemyList, int seq, int enemyCount )
	{
		int typeIndex = 0;
		int lowLevel = enemyCount > 4 ? 2 : 1;
		int highLevel = enemyCount > 4 ? 4 : 2;

		boolean duplicate = true;

		if( enemyCount == 1 )
			typeIndex = randomRange( 24, 38 );
		else
			while( duplicate )
			{
				typeIndex = randomRange( 1, 8 );

				if( enemyList[ seq ] >= lowLevel && enemyList[ seq ] <= highLevel )
					typeIndex = randomRange( 8, 23 );

				duplicate = false;

				if( pieces != null )
					for( int slot = 0; slot < pieces.length; slot++ )
						if( pieces[ slot ] != null && pieces[ slot ].typeIndex == typeIndex )
						{
							duplicate = true;
							break;
						}
			}

		byte kind = GameScreen.typeKinds[ typeIndex ];

		BattleUnit enemy = new BattleUnit( typeIndex, kind, enemyList[ seq ] + 1, startStake );

		if( enemyList[ seq ] >= highLevel )
			enemy.tier = 3;
		else if( enemyList[ seq ] <= lowLevel )
			enemy.tier = 1;

		return enemy;
	}

	/**
	 * Card total for the two-card game: ranks 0..7 count rank + 2 and ranks 8..11 count 10.
	 * Without countAce the first ace counts 11 and later ones 1; with countAce every ace counts 1,
	 * and a hand with no ace returns 0. A rank 11 card with an ace gives 21 or 11.
	 */
	public static final int handValue( int[] array, boolean countAce )
	{
		int total = 0;
		boolean aceSeen = false;

		for( int count = 0; count < array.length; count++ )
		{
			int rank = array[ count ] % 13;

			if( rank == 12 )
			{
				if( countAce ) rank = -1;
				else rank = aceSeen ? -1 : 9;

				aceSeen = true;
			}
			else if( rank > 8 )
				rank = 8;

			total += rank + 2;
		}

		if( countAce && !aceSeen )
			return 0;

		return total;
	}

	/**
	 * Writes the count highest ranks present in the per-rank counts, skipping highs[0] and
	 * highs[1], as base-13 digits from the top. Ranks 12, 9 and 4 with count 3 give 12 × 169 + 9 ×
	 * 13 + 4 = 2149.
	 */
	public static final int combinationValue( byte[] array, int count, byte[] highs )
	{
		int rank = 12;
		int value = 0;

		while( count != 0 )
		{
			while( array[ rank ] == 0 || rank == highs[ 0 ] || rank == highs[ 1 ] ) rank--;

			count--;

			value += powerOf( 13, count ) * rank;

			rank--;
		}

		return value;
	}

	/**
	 * Uses the same digit scheme as combinationValue, over the ranks held in one suit.
	 */
	public static final int sumOfSuit( int[] array, int count, byte suit )
	{
		int value = 0;
		boolean[] matchtable = new boolean[ 13 ];

		for( int index = 0; index < array.length; index++ )
			if( array[ index ] / 13 == suit )
				matchtable[ array[ index ] % 13 ] = true;

		int rank = 12;

		while( count != 0 )
		{
			while( !matchtable[ rank ] ) rank--;

			count--;

			value += powerOf( 13, count ) * rank;

			rank--;
		}

		return value;
	}

	/**
	 * Returns the top rank of the highest five-rank run, in one suit or in all suits when suit is
	 * -1, with an ace also counting below rank 0. Ranks 12, 0, 1, 2, 3 give 3, and no run gives 0.
	 */
	public static final int highestStraight( int[] array, int suit )
	{
		boolean[] matchtable = new boolean[ 13 ];

		for( int count = 0; count < array.length; count++ )
		{
			int card = array[ count ];

			if( suit == -1 || card / 13 == suit )
				matchtable[ card % 13 ] = true;
		}

		// an ace also counts as the low end of a straight
		int matchCount = matchtable[ 12 ] ? 1 : 0;
		int highRank = 0;

		for( int count = 0; count < 13; count++ )
		{
			if( matchtable[ count ] )
			{
				if( ++matchCount >= 5 )
					highRank = count;
			}
			else matchCount = 0;
		}

		return highRank;
	}

	/**
	 * When the player is in state 3 in gameMode 0, outside GameScreen.modes 3 to 5, compares the
	 * hands of the state 3 seats on the board cards dealt so far. For an outcome it shows a
	 * message with a portrait. It returns true whenever that comparison ran, even if no outcome
	 * was found.
	 */
	public static final boolean tryBonusRound()
	{
		boolean startBonusRound = false;
		int[][] comboValues = new int[ pieces.length ][];

		int leaderSType = 0;
		int outcome = -1;

		if( player.state == 3 && gameMode == 0 && GameScreen.mode != 3 && GameScreen.mode != 4 && GameScreen.mode != 5 )
		{
			int leaderNum = 0;

			for( int slot = 0; slot < pieces.length; slot++ )
				if( pieces[ slot ] != null && pieces[ slot ].state == 3 )
				{
					// The board so far is two cards plus one per round, for example four in round
					// 2.
					int[] handBuilder = new int[ 2 + roundNumber ];
					System.arraycopy( hand, 0, handBuilder, 0, handBuilder.length );
					comboValues[ slot ] = evaluateHand( pieces[ slot ].cards, handBuilder );

					if( pieces[ slot ].partner != null || pieces[ slot ].typeIndex > 23 )
						leaderNum++;
				}

			// With no leader among them, the player in slot 0 is compared with each seat: 1 when
			// any seat beats the player, else 0 when the player beats at least one, else 2 when
			// all tie.
			if( leaderNum <= 0 )
			{
				for( int slot = 0; slot < comboValues.length; slot++ )
				{
					if( comboValues[ slot ] == null ) continue;

					if( comboValues[ 0 ][ 0 ] > comboValues[ slot ][ 0 ] )
						outcome = 0;
					else
					{
						if( comboValues[ 0 ][ 0 ] != comboValues[ slot ][ 0 ] )
						{
							outcome = 1;
							break;
						}

						if( outcome != 0 )
							outcome = 2;
					}
				}

				leaderSType = 23;
			}
			else
				for( int slot = 0; slot < pieces.length; slot++ )
					if( pieces[ slot ] != null && pieces[ slot ].state == 3 )
					{
						// Otherwise the first state 3 seat whose partner type, or own type, is
						// above 23 is compared the same way against the rest, and that type
						// becomes the portrait.
						if( pieces[ slot ].partner != null )
							leaderSType = pieces[ slot ].partner.typeIndex;
						else
							leaderSType = pieces[ slot ].typeIndex;

						if( leaderSType > 23 )
						{
							for( int slot2 = 0; slot2 < comboValues.length; slot2++ )
							{
								if( comboValues[ slot2 ] == null || slot == slot2 ) continue;

								if( comboValues[ slot ][ 0 ] > comboValues[ slot2 ][ 0 ] )
									outcome = 0;
								else
								{
									if( comboValues[ slot ][ 0 ] != comboValues[ slot2 ][ 0 ] )
									{
										outcome = 1;
										break;
									}

									if( outcome != 0 )
										outcome = 2;
								}
							}

							break;
						}
					}

			startBonusRound = true;
		}

		if( startBonusRound && outcome >= 0 )
		{
			GameScreen.portraitSprite = null;
			GameScreen.scrollOffset = ( MainCanvas.screenWidth - 16 ) / 2 - 30;

			if( leaderSType >= 0 )
			{
				GameScreen.portraitSprite = new Sprite( leaderSType );
				GameScreen.portraitSprite.maskIndex = 0;
				Sprite.acquire( leaderSType );
				Sprite.refreshImages();
				GameScreen.portraitSprite.offsetY = MainCanvas.screenHeight / 2 + 10;
				GameScreen.portraitSprite.offsetX = -GameScreen.portraitSprite.getBoxX() + 5 + 16;
				GameScreen.portraitSprite.start();
				GameScreen.portraitSprite.visible = true;
			}

			// Two texts per outcome starting from 149, so outcome 1 picks 151 or 152.
			int textIndex = outcome * 2 + 149 + randomRange( 0, 2 );

			showMessage( MainCanvas.extraTexts[ textIndex ], -1, -1 );

			// pendingAction 2 makes handlePendingCommand advance roundNumber when the message closes.
			// It is set after showMessage, which clears it.
			pendingAction = 2;
		}

		return startBonusRound;
	}

	// with isLowHand only cards ranked 8 or lower count and the weakest five-card hand wins
	public static final int[] bestCombo( int[] drawnCards, int[] keptCards, boolean isLowHand )
	{
		// Picks the best five-card hand from exactly two of the first four drawn cards and three
		// of the five kept cards. Result slots 4..8 hold the chosen indexes, with kept-card
		// indexes offset by 4.
		int[] bestCombo = new int[ 9 ];

		// Low mode considers only cards whose rank is 6 or less and keeps the lowest score,
		// returning 0 when no combination qualifies.
		if( isLowHand )
		{
			bestCombo[ 0 ] = Integer.MAX_VALUE;

			for( int count0 = 0; count0 < 3; count0++ )
				if( drawnCards[ count0 ] % 13 <= 6 )
					for( int count1 = count0 + 1; count1 < 4; count1++ )
						if( drawnCards[ count1 ] % 13 <= 6 )
							for( int count2 = 0; count2 < 3; count2++ )
								if( keptCards[ count2 ] % 13 <= 6 )
									for( int count3 = count2 + 1; count3 < 5; count3++ )
										if( keptCards[ count3 ] % 13 <= 6 )
											for( int count4 = count3 + 1; count4 < 5; count4++ )
												if( keptCards[ count4 ] % 13 <= 6 )
												{
													int[] handEvaluation = evaluateHand( new int[]{ drawnCards[ count0 ], drawnCards[ count1 ], keptCards[ count2 ], keptCards[ count3 ], keptCards[ count4 ] }, null );

													if( handEvaluation[ 0 ] < bestCombo[ 0 ] )
													{
														bestCombo[ 0 ] = handEvaluation[ 0 ];
														bestCombo[ 1 ] = handEvaluation[ 1 ];
														bestCombo[ 2 ] = handEvaluation[ 2 ];
														bestCombo[ 3 ] = handEvaluation[ 3 ];
														bestCombo[ 4 ] = count0;
														bestCombo[ 5 ] = count1;
														bestCombo[ 6 ] = count2 + 4;
														bestCombo[ 7 ] = count3 + 4;
														bestCombo[ 8 ] = count4 + 4;
													}
												}
		}
		else
		{
			// High mode keeps the highest of the 6 × 10 = 60 combinations for a five-card board.
			bestCombo[ 0 ] = 0;

			for( int count0 = 0; count0 < 3; count0++ )
				for( int count1 = count0 + 1; count1 < 4; count1++ )
					for( int count2 = 0; count2 < keptCards.length - 2; count2++ )
						for( int count3 = count2 + 1; count3 < keptCards.length - 1; count3++ )
							for( int count4 = count3 + 1; count4 < keptCards.length; count4++ )
							{
								int[] handEvaluation = evaluateHand( new int[]{ drawnCards[ count0 ], drawnCards[ count1 ], keptCards[ count2 ], keptCards[ count3 ], keptCards[ count4 ] }, null );

								if( handEvaluation[ 0 ] > bestCombo[ 0 ] )
								{
									bestCombo[ 0 ] = handEvaluation[ 0 ];
									bestCombo[ 1 ] = handEvaluation[ 1 ];
									bestCombo[ 2 ] = handEvaluation[ 2 ];
									bestCombo[ 3 ] = handEvaluation[ 3 ];
									bestCombo[ 4 ] = count0;
									bestCombo[ 5 ] = count1;
									bestCombo[ 6 ] = count2 + 4;
									bestCombo[ 7 ] = count3 + 4;
									bestCombo[ 8 ] = count4 + 4;
								}
							}
		}

		if( isLowHand && bestCombo[ 0 ] == Integer.MAX_VALUE )
			bestCombo[ 0 ] = 0;

		return bestCombo;
	}
}
