/*
 * Runs the whole MIDP user interface on one full-screen canvas that the code lays out as 176x220
 * with its centre at (88,110). It covers the splash and loading screen, a sliding icon menu,
 * options, scrolling help and about text, a GMG showcase, a branching dialogue game read from a
 * scenario resource with a two-step aiming mini-game, an ending screen and an error screen. The
 * static currentScreen picks which paint and key handler run, and a Stack of screen ids records
 * where back and Continue return to. Screen changes, music and timed waits are handed to AClosure
 * objects. Other classes reach the private state through the static get, set and add wrappers at
 * the end. Setup needs the constructor first, then textTable filled by readTextTable and
 * arrowImage set, before loadResources and loadScenario run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas
        extends Canvas {

    /**
     * Raw key codes read from KEY_SOFTKEY1 and KEY_SOFTKEY2 in loadResources. getGameAction
     * reports the first as FIRE, and the second opens the in-game menu or a GMG item's URL.
     */
    private static int softKey1Code;
    private static int softKey2Code;
    /**
     * Set to this instance by the constructor; waitFor synchronizes and waits on it.
     */
    public GameCanvas owner = null;
    /**
     * Top-left positions of the four part images that updateBackBuffer layers over the scene.
     * Index n belongs to bitMasks[n] and to the file /part(n+1).png.
     */
    private static final int[] partX = {20, 20, 20, 20};
    private static final int[] partY = {58, 63, 63, 77};
    private static int colorBackground = 0xffffff;
    private static int colorBlack = 0;
    private static int selectionColor = 0;
    /**
     * Becomes true once the player picks an entry in the music menu; until then hideNotify and
     * showNotify leave the music alone.
     */
    public static boolean soundEnabled = false;
    private Image menuIconsImage = null;
    private Image headsImage = null;
    private Image arrowImage = null;
    private Image hudImage = null;
    private Image menuSmallIconsImage = null;
    // current screen: 1 splash, 3 menu, 4 about, 5 help, 6 options, 10 game, 12 more games, 89 finish, 99 error
    private static int currentScreen = -1;
    /**
     * Integer screen ids to return to. They are pushed when the game menu, options, text screens
     * or the GMG screen open, and popped by those screens' FIRE handlers and by the Continue
     * entry.
     */
    private Stack screenStack = new Stack();
    /**
     * Key and value strings from readTextTable. getInt, getHexInt and getText look values up here,
     * so it must be filled before loadResources runs.
     */
    public Hashtable textTable = new Hashtable();
    /**
     * Scenario frames indexed by frame id. Ids never defined in the scenario stay null, because
     * loadScenario grows the vector with setSize.
     */
    private Vector frames = null;
    /**
     * One slot per frame id: 0 if the player never left that frame, otherwise the index of the
     * choice taken plus one. Frames of type 'J' and 'V' read it to pick their text and link.
     */
    private int[] frameVisits;
    /**
     * True while waitFor blocks; a waitFor call made while it is set returns at once instead of
     * waiting.
     */
    public static boolean waiting = false;
    public static int promptBlinkInterval = 750;
    /**
     * paintSplash draws the press-a-key prompt only while this is true, once loading has reached
     * 100.
     */
    public static boolean promptShown = false;
    public static boolean gameStarted = false;
    public int scrollStartHeight = -1;
    public int scrollTargetHeight = -1;
    private BitmapFont smallFont;
    private BitmapFont mediumFont;
    private BitmapFont boldFont;
    private BitmapFont regularFont;
    private BitmapFont textFont;
    private CharsetTable charset;
    /**
     * Codes found in the constructor. wrap breaks lines at spaceCode and forces a break at
     * breakCode, and paintText draws a line whose first code is boldMarker in the medium font.
     */
    private int boldMarker;
    private int breakCode;
    private int spaceCode;
    private boolean showAtMenu = false;
    private boolean showAtStartup = false;
    private boolean disableLogo = false;
    private boolean disableButtons = false;
    /**
     * 0 means none or invalid, 1 opens linkUrl, and 2 and 3 both open the GMG screen. It is set
     * from GMG-Menu-Mode only when showAtMenu is on.
     */
    private int menuMode = 0;
    private String linkUrl = null;
    /**
     * Set by keyPressed after handling a key and cleared by paint, so further presses are ignored
     * until the screen has been redrawn.
     */
    private boolean keyLocked = false;
    /**
     * While showMoreGames loads images this counts the images found; afterwards it is the index of
     * the GMG item on show.
     */
    private int gmgIndex = 0;
    private Image[] gmgImages = null;
    private Image gmgLogo = null;
    private String[] gmgDescriptions = null;
    private int[][][] gmgTexts = null;
    private String[] gmgUrls = null;
    /**
     * gmgVisibleLines is how many description lines fit below the image, gmgMaxScroll the pixel
     * overflow beyond that, and gmgScrollOffset the current scroll, which paintMoreGames clamps to
     * plus or minus half of gmgMaxScroll.
     */
    private int gmgVisibleLines = 0;
    private int gmgMaxScroll = 0;
    private int gmgScrollOffset = 0;
    private int scrollStep = 1;
    private int scrollSpeed = 4;
    public static int maxVolume = 10;
    /**
     * Volume step shown in the options screen, kept between 1 and maxVolume by the arrow keys. The
     * VolumeControl receives ten times this value, so 5 becomes level 50 of 100.
     */
    public static int volumeLevel = maxVolume / 2;
    /**
     * Makes showMainMenu use arcadeMenuTexts instead of mainMenuTexts. It is set when the first
     * 'A' frame of a run is reached or the mini-game is lost, and cleared by a win, a new game or
     * Go to main.
     */
    public static boolean hardMode = false;
    /**
     * Id of the first 'A' frame reached in the current run, or -1. The arcade menu entry restarts
     * there through startArcade.
     */
    public static int lastFrame = -1;
    /**
     * 0 to 100. It sets the width of the splash loading bar, and 100 together with loadingDone
     * lets a key leave the splash.
     */
    private int loadingProgress = 0;
    private boolean loadingDone = false;
    private Image splashImage = null;
    private Image titleImage = null;
    private static int startDelay = 1500;
    public static boolean musicOn = false;
    public static Player musicPlayer = null;
    private static int loadingText[];
    private static int loadingLines[] = null;
    private static int loadingBarLines[] = null;
    private static int loadingBarWidth;
    private static int loadingBarHeight;
    private static int menuFieldHeight;
    private static int menuFieldBorderColor;
    private static int menuTextMargin;
    private static int menuIconsPosition;
    private static int menuAnimBaseInterval;
    private static int menuAnimOpeningSpeed;
    private static int menuAnimClosingSpeed;
    private static int menuAnimOpeningMinSpeed;
    /**
     * Number of big icons across the screen. It sets menuSpacing and how many slots paintMenu
     * draws on each side of the centre.
     */
    private static int menuVisibleCount = 3;
    private static int menuIconsWidth;
    private static int menuIconsSmallWidth;
    private static int menuSpeed = 6;
    private static int menuSpeedMin = 4;
    private static int menuArrowMovementSize;
    private static int menuArrowMovementStep;
    private static int arrowStep = 3;
    private static int startTexts[];
    private static int instructionsTexts[];
    private static int aboutTexts[];
    private static int exitTexts[];
    private static int continueTexts[];
    private static int optionsTexts[];
    private static int gotoMainTexts[];
    private static int arcadeTexts[];
    private static int debugTexts[];
    private static int debugHintTexts[];
    private static int musicOnTexts[];
    private static int musicOffTexts[];
    private static int getMoreTexts[];
    /**
     * With style 3, LEFT and RIGHT move menuIndex and menuTargetIndex together, and paintMenu
     * skips the ring of small icons.
     */
    private int menuStyle = 0;
    /**
     * 1 for the main or arcade menu, 2 for the in-game menu, 3 for the music menu; other classes
     * read it through getMenuState.
     */
    private int menuState = 0;
    private Image gameImage = null;
    private Image backBuffer = null;
    /**
     * menuIndex is the item whose icon sits in the centre, and menuTargetIndex is the item the
     * player asked for. Both may leave the range 0..length-1 and are reduced with wrapIndex; FIRE
     * acts only when they are equal.
     */
    private int menuIndex = 0;
    private int menuTargetIndex = 0;
    private int selectedOption = -1;
    /**
     * menuItems and menuSubtexts hold what paintMenu draws, menuTextsCurrent is what
     * menuKeyPressed compares on FIRE, and menuOffsets gives the icon cell for each item. All of
     * them are filled through the static setters.
     */
    private int[][] menuItems = null;
    private int[][] menuTextsCurrent = null;
    private int[][] menuSubtexts = null;
    private int[] menuOffsets = null;
    /**
     * The menu list picked by showMainMenu, showGameMenu or showMusicMenu, with menuIconIndexes as
     * its parallel icon numbers; other classes read both through getters.
     */
    private int[][] currentMenuItems = new int[0][];
    private int[] menuIconIndexes = null;
    /**
     * Half-height of the panel band centred at y=110. paintBackground reports nothing to draw
     * while it is 0 or less, which keeps panel contents hidden while the panel is closed.
     */
    private int menuAnimHeight = 0;
    private int menuHalfHeight = 0;
    public static boolean animating = false;
    public static boolean menuMoving = false;
    public static boolean exiting = false;
    /**
     * Gap between neighbouring big icons, chosen so that menuVisibleCount icons and their gaps
     * fill the 176-pixel width.
     */
    private int menuSpacing;
    /**
     * Horizontal pixel shift applied to every icon while the menu slides from one item to the
     * next.
     */
    private int menuScrollOffset = 0;
    private int arrowOffset = 0;
    private int scrollTarget;
    private static int mainMenuTexts[][];
    private static int mainMenuIcons[];
    private static int arcadeMenuTexts[][];
    private static int arcadeMenuIcons[];
    private static int gameMenuTexts[][];
    private static int gameMenuIcons[];
    private static int musicMenuTexts[][];
    private static int musicMenuIcons[];
    /**
     * Index into optionLabels. 0 is OK, which paintOptions draws at the bottom.
     */
    private int optionIndex = 0;
    /**
     * Half-height of the options panel, computed in loadResources from the row count and the font
     * height.
     */
    private static int optionsFieldHeight;
    private static String musicLabel;
    private static String soundLabel;
    private static String okLabel;
    private static String yesLabel;
    private static String noLabel;
    /**
     * Row order is OK, sound, music. paintOptions and optionsKeyPressed recognise rows by
     * comparing references with okLabel, soundLabel and musicLabel, so the entries must be those
     * same String objects.
     */
    private static String optionLabels[];
    private int optionPadding;
    public int foreground = 2105376;
    public int background = 1052688;
    /**
     * Colour of the frame around the selected options row; other classes change it through
     * addOptionHighlightColor.
     */
    private int optionHighlightColor = 2105376;
    private int optionBackgroundColor = 1052688;
    /**
     * helpFieldHeight is a half-height around y=110; loadResources rounds it so that a whole
     * number of lines fits.
     */
    public static int helpFieldHeight;
    public static int helpTextWidth;
    private static int helpLineExtra = 0;
    private int[][] helpLines = null;
    private int[][] aboutLines = null;
    /**
     * The lines paintText shows, either helpLines or aboutLines. helpFirstLine is the first
     * visible line and helpLinesPerPage the number drawn at once.
     */
    private int[][] shownTextLines = null;
    private int helpFirstLine = 0;
    private int helpLinesPerPage = 0;
    private int helpTopOffset = 1;
    private static int finishFieldHeight;
    private static int finishMargin;
    private static int finishText[];
    public static int colorWhite = 0xffffff;
    public static int colorLight = 0xffcccc;
    public static int colorGray = 0xccccff;
    public static int colorYellow = 0xffffcc;
    public static int colorDefault = 0xffffff;
    public static int arcadeStepDefault = 1285;
    private static int arcadeParamText1[];
    private static int arcadeParamText2[];
    private static int arcadeArrowMargin = 1;
    private static int arrowPulseStepDefault = 50;
    private static int arrowPulseMax = 500;
    private static int arcadeArrowOffsetX;
    private static int arcadeArrowOffsetY;
    private static int arcadeArrowSize;
    private static int arcadeArrowSpeed;
    private static int arcadeArrowStep;
    private static int winningRadius;
    /**
     * Part mask used when a run starts; 15 sets bits 0 to 3, so all four part images show. When
     * the first 'A' frame of a run is met it becomes 1 or 16.
     */
    private static int arcadeStartBits = 15;
    /**
     * Shift of the choice arrows in hundredths of a pixel; paintGame moves them by arrowPulse/100,
     * so 250 gives 2 pixels.
     */
    private int arrowPulse = 0;
    private int arrowPulseStep;
    /**
     * Set when the player leaves the running game for a menu, the main menu or the end screen.
     */
    public static boolean gameLoopStopped = false;
    private int arcadeColor;
    private int arcadeColorStep;
    /**
     * While arcadeDragging is true, paintGame copies dragPosition into dragOffsetX in state 2 or
     * dragOffsetY in state 3. The offsets count bar steps from the centre, and the round is won
     * when both are within winningRadius.
     */
    private boolean arcadeDragging = false;
    private int dragPosition = -5;
    private int dragOffsetX = -5;
    private int dragOffsetY = -5;
    /**
     * Frame being played, or null before the first advance of a new game.
     */
    private ScenarioFrame currentFrame = null;
    /**
     * Id of the frame that the last gotoFrame left; target 999 goes back to it.
     */
    private int previousFrameIndex = 0;
    // 1 shows the frame's choices, 2 shows the replies
    private int arcadeMode = 0;
    /**
     * Which choice or reply is on show. It also selects the matching target link and portrait.
     */
    private int textIndex = 0;
    /**
     * Either currentFrame.choices or currentFrame.replies; each entry is the wrapped lines of one
     * choice or reply.
     */
    private int[][][] textLines = null;
    private boolean arcadeActive = false;
    private boolean arcadeSkip = false;
    private boolean arcadeWon = false;
    private Image overlayImage = null;
    private int loadedImageId = -1;
    /**
     * Mini-game stage: -1 none, 1 picking a choice in an 'A' frame, 5 showing the picked choice, 2
     * moving the vertical bar sideways, 3 moving the horizontal bar up and down, 4 showing the
     * result.
     */
    private int arcadeState = -1;
    private boolean arcadeLost = false;
    /**
     * Bit mask of the part images drawn over the scene. Bit n draws /part(n+1).png, and only bits
     * 0 to 3 are checked.
     */
    private int arcadeBits;
    private boolean arcadeSeen = false;
    /**
     * Index into currentFrame.targets to follow on the next step, or -1 to follow the target
     * chosen by textIndex.
     */
    private int pendingLink = -1;
    private int textBlockHeight = 0;
    public static final int bitMasks[] = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * Aiming-bar geometry in pixels. Each drag step moves a bar barGap pixels, and non-zero
     * offsets add barCenterOffset, (12 + 2 - 8) / 2 = 3, away from the centre. barBaseX is -1,
     * minus half the bar width.
     */
    private int barHeight = 12;
    private int barWidth = 2;
    private int barGap = 4;
    private int barSize = 12;
    private int barCenterOffset = (barSize + barWidth - barGap * 2) / 2;
    private int barBaseX = -barWidth / 2;
    /**
     * Rectangles of the bars last drawn; loadResources starts barX and barY2 outside the winning
     * area.
     */
    private int barX = 0;
    private int barY = 0;
    private int barDrawHeight = 0;
    private int barX2 = 0;
    private int barY2 = 0;
    private int barDrawWidth = 0;
    /**
     * -1 for none, otherwise an index into hintLines drawn over the game. Hint 3 also holds the
     * aiming step until a key is pressed.
     */
    private int hintIndex = -1;
    /**
     * Marks hints already shown during this run of the application. Hint 1 is cleared before each
     * display so it can appear again.
     */
    public static boolean shownHints[] = new boolean[10];
    private static int hintLines[][];
    private String errorMessage = null;

    /**
     * Loads the fonts and the charset, reads the GMG-* application properties and starts on screen
     * 1, the splash, in full-screen mode.
     */
    public GameCanvas() {
        owner = this;
        try {
            regularFont = new BitmapFont("/ls_12.font");
            boldFont = new BitmapFont("/ls_15_b.font");
            // The small font is the same object as the regular one, and the text font the same as
            // the medium bold one.
            smallFont = regularFont;
            mediumFont = new BitmapFont("/ls_12_b.font");
            textFont = mediumFont;
            charset = new CharsetTable("/charset.txt.JUTF", true);
            // Successive bytes of the first returned value become spaceCode, breakCode and
            // boldMarker, following the order of space, backslash and asterisk in the string.
            // Error messages in this class use the backslash as a line break for that reason.
            int codes[] = charset.toCodes(" \\*");
            spaceCode = codes[0] & 0xff;
            breakCode = codes[0] >> 8 & 0xff;
            boldMarker = codes[0] >> 16 & 0xff;
        } catch (Exception ex) {
            // A font failure switches to the error screen and skips the property reads, so the
            // canvas stays on screen 99.
            showError("Can't load vector fonts!\\" + ex.getMessage());
            System.out.println("Can't load vector fonts!");
            return;
        }
        String gmgShowAtMenu;
        // Each of these flags is set only when its property text is exactly "true"; a missing or
        // different value leaves it false.
        if ((gmgShowAtMenu = Main.currentMidlet.getAppProperty("GMG-Show-At-Menu")) != null && gmgShowAtMenu.equals("true")) {
            showAtMenu = true;
        }
        String gmgShowAtStartup;
        if ((gmgShowAtStartup = Main.currentMidlet.getAppProperty("GMG-Show-At-Startup")) != null && gmgShowAtStartup.equals("true")) {
            showAtStartup = true;
        }
        String gmgDisableLogo;
        if ((gmgDisableLogo = Main.currentMidlet.getAppProperty("GMG-Disable-Logo")) != null && gmgDisableLogo.equals("true")) {
            disableLogo = true;
        }
        String gmgDisableButtons;
        if ((gmgDisableButtons = Main.currentMidlet.getAppProperty("GMG-Disable-Buttons")) != null && gmgDisableButtons.equals("true")) {
            disableButtons = true;
        }
        currentScreen = 1;
        setFullScreenMode(true);
    }

    /**
     * Reads layout numbers and texts from textTable, builds the menu lists and wraps the help,
     * about and prompt texts in advance. It needs textTable filled and arrowImage set, because the
     * wrap widths subtract half the arrow width. A missing or bad key switches to the error screen
     * through getInt or getText.
     */
    public final void loadResources() {
        menuFieldHeight = getInt("MENU_FIELD_HEIGHT");
        menuFieldBorderColor = getInt("MENU_FIELD_BORDER_COLOR");
        menuTextMargin = getInt("MENU_TEXT_MARGIN");
        menuIconsPosition = getInt("MENU_ICONS_POSITION");
        menuAnimBaseInterval = getInt("MENU_ANIMATION_BASE_INTERVAL");
        menuAnimOpeningSpeed = getInt("MENU_ANIMATION_OPENING_SPEED");
        menuAnimClosingSpeed = getInt("MENU_ANIMATION_CLOSING_SPEED");
        menuAnimOpeningMinSpeed = getInt("MENU_ANIMATION_OPENING_MIN_SPEED");
        menuIconsWidth = getInt("MENU_ICONS_WIDTH");
        menuIconsSmallWidth = getInt("MENU_ICONS_SMALL_WIDTH");
        menuArrowMovementSize = getInt("MENU_ARROW_MOVEMENT_SIZE");
        menuArrowMovementStep = getInt("MENU_ARROW_MOVEMENT_STEP");
        // Each menu text becomes a code array once here. menuKeyPressed later compares these exact
        // arrays by reference to tell the entries apart.
        startTexts = charset.toCodes(getText("TEXT_MENU_MAIN_START"));
        instructionsTexts = charset.toCodes(getText("TEXT_MENU_INSTRUCTIONS"));
        aboutTexts = charset.toCodes(getText("TEXT_MENU_ABOUT"));
        exitTexts = charset.toCodes(getText("TEXT_MENU_EXIT"));
        continueTexts = charset.toCodes(getText("TEXT_MENU_CONTINUE"));
        optionsTexts = charset.toCodes(getText("TEXT_MENU_OPTIONS"));
        gotoMainTexts = charset.toCodes(getText("TEXT_MENU_GOTO_MAIN"));
        arcadeTexts = charset.toCodes(getText("TEXT_MENU_ARCADE"));
        debugTexts = charset.toCodes(getText("TEXT_MENU_FOTO_DEBUG"));
        debugHintTexts = charset.toCodes("(debug-2)");
        musicOnTexts = charset.toCodes(getText("TEXT_MUSIC_ON"));
        musicOffTexts = charset.toCodes(getText("TEXT_MUSIC_OFF"));
        getMoreTexts = charset.toCodes(getText("TEXT_MENU_GET_MORE_GAMES"));
        // Texts and icon numbers are parallel arrays. The arcade menu is the main menu with the
        // arcade entry in front, and the in-game menu swaps start and exit for continue and
        // go-to-main.
        mainMenuTexts = new int[][]{startTexts, optionsTexts, instructionsTexts, aboutTexts, exitTexts};
        mainMenuIcons = new int[]{0, 3, 1, 2, 5};
        arcadeMenuTexts = new int[][]{arcadeTexts, startTexts, optionsTexts, instructionsTexts, aboutTexts, exitTexts};
        arcadeMenuIcons = new int[]{6, 0, 3, 1, 2, 5};
        gameMenuTexts = new int[][]{continueTexts, optionsTexts, instructionsTexts, aboutTexts, gotoMainTexts};
        gameMenuIcons = new int[]{6, 3, 1, 2, 4};
        musicMenuTexts = new int[][]{musicOffTexts, musicOnTexts};
        musicMenuIcons = new int[]{8, 7};
        if (showAtMenu) {
            // insert the "get more games" entry before the last (exit) item
            int[][] mainItems = new int[mainMenuTexts.length + 1][];
            int[] mainIcons = new int[mainMenuTexts.length + 1];
            // Copies all but the last entry. With five main items the six-slot array gets start,
            // options, instructions and about, then GMG at index 4 with icon 9, then exit moved to
            // index 5.
            for (int item = 0; item < mainMenuTexts.length - 1; item++) {
                mainItems[item] = mainMenuTexts[item];
                mainIcons[item] = mainMenuIcons[item];
            }
            mainItems[mainItems.length - 2] = getMoreTexts;
            mainIcons[mainIcons.length - 2] = 9;
            mainItems[mainItems.length - 1] = mainMenuTexts[mainMenuTexts.length - 1];
            mainIcons[mainIcons.length - 1] = mainMenuIcons[mainMenuIcons.length - 1];
            mainMenuTexts = mainItems;
            mainMenuIcons = mainIcons;
            // The same insertion for the arcade menu, whose first entry is the arcade item.
            int[][] arcadeItems = new int[arcadeMenuTexts.length + 1][];
            int[] arcadeIcons = new int[arcadeMenuTexts.length + 1];
            for (int item = 0; item < arcadeMenuTexts.length - 1; item++) {
                arcadeItems[item] = arcadeMenuTexts[item];
                arcadeIcons[item] = arcadeMenuIcons[item];
            }
            arcadeItems[arcadeItems.length - 2] = getMoreTexts;
            arcadeIcons[arcadeIcons.length - 2] = 9;
            arcadeItems[arcadeItems.length - 1] = arcadeMenuTexts[arcadeMenuTexts.length - 1];
            arcadeIcons[arcadeIcons.length - 1] = arcadeMenuIcons[arcadeMenuIcons.length - 1];
            arcadeMenuTexts = arcadeItems;
            arcadeMenuIcons = arcadeIcons;
            String gmgMenuMode;
            // Link gives mode 1, Image mode 2 and Full mode 3; the comparisons are case-sensitive.
            if ((gmgMenuMode = Main.currentMidlet.getAppProperty("GMG-Menu-Mode")) != null) {
                if (gmgMenuMode.equals("Link")) {
                    menuMode = 1;
                } else if (gmgMenuMode.equals("Image")) {
                    menuMode = 2;
                } else if (gmgMenuMode.equals("Full")) {
                    menuMode = 3;
                } else {
                    menuMode = 0;
                }
            } else {
                menuMode = 0;
            }
            // An absent or unrecognised mode ends loadResources early on the error screen, so
            // every field read after this point stays unset.
            if (menuMode == 0) {
                showError("GMG-Menu-Mode error.\\Unknown mode: " + gmgMenuMode);
                return;
            }
            if (menuMode == 1) {
                String gmgLinkUrl;
                if ((gmgLinkUrl = Main.currentMidlet.getAppProperty("GMG-Link-URL")) == null
                        || !gmgLinkUrl.startsWith("http://")) {
                    showError("GMG-Link-URL error.\\Empty or incorect URL.\\" + gmgLinkUrl);
                    return;
                }
                linkUrl = gmgLinkUrl;
            }
        }
        musicLabel = getText("OPTION_TEXT_MUSIC");
        // Results of these lookups are not kept; the calls still switch to the error screen if a
        // key is absent.
        getText("OPTION_TEXT_SOUND");
        soundLabel = getText("OPTION_TEXT_ENABLE_SOUND");
        okLabel = getText("OPTION_TEXT_OK");
        getText("OPTION_TEXT_OFF");
        yesLabel = getText("OPTION_TEXT_YES");
        noLabel = getText("OPTION_TEXT_NO");
        optionLabels = new String[]{okLabel, soundLabel, musicLabel};
        optionPadding = 6;
        // Half the height of the option rows plus padding. With a bold font 15 pixels high: (3 *
        // (15 + 6) + 12) / 2 = 37.
        optionsFieldHeight = (optionLabels.length * (boldFont.height + optionPadding) + optionPadding * 2) / 2;
        helpFieldHeight = getInt("HELP_FIELD_HEIGHT");
        helpTextWidth = getInt("HELP_TEXT_WIDTH");
        // The wrap width is HELP_TEXT_WIDTH percent of 176 minus half the arrow width. With 90 and
        // a 20-pixel arrow: 158 - 10 = 148 pixels.
        helpLines = smallFont.wrap(charset.toCodes(getText("help.text")), 176 * helpTextWidth / 100 - arrowImage.getWidth() / 2, spaceCode, breakCode);
        // helpFieldHeight is a half-height, so it is doubled before dividing by the line height.
        // With 80 and 12-pixel lines, 13 lines fit.
        helpLinesPerPage = helpFieldHeight * 2 / (smallFont.height + helpLineExtra);
        // Shrinks the field to fit the whole lines exactly: with 13 lines of 12 pixels and
        // helpTopOffset 1, (156 + 2 + 1) / 2 + 1 = 80.
        helpFieldHeight = ((smallFont.height + helpLineExtra) * helpLinesPerPage + helpTopOffset * 2 + 1) / 2 + 1;
        aboutLines = smallFont.wrap(charset.toCodes(getText("ABOUT_TEXT")), 176 * helpTextWidth / 100 - arrowImage.getWidth() / 2, spaceCode, breakCode);
        getInt("ABOUT_FIELD_HEIGHT");
        arcadeArrowOffsetX = getInt("ARCADE_ARROW_OFFSET_X");
        arcadeArrowOffsetY = getInt("ARCADE_ARROW_OFFSET_Y");
        arcadeArrowSize = getInt("ARCADE_ARROW_MOVEMENT_SIZE");
        arcadeArrowSpeed = getInt("ARCADE_ARROW_MOVEMENT_SPEED");
        arcadeArrowStep = getInt("ARCADE_ARROW_MOVEMENT_STEP");
        winningRadius = getInt("WINNING_AREA_RADIUS");
        // Starts both bars winningRadius + 2 steps from the centre, so they begin outside the
        // winning area. With radius 2, barGap 4 and a zero arrow offset: 88 - 1 + 0 + 3 + 16 =
        // 106.
        barX = 88 + barBaseX + arcadeArrowOffsetX + barCenterOffset + (winningRadius + 2) * barGap;
        barY2 = 110 + barBaseX + arcadeArrowOffsetY + barCenterOffset + (winningRadius + 2) * barGap;
        arcadeParamText1 = charset.toCodes(getText("ARCADE_PARAM_TEXT_1"));
        arcadeParamText2 = charset.toCodes(getText("ARCADE_PARAM_TEXT_2"));
        // Hint texts come from HINT_TEXT_0 to HINT_TEXT_(count-1); hintIndex values select from
        // this array.
        int hintsCount = getInt("HINTS_COUNT");
        hintLines = new int[hintsCount][];
        for (int hint = 0; hint < hintsCount; hint++) {
            hintLines[hint] = charset.toCodes(getText("HINT_TEXT_" + hint));
        }
        finishFieldHeight = getInt("FINISH_FIELD_HEIGHT");
        finishMargin = getInt("FINISH_MARGIN");
        finishText = charset.toCodes(getText("FINISH_END_TEXT"));
        loadingText = charset.toCodes(getText("LOGO_TEXT_LOADING"));
        // The prompt is wrapped at 167 pixels. Its first line goes to loadingLines and a second
        // line, if any, to loadingBarLines; further lines are dropped.
        int[][] pressLines = smallFont.wrap(charset.toCodes(getText("LOGO_TEXT_PRESS")), 167, spaceCode, breakCode);
        loadingLines = pressLines[0];
        if (pressLines.length > 1) {
            loadingBarLines = pressLines[1];
        } else {
            getHexInt("LOGO_BAR_COLOR");
        }
        loadingBarWidth = getInt("LOGO_BAR_WIDTH");
        loadingBarHeight = getInt("LOGO_BAR_HEIGHT");
        getInt("LOGO_BAR_POS");
        getInt("LOGO_TEXT_POS");
        // Raw key codes for the soft keys; getGameAction and gameKeyPressed compare against them.
        softKey1Code = getInt("KEY_SOFTKEY1");
        softKey2Code = getInt("KEY_SOFTKEY2");
        getInt("KEY_SOFTKEY3");
    }

    /**
     * Dispatches on currentScreen. Screens 4 and 5 share paintText, and unknown ids draw nothing.
     * Clearing keyLocked after drawing lets keyPressed accept the next key.
     */
    public final void paint(Graphics graphics) {
        switch (currentScreen) {
            case 1:
                paintSplash(graphics);
                break;
            case 3:
                paintMenu(graphics);
                break;
            case 4:
                paintText(graphics);
                break;
            case 5:
                paintText(graphics);
                break;
            case 6:
                paintOptions(graphics);
                break;
            case 10:
                paintGame(graphics);
                break;
            case 12:
                paintMoreGames(graphics);
                break;
            case 89:
                paintFinish(graphics);
                break;
            case 99:
                paintError(graphics);
                break;
            default:
                break;
        }
        keyLocked = false;
    }

    /**
     * Ignores keys while a key is locked or an animation runs. Otherwise it locks and sends the
     * key to the handler of the current screen.
     */
    public final void keyPressed(int keyCode) {
        if (!keyLocked && !animating) {
            keyLocked = true;
            switch (currentScreen) {
                case 1:
                    splashKeyPressed();
                    return;
                case 3:
                    menuKeyPressed(keyCode);
                    return;
                case 4:
                    textKeyPressed(keyCode);
                    return;
                case 5:
                    textKeyPressed(keyCode);
                    return;
                case 6:
                    optionsKeyPressed(keyCode);
                    return;
                case 10:
                    gameKeyPressed(keyCode);
                    return;
                case 12:
                    moreGamesKeyPressed(keyCode);
                    return;
                case 89:
                    finishKeyPressed(keyCode);
                    break;
                // On the error screen any key ends the application.
                case 99:
                    exitApp();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Repeats are dropped while the menu is still sliding towards its target and for FIRE, so
     * holding a key cannot pick an entry or advance text several times.
     */
    public final void keyRepeated(int keyCode) {
        if (menuMoving && menuIndex != menuTargetIndex) {
            return;
        }
        if (getGameAction(keyCode) == FIRE) {
            return;
        }
        keyPressed(keyCode);
    }

    /**
     * The first soft key counts as FIRE on every screen.
     */
    public final int getGameAction(int keyCode) {
        // the first soft key acts as FIRE
        if (keyCode == softKey1Code) {
            return FIRE;
        }
        try {
            // The platform throws IllegalArgumentException for codes it does not know; those
            // become 0, which matches no action.
            return super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * Loads up to five /gmg_N.png images and the GMG strings from the application properties,
     * pushes the current screen so FIRE can return, resets the scroll and hands screen 12 to an
     * AClosure.
     */
    private void showMoreGames() {
        loadingProgress = 0;
        gmgIndex = 0;
        gmgImages = new Image[5];
        boolean done = false;
        while (!done) {
            try {
                gmgImages[gmgIndex] = Image.createImage("/gmg_" + (gmgIndex + 1) + ".png");
                gmgIndex++;
            } catch (Throwable e) {
                done = true;
            }
        }
        if (gmgIndex == 0) {
            showError("GMG Error.\\No GMG images.");
            return;
        }
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/arrows.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            gmgLogo = Image.createImage("/gmgi.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        new AClosure(this, 5).start();
        gmgDescriptions = new String[gmgIndex];
        gmgTexts = new int[gmgIndex][][];
        gmgUrls = new String[gmgIndex];
        for (int item = 0; item < gmgIndex; item++) {
            gmgDescriptions[item] = Main.currentMidlet.getAppProperty("GMG-Item-" + (item + 1) + "-Desc");
            gmgUrls[item] = Main.currentMidlet.getAppProperty("GMG-Item-" + (item + 1) + "-URL");
            // A missing description becomes a single space so that wrapping always has text to
            // work on.
            if (gmgDescriptions[item] == null) {
                gmgDescriptions[item] = " ";
            }
            // Wrapped at 176 minus one and a half logo widths, leaving room for the half-logo
            // buttons at both edges.
            gmgTexts[item] = textFont.wrap(charset.toCodes(gmgDescriptions[item]), 176 - 3 * gmgLogo.getWidth() / 2, spaceCode, breakCode);
        }
        gmgIndex = 0;
        loadingProgress = 100;
        // currentScreen is above 0 once the constructor has run, so the screen that opened the
        // showcase is saved for FIRE.
        if (currentScreen > 0) {
            screenStack.addElement(new Integer(currentScreen));
        }
        updateGmgScroll();
        new AClosure(this, 4, 12).start();
    }

    /**
     * Fits the description of the current item below its image. The image takes the top quarter of
     * the free space, so the text gets the other three quarters. With a 100-pixel image and
     * 12-pixel text: 3 * 120 / 4 / 12 = 7 lines. Ten lines give gmgMaxScroll 36, and the start
     * offset is -18 - 48 = -66, which paint clamps to -18, so the text rests at its top for four
     * lines' worth of scrolling.
     */
    private void updateGmgScroll() {
        gmgVisibleLines = 3 * (220 - gmgImages[gmgIndex].getHeight()) / 4 / textFont.height;
        gmgMaxScroll = textFont.height * Math.max(gmgTexts[gmgIndex].length - gmgVisibleLines, 0);
        gmgScrollOffset = -gmgMaxScroll / 2 - textFont.height * 4;
    }

    private void paintMoreGames(Graphics graphics) {
        if (!paintBackground(graphics)) {
            return;
        }
        // Anchor 17 is TOP|HCENTER; the image is centred at x=88, a quarter of the free height
        // down.
        graphics.drawImage(gmgImages[gmgIndex], 88, (220 - gmgImages[gmgIndex].getHeight()) / 4, 17);
        // Left and right arrows are drawn only when there is more than one item to flip through.
        if (gmgDescriptions.length > 1) {
            drawRegion(graphics, arrowImage, 0 + arrowStep + arrowOffset, 110 - textFont.height, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
            drawRegion(graphics, arrowImage, 176 - arrowStep - arrowOffset - arrowImage.getWidth() / 2, 110 - textFont.height, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                    arrowImage.getWidth() / 2, 0);
        }
        // The left half of the GMG logo sits in the bottom-left corner as the back button. The
        // right half is drawn bottom-right only when the item has a non-empty URL to open.
        if (!disableButtons) {
            drawRegion(graphics, gmgLogo, 2, 220 - gmgLogo.getHeight() - 2, gmgLogo.getWidth() / 2, gmgLogo.getHeight(), 0, 0);
            if (gmgUrls[gmgIndex] != null && !gmgUrls[gmgIndex].equals("")) {
                drawRegion(graphics, gmgLogo, 176 - gmgLogo.getWidth() / 2 - 2, 220 - gmgLogo.getHeight() - 2, gmgLogo.getWidth() / 2, gmgLogo.getHeight(),
                        gmgLogo.getWidth() / 2, 0);
            }
        }
        // Clips the text to the area below the image and between the two button columns.
        graphics.clipRect(gmgLogo.getWidth() / 2 + 4, (220 - gmgImages[gmgIndex].getHeight()) / 4 + gmgImages[gmgIndex].getHeight(),
                176 - 2 * (gmgLogo.getWidth() / 2 + 4), 3 * (220 - gmgImages[gmgIndex].getHeight()) / 4);
        // (1100 + 3h) / 8 is the middle of the text area: the image ends at (220 + 3h) / 4, and
        // half of the 3(220 - h) / 4 area is added. The clamped scroll offset is then subtracted.
        drawLines(graphics, gmgTexts[gmgIndex], 88, (1100 + 3 * gmgImages[gmgIndex].getHeight()) / 8 - Math.min(Math.max(gmgScrollOffset, -gmgMaxScroll / 2), gmgMaxScroll / 2), textFont, true,
                0);
        paintFrameBorders(graphics);
    }

    private void moreGamesKeyPressed(int keyCode) {
        // The URL request runs on its own thread, and a failure lands on the error screen.
        if ((keyCode == softKey2Code || getGameAction(keyCode) == softKey2Code) && gmgUrls[gmgIndex] != null && !gmgUrls[gmgIndex].equals("")) {
            new Thread() {
                public final void run() {
                    try {
                        Main.currentMidlet.platformRequest(gmgUrls[gmgIndex]);
                    } catch (Throwable e) {
                        showError("Error launching WAP browser.\\ \\" + e.getMessage() + "\\" + e.toString());
                    }
                }
            }.start();
        }
        // FIRE returns to the saved screen. With an empty stack, as on the startup showcase, it
        // goes on to the music menu instead.
        if (getGameAction(keyCode) == FIRE) {
            if (screenStack.empty()) {
                backBuffer = titleImage;
                showMusicMenu();
                return;
            }
            new AClosure(this, 4, ((Integer) screenStack.pop()).intValue()).start();
        }
        // LEFT and RIGHT wrap around the items and recompute the scroll for the newly shown
        // description.
        if (getGameAction(keyCode) == LEFT) {
            gmgIndex--;
            if (gmgIndex < 0) {
                gmgIndex = gmgDescriptions.length - 1;
            }
            updateGmgScroll();
            repaint();
            return;
        }
        if (getGameAction(keyCode) == RIGHT) {
            gmgIndex++;
            if (gmgIndex > gmgDescriptions.length - 1) {
                gmgIndex = 0;
            }
            updateGmgScroll();
            repaint();
            return;
        }
    }

    /**
     * Requests linkUrl from the platform on a separate thread and shows any failure on the error
     * screen.
     */
    private void openLink() {
        new Thread() {
            public final void run() {
                try {
                    Main.currentMidlet.platformRequest(linkUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                    showError("ConnectionNotFoundException\\" + e.getMessage());
                } catch (Throwable e) {
                    e.printStackTrace();
                    showError(e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Reads record 1 of the "Settings" store: a boolean for music, then an int volume. If the
     * store cannot be opened or read, defaults apply, including hardMode and lastFrame, which are
     * not stored.
     */
    public static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("Settings", false);
            byte[] record = store.getRecord(1);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            musicOn = input.readBoolean();
            volumeLevel = input.readInt();
            input.close();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            musicOn = true;
            hardMode = false;
            lastFrame = -1;
            volumeLevel = maxVolume / 2;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes and recreates the store so that it holds a single record. The first record added to
     * a new store gets id 1, which loadSettings reads.
     */
    public static void saveSettings() {
        try {
            // On the first save the store does not exist yet; the exception is printed and saving
            // goes on.
            RecordStore.deleteRecordStore("Settings");
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            RecordStore store = RecordStore.openRecordStore("Settings", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeBoolean(musicOn);
            output.writeInt(volumeLevel);
            output.flush();
            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            output.close();
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void startLoading() {
        new AClosure(this, 1).start();
    }

    /**
     * Builds a key/value table from three UTF resources. A key that appears in a later file
     * replaces the same key from an earlier one.
     */
    public final Hashtable readTextTable() {
        Hashtable table = new Hashtable();
        String[] files = {"/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"};
        for (int file = 0; file < files.length; file++) {
            try {
                DataInputStream input = new DataInputStream(getClass().getResourceAsStream(files[file]));
                String line;
                // readUTF never returns null. The loop ends when EOFException, an IOException,
                // reaches the catch below, and a read error ends the file the same way.
                while ((line = input.readUTF()) != null) {
                    if (line.length() > 0 && line.indexOf('=') >= 0) {
                        // The key is the text before the first '=' and the value everything after
                        // it, so "A=b=c" stores "b=c" under "A". Lines without '=' are skipped.
                        table.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                    }
                }
                input.close();
            } catch (IOException e) {
                // end of file reached
            }
        }
        return table;
    }

    /**
     * Parses a decimal value. A missing key or bad number switches to the error screen and returns
     * 0, so the caller continues with 0.
     */
    private int getInt(Object key) {
        try {
            return Integer.parseInt((String) textTable.get(key));
        } catch (Exception e) {
            showError("Can't read " + key);
            return 0;
        }
    }

    /**
     * Same as getInt but parses base 16, so "ff00" gives 65280.
     */
    private int getHexInt(Object key) {
        try {
            return Integer.parseInt((String) textTable.get(key), 16);
        } catch (Exception e) {
            showError("Can't read " + key);
            return 0;
        }
    }

    /**
     * Returns null for a missing key after switching to the error screen.
     */
    private String getText(Object key) {
        String text;
        if ((text = (String) textTable.get(key)) == null) {
            showError("Can't read '" + key);
            return null;
        }
        return text;
    }

    /**
     * Parses the scenario into frames. Each header line holds a three-digit id at 1..3, an image
     * id at 5, a type at 6, a count digit at 8, 2*count portrait letters from 10, then three-digit
     * targets every four characters. The header is followed by count text lines. Blank lines are
     * skipped, and a repeated id stops loading with an error.
     */
    public final void loadScenario() {
        InputStream resource;
        if ((resource = getClass().getResourceAsStream("scenario.txt.JUTF")) == null) {
            showError("Scenario file missing!");
            return;
        }
        DataInputStream input = new DataInputStream(resource);
        frames = new Vector(100);
        String header = null;
        try {
            while (true) {
                if ((header = input.readUTF()).length() == 0) {
                    continue;
                }
                int frameId = Integer.parseInt(header.substring(1, 4));
                if (frames.size() > frameId && frames.elementAt(frameId) != null) {
                    showError("Frame " + frameId + " already exists!");
                    return;
                }
                char imageId = header.charAt(5);
                char type = header.charAt(6);
                int count;
                // Types change the counts. With n from the header: 'A' has n + 2 texts and 2n + 1
                // targets, 'C' has n + 1 targets, 'J' has n + 1 texts and n + 2 targets, and every
                // other type has n of each.
                int linkCount = count = header.charAt(8) - 48;
                if (type == 'A') {
                    linkCount = 2 * count + 1;
                    count += 2;
                } else if (type == 'C') {
                    linkCount = count + 1;
                } else if (type == 'J') {
                    linkCount++;
                    linkCount++;
                    count++;
                }
                ScenarioFrame frame = new ScenarioFrame(frameId, imageId, type, count, linkCount);
                for (int index = 0; index < count * 2; index++) {
                    // Portrait letters map so that 'A' is 0, 'B' is 1 and so on; a letter below
                    // 'A' gives a negative value, which paintGame treats as no portrait.
                    frame.portraits[index] = header.charAt(10 + index) - 65;
                }
                for (int index = 0; index < linkCount; index++) {
                    // Targets start after the portraits and one separator. For n = 2 the first two
                    // are substring(15,18) and substring(19,22).
                    frame.targets[index] = Integer.parseInt(header.substring(count * 2 + 11 + index * 4,
                            count * 2 + 14 + index * 4));
                }
                for (int index = 0; index < count; index++) {
                    String line = input.readUTF();
                    if (type == 'I') {
                        // 'I' frames hold a plain text per line; other types split each line at
                        // '#' into a choice and a reply.
                        frame.choices[index] = regularFont.wrap(charset.toCodes(line), 160, spaceCode, breakCode);
                    } else {
                        int width = 160;
                        // Choices that show selection arrows are wrapped narrower, leaving an
                        // arrow width plus 12 pixels of margin.
                        if (count > 1 && (type == 'D' || type == 'C' || type == 'J'
                                || type == 'V') || count > 3 && type == 'A') {
                            width = 176 - arrowImage.getWidth() - 12;
                        }
                        // a line holds the choice and the reply separated by '#'
                        int[] choiceCodes = charset.toCodes(line.substring(0, line.indexOf('#')));
                        int[] replyCodes = charset.toCodes(line.substring(line.indexOf('#') + 1));
                        frame.choices[index] = regularFont.wrap(choiceCodes, width, spaceCode, breakCode);
                        frame.replies[index] = regularFont.wrap(replyCodes, 160, spaceCode, breakCode);
                    }
                }
                // Grows the vector so that the frame id is a valid index; skipped ids stay null.
                if (frames.size() < frameId + 1) {
                    frames.setSize(frameId + 1);
                }
                frames.setElementAt(frame, frameId);
            }
        } catch (EOFException e) {
            // end of scenario
        } catch (NumberFormatException e) {
            e.printStackTrace();
            showError("Can't parse some numbers at\\" + header);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            showError("Can't parse header at\\" + header);
        } catch (IOException e) {
            e.printStackTrace();
            showError("Can't read frame at\\" + header);
        } catch (Exception e) {
            e.printStackTrace();
            showError("Unknown error.\\" + e.getMessage());
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    public final void startMusic() {
        new AClosure(this, 10).start();
    }

    public final void stopMusic() {
        new AClosure(this, 11).start();
    }

    /**
     * Creates a MIDI player from /melody.mid, realizes it and sets endless looping with -1. Any
     * failure shows the error screen. The volume starts at volumeLevel * 10.
     */
    public final void initMusic() {
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");
            if (musicPlayer == null) {
                musicOn = false;
                return;
            }
            musicPlayer.realize();
            musicPlayer.setLoopCount(-1);
        } catch (Throwable e) {
            e.printStackTrace();
            showError("Can't load music file!\\" + e.getMessage());
            return;
        }
        VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volumeLevel * 10);
        }
    }

    /**
     * Before loading ends it shows the centred splash image, or nothing when the showcase opens at
     * startup with the logo disabled. Afterwards it draws the title with either the loading bar or
     * the prompt.
     */
    private void paintSplash(Graphics graphics) {
        System.gc();
        if (loadingDone && titleImage != null) {
            graphics.drawImage(titleImage, 0, 0, 0);
            if (loadingProgress >= 100) {
                if (promptShown) {
                    graphics.setColor(colorBackground);
                    if (loadingBarLines == null || loadingBarLines.length == 0) {
                        // A one-line prompt is centred on y=110; a two-line prompt puts one line
                        // just above the centre and one just below.
                        drawOutlined(graphics, loadingLines, 88, 110 - regularFont.height / 2 + 1, 17, colorBlack, smallFont);
                        return;
                    }
                    drawOutlined(graphics, loadingLines, 88, 110 - regularFont.height + 1, 17, colorBlack, smallFont);
                    drawOutlined(graphics, loadingBarLines, 88, 111, 17, colorBlack, smallFont);
                }
                return;
            }
            graphics.setColor(colorBackground);
            drawOutlined(graphics, loadingText, 88, 110, 33, colorBlack, smallFont);
            graphics.setColor(colorBlack);
            // The bar has two frames, black inside and background-coloured outside. The fill width
            // is progress percent of 2 * loadingBarWidth, so 50 with width 30 fills 30 of 60
            // pixels.
            graphics.drawRect(88 - loadingBarWidth - 1, 110 + loadingBarHeight + 1, 2 * (loadingBarWidth + 2) - 3, loadingBarHeight + 1);
            graphics.setColor(colorBackground);
            graphics.drawRect(88 - loadingBarWidth - 2, 110 + loadingBarHeight - 1 + 1, 2 * (loadingBarWidth + 2) - 1, loadingBarHeight + 3);
            graphics.fillRect(88 - loadingBarWidth, 110 + loadingBarHeight - 1 + 2 + 1, loadingProgress * 2 * loadingBarWidth / 100, loadingBarHeight);
        } else {
            if (showAtStartup && disableLogo) {
                return;
            }
            if (splashImage != null) {
                graphics.setColor(colorBackground);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(splashImage, 88, 110, 3);
            }
        }
    }

    /**
     * Leaves the splash only when loading is finished. It opens the GMG showcase if
     * GMG-Show-At-Startup is "true", otherwise the music menu.
     */
    private void splashKeyPressed() {
        if (loadingProgress == 100 && loadingDone) {
            gameStarted = true;
            splashImage = null;
            gameImage = titleImage;
            backBuffer = titleImage;
            String gmgShowAtStartup;
            if ((gmgShowAtStartup = Main.currentMidlet.getAppProperty("GMG-Show-At-Startup")) != null
                    && gmgShowAtStartup.equals("true")) {
                showMoreGames();
                return;
            }
            showMusicMenu();
        }
    }

    /**
     * Shows the main or arcade menu over the title image. The loaded title image is used once and
     * then released, and later calls reload /title.png. resetSelection moves the highlight back to
     * the first entry.
     */
    private void showMainMenu(boolean resetSelection) {
        keyLocked = true;
        if (titleImage != null) {
            backBuffer = titleImage;
            titleImage = null;
        } else {
            try {
                backBuffer = Image.createImage("/title.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        menuState = 1;
        if (hardMode) {
            currentMenuItems = arcadeMenuTexts;
            menuIconIndexes = arcadeMenuIcons;
        } else {
            currentMenuItems = mainMenuTexts;
            menuIconIndexes = mainMenuIcons;
        }
        // Spreads the gaps evenly: with 40-pixel icons and three visible, (176 - 120) / 3 = 18
        // pixels.
        menuSpacing = (176 - menuIconsWidth * menuVisibleCount) / menuVisibleCount;
        arcadeLost = false;
        if (resetSelection) {
            selectedOption = 0;
        }
        new AClosure(this, 4, 3).start();
        keyLocked = false;
    }

    /**
     * Pushes the game screen so that Continue can pop back to it, then shows the in-game menu and
     * marks the game loop as stopped.
     */
    private void showGameMenu(boolean resetSelection) {
        screenStack.addElement(new Integer(currentScreen));
        if (resetSelection) {
            selectedOption = 0;
        }
        menuState = 2;
        currentMenuItems = gameMenuTexts;
        menuIconIndexes = gameMenuIcons;
        gameLoopStopped = true;
        new AClosure(this, 4, 3).start();
    }

    /**
     * Preselects entry 1, music on, when musicOn is set and entry 0, off, otherwise, since
     * musicMenuTexts lists off first.
     */
    private void showMusicMenu() {
        if (musicOn) {
            selectedOption = 1;
        } else {
            selectedOption = 0;
        }
        menuState = 3;
        currentMenuItems = musicMenuTexts;
        menuIconIndexes = musicMenuIcons;
        // Spacing is based on the icon image height rather than menuIconsWidth.
        menuSpacing = (176 - menuIconsImage.getHeight() * menuVisibleCount) / menuVisibleCount;
        new AClosure(this, 4, 3).start();
    }

    /**
     * Draws the small icons as a ring on both sides, then the big icon in the framed box at the
     * centre, then the title of the target item and two arrows. Icon cells come from menuOffsets
     * through wrapIndex, so the ring repeats past either end.
     */
    private void paintMenu(Graphics graphics) {
        if (!paintBackground(graphics)) {
            return;
        }
        int iconX = 88 - menuIconsWidth / 2;
        int iconY = 110 - menuFieldHeight + menuIconsPosition;
        if (menuStyle != 3) {
            // Draws one slot more than half the visible count on each side, so an icon is already
            // in place as it slides into view.
            for (int slot = -(menuVisibleCount / 2 + 1); slot <= menuVisibleCount / 2 + 1; slot++) {
                int smallX = iconX + slot * (menuIconsWidth + menuSpacing) - menuScrollOffset + (menuIconsWidth - menuIconsSmallWidth) / 2;
                int smallY = iconY + (menuIconsImage.getHeight() - menuSmallIconsImage.getHeight()) / 2;
                drawRegion(graphics, menuSmallIconsImage, smallX, smallY, menuIconsSmallWidth, menuSmallIconsImage.getHeight(), menuOffsets[wrapIndex(slot + menuIndex, menuItems.length)] * menuIconsSmallWidth, 0);
            }
        }
        // Clips big icons to the framed box, narrowed to the band while the panel is still
        // opening, so neighbours only show as they slide in.
        graphics.setClip(iconX - 2, Math.max(iconY - 2, 110 - menuHalfHeight + 1), menuIconsWidth + 4, Math.min(menuIconsImage.getHeight() + 4, 2 * menuHalfHeight - 1));
        for (int slot = -(menuVisibleCount / 2); slot <= menuVisibleCount / 2; slot++) {
            drawRegion(graphics, menuIconsImage, iconX + slot * (menuIconsWidth + menuSpacing) - menuScrollOffset, iconY, menuIconsWidth, menuIconsImage.getHeight(), menuOffsets[wrapIndex(slot + menuIndex, menuItems.length)] * menuIconsWidth, 0);
        }
        graphics.setClip(0, 110 - menuHalfHeight + 1, 176, 2 * menuHalfHeight - 1);
        graphics.drawRect(iconX - 4, iconY - 4, menuIconsWidth + 7, menuIconsImage.getHeight() + 7);
        graphics.drawRect(iconX - 3, iconY - 3, menuIconsWidth + 5, menuIconsImage.getHeight() + 5);
        int textY = 110 + menuFieldHeight - menuTextMargin;
        // An entry with a non-empty subtext gets two centred lines around textY; otherwise a
        // single line sits on textY.
        if (menuSubtexts[wrapIndex(menuTargetIndex, menuItems.length)] != null && menuSubtexts[wrapIndex(menuTargetIndex, menuItems.length)].length != 0) {
            boldFont.draw(graphics, menuItems[wrapIndex(menuTargetIndex, menuItems.length)], 88, textY - boldFont.height / 2, 33);
            boldFont.draw(graphics, menuSubtexts[wrapIndex(menuTargetIndex, menuItems.length)], 88, textY + boldFont.height / 2, 33);
        } else {
            boldFont.draw(graphics, menuItems[wrapIndex(menuTargetIndex, menuItems.length)], 88, textY, 33);
        }
        int arrowY = textY - (boldFont.height / 2 + arrowImage.getHeight() / 4);
        drawRegion(graphics, arrowImage, 0 + arrowStep + arrowOffset, arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, 0, 0);
        drawRegion(graphics, arrowImage, 176 - arrowStep - arrowOffset - arrowImage.getWidth() / 2, arrowY, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                arrowImage.getWidth() / 2, 0);
        paintFrameBorders(graphics);
    }

    /**
     * Draws backBuffer, then fills the open band around y=110 and leaves black selected with the
     * clip on the band. It returns false while the band is closed, so callers draw nothing more.
     */
    private boolean paintBackground(Graphics graphics) {
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        if (menuAnimHeight <= 0) {
            return false;
        }
        graphics.setColor(menuFieldBorderColor);
        menuHalfHeight = menuAnimHeight;
        int top = 110 - menuHalfHeight;
        int bottom = 110 + menuHalfHeight;
        graphics.setClip(0, top, getWidth(), 2 * menuHalfHeight);
        graphics.setColor(16764159);
        graphics.fillRect(0, top, getWidth(), bottom);
        graphics.setColor(colorBlack);
        return true;
    }

    /**
     * Resets the clip to the full canvas and draws the top and bottom edges of the band.
     */
    private void paintFrameBorders(Graphics graphics) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        int top = 110 - menuHalfHeight;
        int bottom = 110 + menuHalfHeight;
        graphics.drawLine(0, top, getWidth(), top);
        graphics.drawLine(0, bottom - 1, getWidth(), bottom - 1);
    }

    private void menuKeyPressed(int keyCode) {
        if (animating) {
            return;
        }
        // Ignores keys once the target is a full cycle or more away from the shown item, so queued
        // moves cannot run far ahead of the slide.
        if (Math.abs(menuIndex - menuTargetIndex) >= menuItems.length) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                // Style 3 moves both indexes at once, so no slide is shown.
                if (menuStyle == 3) {
                    menuTargetIndex = --menuIndex;
                    return;
                }
                menuTargetIndex--;
                return;
            case RIGHT:
                if (menuStyle == 3) {
                    menuTargetIndex = ++menuIndex;
                    return;
                }
                menuTargetIndex++;
                return;
            case FIRE:
                if (menuIndex == menuTargetIndex) {
                    // Brings both indexes back into range before dispatching; -1 with five items
                    // becomes 4.
                    menuTargetIndex = menuIndex = wrapIndex(menuIndex, menuItems.length);
                    // Entries are told apart by comparing array references with the texts built in
                    // loadResources, so menuTextsCurrent must hold those same arrays.
                    if (menuTextsCurrent[menuIndex] == startTexts) {
                        startGame(true);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == arcadeTexts) {
                        startArcade(lastFrame);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == debugTexts) {
                        startArcade(64);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == debugHintTexts) {
                        startArcade(64);
                        return;
                    }
                    // Pops the game screen pushed by showGameMenu and starts an AClosure with code
                    // 6, as startGame does.
                    if (menuTextsCurrent[menuIndex] == continueTexts) {
                        new AClosure(this, 4, ((Integer) screenStack.pop()).intValue()).start();
                        new AClosure(this, 6).start();
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == aboutTexts) {
                        showTextScreen(4);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == instructionsTexts) {
                        showTextScreen(5);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == optionsTexts) {
                        showOptions();
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == gotoMainTexts) {
                        // Clears all game progress, including hardMode and lastFrame, so the plain
                        // main menu returns without the arcade entry.
                        gameLoopStopped = true;
                        currentFrame = null;
                        loadedImageId = -1;
                        arcadeActive = false;
                        arcadeMode = -1;
                        arcadeState = -1;
                        arcadeBits = arcadeStartBits;
                        pendingLink = -1;
                        textIndex = 0;
                        arcadeSeen = false;
                        hardMode = false;
                        lastFrame = -1;
                        arcadeLost = false;
                        showMainMenu(true);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == exitTexts) {
                        // Sets exiting, waits 50 ms through waitFor, then starts an AClosure with
                        // code 99.
                        exiting = true;
                        waitFor(50);
                        new AClosure(this, 99).start();
                        return;
                    }
                    // Either music entry marks soundEnabled before going on to the main menu; only
                    // the on entry starts the music.
                    if (menuTextsCurrent[menuIndex] == musicOffTexts) {
                        musicOn = false;
                        soundEnabled = true;
                        showMainMenu(true);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == musicOnTexts) {
                        musicOn = true;
                        soundEnabled = true;
                        new AClosure(this, 10).start();
                        showMainMenu(true);
                        return;
                    }
                    if (menuTextsCurrent[menuIndex] == getMoreTexts) {
                        // Mode 1 opens the link and modes 2 and 3 open the showcase; any other
                        // mode does nothing.
                        if (menuMode == 1) {
                            openLink();
                            return;
                        }
                        if (menuMode != 2 && menuMode != 3) {
                            break;
                        }
                        showMoreGames();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts on the OK row and pushes the current screen so that OK can return to it.
     */
    private void showOptions() {
        optionIndex = 0;
        screenStack.push(new Integer(currentScreen));
        new AClosure(this, 4, 6).start();
        new AClosure(this, 9).start();
    }

    private void paintOptions(Graphics graphics) {
        if (!paintBackground(graphics)) {
            return;
        }
        for (int item = 0; item < optionLabels.length; item++) {
            // Rows are drawn bottom-up, so item 0, OK, is lowest. With a 15-pixel font, padding 6
            // and half-height 37, OK sits at 110 - 37 + 9 - 1 + 42 = 123.
            int itemY = 110 - optionsFieldHeight + 3 * optionPadding / 2 - 1 + (optionLabels.length - 1 - item) * (boldFont.height + optionPadding);
            String label = optionLabels[item];
            // The music row shows the volume number, and the sound row shows yes or no from
            // musicOn.
            if (optionLabels[item] == musicLabel) {
                label = label + ": " + volumeLevel;
            } else if (optionLabels[item] == soundLabel) {
                if (musicOn) {
                    label = label + ": " + yesLabel;
                } else {
                    label = label + ": " + noLabel;
                }
            }
            boldFont.draw(graphics, charset.toCodes(label), 88, itemY, 17);
            if (optionIndex == item) {
                graphics.setColor(optionHighlightColor);
                graphics.drawRect(2, itemY, 171, boldFont.height + 1);
                graphics.drawRect(1, itemY - 1, 173, boldFont.height + 3);
                // Value arrows appear only on the sound and music rows; the OK row has nothing to
                // change.
                if (optionIndex > 0) {
                    drawRegion(graphics, arrowImage, arrowStep + arrowOffset / 2, itemY + 1 + boldFont.height / 2 - arrowImage.getHeight() / 4, arrowImage.getWidth() / 2,
                            arrowImage.getHeight() / 2, 0, 0);
                    drawRegion(graphics, arrowImage, 176 - arrowStep - arrowOffset / 2 - arrowImage.getWidth() / 2, itemY + 1 + boldFont.height / 2 - arrowImage.getHeight() / 4,
                            arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
                }
                graphics.setColor(0);
            }
        }
        paintFrameBorders(graphics);
    }

    private void optionsKeyPressed(int keyCode) {
        if (animating) {
            return;
        }
        switch (getGameAction(keyCode)) {
            // UP increases the index because rows are drawn bottom-up; both directions wrap.
            case UP:
                optionIndex = wrapIndex(++optionIndex, optionLabels.length);
                repaint();
                break;
            case LEFT:
                // Volume stays within 1..maxVolume. On the sound row either arrow toggles musicOn
                // and starts the same AClosure codes as startMusic or stopMusic.
                if (optionLabels[optionIndex] == musicLabel && volumeLevel > 1) {
                    volumeLevel--;
                }
                if (optionLabels[optionIndex] == soundLabel) {
                    musicOn = !musicOn;
                    if (musicOn) {
                        new AClosure(this, 10).start();
                    } else {
                        new AClosure(this, 11).start();
                    }
                }
                repaint();
                break;
            case RIGHT:
                if (optionLabels[optionIndex] == musicLabel && volumeLevel < maxVolume) {
                    volumeLevel++;
                }
                if (optionLabels[optionIndex] == soundLabel) {
                    musicOn = !musicOn;
                    if (musicOn) {
                        new AClosure(this, 10).start();
                    } else {
                        new AClosure(this, 11).start();
                    }
                }
                repaint();
                break;
            case DOWN:
                optionIndex = wrapIndex(--optionIndex, optionLabels.length);
                repaint();
                break;
            // FIRE acts only on the OK row and returns to the screen pushed by showOptions.
            case FIRE:
                if (optionLabels[optionIndex] == okLabel) {
                    new AClosure(this, 4, ((Integer) screenStack.pop()).intValue()).start();
                }
                break;
            default:
                break;
        }
        // The new volume reaches the player only while music is on. Any failure, including a
        // missing player, is ignored.
        if (musicOn) {
            switch (getGameAction(keyCode)) {
                case LEFT:
                case RIGHT:
                    try {
                        VolumeControl control;
                        if ((control = (VolumeControl) musicPlayer.getControl("VolumeControl")) != null) {
                            control.setLevel(volumeLevel * 10);
                        }
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The argument only selects help or about lines; both use text screen id 5. Scrolling starts
     * at the first line.
     */
    private void showTextScreen(int screen) {
        screenStack.addElement(new Integer(currentScreen));
        shownTextLines = screen == 5 ? helpLines : aboutLines;
        helpFirstLine = 0;
        new AClosure(this, 4, 5).start();
    }

    /**
     * Draws one page of shownTextLines starting at helpFirstLine, with scroll arrows at the right
     * edge when more text lies above or below.
     */
    private void paintText(Graphics graphics) {
        if (!paintBackground(graphics)) {
            return;
        }
        graphics.setColor(0);
        for (int line = 0; line < helpLinesPerPage && line < shownTextLines.length; line++) {
            int[] codes = shownTextLines[line + helpFirstLine];
            BitmapFont font;
            // lines starting with the bold marker are drawn in the bold font
            if (codes != null && codes.length > 0 && (codes[0] & 0xff) == boldMarker) {
                codes = BitmapFont.subArray(codes, 1);
                font = mediumFont;
            } else {
                font = smallFont;
            }
            // Lines are spaced smallFont.height + helpLineExtra apart from the top of the field,
            // and only lines overlapping the open band are drawn, so the text appears gradually as
            // the panel opens.
            int lineY = 110 - helpFieldHeight + helpTopOffset + line * (smallFont.height + helpLineExtra);
            if (lineY + smallFont.height > 110 - menuHalfHeight && lineY < 110 + menuHalfHeight) {
                // Centred at 88 minus a quarter of the arrow width so that the text keeps clear of
                // the arrows on the right.
                font.draw(graphics, codes, 88 - arrowImage.getWidth() / 4, lineY, 17);
            }
        }
        if (helpFirstLine > 0) {
            drawRegion(graphics, arrowImage, 176 - arrowImage.getWidth() / 2 - 2, 110 - helpFieldHeight + arrowOffset / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2,
                    0, arrowImage.getHeight() / 2);
        }
        if (helpFirstLine < shownTextLines.length - helpLinesPerPage) {
            drawRegion(graphics, arrowImage, 176 - arrowImage.getWidth() / 2 - 2, 110 + helpFieldHeight - arrowImage.getHeight() / 2 - arrowOffset / 2, arrowImage.getWidth() / 2,
                    arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2);
        }
        paintFrameBorders(graphics);
    }

    /**
     * UP and DOWN scroll one line within 0..length - perPage; FIRE returns to the screen pushed by
     * showTextScreen.
     */
    private void textKeyPressed(int keyCode) {
        if (animating) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                if (helpFirstLine > 0) {
                    helpFirstLine--;
                }
                repaint();
                return;
            case DOWN:
                if (helpFirstLine < shownTextLines.length - helpLinesPerPage) {
                    helpFirstLine++;
                }
                repaint();
                return;
            case FIRE:
                new AClosure(this, 4, ((Integer) screenStack.pop()).intValue()).start();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the first line of the frame's first reply at the top and the end text at the bottom,
     * or only the end text centred when there is no frame or the reply starts with the "(-)" code.
     */
    private void paintFinish(Graphics graphics) {
        if (!paintBackground(graphics)) {
            return;
        }
        int topY = 110 - finishFieldHeight + finishMargin;
        int textY;
        // Compares just the first code of the first line with the first code of "(-)".
        if (currentFrame != null && currentFrame.replies[0][0][0] != charset.toCodes("(-)")[0]) {
            boldFont.draw(graphics, currentFrame.replies[0][0], 88, topY, 17);
            textY = 110 + finishFieldHeight - finishMargin;
        } else {
            textY = 110 + boldFont.height / 2;
        }
        boldFont.draw(graphics, finishText, 88, textY, 33);
        paintFrameBorders(graphics);
    }

    /**
     * FIRE drops the game state and image and goes to the main menu, keeping the arcade entry if
     * hardMode is still set.
     */
    private void finishKeyPressed(int keyCode) {
        if (animating) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case FIRE:
                gameLoopStopped = true;
                currentFrame = null;
                arcadeSeen = false;
                arcadeBits = arcadeStartBits;
                gameImage = null;
                System.gc();
                showMainMenu(true);
                break;
            default:
                break;
        }
    }

    /**
     * Pauses looping music when the canvas is hidden, but only after a music choice was made and
     * while the player is running.
     */
    public final void hideNotify() {
        if (soundEnabled && musicOn && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            stopMusic();
        }
    }

    /**
     * Resumes music on return under the same conditions.
     */
    public final void showNotify() {
        if (soundEnabled && musicOn && musicPlayer != null && musicPlayer.getState() != Player.STARTED) {
            startMusic();
        }
    }

    /**
     * Resets the mini-game values and switches to screen 10. A new game also clears the frame and
     * visit history, sizing frameVisits to the frame count, before the first advance.
     */
    private void startGame(boolean newGame) {
        arcadeColorStep = arcadeStepDefault;
        arcadeColor = colorWhite;
        arrowPulseStep = arrowPulseStepDefault;
        arrowPulse = 0;
        arcadeBits = arcadeStartBits;
        hardMode = false;
        lastFrame = -1;
        new AClosure(this, 4, 10).start();
        if (newGame) {
            currentFrame = null;
            arcadeMode = -1;
            // loadedImageId 0 forces the first frame's image to load, since image ids are
            // characters from the scenario header.
            loadedImageId = 0;
            frameVisits = null;
            System.gc();
            frameVisits = new int[frames.size()];
        }
        advance();
        new AClosure(this, 6).start();
    }

    /**
     * Plays from frameId through a temporary 'I' frame (73) whose only target is frameId, keeping
     * the visit history but clearing it for 'V' frames (86). frameVisits must already exist, which
     * a previous game or setFrameVisits provides.
     */
    private void startArcade(int frameId) {
        currentFrame = new ScenarioFrame(0, 0, 73, 1, 1);
        currentFrame.targets[0] = frameId;
        loadedImageId = -1;
        for (int index = 0; index < frames.size(); index++) {
            ScenarioFrame frame = (ScenarioFrame) frames.elementAt(index);
            if (frame != null && frame.type == 86) {
                frameVisits[index] = 0;
            }
        }
        startGame(false);
    }

    /**
     * Draws the scene buffer, then the aiming bars during the mini-game, then the dialog box with
     * portrait, text and choice arrows, and finally any hint.
     */
    private void paintGame(Graphics graphics) {
        // Copies the live drag step into the axis being aimed, so the bar follows it on each
        // repaint.
        if (arcadeDragging && arcadeState == 2) {
            dragOffsetX = dragPosition;
        } else if (arcadeDragging && arcadeState == 3) {
            dragOffsetY = dragPosition;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        if (textLines != null) {
            // The box grows with the text: three 12-pixel lines give 41 pixels, so boxTop is 179.
            textBlockHeight = textLines[textIndex].length * regularFont.height + 5;
        } else {
            textBlockHeight = 0;
        }
        int boxTop = 220 - textBlockHeight;
        if (arcadeActive && hintIndex < 0) {
            if (arcadeState == 2 || arcadeState == 3) {
                if (dragOffsetX != 0) {
                    // The bar moves barGap pixels per step plus barCenterOffset away from the
                    // centre. dragOffsetX 2 with barGap 4 and a zero arrow offset gives 88 - 1 + 8
                    // + 3 = 98.
                    barX = 88 + barBaseX + arcadeArrowOffsetX + dragOffsetX * barGap + dragOffsetX / Math.abs(dragOffsetX) * barCenterOffset;
                } else {
                    barX = 88 + barBaseX + arcadeArrowOffsetX;
                }
                barDrawHeight = barHeight;
                barY = 110 - (barDrawHeight >> 1) + arcadeArrowOffsetY;
                graphics.setColor(selectionColor);
                graphics.fillRect(barX, barY, barWidth, barDrawHeight);
            }
            // In state 3 the vertical bar stays where it was and a horizontal bar is aimed the
            // same way along y.
            if (arcadeState == 3) {
                if (dragOffsetY != 0) {
                    barY2 = 110 + barBaseX + arcadeArrowOffsetY + dragOffsetY * barGap + dragOffsetY / Math.abs(dragOffsetY) * barCenterOffset;
                } else {
                    barY2 = 110 + barBaseX + arcadeArrowOffsetY;
                }
                barDrawWidth = barHeight;
                barX2 = 88 - barDrawWidth / 2 + arcadeArrowOffsetX;
                graphics.setColor(selectionColor);
                graphics.fillRect(barX2, barY2, barDrawWidth, barWidth);
            }
        }
        if (arcadeState != 2 && arcadeState != 3 && arcadeMode != 0) {
            boolean showArrows = false;
            // Choice arrows show for 'D', 'C', 'J' or 'V' frames (68, 67, 74, 86) with several
            // choices, or for an 'A' frame still picking with more than three texts. The next test
            // then turns them off again for 'J' and 'V'.
            if (arcadeMode == 1 && (currentFrame.type == 68 || currentFrame.type == 67 || currentFrame.type == 74 || currentFrame.type == 86) && currentFrame.choiceCount > 1
                    || arcadeMode == 1 && arcadeState == 1 && currentFrame.choiceCount > 3) {
                showArrows = true;
            }
            if (arcadeMode == 1 && (currentFrame.type == 74 || currentFrame.type == 86)) {
                showArrows = false;
            }
            // In choice mode the portrait comes from the first half of portraits; in reply mode it
            // is offset by choiceCount into the second half.
            if (arcadeMode == 1) {
                if (currentFrame.portraits[textIndex] >= 0) {
                    drawRegion(graphics, headsImage, 5, boxTop - 1 - headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight(),
                            headsImage.getHeight() * currentFrame.portraits[textIndex], 0);
                }
                if (showArrows) {
                    graphics.setColor(arcadeColor);
                } else if (currentFrame.portraits[textIndex] >= 0) {
                    graphics.setColor(colorLight);
                } else {
                    graphics.setColor(colorDefault);
                }
            } else if (arcadeMode == 2 && currentFrame.portraits[textIndex + currentFrame.choiceCount] >= 0) {
                drawRegion(graphics, headsImage, 5, boxTop - 1 - headsImage.getHeight(), headsImage.getHeight(), headsImage.getHeight(),
                        headsImage.getHeight() * currentFrame.portraits[textIndex + currentFrame.choiceCount], 0);
            }
            // The box colour follows the portrait: 0 uses the pulsing arcade colour when arrows
            // show, and values with no case use the default colour.
            switch (currentFrame.portraits[textIndex + (arcadeMode == 2 ? currentFrame.choiceCount : 0)]) {
                case 0:
                    if (showArrows) {
                        graphics.setColor(arcadeColor);
                        break;
                    }
                    graphics.setColor(colorLight);
                    break;
                case 1:
                case 3:
                case 4:
                    graphics.setColor(colorGray);
                    break;
                case 2:
                    graphics.setColor(colorYellow);
                    break;
                default:
                    graphics.setColor(colorDefault);
                    break;
            }
            // The box is filled, then outlined twice with rounded corners, from boxTop - 1 to the
            // bottom edge.
            graphics.fillRoundRect(0, boxTop - 1, 175, 220 - boxTop, 12, 12);
            graphics.setColor(colorBackground);
            graphics.drawRoundRect(0, boxTop - 1, 175, 220 - boxTop, 12, 12);
            graphics.setColor(colorBlack);
            graphics.drawRoundRect(1, boxTop, 173, 220 - boxTop - 2, 12, 12);
            graphics.setColor(colorBlack);
            if (textLines != null) {
                // Text is centred vertically in the box.
                drawLines(graphics, textLines[textIndex], 88, (220 + boxTop - 1) / 2, regularFont, true, 0);
            }
            if (showArrows) {
                // Arrows sit just inside the box edges and move inwards by arrowPulse / 100
                // pixels.
                drawRegion(graphics, arrowImage, arcadeArrowMargin + arrowPulse / 100 + 1, (220 + boxTop) / 2 - arrowImage.getHeight() / 4 - 1, arrowImage.getWidth() / 2,
                        arrowImage.getHeight() / 2, 0, 0);
                drawRegion(graphics, arrowImage, 176 - arcadeArrowMargin - arrowImage.getWidth() / 2 - arrowPulse / 100, (220 + boxTop) / 2 - arrowImage.getHeight() / 4 - 1,
                        arrowImage.getWidth() / 2, arrowImage.getHeight() / 2, arrowImage.getWidth() / 2, 0);
            }
        }
        paintHint(graphics, hintIndex);
    }

    /**
     * Wraps the hint at 158 pixels on each call and draws it outlined, centred on y=110.
     */
    private void paintHint(Graphics graphics, int hint) {
        if (hint >= 0) {
            int[][] lines = regularFont.wrap(hintLines[hint], 158, spaceCode, breakCode);
            for (int line = 0; line < lines.length; line++) {
                graphics.setColor(colorBackground);
                drawOutlined(graphics, lines[line], 88, 110 - lines.length * regularFont.height / 2 + line * regularFont.height, 17, colorBlack, smallFont);
            }
        }
    }

    /**
     * Handles keys during play. Closing hint 3 starts the aim just outside the winning area. The
     * second soft key, or its negation, opens the in-game menu, FIRE advances, and LEFT and RIGHT
     * cycle choices.
     */
    private void gameKeyPressed(int keyCode) {
        if (hintIndex == 3) {
            // Sets the drag one step beyond winningRadius, so the bar starts outside the winning
            // area.
            dragPosition = -winningRadius - 1;
            hintIndex = -1;
            updateBackBuffer(currentFrame.imageId, true);
            arcadeDragging = true;
            return;
        }
        hintIndex = -1;
        if (keyCode != softKey2Code && keyCode != -softKey2Code) {
            if (getGameAction(keyCode) == FIRE) {
                advance();
                return;
            }
            int choices = -1;
            // Choice frames 'D' and 'C' cycle through all choices. An 'A' frame that is picking
            // skips its last two texts, which the loader added beyond the header count.
            if ((currentFrame.type == 68 || currentFrame.type == 67) && arcadeMode == 1) {
                choices = currentFrame.choiceCount;
            }
            if (currentFrame.type == 65 && arcadeState == 1 && arcadeMode == 1) {
                choices = currentFrame.choiceCount - 2;
            }
            if (choices > 0) {
                switch (getGameAction(keyCode)) {
                    case LEFT:
                        textIndex = wrapIndex(--textIndex, choices);
                        repaint();
                        return;
                    case RIGHT:
                        textIndex = wrapIndex(++textIndex, choices);
                        repaint();
                        return;
                    default:
                        break;
                }
            }
            // 'A' frames ignore all other keys.
            if (currentFrame.type == 65) {
                return;
            }
            // Other keys show hint 1 again when there is nothing to choose.
            if (keyCode != UP && keyCode != DOWN && keyCode != LEFT && keyCode != RIGHT) {
                if (arcadeMode != 1 || currentFrame.choices.length <= 1) {
                    shownHints[1] = false;
                    hintIndex = 1;
                    repaint();
                }
                return;
            }
            return;
        }
        showGameMenu(true);
    }

    /**
     * Takes one step, then keeps stepping past texts whose first code matches "(-)", except while
     * a bar is being aimed. An 'E' frame outside choice mode stops here because it has moved to
     * the end screen.
     */
    private void advance() {
        advanceStep();
        if (currentFrame.type == 69 && arcadeMode != 1) {
            return;
        }
        // "(-)" marks an empty text that is skipped
        if (textLines != null && arcadeState != 2 && arcadeState != 3 && textLines[textIndex][0][0] == charset.toCodes("(-)")[0]) {
            advance();
            return;
        }
    }

    /**
     * The state machine behind FIRE. Choice mode first switches to the reply. In the mini-game
     * each call moves the stage 1, 5, 2, 3, 4. Otherwise it follows a link, sets up the new frame
     * and redraws. While a bar is aimed it runs only if dragging is on.
     */
    private void advanceStep() {
        if (arcadeState != 2 && arcadeState != 3 || arcadeDragging) {
            if (arcadeMode == 1 && arcadeState != 5 && currentFrame.type != 69) {
                // Shows the reply that belongs to the choice on show.
                arcadeMode = 2;
                textLines = currentFrame.replies;
                repaint();
                return;
            }
            if (arcadeActive) {
                if (arcadeState == 1) {
                    arcadeState = 5;
                    arcadeMode = 1;
                    textLines = currentFrame.choices;
                    // An 'A' frame stores two targets per choice: index 2i+1 holds the part mask
                    // and 2i+2 the link followed after the round. The visit is recorded here
                    // because gotoFrame skips 'A' frames.
                    arcadeBits = currentFrame.targets[2 * textIndex + 1];
                    frameVisits[currentFrame.id] = textIndex + 1;
                    pendingLink = 2 * textIndex + 2;
                    // Shows the second-to-last text, one of the two extra texts the loader gives
                    // 'A' frames.
                    textIndex = textLines.length - 2;
                    updateBackBuffer(currentFrame.imageId, true);
                    repaint();
                    return;
                }
                if (arcadeState == 5) {
                    arcadeState = 2;
                    arcadeDragging = true;
                    // The first time, hint 3 is shown and dragging stays off until a key closes it
                    // in gameKeyPressed.
                    if (!shownHints[3]) {
                        hintIndex = 3;
                        shownHints[3] = true;
                        arcadeDragging = false;
                    }
                    arcadeMode = 2;
                    textLines = currentFrame.replies;
                    updateBackBuffer(currentFrame.imageId, true);
                    repaint();
                    return;
                }
                // Stops the sideways bar and shows it for 700 ms, then starts the vertical aim
                // from the same drag step.
                if (arcadeState == 2) {
                    arcadeDragging = false;
                    repaint();
                    serviceRepaints();
                    arcadeMode = 2;
                    waitFor(700);
                    arcadeState = 3;
                    dragOffsetY = dragPosition;
                    updateBackBuffer(currentFrame.imageId, false);
                    arcadeDragging = true;
                    return;
                }
                if (arcadeState == 3) {
                    arcadeDragging = false;
                    repaint();
                    serviceRepaints();
                    waitFor(350);
                    // A win needs both offsets within winningRadius: with radius 2, X -1 and Y 3
                    // is a loss.
                    if (Math.abs(dragOffsetX) <= winningRadius && Math.abs(dragOffsetY) <= winningRadius) {
                        arcadeWon = true;
                        arcadeLost = false;
                    } else {
                        arcadeWon = false;
                        arcadeLost = true;
                    }
                    arcadeState = 4;
                    arcadeMode = 2;
                    textIndex = currentFrame.choiceCount - 2;
                    textLines = currentFrame.replies;
                    updateBackBuffer(currentFrame.imageId, true);
                    repaint();
                    return;
                }
                if (arcadeState == 4) {
                    // A win shows the last extra text and leaves the mini-game. The pending link
                    // from state 1 is followed on a later step.
                    if (arcadeWon) {
                        textIndex = currentFrame.choiceCount - 1;
                        arcadeMode = 1;
                        textLines = currentFrame.choices;
                        arcadeActive = false;
                        hardMode = false;
                        repaint();
                        return;
                    }
                    // A loss clears the pending link and marks hardMode, then falls through to
                    // follow the target at textIndex 0.
                    arcadeActive = false;
                    if (arcadeWon) {
                        arcadeState = -1;
                    }
                    pendingLink = -1;
                    hardMode = true;
                    textIndex = 0;
                    arcadeMode = 1;
                }
            }
            // The first step of a new game starts at the first frame in the vector.
            if (currentFrame == null) {
                currentFrame = (ScenarioFrame) frames.firstElement();
                arcadeMode = 1;
                arcadeLost = false;
            } else if (!arcadeActive) {
                // An 'E' frame ends the game: its replies feed the finish screen, and screen 89 is
                // handed to an AClosure.
                if (currentFrame.type == 69) {
                    textLines = currentFrame.replies;
                    arcadeMode = 2;
                    new AClosure(this, 4, 89).start();
                    return;
                }
                if (currentFrame.type == 74) {
                    // A 'J' frame links by the choice taken in the frame named by its first
                    // target. visits 2 gives pendingLink 3, so targets[3] is followed.
                    pendingLink = frameVisits[currentFrame.targets[0]] + 1;
                }
                if (pendingLink > 0) {
                    gotoFrame(currentFrame.targets[pendingLink]);
                    pendingLink = -1;
                    if (currentFrame.type != 65 && arcadeState == 4) {
                        arcadeState = -1;
                    }
                } else {
                    if (!arcadeActive && currentFrame.type != 65 && arcadeState == 4) {
                        arcadeState = -1;
                    }
                    gotoFrame(currentFrame.targets[textIndex]);
                }
                // Set by gotoFrame on target 999. Returning to an 'A' frame restarts its round
                // from the recorded choice; any other frame is stepped through once more along
                // targets[textIndex].
                if (arcadeSkip) {
                    arcadeSkip = false;
                    if (currentFrame.type == 65) {
                        arcadeActive = true;
                        arcadeMode = 2;
                        arcadeState = 1;
                        if (frameVisits[currentFrame.id] > 0) {
                            textIndex = frameVisits[currentFrame.id] - 1;
                        }
                        advance();
                        return;
                    }
                    currentFrame = (ScenarioFrame) frames.elementAt(currentFrame.targets[textIndex]);
                }
            }
            if (!arcadeActive) {
                arcadeMode = 1;
                if (currentFrame.type != 74 && currentFrame.type != 86) {
                    // Hint 2 marks the first multi-choice frame, and hint 0 the first 'J' or 'V'
                    // frame.
                    if (!shownHints[2] && currentFrame.choices.length > 1) {
                        hintIndex = 2;
                        shownHints[2] = true;
                    }
                } else if (!shownHints[0]) {
                    hintIndex = 0;
                    shownHints[0] = true;
                }
                if (currentFrame.type == 65) {
                    arcadeActive = true;
                    arcadeState = 1;
                    arcadeMode = 1;
                    arcadeSeen = true;
                    // Only the first 'A' frame of a run sets lastFrame and hardMode.
                    // arcadeStartBits becomes 1 when the mask is below 16 and 16 otherwise.
                    if (lastFrame < 0) {
                        lastFrame = currentFrame.id;
                        hardMode = true;
                        if (arcadeBits < 16) {
                            arcadeStartBits = 1;
                        } else {
                            arcadeStartBits = 16;
                        }
                    }
                }
                // 'J' shows the text matching the choice taken in its first target's frame. 'V'
                // shows its own visit count, capped at the last text. Other types start at text 0.
                if (currentFrame.type == 74) {
                    textIndex = frameVisits[currentFrame.targets[0]];
                } else if (currentFrame.type == 86) {
                    textIndex = frameVisits[currentFrame.id];
                    if (textIndex >= currentFrame.choiceCount) {
                        textIndex = currentFrame.choiceCount - 1;
                    }
                } else {
                    textIndex = 0;
                }
                if (currentFrame.type == 67) {
                    // A 'C' frame's extra last target is the part mask to draw.
                    arcadeBits = currentFrame.targets[currentFrame.choiceCount];
                    arcadeSeen = true;
                    updateBackBuffer(currentFrame.imageId, true);
                }
            }
            textLines = currentFrame.choices;
            updateBackBuffer(currentFrame.imageId, false);
            repaint();
            return;
        }
    }

    /**
     * Records the visit for the frame being left, except for 'A' frames, then moves to frameId.
     * 999 goes back to the previous frame and sets arcadeSkip. A new image id clears arcadeSeen.
     */
    private void gotoFrame(int frameId) {
        if (currentFrame.type != 65) {
            frameVisits[currentFrame.id] = textIndex + 1;
        }
        // 999 returns to the previous frame
        if (frameId == 999) {
            frameId = previousFrameIndex;
            arcadeSkip = true;
        }
        previousFrameIndex = currentFrame.id;
        currentFrame = (ScenarioFrame) frames.elementAt(frameId);
        if (currentFrame.imageId != loadedImageId) {
            arcadeSeen = false;
        }
    }

    /**
     * Redraws the mutable 176x220 scene buffer: the frame image, the part images chosen by
     * arcadeBits, the lost overlay and the aiming HUD, then the aiming label. Image id 64 keeps
     * the loaded image.
     */
    private void updateBackBuffer(int imageId, boolean redraw) {
        // The title image loaded from a resource is immutable, so a mutable buffer is created
        // before drawing into it.
        if (backBuffer == null || !backBuffer.isMutable()) {
            backBuffer = Image.createImage(176, 220);
        }
        if (imageId == 64) {
            imageId = loadedImageId;
        }
        if (loadedImageId != imageId) {
            gameImage = null;
            redraw = true;
            System.gc();
            try {
                // The image id is a character, so an id 'k' loads /k.png. A failure shows the
                // error screen and leaves the buffer unchanged.
                gameImage = Image.createImage("/" + (char) imageId + ".png");
            } catch (IOException e) {
                e.printStackTrace();
                showError("Cant load /" + (char) imageId + ".png");
                return;
            }
            loadedImageId = currentFrame.imageId;
        }
        Graphics graphics = backBuffer.getGraphics();
        if (redraw) {
            graphics.drawImage(gameImage, 0, 0, 0);
            if (arcadeState == 4 || arcadeState == 2 || arcadeState == 3 || arcadeState == 1 || arcadeState == 5 || arcadeSeen) {
                // Parts are drawn from 3 down to 0, each when its bit is set: arcadeBits 5 draws
                // /part3.png, then /part1.png. The images are loaded again on every redraw.
                for (int part = 3; part >= 0; part--) {
                    if ((arcadeBits & bitMasks[part]) > 0) {
                        try {
                            graphics.drawImage(Image.createImage("/part" + (part + 1) + ".png"), partX[part], partY[part], 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (arcadeState == 4 && arcadeLost && overlayImage != null) {
                graphics.drawImage(overlayImage, 88, 110, 3);
            }
            if (arcadeActive && (arcadeState == 2 || arcadeState == 3) && hudImage != null && hintIndex < 0) {
                graphics.drawImage(hudImage, 88, 110, 3);
            }
        }
        // Repaints the game image under the label area before drawing the label, so switching from
        // the first label to the second leaves no traces.
        if ((arcadeState == 2 || arcadeState == 3) && hintIndex < 0) {
            int[] label = null;
            BitmapFont font = this.mediumFont;
            if (arcadeState == 2) {
                label = arcadeParamText1;
            } else if (arcadeState == 3) {
                label = arcadeParamText2;
            }
            int labelWidth = font.stringWidth(label);
            int labelHeight = font.height;
            int labelY = 215 - labelHeight;
            graphics.setClip(4, labelY - 1, labelWidth + 2, labelHeight + 2);
            graphics.drawImage(gameImage, 0, 0, 0);
            graphics.setColor(65535);
            drawOutlined(graphics, label, 5, labelY, 20, 0, font);
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Switches to screen 99 and repaints with the message; any key on that screen ends the
     * application.
     */
    private void showError(String errorMessage) {
        currentScreen = 99;
        this.errorMessage = errorMessage;
        repaint();
    }

    private void paintError(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0);
        // The message is wrapped at 158 pixels, with backslashes breaking lines, and centred on
        // the screen.
        drawLines(graphics, regularFont.wrap(charset.toCodes(errorMessage), 158, spaceCode, breakCode), 88, 110, regularFont, true, 0);
    }

    private static void exitApp() {
        Main.currentMidlet.destroyApp(true);
    }

    /**
     * Draws the part of image that starts at (sourceX, sourceY) into the rectangle at (x, y) by
     * clipping to that rectangle and offsetting the whole image. Frame k of a strip uses sourceX =
     * k * width. Nothing is drawn when the rectangle lies outside the clip or starts at a negative
     * coordinate, and the caller's clip is restored afterwards.
     */
    private static void drawRegion(Graphics graphics, Image image, int x, int y, int width, int height, int sourceX, int sourceY) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + clipWidth);
        int bottom = Math.min(y + height, clipY + clipHeight);
        graphics.setClip(left, top, right - left, bottom - top);
        if (left >= 0 && top >= 0 && right - left > 0 && bottom - top > 0) {
            graphics.clipRect(left, top, right - left, bottom - top);
            graphics.drawImage(image, x - sourceX, y - sourceY, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
            return;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one line per entry, each centred on x. When centered is set, the block is centred on
     * y: three 12-pixel lines with no spacing start at y - 18.
     */
    private static void drawLines(Graphics graphics, int[][] lines, int x, int y, BitmapFont font, boolean centered, int spacing) {
        int startY;
        if (centered) {
            startY = y - lines.length * (font.height + spacing) / 2;
        } else {
            startY = y;
        }
        for (int line = 0; line < lines.length; line++) {
            font.draw(graphics, lines[line], x, startY + line * (font.height + spacing), 17);
        }
    }

    /**
     * Maps any int into 0..length-1 with wraparound: 7 gives 2 and -1 gives 4 for length 5, and -6
     * gives (-6 + 10) % 5 = 4. length must be above 0.
     */
    public static int wrapIndex(int value, int length) {
        if (value >= 0) {
            return value % length;
        }
        return (value + (-value / length + 1) * length) % length;
    }

    /**
     * Draws the text in outlineColor at the surrounding one-pixel offsets, then once in the
     * caller's colour on top, and leaves that colour selected.
     */
    private static void drawOutlined(Graphics graphics, int[] codes, int x, int y, int anchor, int outlineColor, BitmapFont font) {
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        font.draw(graphics, codes, x + 1, y + 1, anchor);
        font.draw(graphics, codes, x - 1, y, anchor);
        font.draw(graphics, codes, x + 1, y, anchor);
        font.draw(graphics, codes, x, y - 1, anchor);
        font.draw(graphics, codes, x, y + 1, anchor);
        font.draw(graphics, codes, x - 1, y - 1, anchor);
        font.draw(graphics, codes, x - 1, y + 1, anchor);
        font.draw(graphics, codes, x + 1, y - 1, anchor);
        font.draw(graphics, codes, x + 1, y + 1, anchor);
        graphics.setColor(color);
        font.draw(graphics, codes, x, y, anchor);
    }

    /**
     * Blocks the calling thread for about millis through an AClosure with code 8. It loops on
     * owner.wait() until waiting is false, so another thread must clear the flag and notify owner
     * before this returns.
     */
    private void waitFor(int millis) {
        if (waiting) {
            return;
        }
        synchronized (owner) {
            waiting = true;
            new AClosure(this, 8, millis).start();
            try {
                while (waiting) {
                    owner.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static pass-throughs that let other classes read and change this canvas's private state. The
     * set and add forms return the stored value, so addMenuIndex with menuIndex 4 and delta 1
     * stores and returns 5.
     */
    public static String[] getGmgUrls(GameCanvas canvas) {
        return canvas.gmgUrls;
    }

    public static int getGmgIndex(GameCanvas canvas) {
        return canvas.gmgIndex;
    }

    public static void callShowError(GameCanvas canvas, String message) {
        canvas.showError(message);
    }

    public static String getLinkUrl(GameCanvas canvas) {
        return canvas.linkUrl;
    }

    public static int getMenuAnimHeight(GameCanvas canvas) {
        return canvas.menuAnimHeight;
    }

    public static int getMenuFieldHeight() {
        return menuFieldHeight;
    }

    public static int getOptionsFieldHeight() {
        return optionsFieldHeight;
    }

    public static int getFinishFieldHeight() {
        return finishFieldHeight;
    }

    /**
     * Image setters filled while loading. arrowImage must be set this way before loadResources and
     * loadScenario.
     */
    public static Image setSplashImage(GameCanvas canvas, Image image) {
        canvas.splashImage = image;
        return image;
    }

    public static Image setArrowImage(GameCanvas canvas, Image image) {
        canvas.arrowImage = image;
        return image;
    }

    public static Image setTitleImage(GameCanvas canvas, Image image) {
        canvas.titleImage = image;
        return image;
    }

    public static boolean getShowAtStartup(GameCanvas canvas) {
        return canvas.showAtStartup;
    }

    public static boolean getDisableLogo(GameCanvas canvas) {
        return canvas.disableLogo;
    }

    /**
     * Changes the screen without repainting; paint uses it on the next repaint.
     */
    public static int setCurrentScreen(int value) {
        GameCanvas.currentScreen = value;
        return value;
    }

    public static void callShowMoreGames(GameCanvas canvas) {
        canvas.showMoreGames();
    }

    /**
     * Drives the splash loading bar; 100 together with setLoadingDone(true) lets a key leave the
     * splash.
     */
    public static int setLoadingProgress(GameCanvas canvas, int value) {
        canvas.loadingProgress = value;
        return value;
    }

    /**
     * Lets another class supply the visit history, which startArcade and advanceStep index by
     * frame id.
     */
    public static int[] setFrameVisits(GameCanvas canvas, int[] visits) {
        canvas.frameVisits = visits;
        return visits;
    }

    public static Vector getFrames(GameCanvas canvas) {
        return canvas.frames;
    }

    public static Image setHeadsImage(GameCanvas canvas, Image image) {
        canvas.headsImage = image;
        return image;
    }

    public static Image setMenuIconsImage(GameCanvas canvas, Image image) {
        canvas.menuIconsImage = image;
        return image;
    }

    public static Image setMenuSmallIconsImage(GameCanvas canvas, Image image) {
        canvas.menuSmallIconsImage = image;
        return image;
    }

    public static Image setOverlayImage(GameCanvas canvas, Image image) {
        canvas.overlayImage = image;
        return image;
    }

    public static Image setHudImage(GameCanvas canvas, Image image) {
        canvas.hudImage = image;
        return image;
    }

    public static int getLoadingProgress(GameCanvas canvas) {
        return canvas.loadingProgress;
    }

    public static int getStartDelay() {
        return startDelay;
    }

    public static boolean setLoadingDone(GameCanvas canvas, boolean done) {
        canvas.loadingDone = done;
        return done;
    }

    public static int getCurrentScreen() {
        return currentScreen;
    }

    public static Image setGmgLogo(GameCanvas canvas, Image image) {
        canvas.gmgLogo = image;
        return image;
    }

    public static Image[] getGmgImages(GameCanvas canvas) {
        return canvas.gmgImages;
    }

    public static Image[] setGmgImages(GameCanvas canvas, Image[] images) {
        canvas.gmgImages = images;
        return images;
    }

    public static int getSelectedOption(GameCanvas canvas) {
        return canvas.selectedOption;
    }

    /**
     * The menu slide is driven from outside through these: menuIndex moves towards menuTargetIndex
     * while menuScrollOffset shifts the icons.
     */
    public static int setMenuIndex(GameCanvas canvas, int value) {
        canvas.menuIndex = value;
        return value;
    }

    public static int setMenuTargetIndex(GameCanvas canvas, int value) {
        canvas.menuTargetIndex = value;
        return value;
    }

    public static int setSelectedOption(GameCanvas canvas, int value) {
        canvas.selectedOption = value;
        return value;
    }

    /**
     * menuItems, menuSubtexts, menuTextsCurrent and menuOffsets must have at least as many entries
     * as the wrapIndex calls in paintMenu and menuKeyPressed use.
     */
    public static int[][] setMenuItems(GameCanvas canvas, int[][] items) {
        canvas.menuItems = items;
        return items;
    }

    public static int[][] getCurrentMenuItems(GameCanvas canvas) {
        return canvas.currentMenuItems;
    }

    public static int[][] setMenuSubtexts(GameCanvas canvas, int[][] subtexts) {
        canvas.menuSubtexts = subtexts;
        return subtexts;
    }

    public static int getMenuArrowMovementSize() {
        return menuArrowMovementSize;
    }

    public static int getArrowStep() {
        return arrowStep;
    }

    public static Image getArrowImage(GameCanvas canvas) {
        return canvas.arrowImage;
    }

    public static int getSpaceCode(GameCanvas canvas) {
        return canvas.spaceCode;
    }

    public static int getBreakCode(GameCanvas canvas) {
        return canvas.breakCode;
    }

    public static BitmapFont getBoldFont(GameCanvas canvas) {
        return canvas.boldFont;
    }

    public static int[][] getMenuItems(GameCanvas canvas) {
        return canvas.menuItems;
    }

    public static int[][] getMenuSubtexts(GameCanvas canvas) {
        return canvas.menuSubtexts;
    }

    public static int[][] setMenuTextsCurrent(GameCanvas canvas, int[][] texts) {
        canvas.menuTextsCurrent = texts;
        return texts;
    }

    public static int[] setMenuOffsets(GameCanvas canvas, int[] offsets) {
        canvas.menuOffsets = offsets;
        return offsets;
    }

    public static int[] getMenuIconIndexes(GameCanvas canvas) {
        return canvas.menuIconIndexes;
    }

    public static int setMenuStyle(GameCanvas canvas, int value) {
        canvas.menuStyle = value;
        return value;
    }

    public static int getMenuState(GameCanvas canvas) {
        return canvas.menuState;
    }

    public static int setScrollTarget(GameCanvas canvas, int value) {
        canvas.scrollTarget = value;
        return value;
    }

    public static int getMenuArrowMovementStep() {
        return menuArrowMovementStep;
    }

    public static int setArrowOffset(GameCanvas canvas, int value) {
        canvas.arrowOffset = value;
        return value;
    }

    public static int getMenuTargetIndex(GameCanvas canvas) {
        return canvas.menuTargetIndex;
    }

    public static int getMenuIndex(GameCanvas canvas) {
        return canvas.menuIndex;
    }

    public static int getMenuScrollOffset(GameCanvas canvas) {
        return canvas.menuScrollOffset;
    }

    public static int getMenuIconsWidth() {
        return menuIconsWidth;
    }

    public static int getMenuSpacing(GameCanvas canvas) {
        return canvas.menuSpacing;
    }

    public static int getMenuSpeed() {
        return menuSpeed;
    }

    public static int getMenuSpeedMin() {
        return menuSpeedMin;
    }

    /**
     * Returns the new offset after adding delta, which the caller can compare with the icon pitch.
     */
    public static int addMenuScrollOffset(GameCanvas canvas, int delta) {
        return canvas.menuScrollOffset += delta;
    }

    public static int addMenuIndex(GameCanvas canvas, int delta) {
        return canvas.menuIndex += delta;
    }

    public static int subtractMenuScrollOffset(GameCanvas canvas, int delta) {
        return canvas.menuScrollOffset -= delta;
    }

    public static int setMenuScrollOffset(GameCanvas canvas, int value) {
        canvas.menuScrollOffset = value;
        return value;
    }

    public static int addArrowOffset(GameCanvas canvas, int delta) {
        return canvas.arrowOffset += delta;
    }

    public static int getScrollTarget(GameCanvas canvas) {
        return canvas.scrollTarget;
    }

    public static int addOptionHighlightColor(GameCanvas canvas, int delta) {
        return canvas.optionHighlightColor += delta;
    }

    public static int getOptionBackgroundColor(GameCanvas canvas) {
        return canvas.optionBackgroundColor;
    }

    public static int getArrowOffset(GameCanvas canvas) {
        return canvas.arrowOffset;
    }

    public static int setOptionBackgroundColor(GameCanvas canvas, int value) {
        canvas.optionBackgroundColor = value;
        return value;
    }

    /**
     * The GMG text is scrolled from outside through these; paintMoreGames clamps the offset to
     * plus or minus half of gmgMaxScroll.
     */
    public static int addGmgScrollOffset(GameCanvas canvas, int delta) {
        return canvas.gmgScrollOffset += delta;
    }

    public static int getScrollStep(GameCanvas canvas) {
        return canvas.scrollStep;
    }

    public static int getGmgScrollOffset(GameCanvas canvas) {
        return canvas.gmgScrollOffset;
    }

    public static int getGmgMaxScroll(GameCanvas canvas) {
        return canvas.gmgMaxScroll;
    }

    public static int getScrollSpeed(GameCanvas canvas) {
        return canvas.scrollSpeed;
    }

    public static BitmapFont getTextFont(GameCanvas canvas) {
        return canvas.textFont;
    }

    public static int setGmgScrollOffset(GameCanvas canvas, int value) {
        canvas.gmgScrollOffset = value;
        return value;
    }

    public static int getMenuAnimBaseInterval() {
        return menuAnimBaseInterval;
    }

    public static int getArcadeState(GameCanvas canvas) {
        return canvas.arcadeState;
    }

    public static int getMenuAnimOpeningSpeed() {
        return menuAnimOpeningSpeed;
    }

    public static int getMenuAnimOpeningMinSpeed() {
        return menuAnimOpeningMinSpeed;
    }

    /**
     * Opening and closing the panel band goes through these; paintBackground draws nothing more
     * while the height is 0 or less.
     */
    public static int addMenuAnimHeight(GameCanvas canvas, int delta) {
        return canvas.menuAnimHeight += delta;
    }

    public static int setMenuAnimHeight(GameCanvas canvas, int value) {
        canvas.menuAnimHeight = value;
        return value;
    }

    public static int getMenuAnimClosingSpeed() {
        return menuAnimClosingSpeed;
    }

    public static int subtractMenuAnimHeight(GameCanvas canvas, int delta) {
        return canvas.menuAnimHeight -= delta;
    }

    public static int getArcadeMode(GameCanvas canvas) {
        return canvas.arcadeMode;
    }

    /**
     * The arcade colour fills the dialog box behind selectable choices and is changed from outside
     * in arcadeColorStep increments.
     */
    public static int addArcadeColor(GameCanvas canvas, int delta) {
        return canvas.arcadeColor += delta;
    }

    public static int getArcadeColorStep(GameCanvas canvas) {
        return canvas.arcadeColorStep;
    }

    public static int getArcadeColor(GameCanvas canvas) {
        return canvas.arcadeColor;
    }

    public static int setArcadeColor(GameCanvas canvas, int value) {
        canvas.arcadeColor = value;
        return value;
    }

    public static int setArcadeColorStep(GameCanvas canvas, int value) {
        canvas.arcadeColorStep = value;
        return value;
    }

    /**
     * Pulse values are hundredths of a pixel; paintGame divides by 100, and getArrowPulseMax gives
     * 500.
     */
    public static int addArrowPulse(GameCanvas canvas, int delta) {
        return canvas.arrowPulse += delta;
    }

    public static int getArrowPulseStep(GameCanvas canvas) {
        return canvas.arrowPulseStep;
    }

    public static int getArrowPulse(GameCanvas canvas) {
        return canvas.arrowPulse;
    }

    public static int setArrowPulse(GameCanvas canvas, int value) {
        canvas.arrowPulse = value;
        return value;
    }

    public static int setArrowPulseStep(GameCanvas canvas, int value) {
        canvas.arrowPulseStep = value;
        return value;
    }

    public static int getArrowPulseMax() {
        return arrowPulseMax;
    }

    public static int getArcadeArrowStep() {
        return arcadeArrowStep;
    }

    public static int getArcadeArrowSize() {
        return arcadeArrowSize;
    }

    /**
     * While arcadeDragging is on, paintGame copies this into the offset of the axis being aimed,
     * counted in bar steps from the centre.
     */
    public static int setDragPosition(GameCanvas canvas, int value) {
        canvas.dragPosition = value;
        return value;
    }

    public static int getArcadeArrowSpeed() {
        return arcadeArrowSpeed;
    }
}
