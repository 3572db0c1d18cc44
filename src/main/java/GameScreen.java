/*
 * Starts the game, builds the menus MainCanvas leaves unbuilt, turns menu choices into a game mode
 * and a stage, and then plays the battle table. Story progress is a set of static fields that
 * loadGame and unloadGame move to and from profileData[currentProfile] in one fixed byte order.
 * Picking a stage or game sets mode and selectedIndex, and startBattle creates the Battle.
 * paintGame then shows a loading bar until dotCount reaches 11, followed by the intro or the
 * table. handleCommand moves state2 along on each key, and Battle, BattleUnit and these methods
 * share that value through static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: start-up, the menus MainCanvas leaves to it, the story progress of the
 * current profile, and the table the battle is played on (drawing and the player's input).
 */
public class GameScreen extends MainCanvas {
    // 0 story, 1 tutorial, 3 quick game, 5 pass-and-play
    public static int mode;
    // battle sub-state, read by Battle and BattleUnit
    public static int state2;
    // table formation given to layout; 2 is the heads-up close-up
    public static int formation;
    // tutorial step; bit 0x20 marks the blackjack tip as shown
    public static int bonusFlags;
    // highlighted control of the player's action panel
    public static int actionIndex;
    // amount or face the player is setting
    public static int selectedValue;
    // the hand is settled: chip counts show stacks instead of bets
    public static boolean handSettled;
    // showdown: every hand is shown
    public static boolean showdown;
    // the banner over the table
    public static String[] messageLines;
    // frame counter of the cup shake and the reshuffle pause
    public static int waitTicks;
    // loading progress, 1 to 11
    public static int dotCount;
    // frame of the intro, animCurve.length once it is over
    public static int introFrame;
    /**
     * The stake last confirmed in the blackjack bet phase.
     */
    public static int blackjackBet;
    public static int progressPos;
    public static int focusSide;
    public static int centerX, centerY;
    /**
     * Set by setFormation: battleX is the screen's horizontal centre and battleY the vertical
     * middle of the backdrop.
     */
    public static int battleX, battleY;
    /**
     * Backdrop size, or the full screen width and half its height when that image is missing.
     */
    public static int w, h;
    public static int backdropY;
    public static Image backdrop;
    public static int scrollOffset;
    public static Sprite portraitSprite;
    public static Sprite cupSprite;
    public static Sprite decorationSprite;
    /**
     * The opening dialog of the chosen stage. A textIndex of -1 means it has not been shown yet.
     */
    public static String[] dialogLines;
    public static int textIndex;
    // bottom of the shared cards when they lie at the top of the table, else 0
    private static int boardBottom;

    // story progress of the current profile
    public static final int stageTotal = 14;
    public static byte currentStage;
    /**
     * 1 marks a playable stage. resetProgress unlocks stage 0 only.
     */
    public static byte[] stageUnlocked = new byte[stageTotal];
    /**
     * countTrophies sums the entries rather than counting the nonzero ones.
     */
    public static byte[] trophyFlags = new byte[5];
    public static int gold;
    public static int saveCounter;
    public static int bonusStages;
    public static boolean hardMode;

    // blind and starting chips of each stage, the two tutorials last
    public static final int[] stageBlinds = {5, 5, 10, 10, 10, 10, 20, 10, 20, 25, 25, 50, 50, 50, 5, 5};
    public static final int[] stageChips = {100, 150, 200, 200, 300, 300, 500, 200, 500, 600, 600, 1000, 1000, 1000, 100, 100};
    // name (extraTexts index) of each sprite type
    public static final byte[] typeKinds = new byte[38];
    // order the seats are drawn in, back row first
    public static final byte[] tileOrder = {4, 3, 5, 2, 6, 1, 7, 0};
    // x offsets of the names sliding in at the start of a battle
    public static final int[] animCurve = {-120, -80, -48, -24, -10, -3, 0};
    // sprite types of the dice cup and of the table decoration
    public static final int cupType = 23;
    public static final int decorationType = 23;

    // choices of the quick game and pass-and-play rows
    public static int[] optionValues = new int[6];
    /**
     * optionValues[row] keeps the chosen index in each of these choice lists, for rows 0 to 5 with
     * item ids 49 to 54. The rows reopen on that choice next time.
     */
    public static final int[] playerCounts = {2, 3, 4, 5, 6};
    public static final int[] gameTexts = {66, 67, 68, 69, 70, 71, 72};
    public static final int[] chipOptions = {100, 200, 500, 1000};
    public static final int[] blindOptions = {5, 10, 20, 50};
    public static final int[] computerCounts = {0, 1, 2, 3, 4};

    // texts[] of the game names, in gameTexts order, and of the other labels
    private static final int gameNames = 83;
    private static final int storyText = 90, quickText = 91, passText = 92, tutorialText = 93;
    private static final int playersText = 95, chipsText = 96, blindText = 97, fairText = 98, computerText = 99;
    private static final int startText = 100, gameText = 101, resumeText = 102, quitText = 103, exitQuestion = 104;
    private static final int trialOverText = 105, continueText = 106, wonText = 107, lostText = 108;
    private static final int trophyText = 109, firstWinText = 110, storyEndText = 111, goldText = 112;
    private static final int trophiesText = 113, controlsText = 114, lockedText = 115;
    // extraTexts[] of the action panel
    private static final int betText = 99, hitText = 100, standText = 101, doubleText = 102, foundText = 105;
    /**
     * This constant, like betText to foundText, indexes extraTexts, so it may share numbers with
     * the texts[] constants above without clashing.
     */
    private static final int losesDieText = 106;

    // lines of the tutorial being played
    private static String[] tutorialLines;

    static {
        // Names start at extraTexts[15], so sprite type 23 is named by extraTexts[38].
        for (int type = 0; type < typeKinds.length; type++) {
            typeKinds[type] = (byte) (15 + type);
        }
    }

    public GameScreen(GMIDlet midlet) {
        super(midlet);
    }

