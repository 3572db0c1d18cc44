/*
 * Drives a Java ME game screen through the states of a single worker loop and persists its
 * progress. run() is called first on the caller's thread, where it shows the canvas and starts a
 * worker thread that re-enters run() to initialise, loop over menus at about 70 ms per frame, load
 * a battle and run the battle loop. Key presses are stored in keyEvent and consumed by those
 * loops, while paint() chooses what to draw from the static state field (-3 splash, -1 loading, 1
 * game, otherwise the current menu). Menus are built from type numbers by createMenu, and their
 * choices come back through onItemSelected keyed by item id. save() and load() keep settings,
 * language, session values, three profiles and five high scores in record 1 of the "op" record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run() does two jobs: on the caller's thread it handles thread_state 1 and starts a worker
 * thread, and on that worker it carries out every later thread_state.
 */
public class MainCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor so other classes can reach the single canvas statically.
     */
    public static MainCanvas instance = null;
    /**
     * Long.MAX_VALUE means no delayed music is pending; the menu loop compares the current time
     * against it on every frame.
     */
    public long musicStartTime = Long.MAX_VALUE;
    public static GMIDlet midlet;
    /**
     * Replaced on every paint call that draws, and mirrored into GMIDlet.graphics so drawing
     * helpers use the same context.
     */
    public static Graphics graphics;
    public static Battle lBattle;
    public final Display display;
    public Image logoImage;
    /**
     * White as 0xFFFFFF, used by paintSplash to clear the screen behind the logo.
     */
    public int backgroundColor = 16777215;
    /**
     * Picks the "/br" resource loaded by loadSplashImage; updateSplash advances it, and reaching 1
     * ends the splash phase.
     */
    public byte splashIndex;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Drawing state read by paint: -3 splash, -1 loading, 1 battle, 2 menus. updateSplash and
     * setMenu move it forward.
     */
    public static int state = -3;
    /**
     * Loop state of run(): 1 start, 2 init, 3 menu loop, 4 battle loading, 5 battle loop; -1
     * leaves the loop and ends the MIDlet.
     */
    public int thread_state = 1;
    public static Thread thread;
    /**
     * Holds a single pending key; a newer press overwrites one the loop has not read yet, so at
     * most one key is handled per frame.
     */
    public int keyEvent;
    /**
     * Written by showNotify and hideNotify on the system thread and polled by waitWhileHidden on
     * the worker, hence volatile.
     */
    private volatile boolean visibility;
    /**
     * Raised by hideNotify and cleared by waitWhileHidden, so a hide is reported to the running
     * loop once.
     */
    private volatile boolean isPause;
    /**
     * paint takes this lock while drawing menus whose options include 0x2000, which the options
     * menu sets when it adds its language entry.
     */
    private final Object resumeLock = new Object();
    /**
     * Only used to time the menu loop's wait for the rest of each 70 ms frame.
     */
    private final Object pauseLock = new Object();
    public static int selectedIndex;
    /**
     * When true, the menu music is not started by the menu loop or by setSetting.
     */
    public static boolean musicBlocked = false;
    public Menu currentMenu;
    public Menu mainMenu;
    /**
     * Music volume remembered while openMainMenu mutes sound for the sound prompt; -1 until first
     * stored, and onItemSelected id 21 falls back to volume 1 when it is not positive.
     */
    public static int savedVolume = -1;
    /**
     * Four bytes: 0 music volume (0 to 3, matching the four music labels), 1 sound mode, 2 the
     * value that sets Battle.turnDelay, 3 the value chosen by item 82. They are saved first in the
     * record.
     */
    public static byte[] settings;
    /**
     * Strings of the current language; loadLanguage replaces entries 43 to 45 and 79 after reading
     * them.
     */
    public static String[] texts;
    public static String[] extraTexts;
    /**
     * Number of languages with a text file, counted by loadLanguages after it moves those codes to
     * the front of languageCodes.
     */
    public static byte langCount;
    /**
     * -1 until a language is known; loadLanguage clamps values outside languageCodes to 0.
     */
    public static byte langIndex;
    public static String[] languageCodes;
    public static String fontSuffix;
    /**
     * Read from the "/lang" resource; when null the main menu has no portal entry.
     */
    public static String portalURL;
    /**
     * Five scores in descending order, where 0 marks an empty slot; the high score menu stops
     * listing at the first 0.
     */
    public static int[] highScores;
    public static String[] highScoreNames;
    private static final String[] defaultHighScoreNames;
    private static final int[] defaultHighScores;
    /**
     * Slot whose progress is loaded; saved as a byte before the profile names.
     */
    public int currentProfile = 0;
    /**
     * Per-slot progress bytes; a single -1 byte marks an empty slot when saved or deleted.
     */
    public byte[][] profileData = new byte[3][];
    public String[] profileNames = new String[3];
    /**
     * Slot being viewed or edited in the profile menus, which can differ from currentProfile until
     * the player switches to it.
     */
    public int selectedProfile = 0;
    /**
     * True once the last requested frame was drawn. paint returns at once while it is true, so
     * only frames requested through repaintNow are drawn, including none before the first one.
     */
    private static boolean painted;

    static {
        // Four zeros: music off, sound mode 0 and the first option of settings 2 and 3 until load
        // replaces them.
        settings = new byte[]{0, 0, 0, 0};
        defaultHighScoreNames = new String[]{"Davy Jones", "Tia Dalma", "Jack Sparrow", "Sao Feng", "Barbossa"};
        defaultHighScores = new int[]{8000, 5000, 3000, 2000, 1000};
        painted = true;
    }

    /**
     * Stores the MIDlet and display and registers this canvas as the screen of every Menu;
     * langIndex -1 lets loadLanguages pick a language from the device locale.
     */
    public MainCanvas(GMIDlet midlet) {
        MainCanvas.midlet = midlet;
        display = Display.getDisplay(midlet);
        instance = this;
        Menu.screen = this;
        langIndex = -1;
        // Session start time for a fresh install; load overwrites it with the saved value.
        Session.startTime = System.currentTimeMillis();
    }

    /**
     * With thread_state at 1 this call only shows the canvas and starts the worker thread, then
     * returns.
     */
    public final void begin() {
        run();
    }

    /**
     * Draws at most once per repaintNow request: the flag is cleared by repaintNow and set again
     * here, so repaints triggered by the system alone draw nothing.
     */
    public final void paint(Graphics graphics) {
        if (painted) {
            return;
        }
        painted = true;
        MainCanvas.graphics = graphics;
        // GMIDlet helpers such as drawFrame paint through GMIDlet.graphics, so it must point at
        // the current context before any menu is drawn.
        GMIDlet.graphics = MainCanvas.graphics;
        if (state == 1) {
            paintGame();
            return;
        }
        if (state == -3) {
            paintSplash();
            return;
        }
        if (state == -1) {
            paintLoading();
            return;
        }
        // Menus draw only after the three state checks above fail, that is in state 2 or any other
        // value.
        if (currentMenu != null) {
            beforeMenuPaint();
            // Menus with option 0x2000 are painted while holding resumeLock, the other menus
            // without a lock.
            if ((currentMenu.options & 0x2000) != 0) {
                synchronized (resumeLock) {
                    currentMenu.paint(GMIDlet.graphics);
                }
            } else {
                currentMenu.paint(MainCanvas.graphics);
            }
            afterMenuPaint();
        }
    }

    public void paintGame() {}

    /**
     * Clears the whole screen in backgroundColor and centres the logo; anchor 3 is HCENTER plus
     * VCENTER.
     */
    public void paintSplash() {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        int x = width / 2;
        int y = height / 2;
        if (logoImage != null) {
            graphics.drawImage(logoImage, x, y, 3);
        }
    }

    public void beforeMenuPaint() {}

    public void afterMenuPaint() {}

    /**
     * Paints the highlight behind a selected item. Option 0x10000 gives a filled bar across the
     * screen; option 0x800000 draws two frames of image 5 at the left and right edges below the
     * item, when that image is loaded.
     */
    public final void paintItemBackground(Graphics graphics, int anchor, Menu menu, MenuItem item, boolean selected) {
        if ((menu.options & 0x10000) != 0 && selected) {
            int color = graphics.getColor();
            int left = 0;
            // A horizontally centred anchor puts x 0 at the middle, so the bar starts half a
            // screen to the left; with screenWidth 240, left is -120 and the bar is 360 wide.
            if ((anchor & 1) != 0) {
                left = 0 - (screenWidth >> 1);
            }
            graphics.setColor(13141786);
            graphics.fillRect(left, item.y - 2, screenWidth - left, item.getHeight() + 4);
            graphics.setColor(color);
            return;
        }
        if ((menu.options & 0x800000) != 0 && selected && GMIDlet.images[5] != null) {
            // Negating the translation maps the left screen edge into the translated coordinates,
            // so the frame stays at the edge wherever the menu is drawn.
            GMIDlet.drawFrame(GMIDlet.images[5], -GMIDlet.graphics.getTranslateX(), item.y + Font.getHeight(2) + 4, 2, 1, 0, 0);
            GMIDlet.drawFrame(GMIDlet.images[5], -GMIDlet.graphics.getTranslateX() + screenWidth - GMIDlet.getImageWidth(5) / 2, item.y + Font.getHeight(2) + 4, 2, 1, 1,
                    0);
        }
    }

    public void paintLoading() {}

    /**
     * Loads the splash logo named "/br" plus splashIndex; any failure is ignored and logoImage
     * keeps its previous value.
     */
    public final void loadSplashImage() {
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/br").append(splashIndex).toString()));
            logoImage = GMIDlet.loadImage(stream, -1, true);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Advances the splash and loading phases and returns true only while in the loading state.
     * Splash n ends (n + 1) × 1500 ms after startTime; with splashIndex 0 and 1600 ms elapsed,
     * index becomes 1 and the state goes to 2 if the main menu exists, or to -1 to wait for it.
     */
    public final boolean updateSplash(long startTime) {
        long elapsed = System.currentTimeMillis() - startTime;
        long duration = (splashIndex + 1) * 1500;
        if (state == -3 && elapsed > duration) {
            splashIndex++;
            if (splashIndex >= 1) {
                if (mainMenu != null) {
                    state = 2;
                } else {
                    state = -1;
                }
                // The logo is dropped once the splash ends so its memory can be reclaimed.
                logoImage = null;
            } else {
                backgroundColor = 16777215;
                loadSplashImage();
            }
            repaintNow();
            return false;
        }
        // While loading, it repaints and sleeps 70 ms per call until the main menu has been built,
        // then switches to the menus.
        if (state == -1) {
            if (mainMenu != null) {
                state = 2;
            } else {
                repaintNow();
                try {
                    Thread.sleep(70L);
                } catch (Exception e) {}
            }
            return true;
        }
        return false;
    }

    public void initGame() {}

    public final void showNotify() {
        // Only marks the canvas visible; waitWhileHidden polls this flag to end a pause.
        visibility = true;
    }

    /**
     * Stops sound and pauses any battle at once; isPause makes the next waitWhileHidden call in
     * the worker block until the canvas is shown again.
     */
    public final void hideNotify() {
        isPause = true;
        visibility = false;
        SoundPlayer.stop();
        if (lBattle != null) {
            lBattle.pause();
        }
    }

    /**
     * Screen size is read on every entry, both on the caller's thread and on the worker, before
     * the state loop starts.
     */
    public final void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        while (thread_state != -1) {
            switch (thread_state) {
                case 1:
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    // thread_state is set to 2 before the thread starts, so the worker's own run()
                    // call skips this case and begins initialising.
                    thread_state = 2;
                    thread = new Thread(this);
                    thread.start();
                    return;
                case 2:
                    // Sound mode is reset to 0 before initGame runs.
                    setSetting(1, 0);
                    initGame();
                    thread_state = 3;
                    // Without an activated license the trial form is shown with the remaining
                    // plays before the menu loop starts.
                    if (!GMIDlet.license.isActivated()) {
                        midlet.meter.showTrialForm(3, GameData.playsLeft);
                    }
                    continue;
                case 3:
                    // menu loop, about 70 ms per frame
                    while (thread_state == 3) {
                        waitWhileHidden();
                        long frameStart;
                        // Music is delayed until musicStartTime has passed. It starts only outside a
                        // battle and when music is not blocked, and it fires once because the
                        // deadline is then reset to the maximum.
                        if ((frameStart = System.currentTimeMillis()) > musicStartTime && lBattle == null && !MainCanvas.musicBlocked) {
                            musicStartTime = Long.MAX_VALUE;
                            SoundPlayer.play(0);
                        }
                        // The key is copied and cleared before handling, so a key pressed during
                        // handling waits for the next frame.
                        int key = keyEvent;
                        keyEvent = 0;
                        if (key != 0) {
                            handleKey(key);
                        }
                        // Draws the frame synchronously, so frameTime below includes painting.
                        repaintNow();
                        long frameTime = System.currentTimeMillis() - frameStart;
                        Thread.yield();
                        // Waits out the rest of the 70 ms frame; a frame that took 20 ms waits 50
                        // ms, and a frame over 70 ms starts the next one at once.
                        if (frameTime < 70L) {
                            synchronized (pauseLock) {
                                try {
                                    pauseLock.wait(70L - frameTime);
                                } catch (InterruptedException e) {}
                            }
                        }
                    }
                    continue;
                case 4:
                    // dotCount marks loading progress for GameScreen, and each step is drawn with
                    // repaintNow before the slow work that follows.
                    GameScreen.dotCount = 1;
                    repaintNow();
                    loadGame();
                    GameScreen.dotCount = 2;
                    repaintNow();
                    // In trial mode each battle start costs one play and the count is saved at
                    // once.
                    if (!GMIDlet.license.isActivated()) {
                        midlet.meter.showTrialForm(3, GameData.playsLeft);
                        GameData.playsLeft--;
                        GameData.save();
                        if (GameData.playsLeft < 0) {
                            setMenu(createMenu(5, null));
                        }
                    }
                    // The battle is initialised and resumed before the loop switches to state 5.
                    lBattle.initBattle();
                    GameScreen.dotCount = 10;
                    repaintNow();
                    lBattle.resume();
                    GameScreen.dotCount = 11;
                    thread_state = 5;
                    continue;
                case 5:
                    // game loop; leaves to the menus when the game ends, is hidden or the soft key is pressed
                    while (thread_state == 5) {
                        boolean wasHidden;
                        // The battle loop spins without sleeping while the game runs. It exits to
                        // the pause menu when the canvas was hidden or the left soft key (-6) was
                        // queued by keyPressed.
                        if (!(wasHidden = waitWhileHidden()) && keyEvent != -6) {
                            // update() returning true ends the battle: the game state is unloaded,
                            // everything is saved and the battle is released before returning to
                            // the menu loop.
                            if (lBattle.update()) {
                                unloadGame();
                                save();
                                lBattle.releaseLevel();
                                lBattle = null;
                                thread_state = 3;
                                break;
                            }
                            continue;
                        }
                        // Clearing keyEvent stops the soft key that opened the pause menu from
                        // also acting on that menu.
                        keyEvent = 0;
                        thread_state = 3;
                        lBattle.pause();
                        setMenu(createMenu(6, null));
                        // When the loop left because the canvas was hidden, hideNotify has already
                        // stopped the sound.
                        if (!wasHidden) {
                            SoundPlayer.stop();
                        }
                        break;
                    }
                    continue;
                default:
                    continue;
            }
        }
        // Reached only when thread_state becomes -1.
        SoundPlayer.stop();
        midlet.notifyDestroyed();
    }

    /**
     * Passes a key to the current menu. For menus with option 0x20000, which the name entry menu
     * (type 16) sets, Camera sees the key first and the menu only gets it when Camera returns
     * false.
     */
    public void handleKey(int key) {
        if (currentMenu != null) {
            if ((currentMenu.options & 0x20000) != 0) {
                if (!Camera.handleKey(key, currentMenu)) {
                    currentMenu.handleKey(key);
                    return;
                }
            } else {
                currentMenu.handleKey(key);
            }
        }
    }

    public final void keyPressed(int key) {
        // The first key press of a session records a time stamp truncated to an int and creates a
        // random session id; load restores both from the record.
        if (Session.ses_alive == 0) {
            Session.ses_alive = (int) System.currentTimeMillis();
            Session.ses_rand = Session.createId(32);
        }
        // During play every key except the left soft key goes straight to the battle. The soft
        // key is queued so the game loop can open the pause menu.
        if (state == 1 && key != -6) {
            lBattle.onKeyPress(key);
            return;
        }
        keyEvent = key;
    }

    /**
     * Outside a battle a repeated key acts like a new press and goes through keyPressed.
     */
    public final void keyRepeated(int key) {
        if (state == 1) {
            lBattle.onKeyRepeat(key);
            return;
        }
        keyPressed(key);
    }

    /**
     * Releases are only passed on during a battle; menus ignore them.
     */
    public final void keyReleased(int key) {
        if (state == 1) {
            lBattle.onKeyHold(key);
        }
    }

    /**
     * Index must be 0 to 3, the length of settings.
     */
    public static final byte getSetting(int index) {
        return settings[index];
    }

    // index 0 is the music volume, index 1 the sound mode
    public static final void setSetting(int index, int value) {
        // The previous value is kept to detect transitions, so music starts only when a change
        // turns it on.
        byte previous = settings[index];
        settings[index] = (byte) value;
        // Volume 0 stops sound; a non-zero volume is applied, and music starts only when the
        // volume was 0 before and no battle runs. For example 0 to 2 starts track 0, while 2 to 3
        // only changes the volume.
        if (index == 0) {
            if (value == 0) {
                SoundPlayer.stop();
            } else {
                SoundPlayer.setVolume(value);
                if (lBattle == null && !musicBlocked && previous == 0) {
                    SoundPlayer.play(0);
                }
            }
        }
        // Sound mode changes matter only with volume above 0: leaving mode 1 for 0 or 2 starts the
        // menu music outside a battle, and entering mode 1 from 0 or 2 stops sound.
        if (index == 1 && settings[0] > 0) {
            if (previous == 1 && (value == 0 || value == 2) && lBattle == null && !musicBlocked) {
                SoundPlayer.play(0);
            }
            if (value == 1 && (previous == 0 || previous == 2)) {
                SoundPlayer.stop();
            }
        }
    }

    /**
     * Opens the language menu when a language must be chosen; its flags call openMainMenu later.
     * Otherwise the font is initialised and the main menu flow starts.
     */
    public final void openMenus(boolean askName, boolean askLanguage) {
        if (askLanguage) {
            setMenu(createMenu(7, null));
            return;
        }
        Font.init(getClass());
        openMainMenu(askName);
    }

    /**
     * Mutes music and shows the sound prompt (type 10) that returns to mainMenu; with askName the
     * name entry comes first and its left command, id 63, carries the sound prompt. mainMenu must
     * already exist because its selection is reset.
     */
    private void openMainMenu(boolean askName) {
        if (askName) {
            Menu nameMenu = createMenu(16, null);
            savedVolume = getSetting(0);
            setSetting(0, 0);
            Menu soundMenu = createMenu(10, mainMenu);
            nameMenu.leftCommand = new MenuItem(3, 6, soundMenu);
            nameMenu.leftCommand.id = 63;
            setMenu(nameMenu);
        } else {
            savedVolume = getSetting(0);
            setSetting(0, 0);
            setMenu(createMenu(10, mainMenu));
        }
        mainMenu.resetSelection();
    }

    /**
     * Builds a menu for a type number; types 1, 3, 4, 7, 8, 9, 10, 13, 14, 15, 16 and 17 are
     * handled and other types return null. Type 4 also stores the result in mainMenu, and types 7,
     * 8 and 16 read mainMenu.width, so type 4 must have been built first.
     */
    public Menu createMenu(int type, Menu parent) {
        Menu result = null;
        switch (type) {
            case 1:
                {
                    Menu menu;
                    (menu = new Menu(getWidth() - 15, getHeight(), 0, -1)).anchor = 5;
                    menu.contentX = menu.width / 2;
                    menu.appendText(2, 30, null);
                    menu.leftCommand = new MenuItem(0, 23, -1);
                    menu.rightCommand = new MenuItem(3, 24, parent);
                    menu.listener = this;
                    menu.resetSelection();
                    result = menu;
                    break;
                }
            // Options menu: every entry stores its choice in item.index, which onItemSelected
            // writes to settings by the entry's id.
            case 3:
                {
                    Menu menu;
                    (menu = new Menu(getWidth() - 15, getHeight(), 0, -1)).contentX = menu.width;
                    menu.anchor = 24;
                    menu.topMargin = 30;
                    MenuItem musicItem;
                    (musicItem = new MenuItem(0, new int[]{22, 43, 44, 45}, null)).textIndex = 77;
                    musicItem.id = 9;
                    musicItem.index = getSetting(0);
                    menu.layoutItem(musicItem, musicItem.id);
                    MenuItem soundItem;
                    (soundItem = new MenuItem(0, new int[]{19, 78}, null)).textIndex = 18;
                    soundItem.id = 8;
                    soundItem.index = getSetting(1);
                    menu.layoutItem(soundItem, soundItem.id);
                    // The language entry appears only outside a battle and with more than one
                    // language; each choice uses text 12, and item.y is set to 2 for it.
                    if (lBattle == null && langCount > 1) {
                        int[] languageLabels = new int[langCount];
                        for (int i = 0; i < langCount; i++) {
                            languageLabels[i] = 12;
                        }
                        MenuItem languageItem;
                        (languageItem = new MenuItem(0, languageLabels, null)).textIndex = 11;
                        languageItem.id = 10;
                        languageItem.index = langIndex;
                        languageItem.y = 2;
                        menu.layoutItem(languageItem, languageItem.id);
                        menu.options |= 0x2000;
                    }
                    int[] speedLabels = {62, 61};
                    MenuItem speedItem;
                    (speedItem = new MenuItem(0, speedLabels, null)).textIndex = 60;
                    speedItem.id = 81;
                    speedItem.index = getSetting(2);
                    menu.layoutItem(speedItem, speedItem.id);
                    int[] dealLabels = {70, 71};
                    MenuItem dealItem;
                    (dealItem = new MenuItem(0, dealLabels, null)).textIndex = 69;
                    dealItem.id = 82;
                    dealItem.index = getSetting(3);
                    menu.layoutItem(dealItem, dealItem.id);
                    MenuItem backItem;
                    (backItem = new MenuItem(3, 14, parent)).id = 11;
                    menu.rightCommand = backItem;
                    menu.listener = this;
                    menu.resetSelection();
                    result = menu;
                    break;
                }
            case 4:
                {
                    // Rebuilding type 4 replaces mainMenu, so menus that still point at the old
                    // instance keep their old reference.
                    mainMenu = new Menu(getWidth() - 15, getHeight(), 0, -1);
                    mainMenu.options |= 0x100001;
                    mainMenu.anchor = 24;
                    mainMenu.contentX = mainMenu.width;
                    mainMenu.topMargin = 30;
                    // The visible height excludes the top margin so the list fits below the title.
                    mainMenu.viewHeight -= mainMenu.topMargin;
                    if (GMIDlet.images[43] != null) {
                        mainMenu.titleOffset = -GMIDlet.getImageWidth(43);
                    }
                    MenuItem playItem = new MenuItem(0, 4, -1);
                    mainMenu.layoutItem(playItem, 80);
                    // The entry with id 200 is only added while the license is not activated.
                    if (!GMIDlet.license.isActivated()) {
                        MenuItem buyItem = new MenuItem(0, 81, -1);
                        mainMenu.layoutItem(buyItem, 200);
                    }
                    MenuItem profilesItem = new MenuItem(0, 47, -1);
                    mainMenu.layoutItem(profilesItem, 57);
                    MenuItem highScoresItem = new MenuItem(0, 28, -1);
                    mainMenu.layoutItem(highScoresItem, 3);
                    MenuItem optionsItem = new MenuItem(0, 3, -1);
                    mainMenu.layoutItem(optionsItem, 7);
                    MenuItem helpItem = new MenuItem(0, 7, -1);
                    mainMenu.layoutItem(helpItem, 13);
                    // The entry with id 18 exists only when loadLanguages found a portal URL.
                    if (portalURL != null) {
                        MenuItem portalItem = new MenuItem(0, 41, -1);
                        mainMenu.layoutItem(portalItem, 18);
                    }
                    MenuItem aboutItem = new MenuItem(0, 8, -1);
                    mainMenu.layoutItem(aboutItem, 14);
                    MenuItem exitItem = new MenuItem(0, 1, -1);
                    mainMenu.layoutItem(exitItem, 79);
                    mainMenu.resetSelection();
                    mainMenu.listener = this;
                    result = mainMenu;
                    break;
                }
            // Language picker: one flag image per language, read from "/lp__" plus the code as a
            // short length followed by the image bytes. Item ids are 25 plus the language index,
            // so a flag that fails to load is skipped without shifting the others.
            case 7:
                {
                    (result = new Menu(getWidth() - 15, getHeight(), 0, -1)).anchor = 17;
                    result.contentX = (mainMenu.width >> 1) + 7;
                    // Option 0x10000 gives selected flags the full-width highlight bar in
                    // paintItemBackground.
                    result.options |= 0x10000;
                    result.viewHeight = result.height - result.topMargin - GMIDlet.getImageHeight(4);
                    for (int i = 0; i < langCount; i++) {
                        try {
                            DataInputStream stream;
                            short length;
                            byte[] data = new byte[length = (stream = new DataInputStream(getClass()
                                    .getResourceAsStream("/lp__".concat(languageCodes[i])))).readShort()];
                            stream.readFully(data);
                            stream.close();
                            MenuItem flagItem;
                            (flagItem = result.appendItem(0, Image.createImage(data, 0, length), 2)).id = 25 + i;
                            flagItem.y = 5;
                        } catch (Exception e) {}
                    }
                    result.leftCommand = new MenuItem(0, 0, null);
                    result.resetSelection();
                    result.listener = this;
                    break;
                }
            // Portal confirmation: the left command, id 19, opens portalURL and the right command
            // returns to mainMenu.
            case 8:
                {
                    (result = new Menu(getWidth() - 15, getHeight(), 0, -1)).anchor = 17;
                    result.contentX = (mainMenu.width >> 1) + 7;
                    result.topMargin = mainMenu.height / 5;
                    result.appendItem(2, texts[42], 2);
                    result.leftCommand = new MenuItem(0, 23, mainMenu);
                    result.leftCommand.id = 19;
                    result.rightCommand = new MenuItem(3, 24, mainMenu);
                    result.resetSelection();
                    result.listener = this;
                    break;
                }
            case 9:
                {
                    Menu menu;
                    (menu = new Menu(getWidth() - 15, getHeight(), 0, 28)).rightCommand = new MenuItem(3,
                            14, mainMenu);
                    // Scores are kept sorted, so a 0 in the first slot means the table is empty
                    // and only text 33 is shown.
                    if (highScores[0] == 0) {
                        menu.contentX = menu.width >> 1;
                        menu.anchor = 17;
                        menu.appendText(2, 33, null);
                    } else {
                        menu.contentX = 21;
                        menu.topMargin += 12;
                        menu.anchor = 20;
                        // Rows stop at the first empty slot; each shows rank, name or an empty
                        // string, and score, and is screenWidth - 42 wide.
                        for (int i = 0; i < 5 && highScores[i] != 0; i++) {
                            String name = highScoreNames[i];
                            MenuItem row;
                            (row = new MenuItem(9, new StringBuffer().append(i + 1).append(". ").toString(),
                                    name != null ? name : "", new StringBuffer().append("").append(highScores[i]).toString(),
                                    screenWidth - 10 - 32)).font = 2;
                            menu.addItem(row);
                        }
                    }
                    menu.viewHeight = menu.height - menu.topMargin - Font.getHeight(2);
                    menu.resetSelection();
                    menu.listener = this;
                    result = menu;
                    break;
                }
            // Sound prompt built at full screen width: the left command, id 21, turns music on and
            // the right one, id 20, sets sound mode 0; both return to parent.
            case 10:
                {
                    Menu menu;
                    (menu = new Menu(getWidth(), getHeight(), 0, -1)).anchor = 17;
                    menu.contentX = menu.width / 2;
                    menu.topMargin = menu.height / 5;
                    menu.appendText(2, 46, null);
                    MenuItem yesItem;
                    (yesItem = new MenuItem(3, 23, parent)).id = 21;
                    menu.leftCommand = yesItem;
                    menu.rightCommand = new MenuItem(3, 24, parent);
                    menu.rightCommand.id = 20;
                    menu.listener = this;
                    menu.resetSelection();
                    result = menu;
                    break;
                }
            // Empty container filled by showTextPage with the lines of one text section.
            case 13:
                {
                    Menu menu;
                    (menu = new Menu(getWidth() - 30, getHeight() - 28, 0, -1)).options = 1280;
                    menu.anchor = 20;
                    menu.contentX = 15;
                    menu.rightCommand = new MenuItem(3, 14, parent);
                    result = menu;
                    break;
                }
            // Profile list: slots get ids 66 to 68 and show their name or the default text; the
            // selection is moved to the active profile after resetSelection, and the back command,
            // id 64, saves.
            case 14:
                {
                    Menu menu = new Menu(getWidth() - 15, getHeight(), 0, -1);
                    Menu profilesMenu = menu;
                    menu.options |= 0x40000;
                    profilesMenu.anchor = 24;
                    profilesMenu.topMargin = 30;
                    profilesMenu.contentX = profilesMenu.width;
                    for (int i = 0; i < 3; i++) {
                        profilesMenu.layoutItem(new MenuItem(0, -1, getProfileName(i)), 66 + i);
                    }
                    profilesMenu.rightCommand = new MenuItem(3, 14, mainMenu);
                    profilesMenu.rightCommand.id = 64;
                    profilesMenu.resetSelection();
                    profilesMenu.selectedIndex = currentProfile;
                    profilesMenu.selectedItem = (MenuItem) profilesMenu.items.elementAt(currentProfile);
                    profilesMenu.listener = this;
                    result = profilesMenu;
                    break;
                }
            // Delete confirmation; the left command, id 62, clears the selected slot.
            case 15:
                {
                    Menu menu;
                    (menu = new Menu(getWidth() - 15, getHeight(), 0, -1)).topMargin = menu.height
                            / 5;
                    menu.contentX = (menu.width >> 1) + 7;
                    menu.appendText(1, 52, null);
                    menu.leftCommand = new MenuItem(0, 23, parent);
                    menu.leftCommand.id = 62;
                    menu.rightCommand = new MenuItem(3, 24, parent);
                    menu.resetSelection();
                    menu.listener = this;
                    result = menu;
                    break;
                }
            // Name entry: options 131328 include 0x20000, so handleKey sends keys to Camera first.
            // An unnamed slot, whose name equals the default text, starts the editor with "JACK".
            case 16:
                {
                    Menu menu;
                    (menu = new Menu(getWidth() - 15, getHeight(), 0, -1)).options = 131328;
                    menu.anchor = 17;
                    menu.contentX = (mainMenu.width >> 1) + 7;
                    menu.appendItem(2, texts[53], 2);
                    menu.leftCommand = new MenuItem(0, 0, parent);
                    menu.leftCommand.id = 60;
                    menu.rightCommand = new MenuItem(3, 56, parent);
                    String name;
                    if ((name = getProfileName(selectedProfile)).equals(texts[20])) {
                        name = "JACK";
                    }
                    Camera.start(null, screenWidth / 2, screenHeight - 28 - 14, name, menu);
                    menu.resetSelection();
                    menu.listener = this;
                    result = menu;
                    break;
                }
            // Actions for a named slot: id 58 switches to it and returns to mainMenu, 59 renames
            // it, 61 asks to delete it, and the right command, id 65, goes back to the profile
            // list.
            case 17:
                {
                    Menu menu;
                    (menu = new Menu(getWidth() - 15, getHeight(), 0, -1)).options = 786432;
                    menu.anchor = 24;
                    menu.topMargin = 30;
                    menu.contentX = menu.width;
                    menu.appendText(0, 15, mainMenu).id = 58;
                    menu.appendText(0, 50, null).id = 59;
                    menu.appendText(0, 51, null).id = 61;
                    menu.rightCommand = new MenuItem(0, 14, null);
                    menu.rightCommand.id = 65;
                    menu.resetSelection();
                    menu.listener = this;
                    result = menu;
                    break;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Reacts to a chosen item by its id; a null item is ignored. Ids 25 to 45 and 66 to 76 are
     * ranges handled after the switch.
     */
    public void onItemSelected(MenuItem item, Menu menu) {
        if (item == null) {
            return;
        }
        switch (item.id) {
            case 3:
                setMenu(createMenu(9, menu));
                return;
            case 4:
                midlet.exitGame();
                return;
            case 5:
                setMenu(createMenu(2, menu));
                return;
            // Expects a battle to be present: it returns to the main menu and releases the battle.
            case 6:
                setMenu(mainMenu);
                lBattle.releaseLevel();
                lBattle = null;
                return;
            case 7:
                setMenu(createMenu(3, menu));
                return;
            // item.index is the option chosen in the options menu, passed through setSetting so
            // music starts or stops as needed.
            case 8:
                setSetting(1, item.index);
                return;
            case 9:
                setSetting(0, item.index);
                return;
            case 10:
                // Switches language inside the open options menu: texts and font are reloaded and
                // the visible item count is recomputed for the new font.
                if (langCount > 1) {
                    langIndex = (byte) item.index;
                    loadLanguage(true);
                    Font.init(getClass());
                    currentMenu.updateVisibleCount();
                    // re-wrap the labels of the open menu in the new language
                    for (int i = 0; i < currentMenu.items.size(); i++) {
                        MenuItem menuItem;
                        if ((menuItem = (MenuItem) currentMenu.items.elementAt(i)).textIndex > -1) {
                            menuItem.lines = Menu.wrapText(texts[menuItem.textIndex], -1, menuItem.font);
                            // The label height is the font height times the wrapped line count
                            // plus 2; two lines of a 12-pixel font give 26.
                            menuItem.topOffset = Font.getHeight(2) * menuItem.lines.length + 2;
                        }
                    }
                    return;
                }
                break;
            case 11:
                save();
                // The turn delay is counted in 70 ms frames using integer division: setting 0
                // gives 500 / 70 = 7, any other value 250 / 70 = 3.
                Battle.turnDelay = (getSetting(2) == 0 ? 500 : 250) / 70;
                return;
            case 14:
                showTextPage(11, menu);
                return;
            case 16:
                // With the trial used up (plays below 0) the selection does nothing.
                if (!GMIDlet.license.isActivated() && GameData.playsLeft < 0) {
                    return;
                }
                // setMenu(null) switches to state 1 and resumes any battle before the loop enters
                // state 5 and track 1 starts.
                setMenu(null);
                thread_state = 5;
                SoundPlayer.play(1);
                return;
            case 18:
                setMenu(createMenu(8, menu));
                return;
            case 19:
                openUrl(portalURL);
                return;
            case 20:
                setSetting(1, 0);
                return;
            case 21:
                // Restores the volume saved by openMainMenu, or volume 1 when none was positive,
                // and resets a negative sound mode to 0.
                if (savedVolume > 0) {
                    setSetting(0, savedVolume);
                } else {
                    setSetting(0, 1);
                }
                if (getSetting(1) < 0) {
                    setSetting(1, 0);
                }
                setMenu(mainMenu);
                mainMenu.resetSelection();
                return;
            case 57:
            case 65:
                setMenu(createMenu(14, menu));
                return;
            // Unloads the current profile's game data before changing slots, then loads the new
            // one, returns to the menu stored in the item and saves.
            case 58:
                unloadGame();
                currentProfile = selectedProfile;
                selectedIndex = 0;
                loadGame();
                setMenu((Menu) item.content);
                save();
                return;
            case 59:
                setMenu(createMenu(16, menu));
                save();
                return;
            // Stores the typed name and saves, then continues into the steps of id 60.
            case 63:
                profileNames[selectedProfile] = Camera.getText();
                save();
            case 60:
                profileNames[selectedProfile] = Camera.getText();
                // Changing the name of another slot also makes that slot the active profile, with
                // its data loaded and saved.
                if (selectedProfile != currentProfile) {
                    unloadGame();
                    currentProfile = selectedProfile;
                    selectedIndex = 0;
                    loadGame();
                    save();
                }
                setMenu(createMenu(14, menu));
                return;
            case 61:
                setMenu(createMenu(15, menu));
                return;
            case 62:
                // A deleted profile loses its name and is reduced to the single -1 marker byte. If
                // it is the active profile, the in-memory progress is also reset.
                profileNames[selectedProfile] = null;
                profileData[selectedProfile] = new byte[1];
                profileData[selectedProfile][0] = -1;
                if (selectedProfile == currentProfile) {
                    selectedIndex = 0;
                    resetProgress();
                }
                setMenu(createMenu(14, mainMenu));
                return;
            case 64:
                save();
                return;
            case 79:
                setMenu(createMenu(19, menu));
                return;
            case 81:
                setSetting(2, item.index);
                return;
            case 82:
                setSetting(3, item.index);
                return;
            // Prints a separator line to standard output, then shows the trial form while the
            // license is not activated.
            case 200:
                System.out.println("--------------------------------------------------------------------------------------");
                if (!GMIDlet.license.isActivated()) {
                    midlet.meter.showTrialForm(3, GameData.playsLeft);
                    return;
                }
                break;
            default:
                // language flags
                if (item.id >= 25 && item.id <= 45) {
                    if (langCount > 1) {
                        langIndex = (byte) (item.id - 25);
                        loadLanguage(true);
                        Font.init(getClass());
                        save();
                        openMainMenu(true);
                        return;
                    }
                    break;
                }
                // profile slots
                if (item.id >= 66 && item.id <= 76) {
                    selectedProfile = item.id - 66;
                    if (getProfileName(selectedProfile).equals(texts[20])) {
                        setMenu(createMenu(16, menu));
                        return;
                    }
                    setMenu(createMenu(17, menu));
                }
                break;
        }
    }

    /**
     * Asks the platform to open the URL and then destroys the MIDlet, whether or not the request
     * threw; a null URL does nothing.
     */
    private final void openUrl(String url) {
        if (url == null) {
            return;
        }
        SoundPlayer.stop();
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {}
        midlet.destroyApp(true);
    }

    /**
     * Shows a menu, or with null leaves the menus for the battle. The state becomes 2 when the
     * loading screen gives way to mainMenu or when a battle is left; during the splash it is kept.
     */
    public final void setMenu(Menu currentMenu) {
        if (currentMenu != null) {
            this.currentMenu = currentMenu;
            if (state == -1 && currentMenu == mainMenu || state == 1) {
                state = 2;
            }
            this.currentMenu.updateVisibleCount();
            // Returning to the main menu restores the title offset and starts track 0.
            if (currentMenu == mainMenu) {
                if (GMIDlet.images[43] != null) {
                    mainMenu.titleOffset = -GMIDlet.getImageWidth(43);
                }
                SoundPlayer.play(0);
                return;
            }
        } else {
            // Clearing the menu sets state 1 and resumes the battle if one exists.
            Menu.refreshThread = null;
            state = 1;
            if (lBattle != null) {
                lBattle.resume();
            }
        }
    }

    /**
     * Records a score for the active profile if it is positive and beats the fifth entry or the
     * fifth slot is empty. Names in highScoreNames are expected to be non-null, which
     * resetHighScores and load provide.
     */
    public final void submitScore(int score) {
        if (score > 0 && (score > highScores[4] || highScores[4] == 0)) {
            String name = getProfileName(currentProfile);
            // the profile already has an entry: raise it and move it up
            for (int i = 0; i < 5; i++) {
                if (highScoreNames[i].equals(name)) {
                    if (score > highScores[i]) {
                        highScores[i] = score;
                        highScoreNames[i] = name;
                        for (int j = i - 1; j >= 0; j--) {
                            if (score > highScores[j]) {
                                highScores[j + 1] = highScores[j];
                                highScoreNames[j + 1] = highScoreNames[j];
                                highScores[j] = score;
                                highScoreNames[j] = name;
                            }
                        }
                    }
                    return;
                }
            }
            // insert and push the lower entries down
            for (int i = 0; i < 5; i++) {
                if (score > highScores[i]) {
                    int previousScore = highScores[i];
                    highScores[i] = score;
                    score = previousScore;
                    String previousName = highScoreNames[i];
                    highScoreNames[i] = name;
                    name = previousName;
                }
            }
        }
    }

    // blocks while the canvas is hidden; returns whether it was
    public final boolean waitWhileHidden() {
        // Sleeps in 100 ms steps until the canvas is visible; the outer loop repeats if hideNotify
        // raised isPause again during the wait.
        if (isPause) {
            while (isPause) {
                isPause = false;
                do {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                } while (!visibility);
            }
            return true;
        }
        return false;
    }

    /**
     * Loads the current language's font, strings and two images. An out-of-range langIndex falls
     * back to 0.
     */
    public final synchronized void loadLanguage(boolean loadFont) {
        if (langIndex < 0 || langIndex >= languageCodes.length) {
            langIndex = 0;
        }
        String code = languageCodes[langIndex];
        // selectFont returns true when the loaded font fits; otherwise the font file "/font" plus
        // fontSuffix is loaded, and a failure keeps the previous font.
        if (loadFont && !selectFont(code)) {
            try {
                Font.load(new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer().append("/font").append(fontSuffix).toString())));
            } catch (Exception e) {}
        }
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/text__").append(code).append(".txt").toString()));
            // The old arrays are released before reading so both sets are not held in memory at
            // once; texts and extraTexts come from the same file in order.
            texts = null;
            texts = GMIDlet.readStrings(stream);
            // Entries 43 to 45 become fixed strings used as the music volume labels, and entry 79
            // joins the strings at 19 and 78 with " + ".
            texts[43] = "II";
            texts[44] = "IIII";
            texts[45] = "IIIIII";
            texts[79] = new StringBuffer().append(texts[19]).append(" + ").append(texts[78]).toString();
            extraTexts = null;
            extraTexts = GMIDlet.readStrings(stream);
            stream.close();
            System.gc();
        } catch (Exception e) {
            // If a language's text fails to load, the method retries once with the first language,
            // which loads its own images. A failure on language 0 is not retried.
            if (langIndex != 0) {
                langIndex = 0;
                loadLanguage(loadFont);
                return;
            }
        }
        // Title images go to slot 0 and "/st__" images to slot 3; a missing file leaves the slot
        // empty.
        loadImages(new StringBuffer().append("/title__").append(code).toString(), 0, false);
        try {
            loadImages(new StringBuffer().append("/st__").append(code).toString(), 3, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // returns true when the loaded font already suits the language
    private final boolean selectFont(String code) {
        // Russian and Greek have their own font files and force a reload. Other languages reuse a
        // font whose suffix has at most three characters: after "__ru" the suffix becomes "" and
        // the font reloads, while a later switch between two other languages keeps it.
        if (code.equals("ru")) {
            fontSuffix = "__ru";
            return false;
        }
        if (code.equals("el")) {
            fontSuffix = "__el";
            return false;
        }
        if (fontSuffix != null && fontSuffix.length() <= 3) {
            return true;
        }
        fontSuffix = "";
        return false;
    }

    /**
     * Reads the language code list and the portal link from "/lang" and returns true when the
     * player should be asked for a language. The key loop ends only through an exception, normally
     * end of stream, so the result comes from the catch block.
     */
    public final boolean loadLanguages() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            languageCodes = GMIDlet.readStrings(stream);
            langCount = 0;
            // keep only the languages that have a text file
            for (int i = 0; i < languageCodes.length; i++) {
                try {
                    DataInputStream textStream;
                    (textStream = new DataInputStream(getClass()
                            .getResourceAsStream(new StringBuffer().append("/text__").append(languageCodes[i]).append(".txt")
                            .toString()))).close();
                    System.gc();
                } catch (Exception e) {
                    languageCodes[i] = null;
                    continue;
                }
                languageCodes[langCount++] = languageCodes[i];
            }
            // read key/value pairs until the end of the stream
            while (true) {
                String key = stream.readUTF();
                if (!"portalJadURL".equals(key) && !"portalURL".equals(key)) {
                    continue;
                }
                // A key of "portalJadURL" or "portalURL" takes its next string as the link,
                // resolved through resolvePortalUrl.
                portalURL = resolvePortalUrl(stream.readUTF());
            }
        } catch (Exception e) {
            try {
                stream.close();
            } catch (IOException e2) {}
            boolean askLanguage = false;
            // Only when no language is stored and more than one exists: the first code that
            // prefixes the device locale is chosen, so locale "de-DE" picks "de", with 0 as the
            // fallback, and the player is asked to confirm.
            if (langIndex < 0 && langCount > 1) {
                String property;
                if ((property = System.getProperty("microedition.locale")) == null) {
                    langIndex = 0;
                } else {
                    langIndex = 0;
                    while (langIndex < langCount && !property.startsWith(languageCodes[langIndex])) {
                        langIndex++;
                    }
                    if (langIndex >= langCount) {
                        langIndex = 0;
                    }
                }
                askLanguage = true;
            }
            return askLanguage;
        }
    }

    /**
     * Opens the current language's text file and shows one section of it as a page. Each section
     * is a short count followed by that many length-prefixed strings, so earlier sections are
     * skipped by reading each length and skipping that many bytes. Any failure leaves the current
     * menu unchanged.
     */
    public final void showTextPage(int section, Menu parent) {
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/text__").append(languageCodes[langIndex]).append(".txt").toString()));
            Menu page = createMenu(13, parent);
            for (int i = 0; i < section; i++) {
                short count = stream.readShort();
                for (int j = 0; j < count; j++) {
                    stream.skipBytes(stream.readShort());
                }
            }
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                page.appendItem(2, stream.readUTF(), 2);
            }
            // Section 11 also shows text 25 followed by the MIDlet-Version property.
            if (section == 11) {
                page.appendItem(1, new StringBuffer().append(texts[25]).append(": ")
                        .append(midlet.getAppProperty("MIDlet-Version")).toString(), 2);
            }
            stream.close();
            page.resetSelection();
            setMenu(page);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The defaults are copied into new arrays so later changes do not alter them.
     */
    public static final void resetHighScores() {
        highScores = new int[5];
        highScoreNames = new String[5];
        System.arraycopy(defaultHighScoreNames, 0, highScoreNames, 0, 5);
        System.arraycopy(defaultHighScores, 0, highScores, 0, 5);
    }

    /**
     * Appends the five scores to a stream whose buffer already holds the rest of the record, then
     * stores the buffer as record 1 of "op", adding it when the store is empty. Store errors are
     * ignored, and the store is closed in finally.
     */
    public static final void writeRecord(DataOutputStream stream, ByteArrayOutputStream buffer, boolean close) throws Exception {
        for (int i = 0; i < 5; i++) {
            stream.writeInt(highScores[i]);
            if (highScoreNames[i] != null) {
                stream.writeUTF(highScoreNames[i]);
            } else {
                stream.writeUTF("");
            }
        }
        // Closing the data stream flushes it before the buffer's bytes are taken.
        if (close) {
            buffer.close();
            stream.close();
        }
        byte[] data = buffer.toByteArray();
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("op", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {}
        }
    }

    // returns true when no saved data could be read
    public final boolean load() {
        boolean isNew = true;
        DataInputStream stream = null;
        RecordStore store = null;
        boolean failed = false;
        try {
            store = RecordStore.openRecordStore("op", false);
            // The record bytes are copied into memory, so the store can be closed before parsing.
            stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            isNew = false;
        } catch (Exception e) {
            failed = true;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {}
                // A store that opened but whose record could not be read is deleted; a store that
                // does not exist is left alone.
                if (failed) {
                    try {
                        RecordStore.deleteRecordStore("op");
                    } catch (RecordStoreException e) {}
                }
            }
        }
        resetHighScores();
        try {
            if (stream != null) {
                stream.readFully(settings);
                langIndex = stream.readByte();
                Session.startTime = stream.readLong();
                Session.ses_alive = stream.readInt();
                Session.ses_rand = stream.readInt();
                readProfiles(stream);
                for (int i = 0; i < 5; i++) {
                    highScores[i] = stream.readInt();
                    highScoreNames[i] = stream.readUTF();
                }
            }
        } catch (Exception e) {
            resetHighScores();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
        }
        // True only when no record was read; a record that fails to parse still returns false.
        return isNew;
    }

    /**
     * Writes settings, language, session values and profiles into a buffer and has writeRecord
     * append the scores and store it; errors are ignored.
     */
    public final void save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
            DataOutputStream stream;
            (stream = new DataOutputStream(buffer)).write(settings);
            stream.writeByte(langIndex);
            stream.writeLong(Session.startTime);
            stream.writeInt(Session.ses_alive);
            stream.writeInt(Session.ses_rand);
            writeProfiles(stream);
            writeRecord(stream, buffer, true);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the active slot, three names and three blobs each with a short length; a length of 0
     * gives an empty array.
     */
    private void readProfiles(DataInputStream stream) throws IOException {
        currentProfile = stream.readByte();
        for (int i = 0; i < 3; i++) {
            profileNames[i] = stream.readUTF();
        }
        for (int i = 0; i < 3; i++) {
            short length;
            byte[] data = new byte[length = stream.readShort()];
            if (length > 0) {
                stream.readFully(data);
            }
            profileData[i] = data;
        }
    }

    /**
     * Empty or missing names are written as ""; a slot without data is written as the single -1
     * byte that marks an empty profile.
     */
    private void writeProfiles(DataOutputStream stream) throws IOException {
        stream.writeByte(currentProfile);
        for (int i = 0; i < 3; i++) {
            String name;
            if ((name = profileNames[i]) != null && name.length() > 0) {
                stream.writeUTF(name);
            } else {
                stream.writeUTF("");
            }
        }
        for (int i = 0; i < 3; i++) {
            byte[] data;
            if ((data = profileData[i]) == null) {
                (data = new byte[1])[0] = -1;
            }
            stream.writeShort(data.length);
            stream.write(data);
        }
    }

    public void loadGame() {}

    public void unloadGame() {}

    /**
     * The slot is cleared first, so a failed load leaves it null rather than holding the previous
     * image.
     */
    public final void loadImages(String path, int slot, boolean flag) {
        DataInputStream stream = null;
        try {
            GMIDlet.images[slot] = null;
            GMIDlet.loadImage(stream = new DataInputStream(getClass().getResourceAsStream(path)), slot, flag);
            Thread.yield();
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    System.gc();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Unnamed slots return text 20; callers compare against that text to tell whether a slot is
     * empty.
     */
    public final String getProfileName(int slot) {
        String name;
        if ((name = profileNames[slot]) == null || name.length() == 0) {
            name = texts[20];
        }
        return name;
    }

    public void resetProgress() {}

    /**
     * Clears the flag so paint draws, then serviceRepaints blocks until the pending paint has run.
     */
    public final void repaintNow() {
        painted = false;
        repaint();
        serviceRepaints();
    }

    // "jad:<property>|<prefix>" builds the link from a JAD property
    private static String resolvePortalUrl(String value) {
        // A value without the "jad:" prefix is a plain link.
        if (!value.startsWith("jad:")) {
            return value;
        }
        String spec;
        int lastIndexOf;
        // With '|' and a non-blank part after it, the property value is encoded and added to that
        // prefix after "&url=". A missing property gives null, and a result over 128 characters
        // falls back to the raw property value.
        if ((lastIndexOf = (spec = value.substring(4)).lastIndexOf(124)) != -1
                && spec.substring(lastIndexOf + 1).trim().length() != 0) {
            String propertyName = spec.substring(0, lastIndexOf);
            String prefix = spec.substring(lastIndexOf + 1);
            String appProperty;
            if ((appProperty = GMIDlet.instance.getAppProperty(propertyName)) == null) {
                return null;
            }
            String url;
            if ((url = new StringBuffer().append(prefix).append("&url=").append(urlEncode(appProperty)).toString()).length() > 128) {
                return appProperty;
            }
            return url;
        }
        // Without '|' or with a blank prefix, the property named by the text before '|', or the
        // whole spec, is returned as is.
        String propertyName = lastIndexOf == -1 ? spec : spec.substring(0, lastIndexOf);
        return GMIDlet.instance.getAppProperty(propertyName);
    }

    /**
     * Keeps letters, digits, '-', '_' and '.', turns a space into '+', and writes other characters
     * as '%' followed by the uppercase hex of the char value, so '/' becomes "%2F".
     */
    private static String urlEncode(String value) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char charAt;
            if ((charAt = value.charAt(i)) == ' ') {
                buffer.append("+");
            } else if (charAt >= '0' && charAt <= '9' || charAt >= 'A' && charAt <= 'Z'
                    || charAt >= 'a' && charAt <= 'z') {
                buffer.append(charAt);
            } else if (charAt != '-' && charAt != '_' && charAt != '.') {
                buffer.append("%");
                buffer.append(Integer.toHexString(charAt).toUpperCase());
            } else {
                buffer.append(charAt);
            }
        }
        return buffer.toString();
    }
}
