/*
 * A seated player or computer opponent at a card or dice table, drawn as a Sprite, holding its
 * chips, its stake and spent amounts for the hand, its cards or dice, and a state code that both
 * the decision methods and paint read. Computer turns run through decideBid, decideOneCard,
 * decidePoker or decideStud, which choose a state and then call fold, checkOrCall, raise,
 * playHand, postForcedBet or goAllIn. Those payment methods add to the shared Battle.pot only when
 * GameScreen.animateChips returns false. reset must run after Battle.gameMode is set, because it
 * sizes the card arrays from it, and it then calls layout to place the unit and its status bar.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BattleUnit extends Sprite {

	/**
	 * Set true by the no-argument constructor and false by the four-argument one; paint draws the
	 * turn timer bar only for computer units.
	 */
	public boolean		isComputer;
	/**
	 * Seat index. Side 0 is laid out at the bottom centre and named by the profile name in
	 * describe; other values pick a slot in layout.
	 */
	public int			side;
	/**
	 * Index into MainCanvas.extraTexts for the unit's name, used by describe and to size the
	 * status bar. loadAttributes stops reading when it is -1.
	 */
	public int			kind;
	/**
	 * Row of thresholdTable used by setStance, so it must stay 0 to 2; decidePoker also divides by
	 * 3 - level.
	 */
	public int			level;
	/**
	 * Dice held in liar's dice; decideBid subtracts it from Battle.totalDice to get the count of
	 * dice it cannot see.
	 */
	public int			diceCount;
	/**
	 * Chips not yet committed. Every payment method subtracts from it.
	 */
	public int			chips;
	// chips put in this hand; in liar's dice, the face bid
	public int			stake;
	// the raise; in liar's dice, the count bid
	public int			bid;
	/**
	 * Amount committed in the current betting round, so currentBet - spent is what is still owed.
	 * reset clears it and goAllIn zeroes it.
	 */
	public int			spent;
	/**
	 * Makes paint draw the dealer marker beside this unit.
	 */
	public boolean		isDealer;
	/**
	 * Frames the status box stays up after an action. paint counts it down, and a challenge or an
	 * active computer turn sets it to 14.
	 */
	public int			countdown;
	/**
	 * Bonus held by this unit. goAllIn passes it to Battle.pendingBonus, and paint gives a pending
	 * bonus to the round's winner.
	 */
	public int			trophy;
	// action shown in the status box, -1 for none
	public int			state;
	/**
	 * Compared with Battle.bestRank in gameMode 2 to pick the winner in paint and isAvailableFor.
	 */
	public int			lowScore;

	/**
	 * Nine game-dependent slots. decideBid reads 0 to 5 as per-face counts and 7 as a face; the
	 * poker paths use stats[1] as an index into the nine-entry tables, so it must be 0 to 8;
	 * hitCard writes 0 to 2 as hand totals.
	 */
	public int[]		stats;
	
	/**
	 * Optional second sprite created by a load record; on backdrop images[12] it is drawn in place
	 * of this unit, and setStance sets its sequence one step below this unit's.
	 */
	public Sprite		partner;

	// 1 keeps the unit marked through advanceTurn
	public int			marked;
	// strength band of a created opponent: 1 weak, 3 strong
	public int			tier;
	// 1 when the folded unit stays down, 0 when a boss partner takes over
	public int			loopMode;

	public static final byte[][]	categoryOddsTable = {
		{ 20, 45, 42, 33 },
		{ 38, 81, 64, 55 },
		{ 53, 87, 79, 70 },
		{ 65, 91, 87, 80 },
		{ 76, 95, 93, 88 },
		{ 85, 98, 97, 93 },
		{ 92, 100, 99, 97 },
		{ 97, 0, 100, 99 },
		{ 100, 0, 0, 100 },
	};
	/**
	 * Base fold chance in percent per hand category stats[1] after round 0; decidePoker adds the
	 * card term check to it.
	 */
	public static final byte[] foldChanceTable = {60, 40, 20, 15, 10, 5, 3, 0, 0};
	public static final byte[] aggressiveFoldChanceTable = {30, 20, 10, 7, 0, 0, 0, 0, 0};

	/**
	 * Raise chance in percent per stats[1]. decidePoker reads it again when a raise is chosen, to
	 * pick a large raise over a small one.
	 */
	public static final byte[] raiseChanceTable = {30, 33, 37, 40, 50, 55, 60, 70, 70};
	public static final byte[] aggressiveRaiseChanceTable = {35, 40, 45, 50, 60, 65, 70, 80, 90};

	/**
	 * One row per level with two percent thresholds for setStance: a roll below the first picks
	 * one stance sequence, else a roll below the second picks the other, else sequence 0.
	 */
	public static final byte[][] thresholdTable = {{ 70, 0 }, { 50, 10 }, { 30, 30 }};

	/**
	 * Card codes or die values; a card code % 13 gives the rank 0 to 12 used in every comparison.
	 * reset sets the length and hitCard grows it.
	 */
	public int[]			cards;
	/**
	 * Parallel to cards and always replaced with it, so both arrays keep the same length.
	 */
	public boolean[]		cardRevealed;

	/**
	 * Computer unit with no sprite type given; cards and cardRevealed stay null until reset runs,
	 * and side, kind and chips come from loadAttributes.
	 */
	public BattleUnit()
	{
		bid = 0;
		isDealer = false;
		state = -1;
		stats = new int[9];
		isComputer = true;
		diceCount = 5;
		trophy = 0;
	}

	/**
	 * Player-side unit using Sprite.types[type]. It calls reset at the end, so Battle.gameMode,
	 * Battle.betUnit and GameScreen.formation must already hold their values.
	 */
	public BattleUnit(int type, int kind, int side, int chips)
	{
		super(Sprite.types[type]);

		this.side = side;
		this.kind = kind;
		level = 0;
		this.chips = chips;
		bid = 0;
		isDealer = false;
		isComputer = false;
		state = -1;
		stats = new int[9];
		diceCount = 5;
		trophy = 0;
		reset();
	}
	
	/**
	 * Sizes the card arrays by game mode: 4 for modes 1 and 2, 5 for mode 4, 1 for mode 3 and 2
	 * for every other mode. It then sets the default raise to two betUnits, clears stake, spent
	 * and state, and places the unit again.
	 */
	public final void reset()
	{
		this.cards = new int[2];
		this.cardRevealed = new boolean[2];

		if (Battle.gameMode == 2 || Battle.gameMode == 1)
		{
			cards = new int[4];
			cardRevealed = new boolean[4];
		}
		else if (Battle.gameMode == 4)
		{
			cards = new int[5];
			cardRevealed = new boolean[5];
		}
		else if (Battle.gameMode == 3)
		{
			cards = new int[1];
			cardRevealed = new boolean[1];
			// In mode 3 each other unit's single card starts face up, while the player's own card
			// stays hidden.
			if (this != Battle.player)
			{
				this.cardRevealed[0] = true;
			}
		}
		else if (Battle.gameMode == 6)
		{
			cards = new int[2];
			cardRevealed = new boolean[2];
		}

		bid = 2 * Battle.betUnit;
		stake = 0;
		spent = 0;
		state = -1;

		// Placing the unit again on each reset lets a changed GameScreen.formation apply from the
		// next hand.
		layout(GameScreen.formation);
	}

	/**
	 * Status bar offset, added to offsetX and offsetY when paint draws the bar.
	 */
	public int	offsetX2, offsetY2;
	/**
	 * Point from which chips animate into the pot and where the count badge and dealer marker are
	 * drawn.
	 */
	public int	drawX, drawY;
	/**
	 * Passed to drawTiles as deco to choose the bar's notch tile: 1 top middle, 3 right middle, 4
	 * bottom near the right, 5 bottom middle, 6 bottom second tile, 7 left middle.
	 */
	public byte anchor = 5;
	public int	barWidth;

	/**
	 * Sets the figure position (offsetX, offsetY, forcedDirection), the status bar offset and
	 * notch, and the chip point for the given formation and side. It then copies the position into
	 * boxX and boxY. Side 0 always sits bottom centre; formations 1 and 4 handle sides 1 to 4,
	 * formation 2 a single opponent positioned from its partner, and every other formation sides 1
	 * to 7.
	 */
	public final void layout(int formation)
	{
		barWidth = 0;
		// Opponents start from their name width plus 10 pixels of padding, except in
		// GameScreen.mode 4.
		if (side != 0 && GameScreen.mode != 4)
		{
			barWidth = Font.stringWidth(2, MainCanvas.extraTexts[kind]) + 10;
			
			if (Battle.gameMode == 5)
			{
				barWidth -= 10;
			}
		}

		// size the bar to fit the widest status text
		for (int i = 77; i <= 87; i ++)
		{
			int w = Font.stringWidth(2, MainCanvas.extraTexts[i]);

			// text 80 is followed by an amount
			if (i == 80)
			{
				w += Font.stringWidth(2, "00000");
			}

			if (w > barWidth)
			{
				barWidth = w;
			}
		}

		// Rounds up to the next multiple of 20 above the width, so 73 becomes 80 and an exact 80
		// becomes 100. This keeps the width a whole number of the 10-pixel tiles that drawTiles
		// uses.
		barWidth = (barWidth / 20 + 1) * 20;

		anchor = 5;
		
		if (side == 0)
		{
			offsetX = MainCanvas.screenWidth / 2;
			offsetY = GameScreen.battleY + GameScreen.h / 2;
			offsetX2 = -barWidth / 2;
			offsetY2 = getBoxY();
			
			// Formation 2 moves the chip point to three quarters of the screen width and lifts the
			// bar 52 pixels.
			if (formation == 2)
			{
				drawX = offsetX + offsetX / 2;
				drawY = GameScreen.backdropY - GameScreen.h;
				offsetY2 = -52;
			}
			else
			{
				drawX = offsetX + getBoxWidth();
				drawY = offsetY + getBoxHeight();
			}
		}
		else
		{
			offsetY = GameScreen.battleY - GameScreen.h / 2;

			switch (formation)
			{
				case 1:
				case 4:
				{
					switch (side)
					{
						case 1:
						{
							forcedDirection = 1;
							offsetX = GameScreen.battleX - GameScreen.w / 2 + 10;
							offsetY = GameScreen.battleY - 20;
							// Because the bar is drawn at offsetX + offsetX2, this puts its left
							// edge at screen x 5 wherever the figure stands.
							offsetX2 = -offsetX + 5;
							drawX = offsetX + getBoxWidth();
							drawY = offsetY + getBoxHeight();
						}
						break;

						case 2:
						{
							forcedDirection = 1;
							offsetX = MainCanvas.screenWidth / 2 - getBoxWidth() + getBoxX();
							offsetX2 = -offsetX + 5;
							anchor = 4;
							drawX = offsetX;
							drawY = offsetY;
						}
						break;

						case 3:
						{
							forcedDirection = 3;
							offsetX = MainCanvas.screenWidth / 2 + getBoxWidth() - getBoxX();
							// Puts the bar's right edge 10 pixels from the screen's right side:
							// offsetX + offsetX2 + barWidth = screenWidth - 10.
							offsetX2 = GameScreen.screenWidth - offsetX - 10 - barWidth;
							anchor = 6;
							drawX = offsetX - 10;
							drawY = offsetY;
						}
						break;

						case 4:
						{
							forcedDirection = 3;
							offsetX = GameScreen.battleX + GameScreen.w / 2 - 10;
							offsetY = GameScreen.battleY - 20;
							offsetX2 = GameScreen.screenWidth - offsetX - 10 - barWidth;
							drawX = offsetX + getBoxX();
							drawY = offsetY + getBoxHeight();
						}
						break;
					}

					// These slots share a 10-pixel shift of the chip point and a bar raised by the
					// box top.
					drawX -= 10;
					drawY -= 10;
					offsetY2 = getBoxY();
				}
				break;

				case 2:
				{
					// The partner, when present, is the drawn figure, so this unit copies its
					// position and sizes the bar from its first frame.
					Sprite playerSprite = (partner != null) ? partner : this;

					playerSprite.forcedDirection = -1;
					playerSprite.offsetY = GameScreen.backdropY - GameScreen.h - playerSprite.getBoxHeight();
					playerSprite.offsetX = -playerSprite.getBoxX();

					if (partner != null)
					{
						offsetY = playerSprite.offsetY;
						offsetX = playerSprite.offsetX;
					}

					offsetX2 = playerSprite.getFrameBox((byte) 2, 0);
					offsetY2 = playerSprite.getFrameBox((byte) 1, 0);

					// fall back to this unit's own box when the frame has none
					if (offsetX2 == 32768) offsetX2 = getBoxWidth();
					if (offsetY2 == 32768) offsetY2 = getBoxY();

					anchor = 7;

					drawX = playerSprite.offsetX + playerSprite.getBoxX() + 20;
					drawY = playerSprite.offsetY + playerSprite.getBoxHeight();
				}
				break;

				default:
				{
					// Starts at 0 so that side 4 can add a half font height before getBoxY is
					// added after the switch.
					offsetY2 = 0;

					switch (side)
					{
						case 1:
						{
							forcedDirection = 1;
							offsetX = GameScreen.battleX - GameScreen.w / 2;
							offsetY = GameScreen.battleY;
							offsetX2 = -offsetX + 5;

							anchor = 6;

							drawX = offsetX + getBoxWidth();
							drawY = offsetY + getBoxHeight();
						}
						break;

						case 2:
						{
							forcedDirection = 1;
							offsetX = GameScreen.battleX - GameScreen.w / 2 + 15;
							offsetY = GameScreen.battleY - GameScreen.h / 3;
							offsetX2 = -offsetX + 5;
							drawX = offsetX + getBoxWidth();
							drawY = offsetY + getBoxHeight();
						}
						break;

						case 3:
						{
							forcedDirection = 1;

							if (formation == 5)
							{
								offsetX = MainCanvas.screenWidth / 3 - getBoxWidth();
							}
							else
							{
								offsetX = MainCanvas.screenWidth / 2 - getBoxWidth() + getBoxX();
							}

							offsetX2 = -offsetX + 5;
							
							anchor = 4;
							
							drawX = offsetX - 10;
							drawY = offsetY;
						}
						break;

						case 4:
						{
							offsetX = MainCanvas.screenWidth / 2;
							// Centres the bar on the screen: its left edge lands at screenWidth /
							// 2 - barWidth / 2.
							offsetX2 = GameScreen.screenWidth / 2 - offsetX - barWidth / 2;
							offsetY2 = -Font.getHeight(2) / 2;

							drawX = offsetX;
							drawY = offsetY;
						}
						break;

						case 5:
						{
							forcedDirection = 3;

							if (formation == 5)
							{
								offsetX = 2 * MainCanvas.screenWidth / 3 - getBoxX();
							}
							else
							{
								offsetX = MainCanvas.screenWidth / 2 + getBoxWidth() - getBoxX();
							}

							offsetX2 = GameScreen.screenWidth - offsetX - 5 - barWidth;

							anchor = 6;
							drawX = offsetX + 10;
							drawY = offsetY;
						}
						break;

						case 6:
						{
							forcedDirection = 3;
							offsetX = GameScreen.battleX + GameScreen.w / 2 - 15;
							offsetY = GameScreen.battleY - GameScreen.h / 3;
							offsetX2 = GameScreen.screenWidth - offsetX - 5 - barWidth;

							drawX = offsetX + getBoxX();

							drawY = offsetY + getBoxHeight();
						}
						break;

						case 7:
						{
							forcedDirection = 3;

							offsetX = GameScreen.battleX + GameScreen.w / 2;
							offsetY = GameScreen.battleY + 5;
							offsetX2 = GameScreen.screenWidth - offsetX - 5 - barWidth;
							anchor = 4;
							drawX = offsetX + getBoxX();
							drawY = offsetY + getBoxHeight();
						}
						break;
					}

					drawY -= 10;
					offsetY2 += getBoxY();
				}
				break;
			}
		}

		// The position is stored again as shorts in boxX and boxY.
		boxX = (short) offsetX;
		boxY = (short) offsetY;
	}

	/**
	 * Reads side and kind bytes, then a count and that many tagged records: tag 0 sets level, 1
	 * chips as a short, 2 creates and starts a partner sprite, 3 sets trophy. The remaining data
	 * goes to Sprite.loadAttributes, which is skipped when kind is -1.
	 */
	public final void loadAttributes(DataInputStream stream) throws IOException
	{
		side = stream.readByte();
		kind = stream.readByte();
		
		if (kind == -1) return;

		level = 0;
		// Defaults for chips and level before the optional records, used when no record overrides
		// them.
		chips = Battle.startStake;
		short count = stream.readShort();

		// The pre-decrement runs the body exactly count times; a count of zero or less reads no
		// records.
		while (--count >= 0)
		{
			switch (stream.readByte())
			{
				case 0:
				{
					level = stream.readByte();
				}
				break;
				
				case 1:
				{
					chips = stream.readShort();
				}
				break;

				case 2:
				{
					byte partnerType = stream.readByte();
					partner = new Sprite(partnerType);
					Sprite.acquire(partnerType);
					partner.start();
					partner.visible = true;
				}
				break;
				
				case 3:
				{
					trophy = stream.readByte();
				}
				break;
			}
		}
		
		super.loadAttributes(stream);
	}

	/**
	 * Picks a bid or a challenge. On a bid it writes bid as the count and stake as the face
	 * into the shared currentBet and betFace. On a challenge it sets state 8 with a 14-frame
	 * countdown.
	 */
	public final void decideBid()
	{
		// Snapshot of the standing bid (count, face) that this decision must beat or challenge.
		int bidCount = Battle.currentBet;
		int bidFace = Battle.betFace;
		
		int roll = Battle.randomRange(0 , 100);

		// stake starts as the standing face, so branches that only set bid raise the count on the
		// same face.
		stake = bidFace;

		boolean challenge = false;
		
		// On this scripted stage the unit challenges at once unless bonusFlags is 2 or 6, in which
		// case it bids one more of the same face. This path skips setStance and leaves repeatFace
		// as it was.
		if (MainCanvas.selectedIndex == GameScreen.stageTotal + 1)
		{
			if (GameScreen.bonusFlags != 2 && GameScreen.bonusFlags != 6)
			{
				Battle.turnActions = 1;
				state = 8;
				countdown = 14;
				return;
			}

			bid = Battle.currentBet + 1;
			Battle.currentBet = bid;
			Battle.betFace = stake;
			state = 7;
			return;
		}

		// With no bid yet and a single die, half the time the face becomes stats[7]; the count is
		// left at bid's current value.
		if (bidCount == 0 && diceCount == 1)
		{
			if (Battle.randomRange(0 , 100) < 50)
			{
				stake = stats[7];
			}
		}
		else if ( Battle.totalDice == bidCount)
		{
			challenge = true;
		}
		else if ( Battle.totalDice == bidCount-1)
		{
			if (stats[7] == bidFace)
			{
				if (stats[7] == diceCount)
				{
					bid = Battle.totalDice;
				}
			}
			else
			{
				challenge = true;
			}
		}
		else if (stats[bidFace-1] + Battle.totalDice - diceCount < bidCount+1)
		{
			challenge = true;
		}
		else if (stats[bidFace-1] > bidCount)
		{
			if ( roll < 30 )
			{
				bid = Battle.currentBet + 1;
			}
			else if ( roll < 60 )
			{
				bid = stats[bidFace-1];
			}
			else if ( roll < 80 )
			{
				bid = stats[bidFace-1] + Battle.totalDice / 10;
			}
			else
			{
				bid = stats[bidFace-1] + Battle.totalDice / 8;
			}
		}
		else if (stats[bidFace-1] == bidCount)
		{
			if (roll < 40)
			{
				bid = Battle.currentBet + 1;
			}
			else if (roll < 70)
			{
				bid = stats[bidFace-1] + (Battle.totalDice / 10 + 1);
			}
			else
			{
				bid = stats[bidFace-1] + (Battle.totalDice / 8 + 1);
			}
		}
		else if ( stats[0] > bidCount || stats[1] > bidCount || stats[2] > bidCount || 
					stats[3] > bidCount || stats[4] > bidCount || stats[5] > bidCount )
		{
			// Scans faces cyclically, wrapping with % 6, starting after the current face. On a
			// match stake is bumped back to a 1-based face. If nothing matches within 7 steps,
			// stake stays 0-based, and stats[stake-1] can read index -1 when stake is 0.
			for (int i = 0 ; i < 7 ; i++)
			{
				stake++;
				stake%=6;
				if ( stats[stake] > bidCount )
				{
					stake++;
					break;
				}
			}
			
			if (roll < 40)
			{
				bid = stats[stake-1];
			}
			else if (roll < 70)
			{
				bid = stats[stake-1] + Battle.totalDice / 10;
			}
			else if (roll < 90)
			{
				bid = stats[stake-1] + Battle.totalDice / 8;
			}
			else
			{
				bid = stats[stake-1] + Battle.totalDice / 6;
			}
		}
		else if ( stats[0] == bidCount || stats[1] == bidCount || stats[2] == bidCount || 
					stats[3] == bidCount || stats[4] == bidCount || stats[5] == bidCount )
		{
			for (int i = 0 ; i < 7 ; i++)
			{
				stake++;
				stake%=6;
				if ( stats[stake] == bidCount )
				{
					stake++;
					break;
				}
			}
			// After a bid that repeated the face, the challenge band shrinks from 20 to 14
			// percent.
			if ( roll < 20 - (Battle.repeatFace?6:0) )
			{
				challenge = true;
			}
			else if (roll < 50)
			{
				bid = stats[stake-1] + 1;
			}
			else if (roll < 60)
			{
				bid = bidCount + 1;
				stake = bidFace;
			}
			else if (roll < 80)
			{
				bid = stats[stake-1] + Battle.totalDice / 10 + 1;
			}
			else
			{
				bid = stats[stake-1] + Battle.totalDice / 8 + 1;
			}
		}
		else if ( stats[6] + Battle.totalDice / 5 <= bidCount )
		{
			if (roll < 80 - (Battle.repeatFace?26:0))
			{
				challenge = true;
			}
			else
			{
				bid = bidCount + 1;
			}
		}
		else if ( stats[6] + Battle.totalDice / 8 <= bidCount )
		{
			if (roll < 44 - (Battle.repeatFace?14:0))
			{
				challenge = true;
			}
			else if ( roll < 60 )
			{
				bid = bidCount + 1;
			}
			else if ( roll < 80 )
			{
				bid = bidCount + 1;
				stake = stats[7];
			}
			else if (roll < 90)
			{
				bid = bidCount + Battle.totalDice / 10 + 1;
			}
			else
			{
				bid = bidCount + Battle.totalDice / 8 + 1;
			}
		}
		else
		{
			if (roll < 18 - (Battle.repeatFace?6:0))
			{
				challenge = true;
			}
			else if ( roll < 44 )
			{
				bid = bidCount + 1;
			}
			else if ( roll < 70 )
			{
				bid = bidCount + 1;
				stake = stats[7];
			}
			else if ( roll < 90 )
			{
				bid = bidCount + Battle.totalDice / 10 + 1;
			}
			else
			{
				bid = bidCount + Battle.totalDice / 8 + 1;
			}
		}
		
		// The stance animation is chosen before the outcome is applied, using the challenge flag
		// as safetyMode.
		setStance(challenge);

		if (challenge)
		{
			Battle.turnActions = 1;
			state = 8;
			countdown = 14;
			return;
		}

		// Records whether the new bid kept the face, which lowers the next unit's challenge odds
		// in the branches above.
		if (Battle.betFace == stake)
		{
			Battle.repeatFace = true;
		}
		else
		{
			Battle.repeatFace = false;
		}

		Battle.currentBet = bid;
		Battle.betFace = stake;

		state = 7;
	}

	/**
	 * Computer turn in the one-card game. The fold chance chance1 adds twice the player's rank,
	 * the ranks of other non-player units, 5 per unit with a positive bid, minus 5 per folded unit
	 * and 5 times Battle.betFace. chance2 = 100 - chance1, less the same betFace term, is the
	 * raise chance. Example: player rank 9, other ranks 3 and 6, all three bidding, betFace 0:
	 * chance1 = 18 + 9 + 15 = 42 and chance2 = 58.
	 */
	public final void decideOneCard()
	{
		bid = 2 * Battle.betUnit;

		// Folded (0) and all-in (3) units take no further action.
		if (state == 0 || state == 3)
		{
			return;
		}

		setStance(false);

		int showCard = Battle.player.cards[0] % 13;

		int sum = 0;
		int count = 0;
		int highScore = 0;
		int foldedCount = 0;
		
		for (int i = 0; i < Battle.pieces.length; i++)
		{
			if (Battle.pieces[i] == null || Battle.pieces[i] == this)
			{
				continue;
			}

			if (Battle.pieces[i].state == 0)
			{
				foldedCount++;
			}
			else
			{
				if (Battle.pieces[i].bid > 0)
				{
					count++;
				}

				if (Battle.pieces[i] != Battle.player)
				{
					sum += Battle.pieces[i].cards[0] % 13;
				}
				
				// A visible rank above 10 doubles the fold chance and halves the raise chance
				// below.
				if (Battle.pieces[i].cards[0] % 13 > 10)
				{
					highScore = 1;
				}
			}
		}

		int factor1 = 2;
		int factor2 = 5;

		int chance1 = factor1 * showCard + sum + factor2 * count - 5 * foldedCount;
		int chance2 = 100 - chance1;

		int tmp = -factor2 * Battle.betFace;

		chance1 += tmp;
		chance2 += tmp;

		if (highScore != 0)
		{
			chance1 *= 2;
			chance2 /= 2;

			// Against a large committed stake from a player who has gone all in (state 3), folding
			// becomes certain once a high card is showing.
			if (Battle.player.stake > 4 * Battle.betUnit && Battle.player.state == 3)
			{
				chance1 = 100;
			}
		}

		// Calling is the default when neither roll succeeds.
		state = 1;

		if (Battle.randomRange(0 , 100) < chance1)
		{
			// A fold roll with nothing owed turns into a check (state 6) instead.
			if (Battle.currentBet - spent <= 0)
			{
				state = 6;
			}
			else
			{
				state = 0;
			}
		}
		else if (chips > Battle.currentBet - spent && Battle.randomRange(0 , 100) < chance2)
		{
			state = 2;
		}

		// A call with no current bet, or by the last seat in round 1, is shown as state 4 instead
		// of 1.
		if (state == 1 && (Battle.currentBet == 0 || (Battle.roundNumber == 1 && this == Battle.pieces[Battle.afterNextIndex])))
		{
			state = 4;
		}

		switch (state)
		{
			case 0:
			{
				fold();
			}
			break;

			case 4:
			case 6:
			case 1:
			{
				checkOrCall();
			}
			break;

			case 2:
			{
				if (Battle.randomRange(0 , 100) < chance2)
				{
					// The raise is either a multiple of two betUnits or a percentage of
					// Battle.startStake.
					bid = Battle.randomRange(1 , 4) * (2 * Battle.betUnit);
				}
				else
				{
					bid = Battle.randomRange(5 , 11) * Battle.startStake / 100;
				}

				// Caps the raise so the call plus raise never exceeds chips. If chips do not cover
				// the call, raise() goes all in through goAllIn().
				if (chips < Battle.currentBet - spent + bid)
				{
					bid = chips - (Battle.currentBet - spent);
				}

				raise();
			}
			break;
		}
	}

	/**
	 * Computer turn in the poker modes. The fold chance is a base from round, pair and category
	 * tables plus check, which sums 8 - rank over the unit's cards, so high cards lower it: ranks
	 * 12 and 3 give -4 + 5 = 1. The raise chance subtracts check instead. The chosen state is then
	 * carried out by fold, checkOrCall or raise.
	 */
	public final void decidePoker()
	{
		bid = 2 * Battle.betUnit;

		// On this stage the choice is scripted. In round 2 it raises by 2, otherwise it calls.
		if (MainCanvas.selectedIndex == GameScreen.stageTotal)
		{
			if (Battle.roundNumber == 2)
			{
				bid = 2;
				state = 2;
				raise();
			}
			else
			{
				checkOrCall();
			}
			return;
		}

		if (state == 0 || state == 3)
		{
			return;
		}

		setStance(false);

		int check = 0;

		// A hand marked -1 in its first card always folds.
		if (cards[0] == -1)
		{
			fold();
			return;
		}

		// A unit that checked earlier (state 6) folds if a bet now stands and otherwise checks
		// again.
		if (state == 6)
		{
			if (Battle.currentBet != 0)
			{
				fold();
			}
			else
			{
				checkOrCall();
			}
			return;
		}

		for (int i = 0 ; i < cards.length ; i++)
		{
			check += 8 - cards[i] % 13;
		}

		byte baseChance = (byte) (Battle.aggressive ? 20 : 30);

		if (Battle.roundNumber == 0)
		{
			// In round 0 a pair in the first two cards lowers the base fold chance.
			if (cards[0] % 13 == cards[1] % 13)
			{
				baseChance = (byte) (Battle.aggressive ? 0 : 20);
			}
		}
		else
		{
			if (Battle.aggressive)
			{
				baseChance = aggressiveFoldChanceTable[stats[1]];
			}
			else
			{
				baseChance = foldChanceTable[stats[1]];
			}
		}

		int chance = baseChance + check;

		// Before the first community round, more than two raises or a player bid above two
		// betUnits each double the fold chance; a player of higher category with a bid above eight
		// betUnits adds chance / (3 - level).
		if (Battle.roundNumber == 0 && Battle.raiseCount > 2) chance *= 2;
		if (Battle.roundNumber == 0 && Battle.player != null && Battle.player.bid > 2 * Battle.betUnit) chance *= 2;
		if (Battle.roundNumber == 0 && Battle.player.stats[1] > stats[1] && Battle.player.bid > 8 * Battle.betUnit) chance += chance / (3 - level);

		if (stats[1] == 8 || stats[1] == 7) chance = 0;
		if (Battle.currentBet > 2 * Battle.betUnit && Battle.currentBet - spent > 0 && Battle.roundNumber != 0) chance += chance / 2;

		boolean open = false;

		// open is true when any of stats[4] to stats[8] is below the card count. When none is, the
		// fold chance doubles and the raise chance drops by a quarter.
		for (int i = 0 ; i < 5 ; i++)
		{
			if (stats[4 + i] < cards.length)
			{
				open = true;
				break;
			}
		}

		if (!open) chance *= 2;

		// The more this unit has already committed through stake, the less likely it folds: above
		// 24 units never, above 16 a quarter, above 8 half.
		if (stake > 24 * Battle.betUnit) chance = 0;
		else if (stake > 16 * Battle.betUnit) chance /= 4;
		else if (stake > 8 * Battle.betUnit) chance -= chance/2;

		state = 1;

		if (Battle.randomRange(0 , 100) < chance)
		{
			if (Battle.currentBet - spent <= 0)
			{
				state = 6;
			}
			else
			{
				state = 0;
			}
		}
		else
		{
			if (chips > Battle.currentBet - spent)
			{
				byte raiseChance = (byte) (Battle.aggressive ? 15 : 10);

				if (Battle.roundNumber == 0)
				{
					if (cards[0] % 13 == cards[1] % 13)
					{
						raiseChance = (byte) (Battle.aggressive ? 25 : 20);
					}
				}
				else
				{
					if (Battle.aggressive)
					{
						raiseChance = aggressiveRaiseChanceTable[stats[1]];
					}
					else
					{
						raiseChance = raiseChanceTable[stats[1]];
					}
				}

				// High cards make check negative, so they raise the raise chance here.
				chance = raiseChance - check;

				// Owing more than eight betUnits cuts the raise chance by a quarter.
				if (Battle.currentBet - spent > 8 * Battle.betUnit)
				{
					chance -= chance / 4;
				}

				if (!open)
				{
					chance -= chance / 4;
				}

				if (Battle.randomRange(0 , 100) < chance)
				{
					state = 2;
				}
			}
		}

		if (state == 1 && (Battle.currentBet == 0 || (Battle.roundNumber == 1 && this == Battle.pieces[Battle.afterNextIndex])))
		{
			state = 4;
		}
		
		switch (state)
		{
			case 0:
			{
				fold();
			}
			break;

			case 4:
			case 6:
			case 1:
			{
				checkOrCall();
			}
			break;

			case 2:
			{
				// The same category table picks a large percentage-of-stake raise over a small
				// multiple of two betUnits.
				if (Battle.randomRange(0 , 100) < ((Battle.aggressive) ? aggressiveRaiseChanceTable[stats[1]] : raiseChanceTable[stats[1]]))
				{
					bid = Battle.randomRange(5, 21) * Battle.startStake / 100;
				}
				else
				{
					bid = Battle.randomRange(1, 4) * (2 * Battle.betUnit);
				}

				if (chips < Battle.currentBet - spent + bid)
				{
					bid = chips - (Battle.currentBet - spent);
				}

				raise();
			}
			break;
		}
	}

	/**
	 * Dealer step: while the best total stats[2] is below 17, draw one card and show every card;
	 * at 17 or more the round ends with result 3. Each call draws at most one card.
	 */
	public final void reveal()
	{
		if (stats[2] < 17)
		{
			hitCard();
			for (int i = 0 ; i < cardRevealed.length ; i++)
			{
				cardRevealed[i] = true;
			}
		}
		else
		{
			Battle.endRound(3);
		}
	}

	public final void decideStud()
	{
		bid = Battle.betUnit;

		// In round 0 every unit posts one betUnit through postForcedBet, without deciding anything.
		if (Battle.roundNumber == 0)
		{
			state = 10;
			postForcedBet(Battle.betUnit);
			Battle.turnActions++;
			return;
		}

		if (state == 0 || state == 3)
		{
			return;
		}

		setStance(false);
		
		// Hands of category 5 or more always play.
		if (stats[1] >= 5)
		{
			playHand();
			return;
		}

		// Worked example: stats[1] 2, a dealer card of rank 5, own ranks 4 and 9. chance = 70 - 15
		// - (4 + -1) = 52. Hands of category 5 or more always pay 3 betUnits through playHand.
		int chance = 40 + (stats[1] + 1) * 10;
		// Reads the dealer's card at this unit's last card index; each rank step on it lowers the
		// play chance by 3.
		int turnCard = Battle.pieces[Battle.dealerIndex].cards[cards.length-1] % 13;

		chance -= turnCard * 3;

		for (int i = 0 ; i < cards.length ; i++)
		{
			chance -= 8 - cards[i] % 13;
		}

		if (Battle.randomRange(0 , 100) < chance)
		{
			playHand();
		}
		else
		{
			fold();
		}
	}

	/**
	 * Pays what is still owed, currentBet - spent; with nothing owed it is a check. State becomes
	 * 4 for a check or 1 for a call, while a unit already at state 6 keeps it.
	 */
	public final void checkOrCall()
	{
		int toCall = Battle.currentBet - spent;

		// A unit that cannot cover more than the amount owed goes all in through goAllIn(). Exactly
		// equal also counts as all in.
		if (chips > toCall)
		{
			if (toCall != 0)
			{
				// The pot is added to here only when animateChips returns false.
				if (!GameScreen.animateChips(1, drawX, drawY, GameScreen.battleX, GameScreen.battleY - GameScreen.h / 4, toCall, 10, 1))
				{
					Battle.pot += toCall;
				}

				spent += toCall;
				stake += toCall;
				chips -= toCall;
			}

			if (state != 6)
			{
				state = (toCall == 0) ? 4 : 1;
			}
			
			// Counts one more action in the betting round.
			Battle.turnActions++;
		}
		else
		{
			goAllIn();
		}
	}

	/**
	 * Pays a fixed three betUnits into the pot, marks state 9 and counts one action.
	 */
	public final void playHand()
	{
		if (!GameScreen.animateChips(1, drawX, drawY, GameScreen.battleX, GameScreen.battleY - GameScreen.h / 4, 3 * Battle.betUnit, 10, 1))
		{
			Battle.pot += 3 * Battle.betUnit;
		}
		stake += 3 * Battle.betUnit;
		chips -= 3 * Battle.betUnit;

		Battle.turnActions++;
		state = 9;
	}

	/**
	 * Pays what is owed plus bid. Example: currentBet 10, spent 4, bid 6 gives amount 12 and
	 * currentBet 16.
	 */
	public final void raise()
	{
		int amount = Battle.currentBet + bid - spent;

		// currentBet rises before the chip check, so it stays raised when the unit goes all in
		// instead.
		Battle.currentBet += bid;
		// Restarts the action count so the other units must respond; a paid raise then counts
		// itself as the first action.
		Battle.turnActions = 0;

		if (chips > amount)
		{
			if (!GameScreen.animateChips(1, drawX, drawY, GameScreen.battleX, GameScreen.battleY - GameScreen.h / 4, amount, 10, 1))
			{
				Battle.pot += amount;
			}
			spent += amount;
			stake += amount;
			chips -= amount;

			Battle.turnActions = 1;
			state = 2;
		}
		else
		{
			goAllIn();
		}
	}

	/**
	 * Posts a forced bet into the pot and marks state 9.
	 */
	public final void postForcedBet(int amount)
	{
		if (!GameScreen.animateChips(1, drawX, drawY, GameScreen.battleX, GameScreen.battleY - GameScreen.h / 4, amount, 10, 1))
		{
			Battle.pot += amount;
		}
		// The blind overwrites stake and spent instead of adding to them, because it is the first
		// commitment of the round.
		stake = amount;
		spent = amount;
		chips -= amount;

		state = 9;
	}

	/**
	 * Stops the figure's animation on frame 0 and marks the unit folded. Sprite types 0 to 22 get
	 * loopMode 1, and an opponent with a partner on backdrop images[12] outside formation 2 gets
	 * loopMode 0 and draws GameScreen's focus to its side.
	 */
	public final void fold()
	{
		stopSequence();
		frame = 0;

		if (typeIndex >= 0 && typeIndex <= 22)
		{
			loopMode = 1;
		}

		if (this != Battle.player && GameScreen.formation != 2 && GameScreen.backdrop == GMIDlet.images[12] && partner != null)
		{
			GameScreen.focusSide = side;
			loopMode = 0;
		}

		state = 0;
		// Every fold lowers aliveCount by one; a second fold of the same unit would lower it
		// again.
		Battle.aliveCount--;
		SoundPlayer.play(6);
	}

	/**
	 * Pushes every remaining chip into the stake and pot, zeroes chips and spent, marks state 3
	 * and counts the unit in Battle.deadCount.
	 */
	public final void goAllIn()
	{
		if (!GameScreen.animateChips(1, drawX, drawY, GameScreen.battleX, GameScreen.battleY - GameScreen.h / 4, chips, 10, 1))
		{
			Battle.pot += chips;
		}
		stake += chips;
		chips = 0;
		spent = 0;

		state = 3;
		Battle.deadCount++;

		// The pending trophy passes on only in mode 0, on a stage at or beyond the current one
		// other than 7. Stage 4 also needs exactly two seated units.
		if (trophy > 0 && GameScreen.mode == 0 && MainCanvas.selectedIndex >= GameScreen.currentStage && MainCanvas.selectedIndex != 7)
		{
			boolean allow = false;

			if (MainCanvas.selectedIndex == 4)
			{
				int count = 0;

				for (int i = 0; i < Battle.pieces.length; i++)
				{
					if (Battle.pieces[i] == null) continue;
					count++;
				}

				if (count == 2) allow = true;
			}
			else
			{
				allow = true;
			}

			if (allow) {
			Battle.pendingBonus = trophy;
			trophy = 0;

			// When there is a partner, the bonus message shows a copy of the partner sprite as a
			// portrait at the screen's centre height.
			GameScreen.scrollOffset = (MainCanvas.screenWidth - 16) / 2 - 30;
			GameScreen.portraitSprite = null;

			if (partner != null)
			{
				GameScreen.portraitSprite = new Sprite(partner.typeIndex);
				GameScreen.portraitSprite.frame = 0;
				GameScreen.portraitSprite.offsetY = GameScreen.centerY;
				GameScreen.portraitSprite.offsetX = (-GameScreen.portraitSprite.getBoxX()) + 5;
			}

			Battle.showMessage(MainCanvas.extraTexts[126], -1, -1);
			}
		}
	}

	/**
	 * Blackjack bet. Any unit pays here, and the player's payment also makes the dealer pay the
	 * same amount.
	 */
	public final void placeBet(int amount)
	{
		// Caps the payment at the chips left, so chips never goes negative here.
		if (amount > chips) amount = chips;

		if (!GameScreen.animateChips(1, drawX, drawY, GameScreen.battleX, GameScreen.battleY - GameScreen.h / 4, amount, 10, 1))
		{
			Battle.pot += amount;
		}
		stake += amount;
		spent += amount;
		chips -= amount;

		if (this == Battle.player)
		{
			// The player's payment is matched by the dealer's placeBet; the dealer is not the
			// player, so the call does not recurse further.
			Battle.pieces[Battle.dealerIndex].placeBet(amount);
			state = 12;

			// Twenty-one on the first action pays the dealer's amount again, marks stats[0] 21 and
			// stats[1] 0, and ends the round with result 0.
			if (Battle.turnActions == 0 && stats[2] == 21)
			{
				Battle.pieces[Battle.dealerIndex].placeBet(amount);

				stats[0] = 21;
				stats[1] = 0;

				Battle.endRound(0);
			}

			Battle.turnActions++;
		}
	}

	/**
	 * Adds one card, up to seven, by copying both arrays one slot longer, then works out the
	 * blackjack total. stats[2] is the larger of the two handValue results that is not above 21,
	 * or 0 for a bust: results 23 and 13 give 13, and 18 and 8 give 18. A bust ends the round with
	 * result 1 for the player and 2 for anyone else.
	 */
	public final void hitCard()
	{
		if (cards.length < 7)
		{
			int[] newCards = new int[cards.length + 1];
			boolean[] newRevealed = new boolean[cards.length + 1];

			for (int i = 0 ; i < cards.length ; i++)
			{
				newCards[i] = cards[i];
				newRevealed[i] = cardRevealed[i];
			}

			newCards[cards.length] = Battle.drawCard(-1, -1);
			// The deck position advances here, after drawCard has returned the card.
			Battle.deckPosition++;

			cards = newCards;
			cardRevealed = newRevealed;

			stats[0] = Battle.handValue(cards, false);
			stats[1] = Battle.handValue(cards, true);

			int value = 0;

			if (stats[0] <= 21 && stats[0] >= stats[1]) value = stats[0];
			if (stats[1] <= 21 && stats[1] > value) value = stats[1];

			stats[2] = value;
			
			if (value == 0)
			{
				Battle.endRound( (this == Battle.player) ? 1 : 2);
			}
			else
			{
				// With the seventh card the player's turn ends, unless Battle.betFace is 1, which
				// ends the round.
				if (cards.length == 7)
				{
					if (this == Battle.player)
					{
						if (Battle.betFace != 1)
						{
							finishTurn();
						}
						else
						{
							Battle.endRound((Battle.betFace == 1) ? 3 : 4);
						}
					}
				}
				else
				{
					if (value == 21)
					{
						if (this == Battle.player)
						{
							stats[0] = 21;
							stats[1] = 0;

							finishTurn();
						}
					}
					else if (Battle.currentBet > 0 && cards.length == 2)
					{
						finishTurn();
					}
				}
			}
		}
	}

	/**
	 * Only the player's turn can end here. It shows the stage 3 hint once per bonusFlags bit 0x20
	 * in mode 0, then moves to round 2 with the dealer active after Battle.turnDelay ticks.
	 */
	public final void finishTurn()
	{
		if (this == Battle.player)
		{
			if (MainCanvas.selectedIndex == 3 && (GameScreen.bonusFlags & 0x20) == 0 && GameScreen.mode == 0)
			{
				GameScreen.bonusFlags |= 0x20;
				GameScreen.showMessage(145, false, 4);
			}

			Battle.roundNumber = 2;
			Battle.activeIndex = Battle.dealerIndex;
			Battle.delayTicks = Battle.turnDelay;
			GameScreen.state2 = 1;
		}
	}

	/**
	 * Pays GameScreen.blackjackBet again, takes one card and ends the turn; finishTurn still runs
	 * when hitCard has already ended the round or the turn.
	 */
	public final void doubleDown()
	{
		placeBet(GameScreen.blackjackBet);
		hitCard();
		finishTurn();
	}

	public final boolean isImmune()
	{
		return false;
	}

	/**
	 * True in round 1 for a two-card hand totalling 9 to 11.
	 */
	public final boolean isPowerHand()
	{
		if (Battle.roundNumber == 1 && cards.length == 2 && stats[2] >= 9 && stats[2] <= 11) return true;

		return false;
	}

	/**
	 * Doubling is allowed while at most one action has been taken.
	 */
	public final boolean canDoubleDown()
	{
		if (Battle.turnActions <= 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws the parts chosen by mask: bit 1 the figure and dealer marker, bit 2 the chip badge and
	 * cards or dice, bit 4 the status box and result text. In GameScreen.state2 2, 14 and 20 only
	 * the figure is drawn. Always returns true.
	 */
	public final boolean paint(int step, int baseY, int mask)
	{
		if ((mask & 1) == 1)
		{
			if (this != Battle.player && GameScreen.backdrop == GMIDlet.images[12] && partner != null)
			{
				partner.update();
				partner.drawFrame(step, baseY);
			}
			else if (GameScreen.backdrop != GMIDlet.images[12] || side != 0)
			{
				update();
				super.drawFrame(step, baseY);
			}
		}

		if (GameScreen.state2 == 2 || GameScreen.state2 == 14 || GameScreen.state2 == 20)
		{
			return true;
		}

		int fontHeight = Font.getHeight(2);

		if ((mask & 2) == 2)
		{
			// The badge shows chips after settlement and the stake during the hand; it is tinted
			// only when settled with chips left.
			int value = GameScreen.handSettled ? chips : stake;
			GameScreen.drawCountBadge(value, drawX, drawY, (GameScreen.handSettled && (value > 0)) ? Battle.badgeColor : -1, (Battle.gameMode != 4 && (value > 0)) ? 2 : -1, (GameScreen.backdrop == GMIDlet.images[12]));
		}

		if ((mask & 1) == 1 && isDealer)
		{
			if (GameScreen.backdrop == GMIDlet.images[12])
			{
				GMIDlet.drawImage(29, (side == 0) ? (GameScreen.screenWidth - GMIDlet.getImageWidth(29)) : (-GMIDlet.getImageWidth(29) / 2), GameScreen.battleY - GMIDlet.getImageHeight(29) / 2, 20);
			}
			else
			{
				int w = GMIDlet.images[20].getWidth() / 3;

				GMIDlet.drawFrame(GMIDlet.images[20], drawX + ((side < 3 && (this.direction == 1)) ? (w / 2) : (-w)), drawY, 3, 1, 0, 0);
			}
		}

		if ((mask & 2) == 2 && (side != 0 && GameScreen.mode != 5 || GameScreen.mode == 4 || Battle.player != this))
		{
			int cardX = 0, cardY = 0;

			// Card offsets depend on the mode: dice in mode 4, the dealer-led game in mode 5, one
			// card in mode 3, and centred hands otherwise.
			if (Battle.gameMode == 4)
			{
				cardX = (side == 0) ? getBoxX() : -19;
				cardY = (side == 0) ? getBoxHeight() : -6;
			}
			else if (Battle.gameMode == 5)
			{
				cardX = (side == 0) ? getBoxX() : -(cards.length * 22 / 4);
				if (GameScreen.state2 != 6 && GameScreen.state2 != 16)
				{
					cardX /= 2;
				}
				cardY = (side == 0) ? getBoxHeight() : drawY - offsetY - 32 - 2;
			}
			else if (Battle.gameMode == 3)
			{
				cardX = drawX - offsetX - ((forcedDirection == 1) ? 23 : -11);
				cardY = drawY - offsetY - 32 - 2;
			}
			else
			{
				cardX = (side == 0) ? getBoxX() : -(cards.length * 22 / 2);
				if (cards.length > 2) cardX /= 2;
				cardY = (side == 0) ? getBoxHeight() : drawY - offsetY - 32 - 3;
			}

			if (GameScreen.backdrop == GMIDlet.images[12] && side != 0)
			{
				cardX += (partner != null) ? partner.getBoxWidth() : getBoxWidth();
				cardY += (partner != null) ? partner.getBoxHeight() : getBoxHeight();
			}

			if (cards != null)
			{
				for (int i = 0 ; i < cards.length ; i++)
				{
					if (state != 0)
					{
						if (Battle.gameMode == 4)
						{
							if (GameScreen.state2 != 15)
							{
								int style = 4;

								if (GameScreen.state2 == 12)
								{
									style = cardRevealed[i] ? 3 : 2;
								}

								GameScreen.drawDie(cards[i], offsetX + cardX, offsetY + cardY, style, i);

								// Dice are 13 pixels apart. After the third, the cursor moves back
								// 32 and up 13, so the fourth die starts 7 pixels right of the
								// first (39 - 32).
								cardX += 13;
								// In gameMode 4 the fourth die starts a second row 13
								// pixels up.
								if (i == 2)
								{
									cardX -= 32;
									cardY -= 13;
								}
							}
						}
						else if (Battle.gameMode != 5 || this != Battle.pieces[Battle.dealerIndex])
						{
							if (Battle.gameMode == 6 && this == Battle.pieces[Battle.dealerIndex])
							{
								int dx = (cards.length > 5) ? 30 : 46;
								// The dealer's cards in gameMode 6 are centred across the screen,
								// 46 pixels apart, or 30 pixels once there are more than five
								// cards.
								GameScreen.drawCard(cards[i], (GameScreen.screenWidth - (cards.length * dx)) / 2 + i * dx, 0, cardRevealed[i] && Battle.roundNumber > 0 || Battle.roundNumber > 1 ? 0 : 5);
								
								if (Battle.roundNumber > 1 && stats[2] > 0) Font.drawString(0, "" + stats[2], GameScreen.screenWidth - 5, 75, 24);
							}
							else if ((GameScreen.showdown && Battle.gameMode != 5 || GameScreen.showdown && this == Battle.pieces[Battle.activeIndex] || cardRevealed[i])
									&& GameScreen.state2 != 17
									&& (Battle.gameMode != 3 || Battle.gameMode == 3 && (GameScreen.state2 == 0 || GameScreen.state2 == 1 || GameScreen.state2 == 6)))
							{
								GameScreen.drawCard(cards[i], offsetX + cardX, offsetY + cardY, 2);
								// Face-up cards overlap, 11 pixels apart.
								cardX += 11;
							}
						}
					}
				}
			}
		}

		if ((mask & 4) == 4)
		{
			if (countdown > 0)
			{
				// The countdown ticks every frame except in modes 4 and 5, where it ticks only in
				// GameScreen.state2 0 or 11.
				if (GameScreen.mode != 5 && GameScreen.mode != 4 || GameScreen.state2 == 0 || GameScreen.state2 == 11)
				{
					countdown--;
				}
			}

			if ((GameScreen.state2 != 6 && GameScreen.state2 != 16 && GameScreen.state2 != 12 && side != 0 && Battle.turnDelay != 1
					|| GameScreen.mode == 5 && GameScreen.state2 != 6 && GameScreen.state2 != 12 && GameScreen.state2 != 14) && Battle.messageLines == null)
			{
				if (state != -1 && countdown > 0
						|| this == Battle.pieces[Battle.activeIndex] && GameScreen.state2 != 17 && GameScreen.state2 != 20 && GameScreen.state2 != 15 && GameScreen.mode != 5
						|| GameScreen.mode == 5 && countdown > 0 || GameScreen.mode == 4)
				{
					// With no action to show during a computer's turn, the box is one text line
					// tall instead of two.
					boolean hintMode = state == -1 && countdown <= 0 && Battle.pieces[Battle.activeIndex] != Battle.player;

					drawTiles(GMIDlet.graphics, offsetX + offsetX2, offsetY - 2 * fontHeight + offsetY2,
						barWidth, hintMode ? fontHeight : 2 * fontHeight, anchor);
				}

				if (isComputer && this == Battle.pieces[Battle.activeIndex] && state != 8 && GameScreen.state2 != 16 && GameScreen.state2 != 15)
				{
					// Holding countdown at 14 while active keeps the last action visible for 14
					// frames after the turn passes.
					countdown = 14;

					Font.drawString(2, describe(this),
							offsetX + offsetX2 + barWidth / 2,
							offsetY - fontHeight + offsetY2, 33);
					Font.drawString(2, MainCanvas.extraTexts[97],
							offsetX + offsetX2 + barWidth / 2,
							offsetY + offsetY2, 33);

					GMIDlet.graphics.setColor(0x9D0A0E);
					// The timer bar shrinks with the time used. With delayTicks equal to turnDelay the
					// bar is full. turnDelay must not be 0.
					GMIDlet.graphics.fillRect(offsetX + offsetX2 + 2, offsetY - fontHeight + offsetY2, barWidth - ((Battle.turnDelay - Battle.delayTicks) * barWidth / Battle.turnDelay), 2);
				}
				else if (countdown > 0 || GameScreen.mode == 4)
				{
					String tip = "";

					switch (state)
					{
						case -1:
						{
							tip = "";
						}
						break;

						case 0:
						{
							tip = MainCanvas.extraTexts[77];
						}
						break;

						case 1:
						{
							tip = MainCanvas.extraTexts[79];
						}
						break;

						case 2:
						{
							// A raise shows its amount as "+bid".
							tip = MainCanvas.extraTexts[80] + " +" + bid;
						}
						break;

						case 3:
						{
							tip = MainCanvas.extraTexts[87];
						}
						break;

						case 4:
						case 6:
						{
							tip = MainCanvas.extraTexts[78];
						}
						break;

						case 7:
						{
							// A liar's dice bid shows as count x face, from bid and stake.
							tip = MainCanvas.extraTexts[88] + " " + bid + "x" + stake;
						}
						break;

						case 8:
						{
							tip = MainCanvas.extraTexts[89];
						}
						break;

						case 9:
						{
							tip = MainCanvas.extraTexts[81];
						}
						break;

						case 10:
						{
							tip = MainCanvas.extraTexts[82];
						}
						break;

						case 11:
						{
							tip = MainCanvas.extraTexts[164];
						}
						break;
					}

					if (state == 8)
					{
						// blinking text
						if ((Battle.frameCount % 10) < 5)
						{
							Font.drawString(0, tip,
								offsetX + offsetX2 + barWidth / 2,
								offsetY + offsetY2 - Font.getHeight(0) / 2 + 4, 33);
						}
					}
					else
					{
						Font.drawString(2, describe(this),
						offsetX + offsetX2 + barWidth / 2,
						offsetY - fontHeight + offsetY2, 33);
						Font.drawString(2, tip,
						offsetX + offsetX2 + barWidth / 2,
						offsetY + offsetY2, 33);
					}
				}
			}

			if (GameScreen.state2 == 6)
			{
				if (Battle.gameMode == 5 && this == Battle.pieces[Battle.activeIndex] && Battle.activeIndex != Battle.dealerIndex)
				{
					// In mode 5 the active unit and the dealer show opposite texts; at exactly
					// four betUnits of winnings both conditions hold and both show text 98.
					Font.drawString(1, MainCanvas.extraTexts[Battle.winnings[side] >= 4 * Battle.betUnit ? 98 : 134],
						offsetX + offsetX2,
						offsetY + offsetY2, 36);

					Font.drawString(1, MainCanvas.extraTexts[Battle.winnings[side] <= 4 * Battle.betUnit ? 98 : 134],
						Battle.pieces[Battle.dealerIndex].offsetX + Battle.pieces[Battle.dealerIndex].offsetX2,
						Battle.pieces[Battle.dealerIndex].offsetY + Battle.pieces[Battle.dealerIndex].offsetY2, 36);
				}
				else if (Battle.gameMode == 6)
				{
					int w;
					String tip = MainCanvas.extraTexts[98];

					if (Battle.winnings[side] == 0) tip = MainCanvas.extraTexts[134];

					// The unit whose side equals bestRank gets text 73 for side 0 or 74 for an
					// opponent.
					if (Battle.bestRank == side)
					{
						tip = MainCanvas.extraTexts[(side == 0) ? 73 : 74];
					}
					else if (Battle.winningScore == 1 && side == 0)
					{
						String book = MainCanvas.extraTexts[72];

						w = Font.stringWidth(1, book);

						Font.drawString(1, book, GameScreen.centerX - w / 2, offsetY + offsetY2 - Font.getHeight(0), 36);

						tip = MainCanvas.extraTexts[98];
					}

					w = Font.stringWidth(1, tip);
					Font.drawString(1, tip, GameScreen.centerX - w / 2, (side == 0) ? (offsetY + offsetY2) : 70, (side == 0) ? 36 : 20);
				}
				else
				{
					if (Battle.winnings[side] > 0)
					{
						if (Battle.gameMode != 5 && ((stats[0] == Battle.winningScore) || (Battle.gameMode == 2 && Battle.bestRank > 0 && lowScore == Battle.bestRank)))
						{
							// The winner takes over any pending trophy, so it is handed on only
							// once.
							if (Battle.pendingBonus > 0)
							{
								trophy = Battle.pendingBonus;
								Battle.pendingBonus = 0;
							}

							String tip = MainCanvas.extraTexts[98];
							int w = Font.stringWidth(1, tip);
							int push = 0;

							// keep the text inside the screen
							if (offsetX + offsetX2 + w > GameScreen.screenWidth) push = GameScreen.screenWidth - (offsetX + offsetX2 + w);
							Font.drawString(1, tip, offsetX + offsetX2 + push, offsetY + offsetY2, 36);
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Draws a frame of 10-pixel tiles from the 3-by-6 sheet images[32], one tile beyond w and h on
	 * every side, with tile index t taken from column t % 3 and row t / 3. Example: w 80 and h 20
	 * give columns -1 to 8 and rows -1 to 2, so 10 by 4 tiles. deco picks which edge tile carries
	 * the notch.
	 */
	public final void drawTiles(Graphics g, int x, int y, int w, int h, int deco)
	{
		for (int j = -1 ; j < h/10 + 1 ; j++)
		{
			for (int i = -1 ; i < w/10 + 1 ; i++)
			{
				int tile;
				
				if (i == -1) // left
				{
					if (j == -1) // top left
					{
						tile = 12;
					}
					else if (j >= h/10)  // bottom left
					{
						tile = 15;
					}
					else
					{
						tile = ((j & 1) == 1) ? 5 : 3;

						if (j == h/10/2 && deco == 7)
						{
							tile = 4;
						}
					}
				}
				else if (i >= w/10) // right
				{
					if (j == -1)  // top right
					{
						tile = 13;
					}
					else if (j >= h/10)  // bottom right
					{
						tile = 16;
					}
					else
					{
						tile = ((j & 1) == 0) ? 11 : 9;

						if (j == h/10/2 && deco == 3)
						{
							tile = 10;
						}
					}
				}
				else
				{
					if (j == -1) // top
					{
						// The top and bottom edges swap tiles only when a bit of chips masked by
						// ticks is clear, so the edge pattern depends on the unit's chips value.
						tile = ((i & 3) == 3 && (chips & ticks) == 0) ? 2 : 0;
						if (i == w/10/2 && deco == 1)
						{
							tile = 1;
						}
					}
					else if (j >= h/10) // bottom
					{
						tile = (((i + side) & 3) == 1 && (chips & ticks) == 0) ? 8 : 6;
						if ((i == w/10/2 && deco == 5) || (i == w/10-1 && deco == 4) || (i == 1 && deco == 6))
						{
							tile = 7;
						}
					}
					else // center
					{
						tile = 17;
					}
				}

				// Each tile is drawn 3 pixels right and down from its grid cell.
				GMIDlet.drawFrame(GMIDlet.images[32], x + i * 10 + 3, y + j * 10 + 3, 3, 6, tile % 3, tile / 3);
			}
		}
	}

	/**
	 * Picks the stance sequence 0, 2 or 3 from one roll. Mode 4 uses the challenge flag, mode 3
	 * the other units' cards, and every other mode stats[1], where category 2 always gets sequence
	 * 0. Sprite types 23 to 37 use one sequence lower, and a partner uses one lower again, never
	 * below 0.
	 */
	public final void setStance(boolean safetyMode)
	{
		int chance = Battle.randomRange(0 , 100);
		int seq = 0;

		if (Battle.gameMode == 4)
		{
			if (safetyMode)
			{
				if (chance < thresholdTable[level][0])
				{
					seq = 3;
				}
				else if (chance < thresholdTable[level][1])
				{
					seq = 2;
				}
			}
			else
			{
				if (chance < thresholdTable[level][0])
				{
					seq = 2;
				}
				else if (chance < thresholdTable[level][1])
				{
					seq = 3;
				}
			}
		}
		else if (Battle.gameMode == 3)
		{
			int value = 0;
			int count = 0;
			
			for (int i = 0 ; i < Battle.pieces.length ; i++)
			{
				if (Battle.pieces[i] == null || Battle.pieces[i] == this) continue;
				
				value += Battle.pieces[i].cards[0] % 13;
				count++;
			}

			int factor = 0;
			// Seven times the average visible rank. An average of 6 gives 42: rolls below 42 pick
			// sequence 3, 42 to 57 sequence 2, and the rest 0.
			if (count != 0) factor = 7 * value / count;
			
			if ( chance < factor )
			{
				seq = 3;
			}
			else if ( chance < 100 - factor )
			{
				seq = 2;
			}
		}
		else
		{
			if (stats[1] < 2)
			{
				if (chance < thresholdTable[level][0])
				{
					seq = 3;
				}
				else if (chance < thresholdTable[level][1])
				{
					seq = 2;
				}
			}
			else if (stats[1] >= 3)
			{
				if (chance < thresholdTable[level][0])
				{
					seq = 2;
				}
				else if (chance < thresholdTable[level][1])
				{
					seq = 3;
				}
			}
		}

		if (typeIndex > 22 && typeIndex <= 37)
		{
			if (--seq < 0) seq = 0;
		}

		// The sequence is set only when it changes, so the running animation is not restarted.
		if (seq != sequenceId)
		{
			setSequence(seq);
		}
		
		if (partner != null)
		{
			if (--seq < 0) seq = 0;

			if (partner.sequenceId != seq)
			{
				partner.setSequence(seq);
			}
		}
	}

	/**
	 * True when value appears in any of stats[4] to stats[8].
	 */
	public final boolean isAvailableFor(int value)
	{
		// In gameMode 2 the winning lowScore checks the group built from its cards plus the table
		// cards, not its own stats.
		if (Battle.gameMode == 2 && Battle.bestRank > 0 && lowScore == Battle.bestRank)
		{
			int[] groupStats = Battle.bestCombo(cards, Battle.hand, true);

			for (int i = 0; i < 5; i ++)
			{
				if (groupStats[4 + i] == value) return true;
			}
			return false;
		}
		else
		{
			for (int i = 0; i < 5; i ++)
			{
				if (stats[4 + i] == value) return true;
			}
			return false;
		}
	}

	/**
	 * Returns the unit's name followed by a space, or an empty string for null. The player outside
	 * mode 5, and any side 0 unit, is named by the current profile; others by extraTexts[kind].
	 */
	public static final String describe(BattleUnit object)
	{
		String name = "";

		if (object != null)
		{
			if (object == Battle.player && GameScreen.mode != 5 || object.side == 0)
			{
				name = MainCanvas.instance.getProfileName(MainCanvas.instance.currentProfile);
			}
			else
			{
				name = MainCanvas.extraTexts[object.kind];
			}

			name += " ";
		}

		return name;
	}
}