    public void initGame() {
        // Profiles are read first because loadGame below reads profileData[currentProfile].
        boolean isNew = load();
        loadSplashImage();
        long start = System.currentTimeMillis();
        try {
            // Sprites and sounds share one try. A failure while reading sprites skips the sounds
            // too, and the failure is not reported.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sprites"));
            Sprite.initImageCache(in.readShort());
            Sprite.loadTiles(in);
            Sprite.initTypes(38);
            for (int type = 0; type < Sprite.types.length; type++) {
                Sprite.types[type] = new Sprite();
                Sprite.types[type].loadFrames(in);
                Sprite.types[type].typeIndex = type;
            }
            in.close();
            in = new DataInputStream(getClass().getResourceAsStream("/sounds"));
            SoundPlayer.load(in);
            in.close();
        } catch (Exception e) {
        }
        // Each slot's image comes from the resource "/i" followed by the slot number, so slot 42
        // is read from "/i42".
        int[] slots = {2, 4, 5, 18, 20, 29, 32, 42, 43};
        for (int i = 0; i < slots.length; i++) {
            loadImages("/i" + slots[i], slots[i], true);
        }
        boolean askLanguage = loadLanguages();
        loadLanguage(true);
        createMenu(4, null);
        loadGame();
        openMenus(isNew, askLanguage);
        repaintNow();
        // Blocks the calling thread until state reaches 2, calling updateSplash with the start
        // time. Each pass where it returns false sleeps 70 ms.
        while (state != 2) {
            if (!updateSplash(start)) {
                try {
                    Thread.sleep(70L);
                } catch (Exception e) {
                }
            }
        }
    }

    // The profile's story progress lives in profileData; {-1} is an empty profile.
    public void loadGame() {
        byte[] data = profileData[currentProfile];
        // Reset first, so an empty profile ({-1} has length 1) or missing data leaves a fresh
        // story.
        resetProgress();
        if (data == null || data.length <= 1) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Field order must match unloadGame: 1 + 14 + 5 + 4 + 4 + 1 + 1 = 30 bytes. Shorter
            // data throws EOFException and falls to the reset below, so a half-read profile never
            // stays.
            currentStage = in.readByte();
            in.readFully(stageUnlocked);
            in.readFully(trophyFlags);
            gold = in.readInt();
            saveCounter = in.readInt();
            bonusStages = in.readByte();
            hardMode = in.readBoolean();
        } catch (Exception e) {
            resetProgress();
        }
    }

    /**
     * Replaces the profile's array with the 30-byte record that loadGame reads back in the same
     * order.
     */
    public void unloadGame() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(currentStage);
            out.write(stageUnlocked);
            out.write(trophyFlags);
            out.writeInt(gold);
            out.writeInt(saveCounter);
            out.writeByte(bonusStages);
            out.writeBoolean(hardMode);
            profileData[currentProfile] = buffer.toByteArray();
        } catch (Exception e) {
        }
    }

    public void resetProgress() {
        currentStage = 0;
        // New arrays are made rather than cleared, so any array read earlier by loadGame is not
        // touched.
        stageUnlocked = new byte[stageTotal];
        stageUnlocked[0] = 1;
        trophyFlags = new byte[trophyFlags.length];
        gold = 0;
        saveCounter = 0;
        bonusStages = 0;
        hardMode = false;
    }

    public Menu createMenu(int type, Menu parent) {
        // MainCanvas gets the first chance at every type. Only the types it leaves null are built
        // here, and unknown ones stay null without a listener.
        Menu menu = super.createMenu(type, parent);
        if (menu != null) {
            return menu;
        }
        switch (type) {
            case 5:
                menu = createMessage(trialOverText);
                menu.layoutItem(new MenuItem(0, 81, -1), 200);
                menu.layoutItem(new MenuItem(0, quitText, -1), 6);
                break;
            case 6:
                menu = createList();
                // Quit (id 17) opens a confirmation from createMenu(1), whose OK is given id 6 in
                // onItemSelected.
                menu.layoutItem(new MenuItem(0, resumeText, -1), 16);
                menu.layoutItem(new MenuItem(0, 3, -1), 7);
                menu.layoutItem(new MenuItem(0, quitText, -1), 17);
                break;
            case 12:
                menu = createList();
                // ids 83 to 91 open the help sections 2 to 10
                menu.layoutItem(new MenuItem(0, controlsText, -1), 83);
                for (int i = 0; i < gameTexts.length; i++) {
                    // The seven games take ids 84 to 90, between controls at 83 and the story at
                    // 91.
                    menu.layoutItem(new MenuItem(0, gameNames + i, -1), 84 + i);
                }
                menu.layoutItem(new MenuItem(0, storyText, -1), 91);
                menu.rightCommand = new MenuItem(3, 14, parent);
                break;
            case 19:
                menu = createMessage(exitQuestion);
                menu.leftCommand = new MenuItem(0, 23, -1);
                // OK carries id 4, which goes on to MainCanvas through onItemSelected's default.
                menu.leftCommand.id = 4;
                menu.rightCommand = new MenuItem(3, 24, parent);
                break;
            case 20:
            case 26:
            case 30:
            case 31:
            case 38:
                // Type picks the text: 20 won, 26 lost, 30 trophy, 31 first win, 38 story end.
                menu = createMessage(type == 20 ? wonText : type == 26 ? lostText : type == 30 ? trophyText : type == 31 ? firstWinText : storyEndText);
                if (type != 26) {
                    // Every outcome but a loss submits saveCounter as the score.
                    submitScore(saveCounter);
                }
                menu.appendItem(2, texts[goldText] + ": " + gold, 2);
                if (type == 38) {
                    menu.leftCommand = new MenuItem(3, continueText, mainMenu);
                } else {
                    menu.leftCommand = new MenuItem(0, continueText, -1);
                    menu.leftCommand.id = 22;
                }
                break;
            case 21:
                menu = createList();
                // Ids 22 story, 23 quick game, 24 pass-and-play, 46 and 47 the two tutorials.
                menu.layoutItem(new MenuItem(0, storyText, -1), 22);
                menu.layoutItem(new MenuItem(0, quickText, -1), 23);
                menu.layoutItem(new MenuItem(0, passText, -1), 24);
                menu.layoutItem(new MenuItem(0, tutorialText, -1), 46);
                menu.layoutItem(new MenuItem(0, tutorialText + 1, -1), 47);
                menu.rightCommand = new MenuItem(3, 14, parent);
                break;
            case 22:
                menu = createList();
                // Anchor 17 is TOP | HCENTER, centring every row on contentX at half the width.
                menu.anchor = 17;
                menu.contentX = menu.width >> 1;
                menu.options |= 0x10000;
                addOption(menu, new MenuItem(0, playerCounts), playersText, 0);
                addOption(menu, new MenuItem(0, new int[]{gameNames, gameNames + 1, gameNames + 2, gameNames + 3, gameNames + 4, gameNames + 5, gameNames + 6}, null), gameText, 1);
                addOption(menu, new MenuItem(0, chipOptions), chipsText, 2);
                addOption(menu, new MenuItem(0, blindOptions), blindText, 3);
                // The two choices reuse the texts of the exit question's commands, 24 and 23.
                addOption(menu, new MenuItem(0, new int[]{24, 23}, null), fairText, 4);
                // onItemSelected sets mode before building this menu, so only pass-and-play gets
                // the computer-players row, id 54.
                if (mode == 5) {
                    addOption(menu, new MenuItem(0, computerCounts), computerText, 5);
                }
                menu.layoutItem(new MenuItem(0, startText, -1), 48);
                menu.rightCommand = new MenuItem(3, 14, parent);
                break;
            case 23:
                menu = createList();
                menu.topMargin = 5;
                // The header row with gold and trophy count. Stage rows follow, with ids 100 to
                // 113.
                menu.appendItem(2, texts[goldText] + ": " + gold + "  " + texts[trophiesText] + ": " + countTrophies(), 2);
                for (int stage = 0; stage < stageTotal; stage++) {
                    // A locked stage shows its number and the locked text, so stage 2 reads "3. "
                    // followed by that text, and gets item type 1 below.
                    String name = stageUnlocked[stage] == 1 ? extraTexts[stage] : (stage + 1) + ". " + texts[lockedText];
                    if (stage < currentStage && stageUnlocked[stage] == 1) {
                        // Stages below currentStage that are playable get a leading "* ".
                        name = "* " + name;
                    }
                    menu.layoutItem(new MenuItem(stageUnlocked[stage] == 1 ? 0 : 1, -1, name), 100 + stage);
                }
                menu.rightCommand = new MenuItem(3, 14, mainMenu);
                break;
            default:
                return null;
        }
        menu.listener = this;
        menu.resetSelection();
        return menu;
    }

    // a right-aligned list of choices, as the main menu
    private Menu createList() {
        // Anchor 24 is TOP | RIGHT and contentX the full width, so the rows line up at the right
        // edge.
        Menu menu = new Menu(getWidth() - 15, getHeight(), 0, -1);
        menu.anchor = 24;
        menu.topMargin = 30;
        menu.contentX = menu.width;
        return menu;
    }

    // a centred message with the OK command
    private Menu createMessage(int text) {
        Menu menu = new Menu(getWidth() - 15, getHeight(), 0, -1);
        menu.anchor = 17;
        // Centred a little right of the middle. On a 240-pixel-high screen, the top margin is 48.
        menu.contentX = (menu.width >> 1) + 7;
        menu.topMargin = menu.height / 5;
        menu.appendText(2, text, null);
        return menu;
    }

    private void addOption(Menu menu, MenuItem item, int label, int option) {
        item.textIndex = label;
        // Starts the row on the choice stored last time, so the setup survives reopening the menu.
        item.index = optionValues[option];
        menu.layoutItem(item, 49 + option);
    }

    private static int countTrophies() {
        int count = 0;
        for (int i = 0; i < trophyFlags.length; i++) {
            count += trophyFlags[i];
        }
        return count;
    }

    public void onItemSelected(MenuItem item, Menu menu) {
        if (item == null) {
            return;
        }
        // Ids handled here return. Any other id falls through to MainCanvas at the end.
        int id = item.id;
        switch (id) {
            case 12: {
                // a won stage 7 goes on to its next re-match
                Menu next = createMenu(20, null);
                // Id 107 has no case here, so it reaches MainCanvas when continue is chosen.
                next.leftCommand.id = 107;
                setMenu(next);
                return;
            }
            case 13:
                setMenu(createMenu(12, menu));
                return;
            case 17: {
                Menu confirm = createMenu(1, menu);
                confirm.leftCommand.id = 6;
                setMenu(confirm);
                return;
            }
            case 22:
                setMenu(createMenu(23, mainMenu));
                return;
            case 23:
            case 24:
                // Mode must be set before createMenu(22), which adds the computer row only for
                // mode 5.
                mode = id == 23 ? 3 : 5;
                setMenu(createMenu(22, menu));
                return;
            case 46:
            case 47:
                mode = 1;
                // 14 or 15, the tutorial entries of stageBlinds and stageChips.
                selectedIndex = stageTotal + id - 46;
                // the tutorial's lines follow the texts of the two stage-7 re-matches
                tutorialLines = loadTextLines(12 + (stageTotal + 2) * 3 + 1 + id - 46, getClass());
                textIndex = 0;
                startBattle();
                return;
            case 48:
                // Quick and pass-and-play games take the blind and chips of index 0 here.
                selectedIndex = 0;
                startBattle();
                return;
            case 80:
                setMenu(createMenu(21, menu));
                return;
            default:
                if (id >= 49 && id <= 54) {
                    // Stores the row's new choice. The menu itself stays open.
                    optionValues[id - 49] = item.index;
                    return;
                }
                if (id >= 83 && id <= 91) {
                    // Ids 83 to 91 become pages 2 to 10.
                    showTextPage(id - 81, menu);
                    return;
                }
                if (id >= 100 && id < 100 + stageTotal) {
                    mode = 0;
                    selectedIndex = id - 100;
                    // Each stage's dialog is every third section from 13, so stage 2 reads section
                    // 19.
                    int section = 13 + 3 * selectedIndex;
                    if (selectedIndex == 7 && bonusStages > 0) {
                        // A stage-7 re-match takes a later section instead: bonusStages 1 gives 12
                        // + 14 * 3 + 1 = 55, and 2 gives 58.
                        section = 12 + (stageTotal + bonusStages - 1) * 3 + 1;
                    }
                    dialogLines = loadTextLines(section, getClass());
                    // -1 makes the first confirm on the intro show this dialog before the deal.
                    textIndex = -1;
                    startBattle();
                    return;
                }
        }
        super.onItemSelected(item, menu);
    }

    private void startBattle() {
        // Zero makes paintGame show the loading bar again until dotCount reaches 11.
        dotCount = 0;
        lBattle = new Battle(this);
        setMenu(null);
        thread_state = 4;
    }

    public void beforeMenuPaint() {
        // Dark green background. White is left set for the menu's text.
        graphics.setColor(0x10301C);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xFFFFFF);
    }

    public void afterMenuPaint() {
        if ((currentMenu.options & 0x20000) != 0) {
            // Drops the translation and clip the menu painting left behind, so Camera draws in
            // full-screen coordinates.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            Camera.draw();
        }
    }

    public void paintLoading() {
        graphics.setColor(0x10301C);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(20, screenHeight / 2 - 4, screenWidth - 40, 8);
        // Multiplying before dividing keeps the steps even: 240 pixels wide with dotCount 5 gives
        // 196 * 5 / 11 = 89.
        graphics.fillRect(22, screenHeight / 2 - 2, (screenWidth - 44) * dotCount / 11, 5);
    }

    public void paintGame() {
        Graphics g = graphics;
        // Also waits for Battle.instance, so the table is never drawn before the battle exists.
        if (dotCount < 11 || Battle.instance == null) {
            paintLoading();
            return;
        }
        g.setColor(0x0B4A24);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (GMIDlet.images[27] != null) {
            g.drawImage(GMIDlet.images[27], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (GMIDlet.images[26] != null) {
            g.drawImage(GMIDlet.images[26], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (backdrop != null) {
            g.drawImage(backdrop, battleX, backdropY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Cleared each frame. Only paintBoard sets it, when the shared cards move to the top.
        boardBottom = 0;
        if (state2 == 9) {
            // the stage's intro: who sits at the table, sliding in
            if (GMIDlet.images[36] != null) {
                g.drawImage(GMIDlet.images[36], battleX, 0, Graphics.TOP | Graphics.HCENTER);
            }
            // The offset runs from -120 to 0 over seven frames and then holds at 0, since
            // introFrame stops at animCurve.length.
            int offset = animCurve[Math.min(introFrame, animCurve.length - 1)];
            int y = 4;
            for (int i = 0; i < tileOrder.length; i++) {
                if (Battle.portraits[i] != null && Battle.activeUnits[i] != null) {
                    Battle.portraits[i].drawFrame(offset, y);
                    g.setColor(0xFFFFFF);
                    // Anchor 20 is TOP | LEFT. Each seat shown moves the next name down one line.
                    Font.drawString(2, BattleUnit.describe(Battle.activeUnits[i]), 4 + offset, y, 20);
                    y += Font.getHeight(2);
                }
            }
            if (introFrame < animCurve.length) {
                introFrame++;
            }
        } else {
            paintTable(g);
        }
        if (messageLines != null) {
            // Centred on the screen: 3 lines of height 14 on a 320-pixel screen start at 160 - 21
            // - 4 = 135.
            paintBox(messageLines, 0, messageLines.length, screenHeight / 2 - messageLines.length * Font.getHeight(0) / 2 - 4, 0);
        }
        if (Battle.messageLines != null) {
            if (portraitSprite != null) {
                portraitSprite.update();
                portraitSprite.drawFrame(0, 0);
            }
            // below the shared cards when they lie at the top, as the tutorial's lines talk of them
            paintBox(Battle.messageLines, Battle.scrollOffset, Battle.messageStep, Math.max(Battle.messageY, boardBottom), 2);
        }
    }

    // the table: pot, shared cards, the seats and the player's hand and controls
    private void paintTable(Graphics g) {
        if (decorationSprite != null) {
            decorationSprite.update();
            decorationSprite.drawFrame(0, 0);
        }
        // A quarter of the backdrop above its middle, where the pot, the cup and the dice result
        // sit.
        int potY = battleY - h / 4;
        if (Battle.gameMode == 4) {
            // In the dice game the cup shows only while waiting for a roll (14) and while rolling
            // (15).
            if (cupSprite != null && (state2 == 14 || state2 == 15)) {
                cupSprite.update();
                cupSprite.drawFrame(battleX, potY);
            }
        } else if (Battle.pot > 0 && !handSettled) {
            drawCountBadge(Battle.pot, screenWidth - 24, potY + 34, -1, 2, false);
        }
        paintBoard(potY);
        paintPlayerHand();
        // Every seat is painted once per mask bit, 1, 2 then 4, so all that one pass draws lies
        // under the next pass of every seat.
        for (int mask = 1; mask <= 4; mask <<= 1) {
            for (int i = 0; i < tileOrder.length; i++) {
                BattleUnit unit = Battle.activeUnits[i];
                if (unit != null) {
                    g.setColor(0xFFFFFF);
                    unit.paint(0, 0, mask);
                }
            }
        }
        paintResult(potY);
        paintPanel();
    }

    // the shared cards of the hold'em and Omaha games, turned up street by street
    private void paintBoard(int potY) {
        // Only game modes 0 to 2 have shared cards.
        if (Battle.hand == null || Battle.gameMode > 2) {
            return;
        }
        // Round 0 shows none, round 1 three, round 2 four, round 3 on five, and a showdown on
        // state 6 shows all five.
        int count = Battle.roundNumber > 0 ? Math.min(5, Battle.roundNumber + 2) : 0;
        if (showdown && state2 == 6) {
            count = 5;
        }
        // Five 30-pixel slots centred on battleX.
        int x = battleX - 5 * 30 / 2;
        // above the player's hand, which the close-up table reaches; with no seat above it (two
        // at the table), at the top, clear of the other seat's chips, shown cards and labels
        int y = Math.min(potY - 19, handY() - 42);
        boolean seatAbove = false;
        for (int i = 0; i < Battle.pieces.length; i++) {
            // Any seat drawn above the row keeps the cards there. Otherwise they move to y = 8,
            // and boardBottom 48 pushes the message box below them.
            if (Battle.pieces[i] != null && Battle.pieces[i].drawY < y) {
                seatAbove = true;
            }
        }
        if (!seatAbove) {
            y = 8;
            boardBottom = y + 40;
        }
        for (int i = 0; i < 5; i++) {
            // Cards not yet turned up are drawn as backs, in style 5.
            drawCard(i < count ? Battle.hand[i] : -1, x + i * 30 + 1, y, i < count ? 0 : 5);
        }
    }

    // the cards or dice of the player in front, at the bottom left
    private void paintPlayerHand() {
        BattleUnit p = Battle.player;
        if (p == null || p.cards == null || p.state == 0 || state2 == 2 || state2 == 14 || state2 == 17 || state2 == 20 || state2 == 9
                || (mode == 5 && Battle.pieces[Battle.activeIndex] != p && !handSettled)) {
            return;
        }
        int y = handY();
        for (int i = 0; i < p.cards.length; i++) {
            if (Battle.gameMode == 4) {
                if (state2 != 15) {
                    // Dice sit 15 pixels apart. During the challenge result (12), the dice that
                    // count are drawn highlighted.
                    drawDie(p.cards[i], 4 + i * 15, y + 26, state2 == 12 ? (p.cardRevealed[i] ? 3 : 2) : 2, i);
                }
            } else if (Battle.gameMode != 6 || Battle.roundNumber > 0) {
                // one-card poker hides the player's own card until the hand is settled
                boolean hidden = Battle.gameMode == 3 && state2 != 6 && state2 != 16;
                // fanned within 80 pixels, left of the player's chips
                drawCard(p.cards[i], 4 + i * Math.min(30, 52 / Math.max(1, p.cards.length - 1)), y, hidden ? 5 : 0);
            }
        }
        if (Battle.gameMode == 6 && Battle.roundNumber > 0 && p.stats[2] > 0) {
            graphics.setColor(0xFFFFFF);
            Font.drawString(0, "" + p.stats[2], 4, y, 36);
        }
    }

    // top of the player's hand, above the action panel
    private static int handY() {
        // On a 320-pixel screen with font height 14 this gives 262. The 38-pixel cards end at 300,
        // above the panel's band from 302.
        return screenHeight - Font.getHeight(2) - 44;
    }

    // the outcome of a liar's dice challenge
    private void paintResult(int potY) {
        if (Battle.gameMode != 4 || state2 != 12) {
            return;
        }
        graphics.setColor(0xFFFFFF);
        String bid = MainCanvas.extraTexts[88] + " " + Battle.currentBet + " x " + Battle.betFace + ", " + MainCanvas.extraTexts[foundText] + " " + Battle.winnings[0];
        Font.drawString(2, bid, battleX, potY - Font.getHeight(2), 17);
        // dealerIndex holds the loser of the challenge here, the same seat that state 12 takes a
        // die from.
        Font.drawString(0, BattleUnit.describe(Battle.pieces[Battle.dealerIndex]) + MainCanvas.extraTexts[losesDieText], battleX, potY, 17);
    }

    // the player's controls while it is the player's turn
    private void paintPanel() {
        BattleUnit p = Battle.pieces[Battle.activeIndex];
        // Drawn only on a turn of betting (0) or dice bidding (11), and never under a battle
        // message.
        if ((state2 != 0 && state2 != 11) || p == null || Battle.messageLines != null) {
            return;
        }
        String[] labels;
        if (Battle.gameMode == 4) {
            // The Liar! label is empty until a bid exists. Empty labels take no slot but keep the
            // other labels' indexes matching actionIndex.
            labels = new String[]{MainCanvas.extraTexts[88] + " " + p.bid, "x " + selectedValue, Battle.currentBet > 0 ? MainCanvas.extraTexts[89] : ""};
            if (Battle.currentBet > 0) {
                graphics.setColor(0xFFFFFF);
                Font.drawString(2, MainCanvas.extraTexts[88] + ": " + Battle.currentBet + " x " + Battle.betFace, battleX, battleY - h / 4, 17);
            }
        } else if (Battle.gameMode == 5) {
            labels = Battle.roundNumber == 0 ? new String[]{MainCanvas.extraTexts[82]} : new String[]{MainCanvas.extraTexts[77], MainCanvas.extraTexts[81]};
        } else if (Battle.gameMode == 6) {
            // Before the bet one label shows the stake. After it, the empty first label lets hit,
            // stand and double sit at indexes 1 to 3 as actionIndex counts them.
            labels = actionIndex == 0 ? new String[]{MainCanvas.extraTexts[betText] + " " + selectedValue}
                    : new String[]{"", MainCanvas.extraTexts[hitText], MainCanvas.extraTexts[standText], p.canDoubleDown() ? MainCanvas.extraTexts[doubleText] : ""};
        } else {
            // Call replaces check when the bet is above what the player has put in. The raise
            // shown is clamped to 1 through raiseLimit, as playPoker clamps it.
            labels = new String[]{MainCanvas.extraTexts[77], MainCanvas.extraTexts[Battle.currentBet > p.spent ? 79 : 78], MainCanvas.extraTexts[80] + " " + Math.max(1, Math.min(selectedValue, raiseLimit(p)))};
        }
        int lineHeight = Font.getHeight(2);
        int y = screenHeight - lineHeight - 2;
        graphics.setColor(0x000000);
        graphics.fillRect(0, y - 2, screenWidth, lineHeight + 4);
        int shown = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].length() > 0) {
                shown++;
            }
        }
        int x = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].length() == 0) {
                continue;
            }
            // Shown labels share the width evenly: three on a 240-pixel screen get 80 pixels each.
            int width = screenWidth / shown;
            // A row with one label is always drawn selected.
            boolean selected = i == actionIndex || labels.length == 1;
            graphics.setColor(selected ? 0xFFD040 : 0xC0C0C0);
            if (selected) {
                graphics.drawRect(x + 1, y - 2, width - 3, lineHeight + 3);
            }
            Font.drawString(2, labels[i], x + width / 2, y, 17);
            x += width;
        }
    }

    // a framed box of text lines
    private void paintBox(String[] lines, int first, int count, int y, int font) {
        int height = Font.getHeight(font);
        // Never reads past the end of lines, even when first plus count runs over.
        count = Math.min(count, lines.length - first);
        graphics.setColor(0x000000);
        graphics.fillRect(8, y, screenWidth - 16, count * height + 8);
        graphics.setColor(0xFFD040);
        // One pixel narrower than the fill, because drawRect covers width + 1 pixels. Both then
        // cover the same area.
        graphics.drawRect(8, y, screenWidth - 17, count * height + 7);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < count; i++) {
            Font.drawString(font, lines[first + i], screenWidth / 2, y + 4 + i * height, 17);
        }
    }

    // The player's input at the table, as a command from Battle.keyToCommand.
    public static final void handleCommand(int cmd) {
        // A pending battle message takes every command, even a negative one.
        if (Battle.messageLines != null) {
            Battle.handlePendingCommand();
            return;
        }
        if (cmd < 0) {
            return;
        }
        BattleUnit p = Battle.pieces[Battle.activeIndex];
        switch (state2) {
            case 9:
                if (cmd != 4) {
                    return;
                }
                messageLines = null;
                // The first confirm on a story stage's intro shows its opening dialog with the
                // speaker's portrait. The next confirm deals or rolls.
                if (dialogLines != null && textIndex < 0) {
                    // the stage's opening dialog, then the deal
                    textIndex = 0;
                    showDialog(0, 5, centerY, true);
                    Battle.showMessage(resolveName(dialogLines[0]), -1, -1);
                    Battle.pendingAction = 0;
                    return;
                }
                if (Battle.gameMode == 4) {
                    roll();
                } else {
                    deal();
                }
                return;
            case 2:
                if (cmd == 4) {
                    messageLines = null;
                    deal();
                }
                return;
            case 14:
                if (cmd == 4) {
                    messageLines = null;
                    roll();
                }
                return;
            case 17:
            case 20:
                if (cmd == 4) {
                    messageLines = null;
                    // The acting seat becomes the player in front. Its turn then begins, betting
                    // (0) from 17 or bidding (11) from 20.
                    Battle.player = p;
                    state2 = state2 == 17 ? 0 : 11;
                }
                return;
            case 0:
                if (Battle.gameMode == 6) {
                    playBlackjack(cmd);
                } else if (Battle.gameMode == 5) {
                    playStud(cmd, p);
                } else {
                    playPoker(cmd, p);
                }
                return;
            case 11:
                bid(cmd, p);
                return;
            case 13:
                if (cmd == 4) {
                    state2 = 12;
                }
                return;
            case 12:
                // The dice tutorial is selectedIndex 15.
                if (cmd == 4 && MainCanvas.selectedIndex == stageTotal + 1 && Battle.handNumber >= 1) {
                    // the dice tutorial's scripted dice last two rounds: it ends after them
                    Battle.finishLevel(true);
                } else if (cmd == 4) {
                    // the loser of the challenge gives up a die
                    Battle.pieces[Battle.dealerIndex].diceCount--;
                    messageLines = Menu.wrapText(MainCanvas.extraTexts[94], -1, 0);
                    state2 = 14;
                }
                return;
            case 16:
                if (cmd == 4 && !(Battle.aliveCount != Battle.deadCount || Battle.roundNumber >= Battle.maxRounds || showdown || Battle.aliveCount <= 1)) {
                    messageLines = null;
                    Battle.beginRound(false);
                }
                return;
            case 6:
                // In stud (mode 5) the next hand waits until turnOver is set.
                if (cmd == 4 && (Battle.gameMode != 5 || Battle.turnOver)) {
                    Battle.startHand(false);
                }
                return;
            default:
                return;
        }
    }

    private static void deal() {
        // A negative handNumber means no hand has been dealt yet, so a fresh one starts. Otherwise
        // betting resumes.
        if (Battle.handNumber < 0) {
            Battle.startHand(true);
        } else {
            state2 = 0;
        }
    }

    private static void roll() {
        // Restarts the cup shake's frame count.
        waitTicks = 0;
        // a new round has no bid to call: the controls start on the bid, not on Liar!
        actionIndex = 0;
        if (cupSprite != null) {
            cupSprite.setSequence(1);
        }
        state2 = 15;
    }

    // left and right pick the control, up and down change the amount within [min, max]
    private static boolean choose(int cmd, int controls, int amountControl, int min, int max) {
        // Commands 2 and 3 move between controls, 0 and 1 change the amount by keyRepeat, and only
        // 4 returns true.
        if (cmd == 2 && actionIndex > 0) {
            actionIndex--;
        } else if (cmd == 3 && actionIndex < controls - 1) {
            actionIndex++;
        } else if ((cmd == 0 || cmd == 1) && actionIndex == amountControl) {
            selectedValue += cmd == 0 ? Battle.keyRepeat : -Battle.keyRepeat;
        }
        // Clamping runs on every key, so a limit that shrank since the last key also pulls the
        // value in. For example, a range of 1 to 80, value 78, up with keyRepeat 5 gives 83, then
        // 80.
        if (selectedValue > max) {
            selectedValue = max;
        }
        if (selectedValue < min) {
            selectedValue = min;
        }
        return cmd == 4;
    }

    // the largest raise: the stack less the call, which puts the player all in
    private static int raiseLimit(BattleUnit p) {
        // Chips 200, a bet of 50 and 20 already spent leave 200 - 30 = 170.
        return p.chips - Battle.currentBet + p.spent;
    }

    private static void playPoker(int cmd, BattleUnit p) {
        // Three controls, fold, call and raise, with the amount on the raise.
        if (!choose(cmd, 3, 2, 1, raiseLimit(p))) {
            return;
        }
        if (actionIndex == 0) {
            p.fold();
        } else if (actionIndex == 1) {
            p.checkOrCall();
        } else {
            p.bid = selectedValue;
            p.state = 2;
            p.raise();
        }
        p.countdown = 14;
        Battle.advanceTurn();
    }

    private static void playStud(int cmd, BattleUnit p) {
        // Amount control -1, so up and down never change a value here.
        if (!choose(cmd, 2, -1, 0, Integer.MAX_VALUE)) {
            return;
        }
        if (Battle.roundNumber == 0) {
            // the ante
            p.state = 10;
            // In round 0 any confirm posts the ante of betUnit, whatever control is highlighted.
            p.postForcedBet(Battle.betUnit);
            Battle.turnActions++;
        } else if (actionIndex == 1) {
            p.playHand();
        } else {
            p.fold();
        }
        p.countdown = 14;
        Battle.advanceTurn();
    }

    private static void playBlackjack(int cmd) {
        BattleUnit p = Battle.player;
        if (actionIndex == 0) {
            // One control in the bet phase. The minimum drops to the whole stack when that is
            // below betUnit, so 3 chips with betUnit 5 allow only 3.
            if (choose(cmd, 1, 0, Math.min(Battle.betUnit, p.chips), p.chips)) {
                blackjackBet = selectedValue;
                Battle.roundNumber = 1;
                p.placeBet(selectedValue);
                actionIndex = 1;
            }
            return;
        }
        if (cmd == 2 && actionIndex > 1) {
            actionIndex--;
        } else if (cmd == 3 && actionIndex < (p.canDoubleDown() ? 3 : 2)) {
            actionIndex++;
        } else if (cmd == 4) {
            if (actionIndex == 1) {
                p.hitCard();
            } else if (actionIndex == 2) {
                p.finishTurn();
            } else if (p.canDoubleDown()) {
                p.doubleDown();
            }
        }
    }

    // liar's dice: a higher bid, or a challenge of the last one
    private static void bid(int cmd, BattleUnit p) {
        if (Battle.currentBet == 0 && actionIndex == 2) {
            // the Liar! control of an earlier round: nothing to call yet
            actionIndex = 0;
        }
        if (cmd == 2 && actionIndex > 0) {
            actionIndex--;
        } else if (cmd == 3 && actionIndex < (Battle.currentBet > 0 ? 2 : 1)) {
            actionIndex++;
        } else if (cmd == 0 || cmd == 1) {
            int step = cmd == 0 ? 1 : -1;
            if (actionIndex == 0) {
                // The count stays within currentBet + 1 to totalDice, and the lower bound wins
                // when both cannot hold. A bet of 4, a count of 4 and up give 5.
                p.bid = Math.max(Battle.currentBet + 1, Math.min(Battle.totalDice, p.bid + step));
            } else if (actionIndex == 1) {
                selectedValue = Math.max(1, Math.min(6, selectedValue + step));
            }
        } else if (cmd == 4) {
            if (actionIndex == 2) {
                // A challenge: state 8, with turnActions set to 1.
                p.state = 8;
                Battle.turnActions = 1;
            } else {
                // A new bid becomes the current bet and face, and is kept on the seat as its
                // stake.
                Battle.currentBet = p.bid;
                Battle.betFace = selectedValue;
                p.stake = selectedValue;
                p.state = 7;
            }
            p.countdown = 14;
            Battle.resolveAction();
        }
    }

    // A story message, or with tutorial a line of the running tutorial.
    public static final void showMessage(int id, boolean tutorial, int layout) {
        String text = MainCanvas.extraTexts[id];
        if (tutorial) {
            // Ids outside the loaded tutorial lines show nothing.
            if (tutorialLines == null || id < 0 || id >= tutorialLines.length) {
                return;
            }
            text = tutorialLines[id];
        }
        Battle.showMessage(resolveName(text), -1, layout);
    }

    // No chip animation: the callers add the amount to the pot themselves.
    public static final boolean animateChips(int kind, int fromX, int fromY, int toX, int toY, int amount, int frames, int count) {
        return false;
    }

    // Lays the table out for a formation; 2 is the heads-up close-up.
    public static final void setFormation(int formation, boolean relayout) {
        GameScreen.formation = formation;
        // Image 12 for the close-up, image 10 otherwise.
        backdrop = GMIDlet.images[formation == 2 ? 12 : 10];
        w = backdrop != null ? backdrop.getWidth() : screenWidth;
        h = backdrop != null ? backdrop.getHeight() : screenHeight / 2;
        battleX = screenWidth / 2;
        backdropY = screenHeight;
        // The middle of the backdrop drawn bottom-anchored at backdropY. On a 320-pixel screen
        // with h 160, that is 240.
        battleY = backdropY - h / 2;
        if (relayout) {
            for (int i = 0; i < Battle.pieces.length; i++) {
                if (Battle.pieces[i] != null) {
                    Battle.pieces[i].layout(formation);
                }
            }
        }
    }

    // Dialog lines may start with the speaker's sprite type and a colon; %name% is the player.
    public static final String resolveName(String text) {
        int colon = text.indexOf(':');
        // The prefix is dropped only when it parses as a valid sprite type, so "5: Hi" becomes
        // "Hi" while "Note: x" stays whole.
        if (colon > 0 && speakerType(text) >= 0) {
            text = text.substring(colon + 1).trim();
        }
        int token = text.indexOf("%name%");
        // Only the first %name% is replaced.
        if (token >= 0) {
            text = text.substring(0, token) + MainCanvas.instance.getProfileName(MainCanvas.instance.currentProfile) + text.substring(token + 6);
        }
        return text;
    }

    private static int speakerType(String text) {
        int colon = text.indexOf(':');
        try {
            // With no colon, substring(0, -1) throws and the method returns -1.
            int type = Integer.parseInt(text.substring(0, colon));
            return type < Sprite.types.length ? type : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // Shows the portrait of the speaker of a dialog line.
    public static final void showDialog(int line, int x, int y, boolean show) {
        // Cleared first, so a line with no speaker shows no portrait.
        portraitSprite = null;
        scrollOffset = (screenWidth - 16) / 2 - 30;
        int type = dialogLines != null && line < dialogLines.length ? speakerType(dialogLines[line]) : -1;
        if (type >= 0) {
            portraitSprite = new Sprite(type);
            portraitSprite.maskIndex = 0;
            // The type's images are acquired and refreshed before start, so its frames are
            // drawable.
            Sprite.acquire(type);
            Sprite.refreshImages();
            portraitSprite.offsetY = y;
            // Puts the left of the sprite's box at x.
            portraitSprite.offsetX = -portraitSprite.getBoxX() + x;
            portraitSprite.start();
            portraitSprite.visible = show;
        }
    }

    // One section of the language's text file, or null.
    public static final String[] loadTextLines(int section, Class owner) {
        try {
            DataInputStream in = new DataInputStream(owner.getResourceAsStream("/text__" + languageCodes[langIndex] + ".txt"));
            // Each section is a short count of strings, each a short length and that many bytes.
            // Reaching section 19 skips sections 0 to 18.
            for (int i = 0; i < section; i++) {
                short count = in.readShort();
                for (int j = 0; j < count; j++) {
                    in.skipBytes(in.readShort());
                }
            }
            String[] lines = GMIDlet.readStrings(in);
            in.close();
            return lines;
        } catch (Exception e) {
            // A missing language file or a short file gives null, not an exception.
            return null;
        }
    }

    // Position of a stage on the story route.
    public static final int mapStageIndex(int stage) {
        return stage;
    }

    private static final String ranks = "23456789TJQKA";

    // A card, rank card % 13 and suit card / 13: style 0 large face up, 5 large back, 2 small.
    public static final void drawCard(int card, int x, int y, int style) {
        Graphics g = MainCanvas.graphics;
        int width = style == 2 ? 10 : 28;
        int height = style == 2 ? 22 : 38;
        g.setColor(style == 5 || card < 0 ? 0x24408C : 0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setColor(0x000000);
        g.drawRect(x, y, width - 1, height - 1);
        // A negative card is always drawn as a back, whatever the style.
        if (style == 5 || card < 0) {
            g.setColor(0x8CA0E0);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);
            return;
        }
        // Cards 0 to 51. Card 25 has rank 25 % 13 = 12, an A, and suit 1, drawn red.
        int suit = card / 13;
        g.setColor(suit == 1 || suit == 2 ? 0xD01010 : 0x000000);
        if (style == 2) {
            Font.drawString(2, ranks.substring(card % 13, card % 13 + 1), x + width / 2, y + 1, 17);
            drawSuit(suit, x + width / 2, y + height - 5, 3);
            return;
        }
        // rank and suit in the corner stay readable when the cards overlap
        Font.drawString(2, ranks.substring(card % 13, card % 13 + 1), x + 3, y + 1, 20);
        drawSuit(suit, x + 6, y + Font.getHeight(2) + 5, 3);
        drawSuit(suit, x + width / 2 + 2, y + height - 10, 6);
    }

    // suit 0 spades, 1 hearts, 2 diamonds, 3 clubs, centred on (x, y)
    private static void drawSuit(int suit, int x, int y, int r) {
        Graphics g = MainCanvas.graphics;
        if (suit == 2) {
            g.fillTriangle(x, y - r - 1, x - r, y, x + r, y);
            g.fillTriangle(x, y + r + 1, x - r, y, x + r, y);
        } else if (suit == 1) {
            g.fillArc(x - r, y - r, r + 1, r + 1, 0, 360);
            g.fillArc(x, y - r, r + 1, r + 1, 0, 360);
            g.fillTriangle(x - r, y - r / 2, x + r + 1, y - r / 2, x, y + r + 1);
        } else if (suit == 3) {
            g.fillArc(x - r / 2, y - r - 1, r + 1, r + 1, 0, 360);
            g.fillArc(x - r, y - r / 2, r + 1, r + 1, 0, 360);
            g.fillArc(x, y - r / 2, r + 1, r + 1, 0, 360);
            g.fillRect(x, y, 1, r + 1);
        } else {
            g.fillTriangle(x, y - r - 1, x - r, y + r / 2, x + r + 1, y + r / 2);
            g.fillArc(x - r, y - 1, r + 1, r + 1, 0, 360);
            g.fillArc(x, y - 1, r + 1, r + 1, 0, 360);
            g.fillRect(x, y, 1, r + 1);
        }
    }

    // A die: style 4 hidden, 3 counted in the challenge, 2 shown.
    public static final void drawDie(int face, int x, int y, int style, int i) {
        Graphics g = MainCanvas.graphics;
        g.setColor(style == 4 ? 0x7A1010 : style == 3 ? 0xFFE060 : 0xF0F0F0);
        g.fillRoundRect(x, y, 12, 12, 4, 4);
        g.setColor(0x000000);
        g.drawRoundRect(x, y, 11, 11, 4, 4);
        if (style == 4) {
            return;
        }
        // Faces outside 1 to 6 are drawn as their number.
        if (face < 1 || face > 6) {
            Font.drawString(2, "" + face, x + 6, y, 17);
            return;
        }
        // pip positions on a 3 x 3 grid, one bit each
        int[] pips = {0x010, 0x101, 0x111, 0x145, 0x155, 0x16D};
        for (int bit = 0; bit < 9; bit++) {
            if ((pips[face - 1] & (1 << bit)) != 0) {
                g.fillRect(x + 2 + (bit % 3) * 3, y + 2 + (bit / 3) * 3, 2, 2);
            }
        }
    }

    // A chip count centred above (x, y).
    public static final void drawCountBadge(int value, int x, int y, int color, int icon, boolean closeUp) {
        Graphics g = MainCanvas.graphics;
        String text = "" + value;
        // Text width, 10 for the chip icon when icon is 2, and 4 of padding.
        int width = Font.stringWidth(2, text) + (icon == 2 ? 10 : 0) + 4;
        int height = Font.getHeight(2);
        int left = x - width / 2;
        g.setColor(0x000000);
        g.fillRoundRect(left, y - height - 2, width, height + 2, 6, 6);
        if (icon == 2) {
            g.setColor(0xD02020);
            g.fillArc(left + 2, y - height / 2 - 5, 8, 8, 0, 360);
            g.setColor(0xFFFFFF);
            g.drawArc(left + 3, y - height / 2 - 4, 5, 5, 0, 360);
        }
        g.setColor(color == -1 ? 0xFFFFFF : color);
        // Anchor 24 is TOP | RIGHT, so the number ends 2 pixels in from the badge's right edge,
        // clear of the icon on the left.
        Font.drawString(2, text, left + width - 2, y - height - 1, 24);
    }
}
