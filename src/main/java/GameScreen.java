/*
 * Runs one play session of a tile-matching board game on a MIDP canvas. It reads tuning values
 * from a binary config resource, deals boards, and moves each swap through its slide, clear,
 * refill and bounce stages, then paints the board, HUD, panels and end-of-game summary. tickFrame
 * is the per-frame entry point: it serves overlays first, then dispatches on the integer state
 * and, during live play, calls tick. tick drives the board pipeline through the shared arrays
 * board, moveDir, moveDist, clearMark and the per-column fall arrays, and paint reads the same
 * fields to choose what to draw. saveGame and loadGame persist a session in a per-mode record, and
 * update must follow a successful loadGame to resume it. saveProgress and loadHighScores keep best
 * results in a separate record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes each new instance in the static instance field. Config values live in
 * static fields because readConfig stores them there, so every instance sees the same tuning.
 */
public final class GameScreen implements Listener {

    /**
     * Visible columns and rows, both read from the config. The board arrays are boardCols wide and
     * twice visibleRows tall, because the extra upper half is a hidden staging area.
     */
    private static int boardCols;
    private static int visibleRows;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Tile colour count and piece type count. tileSet holds ids 1..paletteCount, while
     * pieceCounts, bonusCounts, pieceBase and pieceStep are all sized by pieceTypeCount.
     */
    private static int paletteCount;
    private static int pieceTypeCount;
    /**
     * Milliseconds per animation frame of a stone. drawBoard uses it to pick frames, and
     * loadLevelResources multiplies it by the clear animation's frame count to get clearDelay.
     */
    private static int frameTicks;
    /**
     * Durations in milliseconds of a swap slide and of a refill slide. tick and drawBoard clamp
     * animTicks to whichever of the two is running.
     */
    private static int swapTicks;
    private static int fallTicks;
    /**
     * Key repeat timing in milliseconds: the first repeat fires after repeatDelay and the later
     * ones every repeatInterval.
     */
    private static int repeatDelay;
    private static int repeatInterval;
    /**
     * Period in milliseconds at which tickFrame may place the hint sparkle on a random visible
     * cell.
     */
    private static int hintInterval;
    private static int clearDelay;
    /**
     * Bounce physics for columns after a refill. gravityStep is removed from fallSpeed per second,
     * accelScale is a 1024-based factor on start and rebound speeds, and minFallSpeed ends a
     * bounce.
     */
    private static int gravityStep;
    private static int accelScale;
    private static int minFallSpeed;
    /**
     * Upper bound in milliseconds of the random per-column delay before a refill slide starts.
     */
    private static int randomRange;
    /**
     * Idle milliseconds before the first demonstration swap (lockTicksA) and before each later one
     * (lockTicksB).
     */
    private static int lockTicksA;
    private static int lockTicksB;
    /**
     * When true the level clock also runs while the board animates, not only while it waits for
     * input.
     */
    private static boolean timedMode;
    /**
     * Indexed [kind][tile-1][length]. Kinds 0 to 2 feed the three resource counters, and kind 3
     * holds the time gain used in mode 2.
     */
    private static byte[][][] scoreTable;
    /**
     * Seconds allowed per level in mode 0, indexed by level number from 1; readConfig never fills
     * element 0.
     */
    private static short[] levelTimes;
    /**
     * Goals per level, as [kind][level] and also indexed from 1. The row length minus one is the
     * last playable mode 0 level.
     */
    private static short[][] levelGoals;
    private static int bonusTime;
    private static int goal0;
    private static int goal1;
    private static int goal2;
    private static int extraGoal;
    /**
     * Mode 2 tick length. It is baseTimeMs at level 1 and shrinks by timeStepMs per level, but
     * never below 500 ms.
     */
    private static int baseTimeMs;
    private static int timeStepMs;
    private static int finalTime;
    /**
     * Parallel per-stage arrays: the level at which each stage starts, how many random pieces its
     * bonus task asks for, and the reward it pays.
     */
    private static byte[] stageMarkers;
    private static byte[] stageCounts;
    private static short[] stageScores;
    /**
     * Piece cost per resource kind, computed as the base plus the step times the number of that
     * piece already bought.
     */
    private static short[][] pieceBase;
    private static short[][] pieceStep;
    protected MIDlet midlet;
    private int viewWidth;
    private int viewHeight;
    /**
     * Play starts on the level intro panel; paint shows what each state value draws.
     */
    private int state = 4;
    /**
     * Countdown that states 1 and 3 use to slide the background; loadGame is the only code here
     * that sets it.
     */
    private int timerLeft;
    private int stateTimer;
    /**
     * Piece shown in the shop, which is also the piece bought when a purchase is confirmed.
     */
    private int selectedIdx;
    /**
     * For each resource kind, the current frame of the gain animation in bonusLayer set 29, or -1
     * when idle.
     */
    private int[] comboAnim = { -1, -1, -1};
    private int scrollOffset;
    private TextBundle textBank;
    private String[] wrappedPieceText;
    /**
     * True only while the board waits for player input. It is cleared whenever a swap, clear,
     * refill or demonstration runs.
     */
    private boolean boardActive = false;
    /**
     * Tile ids 1..paletteCount from which random tiles are drawn; 0 is kept free to mean empty.
     */
    private byte[] tileSet;
    /**
     * Resources gained in the current level. clearRoundCounts moves them into collected once the
     * goal is met.
     */
    private int[] roundCounts = new int[3];
    /**
     * Resources banked from won levels; the shop spends them on pieces and the final summary
     * counts them.
     */
    private int[] collected = new int[3];
    private boolean matchedFlag = false;
    private int bonusPoints;
    private int levelsCleared;
    /**
     * How many of each piece type has been bought; each count raises the next cost through
     * pieceTarget.
     */
    private int[] pieceCounts;
    /**
     * Score value of one piece of each type, used in finishLevel and in the summary. readConfig
     * overwrites the defaults from the piece table.
     */
    public static int[] pieceValues = { 1000, 1000, 1000, 1000, 1000};
    /**
     * For each level, the piece bought after it plus one, or 0 when none was bought. drawHistory
     * shows this grid.
     */
    private int[] pieceHistory;
    /**
     * Pieces of each type that the running stage bonus task still asks for.
     */
    private int[] bonusCounts;
    private boolean bonusActive;
    private int bonusValue;
    private ScrollingText messageBox = new ScrollingText();
    private boolean messageShown = false;
    private boolean popupPending;
    private boolean messageCancelable;
    private boolean streakFlag;
    private int textWidth;
    private int panelHeight;
    private int panelY;
    private int comboCount;
    private int maxCombo;
    private int totalCombo;
    /**
     * Tile ids indexed [col][row], where 0 is empty. Rows below boardHeight/2 form a hidden
     * staging area from which new tiles drop in.
     */
    private byte[][] board;
    /**
     * Scratch board that dropBlocks writes moved tiles into before copying them back; it is all
     * zeros between calls.
     */
    private byte[][] boardNext;
    /**
     * Per-cell slide direction (1 left, 2 right, 4 up, 8 down, 0 none) and distance in cells.
     * drawBoard uses them to animate, and dropBlocks uses them to move tiles.
     */
    private byte[][] moveDir;
    private byte[][] moveDist;
    /**
     * Per-column bounce after a refill. fallRow is the lowest cell that bounces, or -1; fallOffset
     * is its lift in 1/1024 cell; fallSpeed is the lift rate per second; fallStep is the gap size
     * that sets the start speed.
     */
    private int[] fallRow;
    private int[] fallSpeed;
    private int[] fallStep;
    private int[] fallOffset;
    private boolean[] fallActive;
    /**
     * True while at least one column is still bouncing.
     */
    private boolean anyFalling;
    /**
     * Milliseconds into the current swap or refill slide.
     */
    private int animTicks;
    /**
     * Set while the running swap is the slide back, after a swap that made no line or after a
     * demonstration.
     */
    private boolean swapPending;
    /**
     * True while tiles slide down into the gaps a clear left, until dropBlocks lands them.
     */
    private boolean refilling;
    /**
     * Per-column delay in milliseconds before its refill slide starts, so columns land at
     * different moments.
     */
    private int[] colFallStart;
    /**
     * Cells to be emptied when clearTimer runs out; drawBoard shows them with the clearing frames.
     */
    private boolean[][] clearMark;
    /**
     * Milliseconds left of the clearing animation. clearPhase counts up from 0 to drive its
     * frames.
     */
    private int clearTimer;
    /**
     * Set when the whole visible board is marked for clearing, either because no move is left or
     * because the goal was met.
     */
    private boolean shuffleNeeded;
    private int clearPhase;
    private int hintAnimTime;
    private int selectAnimTime;
    private int cursorTimerC;
    /**
     * Cursor cell in board coordinates. cursorY stays within the visible rows, boardHeight/2 to
     * boardHeight - 1.
     */
    private int cursorX;
    private int cursorY;
    private int moveDirX;
    private int moveDirY;
    /**
     * The selected cell and the neighbour it is being swapped with; -1 means none.
     */
    private int selX1 = -1;
    private int selY1 = -1;
    private int selX2 = -1;
    private int selY2 = -1;
    /**
     * Key states from the previous frame, sampled at the end of tickFrame, so a held key acts only
     * once per press.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean fireHeld;
    private boolean softHeld;
    /**
     * Time since the last cursor move in the current repeat cycle.
     */
    private int repeatTimer;
    private boolean repeatStarted;
    /**
     * Floating score numbers (GlyphText) launched where a line was scored.
     */
    private Vector popups = new Vector();
    /**
     * Game mode 0 to 3; it selects the goal rules and clock rules and is part of the save record
     * name.
     */
    private int mode = 0;
    private int level = 1;
    /**
     * Remaining level time in milliseconds. In mode 2 it is instead a count of time units that
     * matches raise and the clock lowers.
     */
    private int timeLeftMs;
    private int totalTimeMs;
    private int animFrame;
    private String timeText;
    private int bonusTimer;
    private int elapsedMs;
    private int elapsedSecs;
    private int lockTimer;
    private boolean demoSwap;
    private boolean demoShown;
    /**
     * Resource goal of each kind for the current level.
     */
    private int[] goals = new int[3];
    private int hintX;
    private int hintY;
    private int hintTimer;
    /**
     * Set by a scored line or a new board and cleared by setSwapMarkers; saveGame writes nothing
     * while it is false.
     */
    private boolean dirtyBoard;
    /**
     * Final summary total, counted up step by step in animate and tickFrame.
     */
    private int totalScore;
    /**
     * Page of the final summary, from 0 (intro message) to 9 (total message).
     */
    private int summaryStep;
    private boolean buyPending;
    private boolean quitPending;
    private boolean bonusCompleted;
    private boolean stageAdvance;
    private boolean submitMenuShown;
    boolean namePromptShown;
    private boolean resultShown;
    boolean formShown;
    private boolean offerShown;
    private boolean listShown;
    private boolean sendShown;
    private boolean infoShown;
    private ScrollingText infoBox;
    private boolean tutorialShown;
    private boolean cascadeTipShown;
    private boolean spareTipShown;
    private boolean introTipShown;
    private boolean moveTipShown;
    /**
     * Unlockable tips, each with a shown flag, the play count at which it unlocks, and the text id
     * it shows.
     */
    private boolean[] unlockFlags;
    private int[] unlockThresh;
    private int[] unlockItems;
    private boolean followTipPending;
    /**
     * Two-step tip sequence: 1 after the unlock that shows text 36, and 2 while the follow-up tip
     * 40 is shown.
     */
    private int unlockStage;
    private int blinkTicks;
    private int playCount;
    private int levelMoves;
    private boolean resumed;
    private int pieceBonus;
    private int timeBonus;
    private int comboTimer;
    private boolean timeUp;
    private boolean stageNotice;
    private boolean skipAfterTip;
    private boolean splashShown;
    /**
     * Parallel lists for combo captions: x in 10-bit fixed point, text id, hold time left and y.
     * An index refers to the same caption in all four.
     */
    private Vector popupX = new Vector();
    private Vector popupCodes = new Vector();
    private Vector popupTimes = new Vector();
    private Vector popupY = new Vector();
    /**
     * Parallel lists for extras-layer animations: frame set, current frame, x and y.
     */
    private Vector animIds = new Vector();
    private Vector animX = new Vector();
    private Vector animY = new Vector();
    private Vector animLife = new Vector();
    /**
     * Caption slide speed in 10-bit fixed-point pixels per 100 ms, scaled from 20 px for a
     * 240-px-wide screen. At width 640 it is 20 * 640 * 1024 / 240 = 54613.
     */
    private static int slideStep = 20 * GameScreen2.getWidth() * 1024 / 240;
    private boolean levelSkip;
    /**
     * Static scratch values reused by loops that unbox Vector elements.
     */
    private static int tmpX;
    private static int tmpY;
    private static int tmpCode;
    private static int tmpW;
    private static int slideAmount;
    private boolean submitOffered;
    /**
     * Set by the constructor to the newest instance.
     */
    public static GameScreen instance;
    /**
     * Static scratch values for drawBoard, recomputed for every cell it draws.
     */
    private static int cellValue;
    private static int cellLeft;
    private static int cellTop;
    private static int stoneW;
    private static int stoneH;
    private static int drawX;
    private static int drawY;
    private static int offsetPx;
    private static int frameIndex;
    private static int frameSource;
    private static int frameCount;
    private static int maxFrame;
    private static int cellWidth;
    private static int cellHeight;
    private static int cellSize;
    private static int slideLimit;
    private static int cellMode;
    private static int cellFrameIndex;
    private boolean lowTimeFlag;
    /**
     * Characters printed after each goal number on the intro panel, one per resource kind.
     */
    private static char[] resourceSymbols = {'\u0165', '\u00ac', '\u0164'};
    /**
     * True after a tap selected a cell, so the next tap on the board picks the swap direction
     * instead of a new selection.
     */
    private static boolean touchSelected = false;
    private String[] infoLines;

    /**
     * Loads the text bundle, then calls readConfig, which must come first because every array size
     * below comes from config values. With 8 columns and 8 visible rows, the board arrays are 8 by
     * 16 and the cursor starts at column 4, row 12.
     */
    public GameScreen(MIDlet midlet, TileMap tileMap, int bundleId, int viewW, int viewH) {
        this.midlet = midlet;
        viewWidth = viewW;
        viewHeight = viewH;
        textBank = new TextBundle(midlet, "/t.sts");
        textBank.setGlyphs(tileMap);
        textBank.load(midlet, "/t.sts", bundleId);
        readConfig();
        boardWidth = boardCols;
        // Double height: the upper half holds tiles waiting to drop into the visible lower half.
        boardHeight = visibleRows << 1;
        cursorY = boardCols / 2 + visibleRows;
        cursorX = boardCols / 2;
        pieceCounts = new int[pieceTypeCount];
        pieceHistory = new int[levelTimes.length];
        bonusCounts = new int[pieceTypeCount];
        board = new byte[boardWidth][boardHeight];
        boardNext = new byte[boardWidth][boardHeight];
        moveDir = new byte[boardWidth][boardHeight];
        moveDist = new byte[boardWidth][boardHeight];
        colFallStart = new int[boardWidth];
        clearMark = new boolean[boardWidth][boardHeight];
        fallRow = new int[boardWidth];
        fallSpeed = new int[boardWidth];
        fallStep = new int[boardWidth];
        fallOffset = new int[boardWidth];
        fallActive = new boolean[boardWidth];
        messageBox = new ScrollingText();
        messageBox.setLayout(textBank);
        // Width and height in pixels shared by the message, tip and shop panels.
        textWidth = 380;
        panelHeight = 170;
        // The panel's text top comes from the selected menu widget's position plus its top
        // padding.
        Widget panel = GameScreen2.menu.getWidget(GameScreen2.selectedIndex);
        panelY = panel.getCurY() + panel.getPaddingTop();
        infoBox = new ScrollingText();
        infoBox.setLayout(textBank);
        tileSet = new byte[paletteCount];
        // Tile ids start at 1 so that 0 can mean an empty cell everywhere in board.
        for (int i4 = 0; i4 < tileSet.length; i4++) {
            tileSet[i4] = (byte) (i4 + 1);
        }
        playCount = 0;
        instance = this;
    }

    /**
     * Wraps the description of the selected piece (text ids from 16 on) to the panel width, for
     * drawShop and the shop hit test in pointerEvent.
     */
    private void wrapPieceText() {
        wrappedPieceText = textBank.wrap(textBank.getText(16 + selectedIdx), ' ', textWidth);
    }

    /**
     * Reads the config as a fixed sequence of bytes and big-endian shorts; each table is preceded
     * by its two dimensions. The order of reads is the file format, so they cannot be reordered.
     */
    private void readConfig() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("/conf"));
            // The first two bytes of the resource are read and skipped.
            stream.readByte();
            stream.readByte();
            boardCols = stream.readByte();
            visibleRows = stream.readByte();
            paletteCount = stream.readByte();
            pieceTypeCount = stream.readByte();
            frameTicks = stream.readShort();
            swapTicks = stream.readShort();
            fallTicks = stream.readShort();
            randomRange = stream.readShort();
            hintInterval = stream.readShort();
            lockTicksA = stream.readShort();
            lockTicksB = stream.readShort();
            if (stream.readByte() == 0) {
                timedMode = false;
            } else {
                timedMode = true;
            }

            repeatDelay = stream.readShort();
            repeatInterval = stream.readShort();
            gravityStep = stream.readShort();
            accelScale = stream.readShort();
            minFallSpeed = stream.readShort();
            byte tableColors = stream.readByte();
            byte tableCols = stream.readByte();
            // roundCounts.length is 3, so the table has four kinds. With tableCols 12, each colour
            // row holds four groups of three lengths: j = 7 lands in kind 2, length index 1.
            scoreTable = new byte[roundCounts.length + 1][paletteCount][tableCols / (roundCounts.length + 1)];

            for (int i = 0; i < tableColors; i++) {
                for (int j = 0; j < tableCols; j++) {
                    scoreTable[j / roundCounts.length][i][j % roundCounts.length] = stream.readByte();
                }
            }

            // Level table: column 0 is the time in seconds and columns 1 to 3 are the goals per
            // kind. Level i of the file is stored at index i + 1, so level numbers index it
            // directly.
            byte levelCount = stream.readByte();
            byte goalLevels = stream.readByte();
            levelTimes = new short[levelCount + 1];
            levelGoals = new short[roundCounts.length][levelCount + 1];

            for (int i = 0; i < levelCount; i++) {
                for (int j = 0; j < goalLevels; j++) {
                    if (j == 0) {
                        levelTimes[i + 1] = stream.readShort();
                    } else {
                        levelGoals[j - 1][i + 1] = stream.readShort();
                    }
                }
            }

            // Single values for the other modes: the mode 1 time and starting goals, its goal
            // increase per level, the mode 2 tick timing, and the mode 3 time.
            bonusTime = stream.readShort();
            goal0 = stream.readShort();
            goal1 = stream.readShort();
            goal2 = stream.readShort();
            extraGoal = stream.readShort();
            baseTimeMs = stream.readShort();
            timeStepMs = stream.readShort();
            finalTime = stream.readShort();
            // Stage table: a count, one skipped byte, then a marker level, a piece count and a
            // reward for each stage.
            byte stageCount = stream.readByte();
            stream.readByte();
            stageMarkers = new byte[stageCount];
            stageCounts = new byte[stageCount];
            stageScores = new short[stageCount];

            for (int i = 0; i < stageCount; i++) {
                stageMarkers[i] = stream.readByte();
                stageCounts[i] = stream.readByte();
                stageScores[i] = stream.readShort();
            }

            // Each piece row holds three base costs, then step costs, with the score value last.
            // With pieceSlots 7, slots 0 to 2 are bases, slots 3 to 5 go to step index slot - 3,
            // and slot 6 is the value.
            byte pieceTypes = stream.readByte();
            byte pieceSlots = stream.readByte();
            pieceBase = new short[pieceTypeCount][roundCounts.length];
            pieceStep = new short[pieceTypeCount][roundCounts.length];

            for (int i = 0; i < pieceTypes; i++) {
                for (int j = 0; j < pieceSlots; j++) {
                    if (j == pieceSlots - 1) {
                        pieceValues[i] = stream.readShort();
                    } else if (j < 3) {
                        pieceBase[i][j] = stream.readShort();
                    } else {
                        pieceStep[i][j - pieceSlots / 2] = stream.readShort();
                    }
                }
            }

            // Unlock table: a count, one skipped byte, then a threshold play count and a text id
            // for each entry; all flags start false.
            byte unlockCount = stream.readByte();
            stream.readByte();
            unlockFlags = new boolean[unlockCount];
            unlockThresh = new int[unlockCount];
            unlockItems = new int[unlockCount];

            for (int i = 0; i < unlockCount; i++) {
                unlockThresh[i] = stream.readShort();
                unlockItems[i] = stream.readShort();
            }
        } catch (Exception ignored) {
            // A broken config leaves the remaining values at their defaults.
        } finally {
            // Closes the stream on every path, ignoring any failure to close.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception closeError) {}
        }
    }

    /**
     * Reports whether a saved game exists for the slot by opening its record. The stream and
     * record store are closed again before it returns true.
     */
    public static boolean hasSaveSlot(int slot) {
        InputStream stream;
        if ((stream = GameCanvas.loadRecord("Match3DodaGame" + slot)) == null) {
            return false;
        } else {
            try {
                stream.close();
                GameCanvas.closeRecordStore();
            } catch (Exception e) {
                ;
            }

            return true;
        }
    }

    /**
     * Restores a game written by saveGame. Fields are read in exactly the order saveGame writes
     * them, so a change to one must be mirrored in the other. Returns false if any read fails,
     * leaving fields partly restored, and mode is set first either way. Call update afterwards to
     * resume.
     */
    public final boolean loadGame(int slot) {
        mode = slot;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(GameCanvas.loadRecord("Match3DodaGame" + slot));
            timerLeft = stream.readInt();

            for (int i = 0; i < roundCounts.length; i++) {
                roundCounts[i] = stream.readInt();
                collected[i] = stream.readInt();
            }

            bonusPoints = stream.readInt();

            for (int i = 0; i < pieceCounts.length; i++) {
                pieceCounts[i] = stream.readByte();
            }

            for (int i = 0; i < pieceHistory.length; i++) {
                pieceHistory[i] = stream.readByte();
            }

            for (int i = 0; i < bonusCounts.length; i++) {
                bonusCounts[i] = stream.readByte();
            }

            bonusActive = stream.readBoolean();
            bonusValue = stream.readInt();
            maxCombo = stream.readInt();
            totalCombo = stream.readInt();
            clearTimer = stream.readInt();
            clearPhase = stream.readInt();
            shuffleNeeded = stream.readBoolean();
            // A saved whole-board clear is dropped on load. Its marks are read and discarded and
            // the clear timer is reset, so play resumes on the saved tiles.
            boolean discardMarks = false;
            if (shuffleNeeded) {
                discardMarks = true;
                shuffleNeeded = false;
                clearTimer = 0;
                clearPhase = 0;
            }

            for (int i = 0; i < board.length; i++) {
                for (int j = 0; j < board[i].length; j++) {
                    board[i][j] = stream.readByte();
                    if (!discardMarks) {
                        clearMark[i][j] = stream.readBoolean();
                    } else {
                        stream.readBoolean();
                    }
                }
            }

            level = stream.readInt();
            timeLeftMs = stream.readInt();
            bonusTimer = stream.readInt();

            for (int i = 0; i < goals.length; i++) {
                goals[i] = stream.readInt();
            }

            cascadeTipShown = stream.readBoolean();
            spareTipShown = stream.readBoolean();
            introTipShown = stream.readBoolean();
            moveTipShown = stream.readBoolean();

            for (int i = 0; i < unlockFlags.length; i++) {
                unlockFlags[i] = stream.readBoolean();
            }

            followTipPending = stream.readBoolean();
            bonusCompleted = stream.readBoolean();
            playCount = stream.readInt();
            levelsCleared = stream.readInt();
            totalTimeMs = stream.readInt();
            refilling = stream.readBoolean();
            // The slide arrays are present only when a refill was running at save time, mirroring
            // the condition in saveGame.
            if (refilling) {
                for (int i = 0; i < moveDir.length; i++) {
                    for (int j = 0; j < moveDir[i].length; j++) {
                        moveDir[i][j] = stream.readByte();
                        moveDist[i][j] = stream.readByte();
                    }
                }

                for (int i = 0; i < colFallStart.length; i++) {
                    colFallStart[i] = stream.readInt();
                }

                animTicks = stream.readInt();
            }

            anyFalling = stream.readBoolean();
            // Column bounce data is stored when either a bounce or a refill was running, again the
            // same condition saveGame uses.
            if (anyFalling || refilling) {
                for (int i = 0; i < boardWidth; i++) {
                    fallRow[i] = stream.readInt();
                    fallStep[i] = stream.readInt();
                    fallActive[i] = stream.readBoolean();
                    fallOffset[i] = stream.readInt();
                    fallSpeed[i] = stream.readInt();
                }
            }

            elapsedMs = stream.readInt();
            elapsedSecs = stream.readInt();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                stream.close();
                GameCanvas.closeRecordStore();
            } catch (Exception e) {
                ;
            }

        }

        return true;
    }

    /**
     * Writes the session into the record for the current mode. It is skipped while dirtyBoard is
     * false, which setSwapMarkers causes until the next scored line or new board. Any write
     * failure abandons the save silently.
     */
    private void saveGame() {
        if (!dirtyBoard) {
            return;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                dos.writeInt(timerLeft);

                for (int i = 0; i < roundCounts.length; i++) {
                    dos.writeInt(roundCounts[i]);
                    dos.writeInt(collected[i]);
                }

                dos.writeInt(bonusPoints);

                for (int i = 0; i < pieceCounts.length; i++) {
                    dos.writeByte(pieceCounts[i]);
                }

                for (int i = 0; i < pieceHistory.length; i++) {
                    dos.writeByte(pieceHistory[i]);
                }

                for (int i = 0; i < bonusCounts.length; i++) {
                    dos.writeByte(bonusCounts[i]);
                }

                dos.writeBoolean(bonusActive);
                dos.writeInt(bonusValue);
                dos.writeInt(maxCombo);
                dos.writeInt(totalCombo);
                dos.writeInt(clearTimer);
                dos.writeInt(clearPhase);
                // shuffleNeeded is written before the board so loadGame can decide whether to keep
                // the clear marks it reads next.
                dos.writeBoolean(shuffleNeeded);

                for (int i = 0; i < board.length; i++) {
                    for (int j = 0; j < board[i].length; j++) {
                        dos.writeByte(board[i][j]);
                        dos.writeBoolean(clearMark[i][j]);
                    }
                }

                dos.writeInt(level);
                dos.writeInt(timeLeftMs);
                dos.writeInt(bonusTimer);

                for (int i = 0; i < goals.length; i++) {
                    dos.writeInt(goals[i]);
                }

                dos.writeBoolean(cascadeTipShown);
                dos.writeBoolean(spareTipShown);
                dos.writeBoolean(introTipShown);
                dos.writeBoolean(moveTipShown);

                for (int i = 0; i < unlockFlags.length; i++) {
                    dos.writeBoolean(unlockFlags[i]);
                }

                dos.writeBoolean(followTipPending);
                dos.writeBoolean(bonusCompleted);
                dos.writeInt(playCount);
                dos.writeInt(levelsCleared);
                dos.writeInt(totalTimeMs);
                // refilling and anyFalling are written before the data they guard, so loadGame
                // knows whether to expect it.
                dos.writeBoolean(refilling);
                if (refilling) {
                    for (int i = 0; i < moveDir.length; i++) {
                        for (int j = 0; j < moveDir[i].length; j++) {
                            dos.writeByte(moveDir[i][j]);
                            dos.writeByte(moveDist[i][j]);
                        }
                    }

                    for (int i = 0; i < colFallStart.length; i++) {
                        dos.writeInt(colFallStart[i]);
                    }

                    dos.writeInt(animTicks);
                }

                dos.writeBoolean(anyFalling);
                if (anyFalling || refilling) {
                    for (int i = 0; i < boardWidth; i++) {
                        dos.writeInt(fallRow[i]);
                        dos.writeInt(fallStep[i]);
                        dos.writeBoolean(fallActive[i]);
                        dos.writeInt(fallOffset[i]);
                        dos.writeInt(fallSpeed[i]);
                    }
                }

                dos.writeInt(elapsedMs);
                dos.writeInt(elapsedSecs);
                // The record name is the fixed prefix plus the mode number, the same name
                // loadGame, hasSaveSlot and deleteSave use.
                GameCanvas.saveRecord("Match3DodaGame" + mode, baos);
                GameCanvas.closeRecordStore();
                dos.close();
                baos.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Removes the saved game of one mode; showResult and the final summary call it when a run
     * ends.
     */
    public static void deleteSave(int slot) {
        GameCanvas.deleteRecordStore("Match3DodaGame" + slot);
    }

    /**
     * Sets the level clock and goals for the current level according to mode, then clears
     * matchedFlag.
     */
    private void prepareLevel() {
        if (mode == 0) {
            // Level seconds come from the table, e.g. 90 s becomes 90000 ms.
            timeLeftMs = levelTimes[level] * 1000;
            bonusTimer = 0;

            for (int i = 0; i < goals.length; i++) {
                goals[i] = levelGoals[i][level];
            }
        } else if (mode == 1) {
            timeLeftMs = bonusTime * 1000;
            bonusTimer = 0;
            // Mode 1 uses fixed goals on level 1. On later levels one random kind's goal grows by
            // extraGoal on top of the goals already set, so the goals accumulate from level to
            // level.
            if (level == 1) {
                goals[0] = goal0;
                goals[1] = goal1;
                goals[2] = goal2;
            } else {
                int kind = GameUtil.randomInt(0, 2);
                goals[kind] += extraGoal;
            }
        } else if (mode == 2) {
            // In this mode the remaining time is kept in seconds.
            timeLeftMs = 60;
            bonusTimer = 0;
            // Primes the first mode 2 tick interval for the counter set just above.
            addTimeBonus();

            for (int i = 0; i < goals.length; i++) {
                goals[i] = 0;
            }
            // Enters the one-second fade-in; callers such as finishLevel may choose another state
            // afterwards.
            state = 8;
            stateTimer = 1000;
        } else if (mode == 3) {
            for (int i = 0; i < goals.length; i++) {
                goals[i] = 0;
            }
            // Mode 3 has no goals, only its fixed time.
            timeLeftMs = finalTime * 1000;
            bonusTimer = 0;
        }
        matchedFlag = false;
    }

    /**
     * Adds one mode 2 tick length to bonusTimer. With baseTimeMs 3000 and timeStepMs 200, level 6
     * gives 2000 ms, and any level whose result falls below 500 ms gets 500.
     */
    private void addTimeBonus() {
        int interval;
        if ((interval = baseTimeMs - (level - 1) * timeStepMs) < 500) {
            interval = 500;
        }

        bonusTimer += interval;
    }

    /**
     * Banks this level's gains into collected and resets the chain statistics; callers use it once
     * the goal is met.
     */
    private void clearRoundCounts() {
        for (int i1 = 0; i1 < roundCounts.length; i1++) {
            collected[i1] += roundCounts[i1];
            roundCounts[i1] = 0;
        }

        comboCount = 0;
        totalCombo = 0;
    }

    /**
     * Moves to the next level. It drops the on-screen captions, recentres the cursor, adds the
     * time used to totalTimeMs in mode 0, and deals a new board. It returns false without dealing
     * a board when mode 0 runs past its last level, and finishLevel turns that into the final
     * summary.
     */
    private boolean advanceLevel() {
        popupCodes.removeAllElements();
        popupX.removeAllElements();
        popupTimes.removeAllElements();
        popupY.removeAllElements();
        animIds.removeAllElements();
        animLife.removeAllElements();
        animX.removeAllElements();
        animY.removeAllElements();
        cursorY = boardCols / 2 + visibleRows;
        cursorX = boardCols / 2;
        if (mode == 0) {
            // Time used is the level allowance minus what is left: 120 s allowed with 35000 ms
            // left adds 85000 ms.
            totalTimeMs += levelTimes[level] * 1000 - timeLeftMs;
        }

        level += 1;
        levelMoves = 0;
        if (mode == 2) {
            // Mode 2 keeps the duration of the finished level in whole seconds for the result text
            // and the high score.
            elapsedSecs = elapsedMs / 1000;
        }

        elapsedMs = 0;
        // levelSkip, toggled in tickFrame, jumps mode 0 straight to level 25.
        if (levelSkip && mode == 0 && level < 25) {
            level = 25;
        }

        selectedIdx = 0;
        // levelGoals rows have levelCount + 1 entries, so the last valid level is levelCount.
        if (mode == 0 && level > levelGoals[0].length - 1) {
            totalScore = 0;
            summaryStep = 0;
            return false;
        } else {
            prepareLevel();
            boardActive = false;
            buildBoard();
            return true;
        }
    }

    /**
     * Repeats the current level. It discards this attempt's gains without banking them, resets the
     * chain counters, and deals a new board. It always returns true.
     */
    private boolean restartLevel() {
        for (int i1 = 0; i1 < roundCounts.length; i1++) {
            roundCounts[i1] = 0;
        }

        comboCount = 0;
        totalCombo = 0;
        prepareLevel();
        boardActive = false;
        buildBoard();
        return true;
    }

    /**
     * Resumes play after a saved game has been loaded.
     */
    public final void update() {
        // A resumed game restarts with the one-second fade-in; the branches below then settle a
        // save that was taken at a level boundary.
        state = 8;
        stateTimer = 1000;
        if (ResourceLoader.getInstance() != null) {
            loadLevelResources();
        }

        if (mode == 0) {
            // A mode 0 save taken after the goal was met and the board settled opens the shop. One
            // taken after the time ran out restarts the level from its intro panel.
            if (goalReached() && !refilling && clearTimer <= 0 && !anyFalling) {
                clearRoundCounts();
                state = 7;
                selectedIdx = 0;
                wrapPieceText();
            } else if (timeLeftMs <= 0) {
                restartLevel();
                state = 4;
                return;
            }
        } else if (mode == 1) {
            // In mode 1 a settled goal moves on to the next level, and a finished clock shows the
            // result.
            if (goalReached() && !refilling && clearTimer <= 0 && !anyFalling) {
                clearRoundCounts();
                advanceLevel();
                state = 4;
                return;
            }

            if (timeLeftMs <= 0) {
                showResult();
            }
        } else if (mode == 2) {
            // Mode 2 goes straight to a new level and settles its dealt board at once. dropBlocks
            // lands the hidden tiles, fillEmptyCells restocks the hidden rows, and refilling is
            // cleared so no slide is shown.
            if (goalReached() && !refilling && clearTimer <= 0 && !anyFalling) {
                clearRoundCounts();
                advanceLevel();
                dropBlocks();
                fillEmptyCells();
                refilling = false;
            } else if (timeLeftMs <= 0) {
                showResult();
            }
        } else if (mode == 3 && timeLeftMs <= 0) {
            showResult();
        }

        // When the fade-in ends, state 8 shows the pause message and reactivates the board only if
        // nothing is animating.
        resumed = true;
    }

    /**
     * Starts a new game in the given mode. It clears all counters, sets the level clock and goals,
     * deals a board and, for modes 1 and 2, calls saveProgress.
     */
    public final void startMode(int newMode) {
        // settingFlags[mode] excludes a mode from stored high scores. A new game clears the flag
        // unless cheatActive is set, in which case it sets it; both changes are saved.
        if (GameScreen2.settingFlags[newMode] && !GameScreen2.cheatActive) {
            GameScreen2.settingFlags[newMode] = false;
            GameScreen2.getInstance().saveSettings();
        } else if (GameScreen2.cheatActive) {
            GameScreen2.settingFlags[newMode] = true;
            GameScreen2.getInstance().saveSettings();
        }

        mode = newMode;

        for (int i = 0; i < roundCounts.length; i++) {
            roundCounts[i] = 0;
            collected[i] = 0;
        }

        elapsedMs = 0;
        bonusPoints = 0;
        prepareLevel();
        if (ResourceLoader.getInstance() != null) {
            loadLevelResources();
        }

        for (int i = 0; i < pieceCounts.length; i++) {
            pieceCounts[i] = 0;
        }

        for (int i = 0; i < pieceHistory.length; i++) {
            pieceHistory[i] = 0;
        }

        if (newMode > 0) {
            // Modes 1 to 3 open with their description text, ids 21 to 23.
            showMessageById(newMode + 21 - 1);
            if (mode == 2) {
                // In mode 2, popupPending keeps the board hidden behind the description until it
                // is closed.
                popupPending = true;
            }
        }

        buildBoard();
        if (mode == 1 || mode == 2) {
            saveProgress();
        }
    }

    /**
     * Modes 0 and 1 need every kind's gain to reach its goal. Mode 2 needs its time counter to
     * reach 120. Mode 3 never reports a goal.
     */
    private boolean goalReached() {
        if (mode != 0 && mode != 1) {
            if (mode == 2) {
                if (timeLeftMs >= 120) {
                    return true;
                }
            }
        } else {
            if (roundCounts[0] >= goals[0] && roundCounts[1] >= goals[1] && roundCounts[2] >= goals[2]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Modes 2 and 3 go straight back to play; modes 0 and 1 show the intro panel first.
     */
    private void updateMenuState() {
        if (mode == 2 || mode == 3) {
            state = 0;
        } else {
            state = 4;
        }
    }

    /**
     * Stone cell size in pixels: the 312 by 320 board area divided evenly, minus 1 px of spacing.
     * Eight columns give 38 px.
     */
    private static int cellWidthValue() { return 312 / boardCols - 1; }
    private static int cellHeightValue() { return 320 / visibleRows - 1; }

    /**
     * Cost of the next piece of a type in one resource kind. With base 100, step 50 and two
     * already bought, the cost is 200.
     */
    private int pieceTarget(int pieceType, int idx) {
        return pieceBase[pieceType][idx] + pieceStep[pieceType][idx] * pieceCounts[pieceType];
    }

    /**
     * True when banked resources cover the next piece's cost in all three kinds.
     */
    private boolean canAfford(int pieceType) {
        for (int i2 = 0; i2 < collected.length; i2++) {
            if (collected[i2] < pieceTarget(pieceType, i2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Pays for and records a piece. pieceHistory stores it one-based at the current level, so 0
     * can mean none.
     */
    private void spendPieces(int pieceType) {
        for (int i2 = 0; i2 < collected.length; i2++) {
            collected[i2] -= pieceTarget(pieceType, i2);
        }

        ++pieceCounts[pieceType];
        pieceHistory[level - 1] = pieceType + 1;
    }

    /**
     * Deals a new board. It fills random tiles with no ready-made lines, redraws until at least
     * one swap can make a line, and then raises everything into the hidden half so the whole board
     * drops in through tick's refill path.
     */
    private void buildBoard() {
        fillBoardRandom();

        while(!hasSwapMove()) {
            fillBoardRandom();
        }

        // Move the new tiles into the hidden upper half so they drop in.
        for(int row = 0; row < boardHeight / 2; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                board[col][row] = board[col][row + boardHeight / 2];
                board[col][row + boardHeight / 2] = 0;
                // Each raised tile is set to slide down half the board height, back to the row
                // where it was dealt.
                moveDir[col][row] = 8;
                moveDist[col][row] = (byte)(boardHeight / 2);
            }
        }

        // tick's refill branch drops the tiles once animTicks reaches fallTicks, then starts the
        // bounce set up here.
        refilling = true;
        animTicks = 0;

        for(int col = 0; col < boardWidth; ++col) {
            // Every column bounces from its bottom row, with a start speed based on half the board
            // width.
            fallRow[col] = boardHeight - 1;
            fallStep[col] = boardWidth / 2;
        }

        randomizeFallStarts();

        // The whole board is marked as moving down; dropBlocks ignores empty cells, and drawBoard
        // skips them.
        for(int row = 0; row < boardHeight; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                moveDir[col][row] = 8;
            }
        }

        // Allows the next saveGame to write.
        dirtyBoard = true;
    }

    /**
     * Tile at a cell, or 0 for cells off the board or in the hidden half, so matches are only
     * found among visible tiles.
     */
    private final int cellAt(int col, int row) {
        return col >= 0 && row >= boardHeight / 2 && col < boardWidth && row < boardHeight ? board[col][row] : 0;
    }

    // dir: 1 left, 2 right, 4 up, 8 down, 16 horizontal middle, otherwise vertical middle
    private boolean isMatch(int col, int row, int dir, int value) {
        // Reads the two cells that would complete a line of three with (col,row) in the given
        // pattern, and returns true when both equal value. Because cellAt returns 0 outside the
        // visible area, a non-zero value never matches there.
        int first;
        int second;
        if (dir == 1) {
            first = cellAt(col - 2, row);
            second = cellAt(col - 1, row);
        } else if (dir == 2) {
            first = cellAt(col + 2, row);
            second = cellAt(col + 1, row);
        } else if (dir == 4) {
            first = cellAt(col, row - 2);
            second = cellAt(col, row - 1);
        } else if (dir == 8) {
            first = cellAt(col, row + 2);
            second = cellAt(col, row + 1);
        } else if (dir == 16) {
            first = cellAt(col - 1, row);
            second = cellAt(col + 1, row);
        } else {
            first = cellAt(col, row - 1);
            second = cellAt(col, row + 1);
        }

        if (first == second && second == value) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the tile at the cell belongs to a line of three in any of the six patterns: two to
     * either side, two above or below, or one on each side along either axis.
     */
    private boolean hasMatchAt(int col, int row) {
        if (!isMatch(col, row, 1, board[col][row]) && !isMatch(col, row, 2, board[col][row]) && !isMatch(col, row, 4, board[col][row]) && !isMatch(col, row, 8, board[col][row]) && !isMatch(col, row, 16, board[col][row]) && !isMatch(col, row, 32, board[col][row])) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scores one line. It first unlocks at most one tip whose play-count threshold is reached. It
     * then adds the table points times the chain length to the round counters (in mode 2, to the
     * time counter) and launches floating numbers. Finally it shows a chain caption for chains of
     * three or more.
     */
    private void awardMatch(int col, int row, int length) {
        int unlock = unlockFlags.length - 1;
        while (unlock >= 0) {
            // Walks from the last entry down and unlocks only the first unshown entry whose
            // threshold minus one is at or below playCount.
            if (unlockFlags[unlock] || playCount < unlockThresh[unlock] - 1) {
                unlock--;
                continue;
            }
            unlockFlags[unlock] = true;
            showInfoBox(unlockItems[unlock]);
            // Unlocking text 36 starts the two-step tip sequence handled in tickFrame.
            if (unlockItems[unlock] == 36) {
                unlockStage = 1;
            }
            break;
        }

        byte tile = board[col][row];
        // Lengths past the table's last column use that last column.
        if (length >= scoreTable[0][0].length) {
            length = scoreTable[0][0].length - 1;
        }

        if (mode != 2) {
            for (int kind = 0; kind < 3; ++kind) {
                // comboCount is the chain multiplier: a table value of 5 in a chain of 3 gives 15
                // of that kind.
                int amount = scoreTable[kind][tile - 1][length] * comboCount;
                if (GameScreen2.cheatActive) {
                    amount *= 40;
                }

                roundCounts[kind] += amount;
                if (amount > 0) {
                    popups.addElement(makeGlyphText(amount, kind, col, row));
                    comboAnim[kind] = 0;
                }
            }
        } else {
            int amount;
            if ((amount = scoreTable[3][tile - 1][length] * comboCount) != 0) {
                if (GameScreen2.cheatActive) {
                    amount *= 40;
                }

                // Mode 2 adds to the time counter instead; comboTimer keeps the time bar drawn in
                // full for 200 ms.
                timeLeftMs += amount;
                popups.addElement(makeGlyphText(amount, 3, col, row));
                comboTimer = 200;
            }
        }

        matchedFlag = true;
        dirtyBoard = true;
        // Without the extras layer, captions 68, 69 and 70 mark chains of 3, 4 and more. Each one
        // is queued only if it is not already on screen.
        if (!GameScreen2.extrasAvailable) {
            if (comboCount == 3) {
                for (int i6 = 0; i6 < popupCodes.size(); ++i6) {
                    if ((tmpX = ((Integer) popupCodes.elementAt(i6)).intValue()) == 68) {
                        return;
                    }
                }

                addPopup(68);
                return;
            }

            if (comboCount == 4) {
                for (int i6 = 0; i6 < popupCodes.size(); ++i6) {
                    if ((tmpX = ((Integer) popupCodes.elementAt(i6)).intValue()) == 69) {
                        return;
                    }
                }

                addPopup(69);
                return;
            }

            if (comboCount > 4) {
                for (int i6 = 0; i6 < popupCodes.size(); ++i6) {
                    if ((tmpX = ((Integer) popupCodes.elementAt(i6)).intValue()) == 70) {
                        return;
                    }
                }

                addPopup(70);
                return;
            }
        } else {
            // With extras, an animation for the chain size is placed at the scored cell instead.
            if (comboCount == 3) {
                addPopupAt(0, col, row);
                return;
            }
            if (comboCount == 4) {
                addPopupAt(1, col, row);
                return;
            }
            if (comboCount > 4) {
                addPopupAt(2, col, row);
            }
        }
    }

    /**
     * Queues an extras animation near a board cell, keeping x inside the screen by using the width
     * of its last frame.
     */
    private void addPopupAt(int idx, int col, int row) {
        animIds.addElement(new Integer(idx + 1));
        // Columns are 39 px apart (312 / 8), starting at x 321; column 4 gives 477.
        int x = 321 + col * 312 / 8;
        TileMap extras = ResourceLoader.getInstance().extrasLayer;
        int width = extras.getWidth2(idx + 1, extras.cellFrames[idx + 1].length - 1);
        if (x + width / 2 > GameScreen2.getWidth()) {
            x -= x + width / 2 - GameScreen2.getWidth();
        }

        if (x - width / 2 < 0) {
            x -= x - width / 2;
        }

        animX.addElement(new Integer(x));
        // Row numbers start at 8, the first visible row of a 16-row board, and rows are 40 px
        // apart.
        animY.addElement(new Integer(Layout.boardY + (row - 8) * 320 / 8));
        animLife.addElement(new Integer(0));
    }

    /**
     * Queues a caption. It starts just past the right edge, with x in 10-bit fixed point, and
     * holds for 500 ms in the middle. It is stacked below y 180 by one font line per caption
     * already queued; if that line is taken, it goes back to 180.
     */
    private void addPopup(int code) {
        popupCodes.addElement(new Integer(code));
        popupX.addElement(new Integer((GameScreen2.getWidth() + textBank.getTextWidth(code) / 2) << 10));
        popupTimes.addElement(new Integer(500));
        int y = 180 + popupY.size() * textBank.getFont().getHeight();

        for(int i = 0; i < popupY.size(); ++i) {
            if ((tmpX = ((Integer)popupY.elementAt(i)).intValue()) == y) {
                y = 180;
                break;
            }
        }

        popupY.addElement(new Integer(y));
    }

    /**
     * Builds a floating number centred on the run of equal tiles through the cell, in 1/1024-cell
     * units relative to the visible area.
     */
    private GlyphText makeGlyphText(int value, int kind, int col, int row) {
        int left = col - 1;
        int right = col + 1;
        int top = row - 1;
        int bottom = row + 1;

        // The scans run outwards while neighbours match; the adjustments below step back one, so
        // the bounds become the run's first and last cells.
        while (cellAt(left, row) == board[col][row]) {
            --left;
        }

        while (cellAt(right, row) == board[col][row]) {
            ++right;
        }

        while (cellAt(col, top) == board[col][row]) {
            --top;
        }

        while (cellAt(col, bottom) == board[col][row]) {
            ++bottom;
        }

        left += 1;
        right -= 1;
        top += 1;
        bottom -= 1;
        // Centre of the run in 1/1024 cells: left 2 and right 4 give (6144 + 1024) / 2 = 3584, the
        // middle of cell 3.
        int x = ((left + right << 10) + 1024) / 2;
        // Rows work the same way, shifted by half the board height so the top visible row is 0.
        // With 16 rows, a single cell in row 10 gives 2560, the middle of visible row 2.
        int y = ((top + bottom - boardHeight << 10) + 1024) / 2;
        int angle;
        // The launch angle is random between 30 and 60. Odd-numbered popups fly the other way
        // horizontally, and some fly the other way vertically.
        int speedX = GameUtil.cosine(angle = GameUtil.randomInt(30, 60));
        int speedY = -GameUtil.sine(angle);
        if (popups.size() % 2 == 1) {
            speedX = -speedX;
        }

        if (GameUtil.randomInt(0, 10) > 5) {
            speedY = -speedY;
        }

        // Kinds 0, 1 and 2 start 0, 500 and 1000 ms late, so numbers from one line appear one
        // after another. The mode 2 time gain starts at once.
        int delay;
        if (kind == 3) {
            delay = 0;
        } else {
            delay = kind * 500;
        }

        return new GlyphText(value, kind, x, y, speedX, speedY, delay, ResourceLoader.obtainInstance().hudLayer);
    }

    /**
     * Marks the cell and its partners in every matching pattern and starts the clear animation.
     * Horizontal and vertical lines are scored separately, and the number of matching patterns on
     * an axis is the length index. The middle tile of five in a row matches three horizontal
     * patterns and scores index 2.
     */
    private void clearMarkCells(int col, int row) {
        int horizontal = 0;
        int vertical = 0;
        clearMark[col][row] = true;
        if (isMatch(col, row, 1, board[col][row])) {
            clearMark[col - 2][row] = true;
            clearMark[col - 1][row] = true;
            ++horizontal;
            clearTimer = clearDelay;
            clearPhase = 0;
        }

        if (isMatch(col, row, 16, board[col][row])) {
            clearMark[col - 1][row] = true;
            clearMark[col + 1][row] = true;
            clearTimer = clearDelay;
            clearPhase = 0;
            ++horizontal;
        }

        if (isMatch(col, row, 2, board[col][row])) {
            clearMark[col + 2][row] = true;
            clearMark[col + 1][row] = true;
            clearTimer = clearDelay;
            clearPhase = 0;
            ++horizontal;
        }

        if (isMatch(col, row, 4, board[col][row])) {
            clearMark[col][row - 2] = true;
            clearMark[col][row - 1] = true;
            clearTimer = clearDelay;
            clearPhase = 0;
            ++vertical;
        }

        if (isMatch(col, row, 32, board[col][row])) {
            clearMark[col][row - 1] = true;
            clearMark[col][row + 1] = true;
            clearTimer = clearDelay;
            clearPhase = 0;
            ++vertical;
        }

        if (isMatch(col, row, 8, board[col][row])) {
            clearMark[col][row + 2] = true;
            clearMark[col][row + 1] = true;
            clearTimer = clearDelay;
            clearPhase = 0;
            ++vertical;
        }

        if (horizontal > 0) {
            awardMatch(col, row, horizontal - 1);
        }

        if (vertical > 0) {
            awardMatch(col, row, vertical - 1);
        }

    }

    /**
     * Marks every visible cell. When the timer ends, tick either finishes the level, if the goal
     * is met, or deals a new board.
     */
    private void markAllForClearing() {
        shuffleNeeded = true;

        for(int row = boardHeight / 2; row < boardHeight; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                clearMark[col][row] = true;
            }
        }

        clearTimer = clearDelay;
        clearPhase = 0;
    }

    /**
     * After tiles settle, finds every line of three or more in the visible rows and columns, marks
     * it and scores each run once at its last cell. Returns true if any line was found.
     */
    private boolean resolveMatches() {
        boolean foundMatch = false;
        int runLength = 0;

        for(int row = boardHeight / 2; row < boardHeight; ++row) {
            byte prev1 = -1;
            byte prev2 = -1;

            for(int col = 0; col < boardWidth; ++col) {
                // Each cell that extends two equal predecessors adds one to runLength, so a run of
                // n tiles gives n - 2. Four in a row gives 2 and is scored with length index 1.
                if (prev1 == prev2 && board[col][row] == prev1) {
                    clearMark[col - 2][row] = true;
                    clearMark[col - 1][row] = true;
                    clearMark[col][row] = true;
                    ++runLength;
                    foundMatch = true;
                } else if (runLength > 0) {
                    clearTimer = clearDelay;
                    clearPhase = 0;
                    awardMatch(col - 1, row, runLength - 1);
                    runLength = 0;
                }

                prev2 = prev1;
                prev1 = board[col][row];
            }

            // A run that reaches the end of the row is scored at the last column; runLength is
            // then 0 again for the next row.
            if (runLength > 0) {
                clearTimer = clearDelay;
                clearPhase = 0;
                awardMatch(boardWidth - 1, row, runLength - 1);
                runLength = 0;
            }
        }

        // Columns are scanned the same way, top to bottom within the visible rows.
        for(int col = 0; col < boardWidth; ++col) {
            byte prev1 = -1;
            byte prev2 = -1;

            for(int row = boardHeight / 2; row < boardHeight; ++row) {
                if (prev1 == prev2 && board[col][row] == prev1) {
                    clearMark[col][row - 2] = true;
                    clearMark[col][row - 1] = true;
                    clearMark[col][row] = true;
                    ++runLength;
                    foundMatch = true;
                } else if (runLength > 0) {
                    clearTimer = clearDelay;
                    clearPhase = 0;
                    awardMatch(col, row - 1, runLength - 1);
                    runLength = 0;
                }

                prev2 = prev1;
                prev1 = board[col][row];
            }

            if (runLength > 0) {
                clearTimer = clearDelay;
                clearPhase = 0;
                awardMatch(col, boardHeight - 1, runLength - 1);
                runLength = 0;
            }
        }

        return foundMatch;
    }

    /**
     * Gives each column that has a bounce row its start speed: fallStep cells, in 1/1024 units,
     * per the time left in the refill after that column's delay, scaled by accelScale. With
     * fallStep 1, fallTicks 400, delay 100 and accelScale 512, this is 1024000 / 300 = 3413, then
     * 1706.
     */
    private void computeFallSpeeds() {
        for(int col = 0; col < boardWidth; ++col) {
            if (fallRow[col] >= 0) {
                fallSpeed[col] = ((fallStep[col] << 10) * 1000) / (fallTicks - colFallStart[col]);
                fallSpeed[col] = fallSpeed[col] * accelScale / 1024;
                fallActive[col] = true;
                anyFalling = true;
            }
        }

    }

    /**
     * Advances each bouncing column by dt ms: the lift grows by the speed, and gravity lowers the
     * speed. When the lift returns to 0, the speed reverses and shrinks by accelScale / 1024. Once
     * it is below minFallSpeed or one step of gravity, the column stops and anyFalling is
     * recomputed across all columns.
     */
    private void applyFalling(int dt) {
        for(int col = 0; col < boardWidth; ++col) {
            if (fallActive[col]) {
                fallOffset[col] += fallSpeed[col] * dt / 1000;
                if (fallOffset[col] <= 0) {
                    // Bounce off the floor until the speed is too small.
                    fallSpeed[col] = fallSpeed[col] * -accelScale / 1024;
                    fallOffset[col] = 0;
                    if (fallSpeed[col] < minFallSpeed || fallSpeed[col] <= gravityStep * dt / 1000) {
                        fallRow[col] = -1;
                        fallActive[col] = false;
                        // anyFalling stays true while any column is still active.
                        int other = 0;

                        boolean stillFalling;
                        while(true) {
                            if (other < fallActive.length) {
                                if (!fallActive[other]) {
                                    ++other;
                                    continue;
                                }

                                stillFalling = true;
                                break;
                            }

                            stillFalling = false;
                            break;
                        }

                        anyFalling = stillFalling;
                    }
                }

                int oldSpeed = fallSpeed[col];
                fallSpeed[col] -= gravityStep * dt / 1000;
                // Makes sure the speed changes every frame, even when gravityStep * dt / 1000
                // rounds to 0.
                if (oldSpeed == fallSpeed[col]) {
                    --fallSpeed[col];
                }
            }
        }

    }

    /**
     * Tries each horizontal, then each vertical neighbour swap in the visible area. It tests both
     * moved tiles for a line and swaps them back, so the board is unchanged when it returns.
     * Returns true on the first swap that makes a line.
     */
    private boolean hasSwapMove() {
        int row;
        int col;
        byte tmp2;
        for(row = boardHeight / 2; row < boardHeight; ++row) {
            for(col = 0; col < boardWidth - 1; ++col) {
                byte tmp1 = board[col][row];
                board[col][row] = board[col + 1][row];
                board[col + 1][row] = tmp1;
                if (hasMatchAt(col, row) || hasMatchAt(col + 1, row)) {
                    tmp2 = board[col][row];
                    board[col][row] = board[col + 1][row];
                    board[col + 1][row] = tmp2;
                    return true;
                }

                tmp2 = board[col][row];
                board[col][row] = board[col + 1][row];
                board[col + 1][row] = tmp2;
            }
        }

        for(col = 0; col < boardWidth; ++col) {
            for(row = boardHeight / 2; row < boardHeight - 1; ++row) {
                byte tmp1 = board[col][row];
                board[col][row] = board[col][row + 1];
                board[col][row + 1] = tmp1;
                if (hasMatchAt(col, row) || hasMatchAt(col, row + 1)) {
                    tmp2 = board[col][row];
                    board[col][row] = board[col][row + 1];
                    board[col][row + 1] = tmp2;
                    return true;
                }

                tmp2 = board[col][row];
                board[col][row] = board[col][row + 1];
                board[col][row + 1] = tmp2;
            }
        }

        return false;
    }

    /**
     * Starts the idle demonstration. It finds a swap that makes a line, scanning rows from the
     * bottom and columns upwards, and animates it through setSwapMarkers; tick then slides it back
     * because the caller set demoSwap. With no move left, the board is marked for clearing and
     * message 49 is shown.
     */
    private boolean performSwapRound() {
        int row;
        int col;
        byte tmp2;
        if (!hasSwapMove()) {
            markAllForClearing();
            boardActive = false;
            showMessageById(49);
            return false;
        } else {
            for(row = boardHeight - 1; row >= boardHeight / 2; --row) {
                col = 0;

                while(true) {
                    if (col >= boardWidth - 1) {
                        break;
                    }

                    byte tmp1 = board[col][row];
                    board[col][row] = board[col + 1][row];
                    board[col + 1][row] = tmp1;
                    if (hasMatchAt(col, row) || hasMatchAt(col + 1, row)) {
                        tmp2 = board[col][row];
                        board[col][row] = board[col + 1][row];
                        board[col + 1][row] = tmp2;
                        selX1 = col;
                        selY1 = row;
                        selX2 = col + 1;
                        selY2 = row;
                        setSwapMarkers();
                        return true;
                    }

                    tmp2 = board[col][row];
                    board[col][row] = board[col + 1][row];
                    board[col + 1][row] = tmp2;
                    ++col;
                }
            }

            for(col = 0; col < boardWidth; ++col) {
                row = boardHeight - 2;

                while(row >= boardHeight / 2) {
                    byte tmp1 = board[col][row];
                    board[col][row] = board[col][row + 1];
                    board[col][row + 1] = tmp1;
                    if (hasMatchAt(col, row) || hasMatchAt(col, row + 1)) {
                        tmp2 = board[col][row];
                        board[col][row] = board[col][row + 1];
                        board[col][row + 1] = tmp2;
                        selX1 = col;
                        selY1 = row;
                        selX2 = col;
                        selY2 = row + 1;
                        setSwapMarkers();
                        return true;
                    }

                    tmp2 = board[col][row];
                    board[col][row] = board[col][row + 1];
                    board[col][row + 1] = tmp2;
                    --row;
                }
            }

            return false;
        }
    }

    /**
     * Gives each column a random start delay from 0 to randomRange for the next refill slide.
     */
    private void randomizeFallStarts() {
        for(int col = 0; col < boardWidth; ++col) {
            colFallStart[col] = GameUtil.randomInt(0, randomRange);
        }

    }

    /**
     * Empties every marked visible cell. With shift it also prepares the refill: every tile above
     * a gap gets a downward move of as many cells as are empty below it, and each column's bounce
     * row and step are set.
     */
    private void clearCells(boolean shift) {
        for(int row = boardHeight / 2; row < boardHeight; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                if (clearMark[col][row]) {
                    clearMark[col][row] = false;
                    board[col][row] = 0;
                    // Tiles in every row above, hidden half included, are set to move down.
                    if (shift) {
                        for (int above = 0; above < row; above++) {
                            if (board[col][above] > 0) {
                                moveDir[col][above] = 8;
                            }
                        }
                    }
                }
            }
        }

        // Without shift, the cells simply vanish; finishing a won level uses that path.
        if (shift) {
            refilling = true;
            animTicks = 0;

            for(int col = 0; col < boardWidth; ++col) {
                byte gap = 0;
                fallRow[col] = -1;
                fallStep[col] = 0;

                // Walks each column from the bottom, with gap counting the empty cells passed so
                // far. For empty rows 15 and 14 under a tile in row 13, fallRow is 15, the tile's
                // distance is 2 and fallStep is 2.
                for(int row = boardHeight - 1; row >= 0; --row) {
                    moveDist[col][row] = gap;
                    if (board[col][row] == 0) {
                        if (gap == 0) {
                            fallRow[col] = row;
                        }

                        ++gap;
                    } else if (gap > 0 && fallStep[col] == 0) {
                        fallStep[col] = gap;
                    }
                }
            }

            randomizeFallStarts();
        }
    }

    /**
     * Refills empty cells of the hidden half with random tiles without checking for lines;
     * resolveMatches finds any lines they form after they drop.
     */
    private void fillEmptyCells() {
        for(int row = 0; row < boardHeight / 2; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                if (board[col][row] == 0) {
                    board[col][row] = tileSet[GameUtil.randomInt(0, tileSet.length - 1)];
                }
            }
        }

    }

    /**
     * Applies all pending moves. Each non-empty tile is written into boardNext at its target, then
     * boardNext replaces board and the move markers are cleared. A swap is two tiles each moved
     * one cell in opposite directions.
     */
    private void dropBlocks() {
        int row;
        for(row = 0; row < boardHeight; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                if (moveDir[col][row] == 1) {
                    if (board[col][row] > 0) {
                        boardNext[col - moveDist[col][row]][row] = board[col][row];
                    }
                } else if (moveDir[col][row] == 2) {
                    if (board[col][row] > 0) {
                        boardNext[col + moveDist[col][row]][row] = board[col][row];
                    }
                } else if (moveDir[col][row] == 4) {
                    if (board[col][row] > 0) {
                        boardNext[col][row - moveDist[col][row]] = board[col][row];
                    }
                } else if (moveDir[col][row] == 8) {
                    if (board[col][row] > 0) {
                        boardNext[col][row + moveDist[col][row]] = board[col][row];
                    }
                } else if (board[col][row] > 0) {
                    boardNext[col][row] = board[col][row];
                }
            }
        }

        // Copying back also resets boardNext to 0 for the next call, so cells that no tile moved
        // into become empty.
        for(row = 0; row < boardHeight; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                board[col][row] = boardNext[col][row];
                boardNext[col][row] = 0;
                moveDir[col][row] = 0;
                moveDist[col][row] = 0;
            }
        }

    }

    /**
     * Fills the visible half row by row with random tiles. Only the left and up patterns are
     * checked, since cells to the right and below are not filled yet. A tile that would complete a
     * line is replaced by the next id in tileSet, wrapping around, until it no longer does.
     */
    private void fillBoardRandom() {
        for(int row = boardHeight / 2; row < boardHeight; ++row) {
            for(int col = 0; col < boardWidth; ++col) {
                int tileIdx = GameUtil.randomInt(0, tileSet.length - 1);
                board[col][row] = tileSet[tileIdx];
                if (isMatch(col, row, 1, board[col][row]) || isMatch(col, row, 4, board[col][row])) {
                    do {
                        ++tileIdx;
                        if (tileIdx >= tileSet.length) {
                            tileIdx = 0;
                        }

                        board[col][row] = tileSet[tileIdx];
                    } while(isMatch(col, row, 1, board[col][row]) || isMatch(col, row, 4, board[col][row]));
                }
            }
        }

    }

    /**
     * Sets opposite one-cell moves for the selected pair and restarts the slide timer; tick's swap
     * branch exchanges the tiles after swapTicks.
     */
    private void setSwapMarkers() {
        // saveGame writes nothing from here on until a scored line or a new board sets dirtyBoard
        // again.
        dirtyBoard = false;
        animTicks = 0;
        if (selX2 - selX1 == 1 && selY2 == selY1) {
            moveDir[selX2][selY2] = 1;
            moveDir[selX1][selY1] = 2;
        } else if (selX2 - selX1 == -1 && selY2 == selY1) {
            moveDir[selX2][selY2] = 2;
            moveDir[selX1][selY1] = 1;
        } else if (selX2 == selX1 && selY2 - selY1 == 1) {
            moveDir[selX2][selY2] = 4;
            moveDir[selX1][selY1] = 8;
        } else if (selX2 == selX1 && selY2 - selY1 == -1) {
            moveDir[selX2][selY2] = 8;
            moveDir[selX1][selY1] = 4;
        }

        moveDist[selX1][selY1] = 1;
        moveDist[selX2][selY2] = 1;
    }

    /**
     * Formats the time used in the level as mm:ss for the results panel. With 90 s allowed and
     * 25300 ms left, the 64700 ms used gives 01:04.
     */
    private void updateTimerText() {
        int seconds = 0;
        int totalSecs;
        if (mode == 3) {
            totalSecs = finalTime;
        } else if (mode == 1) {
            totalSecs = bonusTime;
        } else if (mode == 2) {
            totalSecs = 50;
        } else {
            totalSecs = levelTimes[level];
        }

        int elapsed;
        seconds = (elapsed = totalSecs * 1000 - timeLeftMs) / 1000 % 60;
        int minutes = elapsed / 60000;
        timeText = "";
        if (minutes < 10) {
            timeText = timeText + "0";
        }

        timeText = timeText + Integer.toString(minutes) + ":";
        if (seconds < 10) {
            timeText = timeText + "0";
        }

        timeText = timeText + Integer.toString(seconds);
    }

    /**
     * Runs the stage bonus task at stage boundaries. When the next level starts a new stage, it
     * either ends the running task as failed or starts a new one with random piece demands and a
     * reward.
     */
    private void showStoryEvent() {
        if (level < stageMarkers[0] - 1) {
            ;
        } else if (level >= stageMarkers[stageMarkers.length - 1]) {
            ;
        } else {
            int stage;
            // Finds the first stage marker above the current level. With markers 5, 10, 15 and
            // level 9 this is stage 1, and since level + 1 equals 10 an event runs.
            for(stage = 0; stageMarkers[stage] <= level; ++stage) {
                ;
            }

            if (level + 1 == stageMarkers[stage] && stage + 1 < stageMarkers.length) {
                // A task still running is dropped with message 15. stageAdvance then makes
                // onMessageClosed call this again, with the level set back to where this boundary
                // was found, so the next task starts.
                if (bonusActive) {
                    bonusActive = false;
                    showMessage(textBank.getText(15));
                    stageAdvance = true;
                } else {
                    bonusActive = true;

                    for(int i2 = 0; i2 < bonusCounts.length; ++i2) {
                        bonusCounts[i2] = 0;
                    }

                    // Demands are drawn at random, so one piece type can be asked for more than
                    // once.
                    for(int i = 0; i < stageCounts[stage]; ++i) {
                        ++bonusCounts[GameUtil.randomInt(0, pieceCounts.length - 1)];
                    }

                    bonusValue = stageScores[stage];
                    // The task lasts until the next marker; markers 10 and 15 give 5 levels.
                    int levels = stageMarkers[stage + 1] - stageMarkers[stage];
                    String text = textBank.getText(10) + " " + bonusValue + " " + textBank.getText(11) + " " + levels + " " + textBank.getText(12) + '\n';

                    for(int i = 0; i < bonusCounts.length; ++i) {
                        if (bonusCounts[i] > 0) {
                            text = text + bonusCounts[i] + "x " + textBank.getText(i + 73) + '\n';
                        }
                    }

                    showMessage(text);
                }
            }

        }
    }

    /**
     * Counts a bought piece against the running task. When no demand is left, it pays the reward,
     * counts the finished task and returns true, so the caller waits for that message to close
     * before finishing the level.
     */
    private boolean tryCollectBonus(int idx) {
        if (bonusActive) {
            if (bonusCounts[idx] > 0) {
                --bonusCounts[idx];
            }

            int i;
            for(i = 0; i < bonusCounts.length && bonusCounts[i] <= 0; ++i) {
                ;
            }

            if (i == bonusCounts.length) {
                bonusCompleted = true;
                bonusActive = false;
                showMessage(textBank.getText(13) + " " + bonusValue + " " + textBank.getText(14));
                bonusPoints += bonusValue;
                levelsCleared += 1;
                GameCanvas.vibrate();
                return true;
            }
        }

        return false;
    }

    /**
     * Advances the floating numbers and drops each one whose update reports it is done.
     */
    private void updateEffects(int dt) {
        int i = 0;

        while(i < popups.size()) {
            if (!((GlyphText)popups.elementAt(i)).update(dt)) {
                popups.removeElementAt(i);
            } else {
                ++i;
            }
        }

    }

    /**
     * Cursor movement wraps around the board edges.
     */
    private void moveCursorLeft() {
        --cursorX;
        if (cursorX < 0) {
            cursorX = boardCols - 1;
        }

    }

    private void moveCursorRight() {
        ++cursorX;
        if (cursorX >= boardCols) {
            cursorX = 0;
        }

    }

    /**
     * Vertical moves wrap within the visible rows only, never into the hidden half.
     */
    private void moveCursorUp() {
        --cursorY;
        if (cursorY < boardHeight / 2) {
            cursorY = boardHeight - 1;
        }

    }

    private void moveCursorDown() {
        ++cursorY;
        if (cursorY >= boardHeight) {
            cursorY = boardHeight / 2;
        }

    }

    /**
     * Repeats the cursor move for each direction still held, and clears a direction once its key
     * is released.
     */
    private void handleCursorKeys() {
        if (moveDirX < 0) {
            if (!GameCanvas.isKeyDown(4)) {
                moveDirX = 0;
            } else {
                moveCursorLeft();
            }
        }

        if (moveDirX > 0) {
            if (!GameCanvas.isKeyDown(8)) {
                moveDirX = 0;
            } else {
                moveCursorRight();
            }
        }

        if (moveDirY < 0) {
            if (!GameCanvas.isKeyDown(1)) {
                moveDirY = 0;
            } else {
                moveCursorUp();
            }
        }

        if (moveDirY > 0) {
            if (!GameCanvas.isKeyDown(2)) {
                moveDirY = 0;
                return;
            }
            moveCursorDown();
        }

    }

    /**
     * Advances live play by dt ms: captions, the clock, key input and the idle demonstration, then
     * one stage of the board pipeline. While the board is inactive, bounces take priority over the
     * clear timer, which takes priority over the refill slide; otherwise the swap slide runs.
     */
    private void tick(int dt) {
        // Slide the combo captions in, hold them in the middle, then slide them out.
        slideAmount = slideStep * dt / 100;
        // Each caption moves by position: it slides from the right to the centre, holds there
        // until its 500 ms run out, then slides left until it is a full text width past the left
        // edge.
        for (int i = 0; i < popupCodes.size(); i++) {
            tmpX = ((Integer) popupX.elementAt(i)).intValue();
            tmpY = ((Integer) popupTimes.elementAt(i)).intValue();
            tmpCode = ((Integer) popupCodes.elementAt(i)).intValue();
            if (tmpX >> 10 > GameScreen2.getWidth() / 2) {
                // Snaps to the exact centre so the hold phase is entered.
                if ((tmpX -= slideAmount) >> 10 < GameScreen2.getWidth() / 2) {
                    tmpX = GameScreen2.getWidth() / 2 << 10;
                }
            } else if (tmpX >> 10 == GameScreen2.getWidth() / 2) {
                if ((tmpY -= dt) <= 0) {
                    tmpX -= slideAmount;
                }
                popupTimes.setElementAt(new Integer(tmpY), i);
            } else if ((tmpX -= slideAmount) >> 10 <= -textBank.getTextWidth(tmpCode)) {
                popupX.removeElementAt(i);
                popupCodes.removeElementAt(i);
                popupTimes.removeElementAt(i);
                popupY.removeElementAt(i);
                // Removal shifts the indices of the parallel lists, so the loop stops after one
                // removal and the rest move on the next frame.
                break;
            }
            popupX.setElementAt(new Integer(tmpX), i);
        }

        if (comboTimer > 0) {
            comboTimer -= dt;
        }

        // The clock runs only while the board waits for input, unless timedMode keeps it running
        // during animations.
        if (boardActive || timedMode) {
            if (mode == 2) {
                // In mode 2, each elapsed tick interval costs one unit, and the counter stops once
                // it has reached the goal.
                if (!goalReached()) {
                    elapsedMs += dt;
                    bonusTimer -= dt;

                    while (bonusTimer < 0) {
                        --timeLeftMs;
                        addTimeBonus();
                    }
                }
            } else {
                timeLeftMs -= dt;
            }

            // Time-out ends the level only while input is awaited, so a running cascade finishes
            // first.
            if (timeLeftMs < 0 && boardActive) {
                if (mode != 0) {
                    saveProgress();
                }

                saveGame();
                timeLeftMs = 0;
                if (mode == 0) {
                    timeUp = true;
                }

                // The fade-out in state 6 leads on to the results or to the time-out message.
                state = 6;
                stateTimer = 1000;
                updateTimerText();
                GameCanvas.vibrate();
                return;
            }
        }

        // With a tile selected, the first press of a direction swaps it with that neighbour,
        // provided the neighbour is on the board and in the visible rows. Fire deselects.
        if (selX1 != -1 && boardActive) {
            if (GameCanvas.isKeyDown(4) && !leftHeld && selX1 > 0) {
                selX2 = selX1 - 1;
                selY2 = selY1;
                boardActive = false;
                setSwapMarkers();
            } else if (GameCanvas.isKeyDown(8) && !rightHeld && selX1 < boardCols - 1) {
                selX2 = selX1 + 1;
                selY2 = selY1;
                boardActive = false;
                setSwapMarkers();
            } else if (GameCanvas.isKeyDown(1) && !upHeld && selY1 > boardHeight / 2) {
                selX2 = selX1;
                selY2 = selY1 - 1;
                boardActive = false;
                setSwapMarkers();
            } else if (GameCanvas.isKeyDown(2) && !downHeld && selY1 < boardHeight - 1) {
                selX2 = selX1;
                selY2 = selY1 + 1;
                boardActive = false;
                setSwapMarkers();
            } else if (GameCanvas.isKeyDown(16) && !fireHeld) {
                selX1 = -1;
                selY1 = -1;
            }
        } else if (selX1 == -1) {
            if (GameCanvas.isKeyDown(4) && !leftHeld) {
                moveDirX = -1;
                repeatTimer = 0;
                repeatStarted = false;
                moveCursorLeft();
            }
            if (GameCanvas.isKeyDown(8) && !rightHeld) {
                moveDirX = 1;
                repeatTimer = 0;
                repeatStarted = false;
                moveCursorRight();
            }
            if (GameCanvas.isKeyDown(1) && !upHeld) {
                moveDirY = -1;
                repeatTimer = 0;
                repeatStarted = false;
                moveCursorUp();
            }
            if (GameCanvas.isKeyDown(2) && !downHeld) {
                moveDirY = 1;
                repeatTimer = 0;
                repeatStarted = false;
                moveCursorDown();
            }
            if (boardActive && GameCanvas.isKeyDown(16) && !fireHeld) {
                selX1 = cursorX;
                selY1 = cursorY;
                selectAnimTime = 0;
                cursorTimerC = 0;
            }
        }

        // Key repeat while a direction is held.
        if (moveDirX != 0 || moveDirY != 0) {
            repeatTimer += dt;
            if (repeatStarted) {
                if (repeatTimer >= repeatInterval) {
                    // Subtracting the interval instead of resetting keeps the repeat rate steady
                    // across uneven frame times.
                    repeatTimer -= repeatInterval;
                    handleCursorKeys();
                }
            } else if (repeatTimer >= repeatDelay) {
                repeatStarted = true;
                repeatTimer -= repeatDelay;
                handleCursorKeys();
            }
        }

        // After a period of inactivity show a possible move by swapping it back and forth.
        if (boardActive) {
            // lockTimer counts idle time and is reset whenever the board becomes active again.
            lockTimer += dt;
            if (!demoShown) {
                if (lockTimer > lockTicksA) {
                    boardActive = false;
                    demoSwap = true;
                    demoShown = true;
                    lockTimer = 0;
                    performSwapRound();
                }
            } else if (lockTimer > lockTicksB) {
                boardActive = false;
                demoSwap = true;
                lockTimer = 0;
                performSwapRound();
            }
        }

        // Releasing any direction stops key repeat for all directions.
        if (!GameCanvas.isKeyDown(4) && leftHeld || !GameCanvas.isKeyDown(8) && rightHeld || !GameCanvas.isKeyDown(1) && upHeld || !GameCanvas.isKeyDown(2) && downHeld) {
            moveDirX = 0;
            moveDirY = 0;
            repeatStarted = false;
        }

        if (!boardActive) {
            // Bounces run first. When the last column settles, the board is checked for new lines.
            if (anyFalling) {
                applyFalling(dt);
                if (!anyFalling) {
                    if (!resolveMatches()) {
                        if (hasSwapMove()) {
                            // The refill that produced no line raised comboCount once more, so it
                            // is lowered to the number of scoring steps. A swap line (1), one
                            // cascade (2) and a quiet refill (3) leave 2.
                            comboCount--;
                            if (comboCount > maxCombo) {
                                maxCombo = comboCount;
                            }
                            totalCombo += comboCount;
                            comboCount = 0;
                            boardActive = true;
                            lockTimer = 0;
                            demoShown = false;
                            if (!moveTipShown && mode == 0) {
                                showInfoBox(33);
                                moveTipShown = true;
                                followTipPending = true;
                            }
                            // A met goal clears the whole board; the clear timer branch then ends
                            // the level instead of refilling.
                            if (goalReached()) {
                                GameCanvas.playSound(4);
                                markAllForClearing();
                                boardActive = false;
                                GameCanvas.vibrate();
                            }
                            // Counts moves that scored; playCount drives the tip unlock thresholds
                            // in awardMatch.
                            if (!resumed && matchedFlag) {
                                playCount++;
                                levelMoves++;
                            }
                            saveGame();
                            return;
                        }
                        // With no move left and the goal not met, the board is cleared and a new
                        // one dealt.
                        if (!goalReached()) {
                            markAllForClearing();
                            boardActive = false;
                            showMessageById(49);
                            return;
                        }
                    } else {
                        // The drop formed a new line, which is already marked, so the clear timer
                        // takes over from the next frame.
                        if (!cascadeTipShown && unlockFlags[2]) {
                            showInfoBox(35);
                            cascadeTipShown = true;
                        }
                        GameCanvas.playSound(2);
                    }
                }
                return;
            }

            if (clearTimer > 0) {
                clearTimer -= dt;
                if (clearTimer <= 0) {
                    // A met goal clears the board without refilling and starts the fade-out. Mode
                    // 0 also sets streakFlag for the offer check in tickFrame.
                    if (shuffleNeeded && goalReached()) {
                        if (mode != 2) {
                            showMessageById(45);
                            if (mode == 0) {
                                streakFlag = true;
                            }
                        }
                        clearTimer = 0;
                        clearCells(false);
                        shuffleNeeded = false;
                        state = 6;
                        stateTimer = 1000;
                        updateTimerText();
                        return;
                    }
                    clearTimer = 0;
                    // Otherwise the tiles are removed with the refill prepared, and a whole-board
                    // clear is replaced by a new deal.
                    clearCells(true);
                    if (shuffleNeeded) {
                        buildBoard();
                        shuffleNeeded = false;
                        return;
                    }
                }
            } else if (refilling) {
                // Once the slide has been drawn at its full extent for one frame, the tiles move
                // for real: bounces start, the hidden rows are restocked and the chain count
                // grows.
                if (animTicks >= fallTicks) {
                    computeFallSpeeds();
                    dropBlocks();
                    refilling = false;
                    fillEmptyCells();
                    comboCount++;
                    return;
                }
                animTicks += dt;
                if (animTicks >= fallTicks) {
                    animTicks = fallTicks;
                    return;
                }
            } else {
                animTicks += dt;
                // When the swap slide finishes, the two tiles exchange places in board.
                if (animTicks >= swapTicks) {
                    dropBlocks();
                    // This was a slide back, so the move is over and input resumes; only a failed
                    // player move re-arms the first demonstration delay.
                    if (swapPending) {
                        selX1 = -1;
                        selY1 = -1;
                        selX2 = -1;
                        selY2 = -1;
                        swapPending = false;
                        boardActive = true;
                        lockTimer = 0;
                        if (!demoSwap) {
                            demoShown = false;
                        }
                        demoSwap = false;
                        return;
                    }
                    // A demonstration swap is always slid straight back.
                    if (demoSwap) {
                        swapPending = true;
                        setSwapMarkers();
                        return;
                    }
                    boolean firstMatches = hasMatchAt(selX1, selY1);
                    boolean secondMatches = hasMatchAt(selX2, selY2);
                    // Either or both moved tiles may complete a line. Only the ones that do are
                    // cleared, the chain starts at 1, and the cursor follows the second cell.
                    if (firstMatches && secondMatches) {
                        comboCount = 1;
                        clearMarkCells(selX1, selY1);
                        clearMarkCells(selX2, selY2);
                        cursorX = selX2;
                        cursorY = selY2;
                        selX1 = -1;
                        selY1 = -1;
                        selX2 = -1;
                        selY2 = -1;
                        GameCanvas.playSound(1);
                        return;
                    }
                    if (firstMatches && !secondMatches) {
                        comboCount = 1;
                        clearMarkCells(selX1, selY1);
                        cursorX = selX2;
                        cursorY = selY2;
                        selX1 = -1;
                        selY1 = -1;
                        selX2 = -1;
                        selY2 = -1;
                        GameCanvas.playSound(1);
                        return;
                    }
                    if (secondMatches && !firstMatches) {
                        comboCount = 1;
                        clearMarkCells(selX2, selY2);
                        cursorX = selX2;
                        cursorY = selY2;
                        selX1 = -1;
                        selY1 = -1;
                        selX2 = -1;
                        selY2 = -1;
                        GameCanvas.playSound(1);
                        return;
                    }
                    // No match: swap the tiles back.
                    GameCanvas.playSound(3);
                    GameCanvas.vibrate();
                    swapPending = true;
                    setSwapMarkers();
                }
            }
        }
    }

    /**
     * Leaves a won level. It updates the stored best total, and every fourth level it first offers
     * score submission. Then it runs the stage event and moves on; past the last mode 0 level it
     * opens the final summary in state 9.
     */
    private void finishLevel() {
        if (!submitOffered) {
            // The total is banked resources, plus each piece count times its value, plus bonus
            // points. For example, 300 resources, two pieces worth 1000 and 150 bonus give 2450.
            int total = 0;
            for (int i = 0; i < 3; i++) {
                total += collected[i];
            }
            for (int i = 0; i < pieceCounts.length; i++) {
                total += pieceCounts[i] * pieceValues[i];
            }
            total += bonusPoints;
            if (GameScreen2.scoreValues[5] < total && !GameScreen2.settingFlags[mode]) {
                for (int i = 0; i < pieceCounts.length; i++) {
                    GameScreen2.scoreCounts[i] = pieceCounts[i];
                }
                GameScreen2.scoreValues[5] = total;
                saveProgress();
            }
        }
        // The submit menu returns here with submitOffered set, so the second call skips both the
        // total and the offer.
        if (!submitOffered && level > 1 && level % 4 == 0) {
            openSubmitMenu();
            submitOffered = true;
            return;
        }
        submitOffered = false;
        showStoryEvent();
        if (!advanceLevel()) {
            state = 9;
            showMessageById(51);
            GameCanvas.resetInputState();
            return;
        }
        updateMenuState();
    }

    /**
     * States that show a full panel instead of the board: intro, results, shop, summary and final
     * result.
     */
    private boolean isMenuState() {
        if (state != 10 && state != 5 && state != 7 && state != 4 && state != 9) {
            return false;
        }
        return true;
    }

    /**
     * Opens the message panel with the text. The panel's opening animation restarts only when no
     * panel is open yet and the board is in view. Input and cursor motion are reset so the key
     * that opened it does not act on the panel.
     */
    private void showMessage(String text) {
        GameCanvas.resetInputState();
        if (!messageShown && !tutorialShown && !isMenuState()) {
            Widget.frameIndex = 0;
        }
        messageShown = true;
        messageBox.setWidth(textWidth);
        messageBox.setHeight(panelHeight);
        messageBox.setX((GameScreen2.getWidth() - textWidth) / 2);
        messageBox.setY(panelY);
        messageBox.setAlignment(3);
        messageBox.setText(text);
        moveDirX = 0;
        moveDirY = 0;
        messageCancelable = false;
    }

    /**
     * Same as showMessageById, but key 128 may also close the panel.
     */
    private void showCancelableMessage(int textId, boolean cancelable) {
        showMessageById(textId);
        messageCancelable = true;
    }

    private void showMessageById(int textId) {
        showMessage(textBank.getText(textId));
    }

    /**
     * During play with no other panel, closing starts the panel's closing animation and stores the
     * key in Widget instead of closing now. With a menu panel, the stage notice or a time-out,
     * onMessageClosed runs at once.
     */
    private void dismissMessage(int key) {
        if (!stageNotice && !timeUp && (!tutorialShown && !messageShown || !isMenuState())) {
            Widget.animating = true;
            Widget.animationTarget = key;
            Widget.frameIndex = 0;
            return;
        }
        onMessageClosed(key);
    }

    /**
     * Continues whatever the closed panel was waiting for. Key 16 or 64 confirms, and key 128
     * cancels a pending buy or quit.
     */
    public final void onMessageClosed(int key) {
        popupPending = false;
        // A tip shown before a skip or a purchase continues that action when it closes.
        if (tutorialShown) {
            tutorialShown = false;
            if (skipAfterTip) {
                skipAfterTip = false;
                finishLevel();
            } else if (buyPending) {
                buyPending = false;
                spendPieces(selectedIdx);
                if (!tryCollectBonus(selectedIdx)) {
                    finishLevel();
                }
            }
        } else if (messageShown) {
            messageShown = false;
            if (key != 16 && key != 64) {
                if (key == 128) {
                    GameCanvas.resetInputState();
                    if (quitPending) {
                        quitPending = false;
                    } else if (buyPending) {
                        buyPending = false;
                    }
                }
            } else {
                GameCanvas.resetInputState();
                // After a time-out, the level restarts with its intro and message 24.
                if (timeUp) {
                    timeUp = false;
                    restartLevel();
                    updateMenuState();
                    showMessageById(24);
                } else if (buyPending) {
                    // On level 1 with tips enabled, the buy first shows tip 71, and the purchase
                    // completes when that tip closes.
                    if (this.level == 1 && GameScreen2.tipsEnabled && !tutorialShown) {
                        showInfoBox(71);
                    } else {
                        buyPending = false;
                        spendPieces(selectedIdx);
                        if (!tryCollectBonus(selectedIdx)) {
                            finishLevel();
                        }
                    }
                } else if (quitPending) {
                    quitPending = false;
                    GameScreen2.getInstance().showMainMenu();
                    GameCanvas.stopMusic();
                    saveGame();
                } else if (bonusCompleted) {
                    bonusCompleted = false;
                    finishLevel();
                } else if (stageAdvance) {
                    stageAdvance = false;
                    // Re-runs the stage check with the level set back to where the boundary was
                    // found, so the next bonus task starts; this is skipped in the final summary.
                    int savedLevel = this.level;
                    if (state != 9) {
                        this.level--;
                    }
                    showStoryEvent();
                    this.level = savedLevel;
                } else if (mode == 3 && state == 4) {
                    state = 8;
                    stateTimer = 1000;
                } else if (stageNotice) {
                    stageNotice = false;
                }
            }
        }
        // Closing a panel from the paused state returns to play.
        if (state == 2) {
            state = 0;
        }
    }

    /**
     * Shows a tip in the info panel; tips appear only in mode 0 with tips enabled, and otherwise
     * the call does nothing.
     */
    private void showInfoBox(int textId) {
        if (mode == 0 && GameScreen2.tipsEnabled) {
            GameCanvas.resetInputState();
            infoBox.setWidth(textWidth);
            infoBox.setHeight(panelHeight);
            infoBox.setX((GameScreen2.getWidth() - textWidth) / 2);
            infoBox.setY(panelY);
            infoBox.setAlignment(3);
            infoBox.setText(textBank.getText(textId));
            if (!tutorialShown && !messageShown && !isMenuState()) {
                Widget.frameIndex = 0;
            }
            tutorialShown = true;
            moveDirX = 0;
            moveDirY = 0;
        }
    }

    /**
     * Prepares values that depend on loaded graphics: the shop text wrap, the background scroll
     * range and clearDelay. It also shows the first tip once, on the first mode 0 level.
     */
    private void loadLevelResources() {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        wrapPieceText();
        // The scroll offset starts at the background's width beyond the view.
        scrollOffset = loader.backgroundLayer.getWidth2(GameScreen2.savedToggle, 0) - viewWidth;
        // Frame set 3 is the clearing animation of the first tile type.
        clearDelay = frameTicks * loader.stonesLayer.cellFrames[3].length;
        if (level == 1 && mode == 0 && !introTipShown) {
            showInfoBox(32);
            introTipShown = true;
        }
    }

    private void openSubmitMenu() {
        submitMenuShown = true;
        GameScreen2.getInstance().clearOverlay();
    }

    /**
     * Advances the per-frame animation counters: extras animations, the shop blink, the resource
     * gain icons, the mode 2 clock, and the final summary count-up in steps of at most 77 per
     * call.
     */
    public final void animate() {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        int idx = 0;
        while (idx < animIds.size()) {
            tmpX = ((Integer) animIds.elementAt(idx)).intValue();
            tmpY = ((Integer) animLife.elementAt(idx)).intValue();
            // nextFrame returning 0 marks the end of an animation, which is then removed; the loop
            // stops after one removal.
            if ((tmpY = ResourceLoader.getInstance().extrasLayer.nextFrame(tmpX, tmpY, 0)) != 0) {
                animLife.setElementAt(new Integer(tmpY), idx);
                idx++;
                continue;
            }
            animIds.removeElementAt(idx);
            animLife.removeElementAt(idx);
            animX.removeElementAt(idx);
            animY.removeElementAt(idx);
            break;
        }
        if (state == 7) {
            blinkTicks++;
            // Keeps the blink counter non-negative after it overflows.
            if (blinkTicks < 0) {
                blinkTicks = 0;
            }
        }
        if (loader.bonusLayer != null) {
            for (int i = 0; i < comboAnim.length; i++) {
                if (comboAnim[i] > -1) {
                    comboAnim[i] = loader.bonusLayer.nextFrame(29, comboAnim[i], 0);
                    if (comboAnim[i] == 0) {
                        comboAnim[i] = -1;
                    }
                }
            }
            if (mode == 2 && state == 0 && !messageShown && !tutorialShown) {
                animFrame = loader.bonusLayer.nextFrame(31, animFrame, 0);
            }
        }
        // The final summary counts the score up in steps of 77.
        if (state == 9 && !splashShown) {
            if (summaryStep == 1) {
                // Moves up to 77 from each resource kind into the total, so 200 takes three calls
                // (77, 77, 46).
                for (int i = 0; i < 3; i++) {
                    if (collected[i] > 0) {
                        int step = 77;
                        if (collected[i] < 77) {
                            step = collected[i];
                        }
                        collected[i] -= step;
                        totalScore += step;
                    }
                }
                return;
            }
            // Steps 2 to 6 count pieceBonus for piece types 0 to 4; tickFrame loads pieceBonus on
            // entering each step.
            if (summaryStep >= 2 && summaryStep <= 6) {
                if (pieceCounts[summaryStep - 2] > 0) {
                    int step = 77;
                    if (pieceBonus < 77) {
                        step = pieceBonus;
                    }
                    pieceBonus -= step;
                    totalScore += step;
                    return;
                }
            } else if (summaryStep == 7) {
                if (bonusPoints > 0) {
                    int step = 77;
                    if (bonusPoints < 77) {
                        step = bonusPoints;
                    }
                    bonusPoints -= step;
                    totalScore += step;
                    return;
                }
            } else if (summaryStep == 8 && timeBonus > 0) {
                int step = 77;
                if (timeBonus < 77) {
                    step = timeBonus;
                }
                timeBonus -= step;
                totalScore += step;
            }
        }
    }

    /**
     * Ends a run with a result message. It deletes the save, fills the text placeholders and
     * enters state 10, where the level restarts once the message has been handled.
     */
    private void showResult() {
        deleteSave(mode);
        String text;
        if (mode == 3) {
            String template;
            // Mode 3 replaces the XXX marker with the sum of this level's gains.
            int pos = (template = textBank.getText(67)).indexOf("XXX");
            int sum = 0;
            for (int i = 0; i < 3; i++) {
                sum += roundCounts[i];
            }
            text = template.substring(0, pos) + sum + template.substring(pos + 3);
        } else if (mode == 2) {
            // Mode 2 shows the levels reached and the time taken, each with its score from
            // GameScreen2, and their sum.
            int levelScore = GameScreen2.tierPoints(level);
            int timeScore = GameScreen2.remainingBonus(elapsedSecs, level);
            StringBuffer buffer = new StringBuffer();
            String separator = ": ";
            buffer.append(level - 1);
            buffer.append(separator);
            buffer.append(levelScore);
            String levelLine = buffer.toString();
            buffer.setLength(0);
            buffer.append(GameUtil.formatTime(elapsedSecs));
            buffer.append(separator);
            buffer.append(timeScore);
            String timeLine = buffer.toString();
            text = TextBundle.replace(TextBundle.replace(TextBundle.replace(textBank.getText(81), "<x>", levelLine), "<y>", timeLine), "<t>", String.valueOf(levelScore + timeScore));
        } else {
            int sum = 0;
            for (int i = 0; i < collected.length; i++) {
                sum += collected[i];
            }
            // Other modes show the level reached and the banked total.
            text = TextBundle.replace(TextBundle.replace(textBank.getText(82), "<l>", String.valueOf(level)), "<p>", String.valueOf(sum));
        }
        showMessage(text);
        state = 10;
    }

    /**
     * Per-frame entry point; it returns false when the game screen should be left. It first
     * finishes loading layers, then serves the name form, splash, submit menu, result, offer,
     * list, name prompt, send and info overlays in that order, then the state machine. The
     * held-key flags are sampled at the end for edge detection on the next frame.
     */
    public final boolean tickFrame(int dt) {
        // Caps a frame at 100 ms, so a stall does not jump animations or the clock far ahead.
        if (dt > 100) {
            dt = 100;
        }
        ResourceLoader loader;
        boolean result;
        // One graphics layer loads per frame, and values that depend on them are set when the last
        // one finishes.
        if ((loader = ResourceLoader.obtainInstance()).getLoadedLayers() < ResourceLoader.getLayerCount()) {
            loader.loadNextLayer();
            if (loader.getLoadedLayers() >= ResourceLoader.getLayerCount()) {
                loadLevelResources();
            }
            result = true;
        } else if (!formShown) {
            if (splashShown) {
                if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                    GameCanvas.resetInputState();
                    splashShown = false;
                    Widget.frameIndex = 0;
                }
                result = true;
            } else if (submitMenuShown) {
                // Key 64 goes on to the name prompt; key 128 backs out of submission.
                if (GameCanvas.isKeyDown(64)) {
                    GameCanvas.resetInputState();
                    submitMenuShown = false;
                    GameScreen2.getInstance().hideView();
                    namePromptShown = true;
                    GameScreen2.getInstance().buildResultText();
                    result = true;
                } else if (GameCanvas.isKeyDown(128)) {
                    submitMenuShown = false;
                    GameScreen2.getInstance().hideView();
                    GameCanvas.resetInputState();
                    // Backing out of the end-of-game submission returns to the main menu, while
                    // the offer made every fourth level continues with finishLevel.
                    if (!submitOffered) {
                        ResourceLoader.obtainInstance().reset();
                        ResourceLoader.destroy();
                        GameScreen2.getInstance().showMainMenu();
                        result = false;
                    } else {
                        finishLevel();
                        result = true;
                    }
                } else {
                    result = true;
                }
            } else if (resultShown) {
                if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                    resultShown = false;
                    messageShown = false;
                    if (!submitOffered) {
                        ResourceLoader.obtainInstance().reset();
                        ResourceLoader.destroy();
                        GameScreen2.getInstance().showMainMenu();
                        result = false;
                    } else {
                        finishLevel();
                        GameCanvas.resetInputState();
                        result = true;
                    }
                } else {
                    result = true;
                }
            } else {
                boolean overlay;
                // The offer screen leads into the level list on confirm; key 128 closes it as a
                // confirmed message.
                if (offerShown) {
                    if (!GameCanvas.isKeyDown(64) && !GameCanvas.isKeyDown(16)) {
                        if (GameCanvas.isKeyDown(128)) {
                            GameCanvas.resetInputState();
                            offerShown = false;
                            GameScreen2.getInstance().clearMessage();
                            onMessageClosed(16);
                        }
                    } else {
                        GameCanvas.resetInputState();
                        offerShown = false;
                        GameScreen2.getInstance().clearMessage();
                        listShown = true;
                        GameScreen2.getInstance().buildLevelList();
                    }
                    overlay = true;
                } else if (listShown) {
                    GameScreen2 menu = GameScreen2.getInstance();
                    if (GameCanvas.isKeyDown(1)) {
                        menu.previousItem();
                        GameCanvas.resetInputState();
                    } else if (GameCanvas.isKeyDown(2)) {
                        menu.nextItem();
                        GameCanvas.resetInputState();
                    }
                    if (menu.hasSelection() && (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16))) {
                        GameCanvas.resetInputState();
                        confirmList();
                    } else if (GameCanvas.isKeyDown(128)) {
                        GameCanvas.resetInputState();
                        listShown = false;
                        menu.closeMenu();
                        offerShown = true;
                        menu.showMessage();
                    }
                    overlay = true;
                } else if (namePromptShown) {
                    if (GameCanvas.isKeyDown(64)) {
                        namePromptShown = false;
                        openNameForm();
                    } else if (GameCanvas.isKeyDown(128)) {
                        namePromptShown = false;
                        openSubmitMenu();
                        GameCanvas.resetInputState();
                    }
                    overlay = true;
                } else if (sendShown) {
                    GameScreen2 menu = GameScreen2.getInstance();
                    if (GameCanvas.isKeyDown(64)) {
                        GameCanvas.resetInputState();
                        sendShown = false;
                        menu.updateSelectionKind();
                        GameEventSink.getInstance().register(this);
                        String selection = menu.getSelectedId();
                        GameEventSink.getInstance().submitName(selection);
                    } else if (GameCanvas.isKeyDown(128)) {
                        GameCanvas.resetInputState();
                        sendShown = false;
                        menu.closeMenu();
                        listShown = true;
                        menu.buildLevelList();
                    }
                    overlay = true;
                } else if (infoShown) {
                    if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                        onMessageClosed(16);
                        infoShown = false;
                    }
                    overlay = true;
                } else {
                    overlay = false;
                }
                // With no overlay, the animation clocks advance and the state machine runs.
                if (!overlay) {
                    clearPhase += dt;
                    hintAnimTime += dt;
                    selectAnimTime += dt;
                    cursorTimerC += dt;
                    // Toggles levelSkip when key 2048 is pressed and cheatActive is set.
                    if (GameCanvas.isKeyDown(2048) && GameScreen2.cheatActive) {
                        GameCanvas.resetInputState();
                        levelSkip = !levelSkip;
                    }
                    if (state == 9) {
                        if (messageShown) {
                            PanelAnimator.advance(dt);
                            if (GameCanvas.isKeyDown(2)) {
                                messageBox.scrollDown(Widget.unitScale, dt);
                            } else if (GameCanvas.isKeyDown(1)) {
                                messageBox.scrollUp(Widget.unitScale, dt);
                            }
                        }
                        // Summary steps: 0 intro message, 1 resources, 2 to 6 the piece types, 7
                        // stage bonuses, 8 time bonus, 9 total message. Confirming during a
                        // count-up adds the rest at once, and confirming after it moves on.
                        if (summaryStep == 0) {
                            if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                                summaryStep = 1;
                                if (ResourceLoader.obtainInstance().extrasLayer != null) {
                                    TileMap stones = ResourceLoader.obtainInstance().extrasLayer;
                                    // A splash picture is shown first if the extras layer has one.
                                    if (stones.cellFrames[0].length > 0) {
                                        splashShown = true;
                                    }
                                }
                                GameCanvas.resetInputState();
                                for (int i = 0; i < pieceCounts.length; i++) {
                                    GameScreen2.scoreCounts[i] = pieceCounts[i];
                                }
                            }
                        } else if (summaryStep == 1 && !splashShown) {
                            if (Widget.isAnimationDone()) {
                                boolean allCounted = true;
                                for (int i = 0; i < 3; i++) {
                                    if (collected[i] > 0) {
                                        allCounted = false;
                                    }
                                }
                                if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                                    GameCanvas.resetInputState();
                                    if (allCounted) {
                                        summaryStep = 2;
                                        pieceBonus = pieceCounts[summaryStep - 2] * pieceValues[summaryStep - 2];
                                    } else {
                                        for (int i = 0; i < 3; i++) {
                                            totalScore += collected[i];
                                            collected[i] = 0;
                                        }
                                    }
                                }
                            }
                        } else if (summaryStep >= 2 && summaryStep <= 6) {
                            if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                                GameCanvas.resetInputState();
                                if (pieceBonus > 0) {
                                    totalScore += pieceBonus;
                                    pieceBonus = 0;
                                } else {
                                    summaryStep++;
                                    if (summaryStep != 7) {
                                        pieceBonus = pieceCounts[summaryStep - 2] * pieceValues[summaryStep - 2];
                                    }
                                }
                            }
                        } else if (summaryStep == 7) {
                            if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                                GameCanvas.resetInputState();
                                if (bonusPoints > 0) {
                                    totalScore += bonusPoints;
                                    bonusPoints = 0;
                                } else {
                                    summaryStep++;
                                    if (summaryStep == 8) {
                                        int bonus;
                                        // The time bonus is 7000 minus the whole seconds played,
                                        // but not below 0; 1500 s gives 5500.
                                        if ((bonus = 7000 - totalTimeMs / 1000) < 0) {
                                            bonus = 0;
                                        }
                                        timeBonus = bonus;
                                    }
                                }
                            }
                        } else if (summaryStep == 8) {
                            if (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16)) {
                                GameCanvas.resetInputState();
                                if (timeBonus > 0) {
                                    totalScore += timeBonus;
                                    timeBonus = 0;
                                } else {
                                    summaryStep++;
                                    String template;
                                    // Text 64 has its XXXX marker replaced by the final total.
                                    int pos = (template = "" + textBank.getText(64)).indexOf("XXXX");
                                    showMessage(template.substring(0, pos) + totalScore + template.substring(pos + 4));
                                }
                            }
                        } else if (summaryStep == 9 && (GameCanvas.isKeyDown(64) || GameCanvas.isKeyDown(16))) {
                            deleteSave(mode);
                            GameCanvas.resetInputState();
                            if (GameScreen2.scoreValues[5] < totalScore) {
                                if (!GameScreen2.settingFlags[mode]) {
                                    GameScreen2.scoreValues[5] = totalScore;
                                }
                                saveProgress();
                            }
                            openSubmitMenu();
                        }
                        result = true;
                    } else {
                        ResourceLoader loader1 = ResourceLoader.obtainInstance();
                        // States 3 and 1 slide the background over one second. State 3 moves the
                        // offset up to the full range and ends in play; state 1 moves it down to 0
                        // and ends in state 2. With a range of 200 and 250 ms left, the shift is
                        // 50.
                        if (state == 3 || state == 1) {
                            timerLeft -= dt;
                            if (timerLeft < 0) {
                                timerLeft = 0;
                                if (state == 3) {
                                    state = 0;
                                    scrollOffset = loader1.backgroundLayer.getWidth2(GameScreen2.savedToggle, 0) - viewWidth;
                                } else {
                                    state = 2;
                                    scrollOffset = 0;
                                    // If the two-step tip was interrupted, its second tip reopens
                                    // with its panel already fully open.
                                    if (unlockStage == 2) {
                                        showInfoBox(40);
                                        Widget.frameIndex = GameScreen2.mainMap.cellFrames[6].length - 1;
                                    }
                                }
                            } else {
                                int range = loader1.backgroundLayer.getWidth2(GameScreen2.savedToggle, 0) - viewWidth;
                                int shift = timerLeft * range / 1000;
                                if (state == 3) {
                                    scrollOffset = range - shift;
                                } else {
                                    scrollOffset = shift;
                                }
                            }
                        }
                        updateEffects(dt);
                        hintTimer -= dt;
                        // Every hintInterval ms, half the time a random visible cell gets the hint
                        // sparkle, and otherwise none does.
                        if (hintTimer < 0) {
                            hintTimer += hintInterval;
                            if (GameUtil.randomInt(0, 1) == 1) {
                                hintX = GameUtil.randomInt(0, boardCols - 1);
                                hintY = GameUtil.randomInt(boardHeight / 2, boardHeight - 1);
                                hintAnimTime = 0;
                            } else {
                                hintX = -1;
                                hintY = -1;
                            }
                        }
                        // While a tip is open, confirm steps through the two-step sequence or a
                        // follow-up tip before it finally closes.
                        if (tutorialShown) {
                            PanelAnimator.advance(dt);
                            if (Widget.isAnimationDone()) {
                                if (!GameCanvas.isKeyDown(16) && !GameCanvas.isKeyDown(64)) {
                                    if (GameCanvas.isKeyDown(2)) {
                                        infoBox.scrollDown(Widget.unitScale, dt);
                                    } else if (GameCanvas.isKeyDown(1)) {
                                        infoBox.scrollUp(Widget.unitScale, dt);
                                    }
                                } else {
                                    GameCanvas.resetInputState();
                                    if (unlockStage == 1) {
                                        showInfoBox(40);
                                        Widget.frameIndex = GameScreen2.mainMap.cellFrames[6].length - 1;
                                        unlockStage = 2;
                                    } else if (unlockStage == 2) {
                                        tutorialShown = false;
                                        unlockStage = 0;
                                    } else if (followTipPending) {
                                        followTipPending = false;
                                        showInfoBox(39);
                                    } else {
                                        dismissMessage(16);
                                    }
                                }
                            }
                            result = true;
                        } else if (messageShown) {
                            PanelAnimator.advance(dt);
                            if (!Widget.isAnimationDone()) {
                                result = true;
                            } else if (!GameCanvas.isKeyDown(64) && !GameCanvas.isKeyDown(16)) {
                                if (GameCanvas.isKeyDown(128) && messageCancelable) {
                                    GameCanvas.resetInputState();
                                    dismissMessage(128);
                                } else if (GameCanvas.isKeyDown(2)) {
                                    messageBox.scrollDown(Widget.unitScale, dt);
                                } else if (GameCanvas.isKeyDown(1)) {
                                    messageBox.scrollUp(Widget.unitScale, dt);
                                }
                                result = true;
                            } else {
                                GameCanvas.resetInputState();
                                // A final result with a non-zero total moves on to score
                                // submission.
                                if (state == 10 && GameScreen2.getInstance().getTotalScore() != 0) {
                                    openSubmitMenu();
                                    result = true;
                                } else {
                                    GameScreen2 menu = GameScreen2.getInstance();
                                    // In mode 0, after a won level numbered 2, 6, 10 and so on,
                                    // the offer screen appears if GameScreen2 reports anything
                                    // unlocked.
                                    if (mode == 0 && streakFlag && GameScreen2.anyUnlocked() && level > 1 && (level - 2) % 4 == 0) {
                                        streakFlag = false;
                                        offerShown = true;
                                        menu.showMessage();
                                        result = true;
                                    } else {
                                        if (streakFlag) {
                                            streakFlag = false;
                                        }
                                        if (mode != 2) {
                                            dismissMessage(16);
                                            result = true;
                                        } else {
                                            GameCanvas.resetInputState();
                                            if (state == 4) {
                                                state = 8;
                                                stateTimer = 1000;
                                            }
                                            dismissMessage(16);
                                            result = true;
                                        }
                                    }
                                }
                            }
                        } else if (state == 4) {
                            // On the intro panel, confirm starts the one-second fade-in.
                            if (Widget.isAnimationDone() && (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64))) {
                                GameCanvas.resetInputState();
                                state = 8;
                                stateTimer = 1000;
                            }
                            result = true;
                        } else if (state == 5) {
                            // On the results panel, mode 3 leaves the screen. Other modes open the
                            // shop after a won level (with a tip on level 1 or on the first stage
                            // level) or restart a lost one.
                            if (Widget.isAnimationDone() && (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64))) {
                                GameCanvas.resetInputState();
                                if (mode == 3) {
                                    saveProgress();
                                    result = false;
                                } else {
                                    if (goalReached()) {
                                        clearRoundCounts();
                                        if (mode == 0) {
                                            state = 7;
                                            buyPending = false;
                                            selectedIdx = 0;
                                            wrapPieceText();
                                            if (level == 1) {
                                                showInfoBox(28);
                                            } else if (stageMarkers[0] == level) {
                                                showInfoBox(72);
                                            }
                                        }
                                    } else {
                                        restartLevel();
                                        updateMenuState();
                                        showMessageById(24);
                                    }
                                    result = true;
                                }
                            } else {
                                result = true;
                            }
                        } else if (state == 7) {
                            // In the shop, left and right choose a piece, key 128 skips buying,
                            // and confirm asks to buy when the piece is affordable.
                            PanelAnimator.advance(dt);
                            if (Widget.isAnimationDone()) {
                                if (GameCanvas.isKeyDown(8) && !rightHeld) {
                                    GameCanvas.resetInputState();
                                    selectedIdx++;
                                    if (selectedIdx >= pieceCounts.length) {
                                        selectedIdx = 0;
                                    }
                                    wrapPieceText();
                                }
                                if (GameCanvas.isKeyDown(4) && !leftHeld) {
                                    GameCanvas.resetInputState();
                                    selectedIdx--;
                                    if (selectedIdx < 0) {
                                        selectedIdx = pieceCounts.length - 1;
                                    }
                                    wrapPieceText();
                                }
                                if (GameCanvas.isKeyDown(128)) {
                                    GameCanvas.resetInputState();
                                    if (level == 1 && GameScreen2.tipsEnabled) {
                                        showInfoBox(71);
                                        skipAfterTip = true;
                                    } else {
                                        finishLevel();
                                    }
                                }
                                if (GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(64)) {
                                    GameCanvas.resetInputState();
                                    if (canAfford(selectedIdx)) {
                                        buyPending = true;
                                        showCancelableMessage(30, true);
                                    } else {
                                        showMessageById(29);
                                    }
                                }
                            }
                            result = true;
                        } else if (state == 10) {
                            restartLevel();
                            updateMenuState();
                            result = true;
                        } else if (state == 9) {
                            saveProgress();
                            result = false;
                        } else {
                            // When the fade-out ends, mode 0 goes to the results panel or the
                            // time-out message. Other modes move to the next level if the goal was
                            // met, and otherwise show the result.
                            if (state == 6 && !messageShown) {
                                stateTimer -= dt;
                                if (stateTimer < 0) {
                                    if (mode == 0) {
                                        selectedIdx = 0;
                                        if (timeUp) {
                                            showMessageById(46);
                                            popupPending = true;
                                        } else {
                                            state = 5;
                                        }
                                    } else if (goalReached()) {
                                        clearRoundCounts();
                                        advanceLevel();
                                        state = 4;
                                        if (mode == 2) {
                                            showMessageById(66);
                                            stageNotice = true;
                                            saveGame();
                                        }
                                    } else {
                                        showResult();
                                    }
                                }
                            } else if (state == 8) {
                                // When the fade-in ends, play begins. A resumed game shows the
                                // pause message and reactivates the board only if nothing is
                                // animating.
                                stateTimer -= dt;
                                if (stateTimer < 0) {
                                    state = 0;
                                    lockTimer = 0;
                                    demoSwap = false;
                                    demoShown = false;
                                    if (resumed) {
                                        resumed = false;
                                        if (!refilling && clearTimer <= 0 && !anyFalling) {
                                            boardActive = true;
                                        }
                                        showMessageById(50);
                                    }
                                    GameCanvas.vibrate();
                                }
                            } else if (state == 2 && !messageShown) {
                                // In the paused view, key 64 asks to quit and key 128 returns to
                                // play.
                                if (Widget.isAnimationDone()) {
                                    if (GameCanvas.isKeyDown(64)) {
                                        showCancelableMessage(38, true);
                                        quitPending = true;
                                    } else if (GameCanvas.isKeyDown(128)) {
                                        state = 0;
                                    }
                                }
                            } else if (state == 0) {
                                // In play, key 64 opens the quit question; otherwise the frame
                                // goes to tick.
                                if (Widget.isAnimationDone() && GameCanvas.isKeyDown(64)) {
                                    showCancelableMessage(38, true);
                                    quitPending = true;
                                } else {
                                    tick(dt);
                                }
                            }
                            result = true;
                        }
                    }
                } else {
                    result = true;
                }
            }
        } else {
            result = true;
        }
        // Sampled after all handling, so next frame's checks such as isKeyDown(4) && !leftHeld see
        // only new presses.
        leftHeld = GameCanvas.isKeyDown(4);
        rightHeld = GameCanvas.isKeyDown(8);
        upHeld = GameCanvas.isKeyDown(1);
        downHeld = GameCanvas.isKeyDown(2);
        fireHeld = GameCanvas.isKeyDown(16);
        softHeld = GameCanvas.isKeyDown(128);
        return result;
    }

    /**
     * Draws every tile, clipped to the board area, including hidden-row tiles that have slid into
     * view. Each tile id has four frame sets starting at (id - 1) * 4, so tile 2 when selected
     * uses set 6.
     */
    private void drawBoard(Graphics graphics) {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        graphics.setClip(321 - scrollOffset - 1, Layout.boardY - 1, 314, 322);
        cellWidth = cellWidthValue();
        cellHeight = cellHeightValue();
        cellSize = Math.min(cellWidth, cellHeight);
        if (refilling) {
            slideLimit = fallTicks;
        } else {
            slideLimit = swapTicks;
        }
        // Clamps the slide progress to the length of the current slide.
        if (animTicks > slideLimit) {
            animTicks = slideLimit;
        }
        for (int row = 0; row < boardHeight; row++) {
            for (int col = 0; col < boardWidth; col++) {
                if ((cellValue = board[col][row]) > 0) {
                    // 0 normal, 1 hint sparkle, 2 selected, 3 clearing
                    cellMode = 0;
                    if (selX1 == col && selY1 == row && boardActive) {
                        cellMode = 2;
                    }
                    if (clearTimer > 0 && clearMark[col][row]) {
                        cellMode = 3;
                    } else if (col == hintX && row == hintY) {
                        cellMode = 1;
                    }
                    cellFrameIndex = (cellValue - 1 << 2) + cellMode;
                    if (loader.stonesLayer.cellFrames[cellFrameIndex].length != 0) {
                        // Cell origin with rounding; hidden rows get negative offsets and lie
                        // above the board top.
                        cellLeft = 321 - scrollOffset + (col * 312 + boardWidth / 2) / boardWidth;
                        cellTop = Layout.boardY + (320 * (row - boardHeight / 2) + boardHeight / 4) / (boardHeight / 2);
                        stoneW = loader.stonesLayer.getWidth2(cellFrameIndex, 0);
                        stoneH = loader.stonesLayer.getHeight2(cellFrameIndex, 0);
                        drawX = cellLeft + (cellWidth - stoneW + 1) / 2;
                        drawY = cellTop + (cellHeight - stoneH + 1) / 2;
                        if (moveDir[col][row] > 0) {
                            offsetPx = 0;
                            if (refilling) {
                                if (animTicks > colFallStart[col]) {
                                    // A refill slide starts after the column delay and reaches its
                                    // full distance at slideLimit. The extra moveDist - 1 adds
                                    // nearly one pixel per cell, since cells are spaced one pixel
                                    // wider than cellSize.
                                    offsetPx = (moveDist[col][row] * cellSize + (moveDist[col][row] - 1)) * (animTicks - colFallStart[col]) / (slideLimit - colFallStart[col]);
                                }
                            } else {
                                offsetPx = moveDist[col][row] * cellSize * animTicks / slideLimit;
                            }
                            if (moveDir[col][row] == 1) {
                                drawX -= offsetPx;
                            } else if (moveDir[col][row] == 2) {
                                drawX += offsetPx;
                            } else if (moveDir[col][row] == 4) {
                                drawY -= offsetPx;
                            } else if (moveDir[col][row] == 8) {
                                drawY += offsetPx;
                            }
                        }
                        // During a bounce, the settled cell and everything above it are lifted by
                        // fallOffset, converted from 1/1024 cells to pixels.
                        if (row <= fallRow[col] && fallOffset[col] > 0) {
                            drawY -= fallOffset[col] * cellSize / 1024;
                        }
                        // Only stones that reach below the board top are drawn.
                        if (drawY + stoneH > Layout.boardY) {
                            frameIndex = 0;
                            if (cellMode != 0) {
                                if (cellMode == 3) {
                                    frameSource = clearPhase;
                                } else if (cellMode == 1) {
                                    frameSource = hintAnimTime;
                                } else {
                                    frameSource = selectAnimTime;
                                }
                                frameCount = loader.stonesLayer.cellFrames[cellFrameIndex].length;
                                frameIndex = frameSource / frameTicks;
                                // The selection animation loops, while the hint and clearing
                                // animations stop on their last frame.
                                if (cellMode == 2) {
                                    frameIndex %= frameCount;
                                } else {
                                    maxFrame = frameCount - 1;
                                    if (frameIndex > maxFrame) {
                                        frameIndex = maxFrame;
                                    }
                                }
                            }
                            loader.stonesLayer.drawCellAnimated(graphics, cellFrameIndex, frameIndex, drawX, drawY, 0);
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Draws the panel background centred on the screen, using frame set 7 while Widget is
     * animating and 6 otherwise. In the shop it sits just above Layout.shopTop.
     */
    private void drawPanel(Graphics graphics) {
        Widget panel = GameScreen2.menu.getWidget(GameScreen2.selectedIndex);
        int top = panelY - panel.getPaddingTop();
        int frameSet;
        if (Widget.animating) {
            frameSet = 7;
        } else {
            frameSet = 6;
        }
        if (state == 7 && !tutorialShown && !messageShown) {
            top = Layout.shopTop - GameScreen2.mainMap.getHeight2(frameSet, 0);
        }
        GameScreen2.mainMap.drawCellAnimated(graphics, frameSet, Widget.frameIndex, GameScreen2.getWidth() / 2, top, 0);
    }

    private void drawEffects(Graphics graphics) {
        for (int i = 0; i < popups.size(); i++) {
            ((GlyphText) popups.elementAt(i)).draw(graphics, scrollOffset, cellWidthValue(), cellHeightValue());
        }
    }

    /**
     * Draws the three resource goal bars, the clock icon, the time bar and the level number.
     */
    private void drawHud(Graphics graphics) {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        for (int kind = 0; kind < 3; kind++) {
            ResourceLoader loader1 = ResourceLoader.obtainInstance();
            int x = 235 - scrollOffset;
            if (comboAnim[kind] > -1) {
                loader1.bonusLayer.drawCellAnimated(graphics, 29, comboAnim[kind], x, Layout.comboY + kind * 30, 0);
            }
            int barY = Layout.barsY + kind * 30;
            int cut = 0;
            int barHeight = loader1.bonusLayer.getHeight2(kind + 35, 0);
            int amount;
            // Bars fill from the bottom by clipping away the unreached top. A 60-px bar with goal
            // 100 and 25 gained cuts 45 px, leaving 15 px.
            if ((amount = roundCounts[kind]) > goals[kind]) {
                amount = goals[kind];
            }
            if (goals[kind] > 0) {
                cut = barHeight - amount * barHeight / goals[kind];
            }
            graphics.setClip(0, barY + cut, viewWidth, barHeight - cut);
            loader1.bonusLayer.drawCellAnimated(graphics, kind + 35, 0, x, barY, 0);
            graphics.setClip(0, 0, viewWidth, viewHeight);
        }
        int totalSeconds;
        if (mode == 3) {
            totalSeconds = finalTime;
        } else if (mode == 1) {
            totalSeconds = bonusTime;
        } else if (mode == 2) {
            totalSeconds = 50;
        } else {
            totalSeconds = levelTimes[level];
        }
        // The clock icon steps one frame per 250 ms of time used.
        int clockFrame = (totalSeconds * 1000 - timeLeftMs) / 250 % loader.bonusLayer.cellFrames[31].length;
        if (mode != 2) {
            loader.bonusLayer.drawCellAnimated(graphics, 31, clockFrame, 294 - scrollOffset, Layout.clockY, 0);
            int barHeight = loader.bonusLayer.getHeight2(30, 0);
            // The bar length is the share of the level time still left.
            int fill = timeLeftMs * barHeight / (totalSeconds * 1000);
            // Blink the bar during the last 20 seconds.
            if (timeLeftMs >= 20000 || timeLeftMs % 500 >= 250) {
                graphics.setClip(0, Layout.timeBarY, viewWidth, fill);
                loader.bonusLayer.drawCellAnimated(graphics, 30, 0, 288 - scrollOffset, Layout.timeBarY, 0);
                graphics.setClip(0, 0, viewWidth, viewHeight);
            }
        } else {
            loader.bonusLayer.drawCellAnimated(graphics, 31, animFrame, 294 - scrollOffset, Layout.clockY, 0);
            int barHeight = loader.bonusLayer.getHeight2(30, 0);
            // The mode 2 bar is full when the counter reaches the goal value 120.
            int fill = timeLeftMs * barHeight / 120;
            // Finds one tick length by running addTimeBonus on a zero timer and then restoring it,
            // and estimates the milliseconds left. With bonusTimer 500, 3 units and a 2000 ms
            // tick, the estimate is 500 + 4 * 2000 = 8500.
            int savedTimer = this.bonusTimer;
            this.bonusTimer = 0;
            addTimeBonus();
            int tickLength = this.bonusTimer;
            this.bonusTimer = savedTimer;
            int remaining = this.bonusTimer + (timeLeftMs + 1) * tickLength;
            boolean low = remaining < 20000;
            // Vibrates once when the estimate first drops under 20 s.
            if (!lowTimeFlag && low) {
                GameCanvas.vibrate();
            }
            lowTimeFlag = remaining < 20000;
            // Right after a time gain, the bar is drawn full and does not blink.
            if (comboTimer > 0) {
                graphics.setClip(0, Layout.timeBarY, viewWidth, barHeight);
                loader.bonusLayer.drawCellAnimated(graphics, 30, 0, 288 - scrollOffset, Layout.timeBarY, 0);
                graphics.setClip(0, 0, viewWidth, viewHeight);
            } else if (remaining >= 20000 || remaining % 500 >= 250) {
                graphics.setClip(0, Layout.timeBarY, viewWidth, fill);
                loader.bonusLayer.drawCellAnimated(graphics, 30, 0, 288 - scrollOffset, Layout.timeBarY, 0);
                graphics.setClip(0, 0, viewWidth, viewHeight);
            }
        }
        textBank.drawString(graphics, Integer.toString(level), 291 - scrollOffset, Layout.levelY, 1);
    }

    /**
     * For each kind, shows banked plus this level's resources and how many are still needed, never
     * below 0. pad centres the text on a 27-px row.
     */
    private void drawCounters(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            int pad;
            if ((pad = (27 - textBank.getFont().getHeight()) / 2) < 0) {
                pad = 0;
            }
            int x = 119 - scrollOffset;
            int y = Layout.countersY + i * 30 + pad;
            textBank.drawString(graphics, Integer.toString(collected[i] + roundCounts[i]), x, y, 24);
            int left;
            if ((left = goals[i] - roundCounts[i]) < 0) {
                left = 0;
            }
            textBank.drawString(graphics, Integer.toString(left), 138 - scrollOffset, y, 20);
        }
    }

    /**
     * Draws a 5 by 5 grid of 32-px slots, one per mode 0 level. A level with a bought piece shows
     * that piece's icon; otherwise the current and later levels use frame 38. Earlier levels, and
     * every slot outside mode 0, use frame 39.
     */
    private void drawHistory(Graphics graphics) {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                int idx = r * 5 + c;
                int piece;
                int frame;
                if ((piece = pieceHistory[idx] - 1) >= 0 && mode == 0) {
                    frame = piece;
                } else if (idx >= level - 1 && mode == 0) {
                    frame = 38;
                } else {
                    frame = 39;
                }
                int w = loader.bonusLayer.getWidth2(frame, 0);
                int h = loader.bonusLayer.getHeight2(frame, 0);
                int dx = (32 - w) / 2;
                int dy = (32 - h) / 2;
                int x = 8 - scrollOffset + c * 33 + dx;
                int y = Layout.historyY + r * 33 + dy;
                loader.bonusLayer.drawCellAnimated(graphics, frame, 0, x, y, 0);
            }
        }
    }

    /**
     * Height of the tallest of the three resource icons, frames 19 to 21.
     */
    private static int maxResourceIconHeight() {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        int max = 0;
        for (int i = 19; i < 22; i++) {
            int h;
            if ((h = loader.bonusLayer.getHeight2(i, 0)) > max) {
                max = h;
            }
        }
        return max;
    }

    /**
     * Width of the widest of the five piece pictures (frames 22 to 26) in the current toggle
     * frame; it places the shop arrows.
     */
    private static int maxPieceWidth() {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        int max = 0;
        for (int i = 22; i <= 26; i++) {
            int w;
            if ((w = loader.bonusLayer.getWidth2(i, GameScreen2.savedToggle)) > max) {
                max = w;
            }
        }
        return max;
    }

    /**
     * Height of the tallest of the same piece pictures; it sets the height of the shop's piece
     * row.
     */
    private static int maxPieceHeight() {
        ResourceLoader loader = ResourceLoader.obtainInstance();
        int max = 0;
        for (int i = 22; i <= 26; i++) {
            int h;
            if ((h = loader.bonusLayer.getHeight2(i, GameScreen2.savedToggle)) > max) {
                max = h;
            }
        }
        return max;
    }

    /**
     * Draws the shop: the piece description, the selected piece between arrows, its three costs
     * under the resource icons, and the banked amounts. While a stage task runs, it also draws the
     * pieces the task still asks for.
     */
    private void drawShop(Graphics graphics) {
        if (messageShown) {
            return;
        }
        ResourceLoader loader = ResourceLoader.obtainInstance();
        if (bonusActive) {
            loader.bonusLayer.drawCellAnimated(graphics, 40, 0, 0, 360 - loader.bonusLayer.getHeight2(40, 0), 0);
        }
        drawPanel(graphics);
        if (!Widget.isAnimationDone()) {
            return;
        }
        int x = (viewWidth - textWidth) / 2;
        int top = Layout.shopTop - GameScreen2.mainMap.getHeight2(7, 0) + (GameScreen2.mainMap.getHeight2(7, 0) - panelHeight) / 2;
        int height = panelHeight;
        // If the panel would start above the screen, it is moved to y 3 and shortened by the same
        // amount.
        if (top < 0) {
            height += top - 3;
            top = 3;
        }
        int textHeight = wrappedPieceText.length * textBank.getFont().getHeight();
        int pieceRow = maxPieceHeight() + 2;
        int iconHeight = maxResourceIconHeight();
        int gap;
        // Leftover height is split into five equal gaps around the text, piece row, icons and cost
        // labels.
        if ((gap = (height - textHeight - pieceRow - iconHeight - textBank.getFont().getHeight()) / 5) < 0) {
            gap = 0;
        }
        int textY = top + gap;
        textBank.drawLines(graphics, wrappedPieceText, x, textY, textWidth, height, 0, Graphics.HCENTER);
        int pieceY = textY + (textHeight + gap);
        int pieceFrame = 22 + selectedIdx;
        int pieceW = loader.bonusLayer.getWidth2(pieceFrame, GameScreen2.savedToggle);
        int pieceH = loader.bonusLayer.getHeight2(pieceFrame, GameScreen2.savedToggle);
        int pieceX = (viewWidth - pieceW) / 2;
        int pieceDy = (pieceRow - pieceH) / 2;
        loader.bonusLayer.drawCellAnimated(graphics, pieceFrame, GameScreen2.savedToggle, pieceX, pieceY + pieceDy, 0);
        int arrowH = loader.bonusLayer.getHeight2(17, 0);
        // The arrows sit beside the widest piece and move with GameScreen2's animation frame.
        int leftArrowX = 320 - maxPieceWidth() / 2 - loader.bonusLayer.getWidth2(17, 0) - GameScreen2.getAnimFrame() - 2;
        int arrowY = pieceY + (pieceRow - arrowH) / 2;
        loader.bonusLayer.drawCellAnimated(graphics, 17, 0, leftArrowX, arrowY, 0);
        int rightArrowX = 320 + maxPieceWidth() / 2 + GameScreen2.getAnimFrame() + 2;
        loader.bonusLayer.drawCellAnimated(graphics, 18, 0, rightArrowX, arrowY, 0);
        int iconsY = pieceY + (pieceRow + gap);
        ResourceLoader loader1 = ResourceLoader.obtainInstance();
        int maxIconW = 0;
        for (int i = 19; i < 22; i++) {
            int w;
            if ((w = loader1.bonusLayer.getWidth2(i, 0)) > maxIconW) {
                maxIconW = w;
            }
        }
        // Icon slots are as wide as the widest icon, half as wide again on screens 132 px wide or
        // less, and two slots apart. The three slots are centred over 7 slot widths: start =
        // centre - 1.5 slots - 2 slots.
        int slot = maxIconW;
        if (GameScreen2.getWidth() <= 132) {
            slot = slot * 3 / 2;
        }
        int labelY = iconsY + iconHeight + gap;
        int spacing = slot << 1;
        int slotX = viewWidth / 2 - slot * 3 / 2 - spacing;
        for (int i = 0; i < 3; i++) {
            int iconFrame = i + 19;
            int iconDx = (slot - loader.bonusLayer.getWidth2(iconFrame, 0)) / 2;
            loader.bonusLayer.drawCellAnimated(graphics, iconFrame, 0, slotX + iconDx, iconsY, 0);
            String cost = Integer.toString(pieceTarget(selectedIdx, i));
            textBank.drawString(graphics, cost, slotX + (slot + 1) / 2, labelY, 1);
            slotX += slot + spacing;
        }
        graphics.setClip(0, 0, GameScreen2.getWidth(), 360);
        int listY = Layout.shopTop;
        int listX;
        if ((listX = GameScreen2.getWidth() / 2 - GameScreen2.mainMap.getWidth2(6, 0) / 2) < 2) {
            listX = 2;
        }
        textBank.drawTextById(graphics, 27, listX, listY, 0);
        int lineHeight = textBank.getFont().getHeight();
        int lineY = listY + lineHeight;
        // Amounts that are not enough for the selected piece blink.
        if (collected[0] >= pieceTarget(selectedIdx, 0) || blinkTicks % 10 >= 5) {
            textBank.drawString(graphics, "\u0165: " + collected[0], listX, lineY, 0);
        }
        lineY += lineHeight;
        if (collected[1] >= pieceTarget(selectedIdx, 1) || blinkTicks % 10 >= 5) {
            textBank.drawString(graphics, "\u00ac: " + collected[1], listX, lineY, 0);
        }
        lineY += lineHeight;
        if (collected[2] >= pieceTarget(selectedIdx, 2) || blinkTicks % 10 >= 5) {
            textBank.drawString(graphics, "\u0164: " + collected[2], listX, lineY, 0);
        }
        if (bonusActive) {
            // Task pieces are drawn in a row from x 205 along the bottom strip, one icon per piece
            // still needed.
            int bx = 205;
            for (int piece = 0; piece < bonusCounts.length; piece++) {
                for (int k = 0; k < bonusCounts[piece]; k++) {
                    int by = 360 - loader.bonusLayer.getHeight2(40, 0) + (loader.bonusLayer.getHeight2(40, 0) - loader.bonusLayer.getHeight2(piece, 0)) / 2;
                    loader.bonusLayer.drawCellAnimated(graphics, piece, 0, bx, by, 0);
                    bx += loader.bonusLayer.getWidth2(piece, 0) + 1;
                }
            }
        }
    }

    /**
     * Draws the frame in the same priority order as tickFrame: loading popup, name form, overlays,
     * then the board or a plain background, then the state's panel, message or tip, and finally
     * the soft keys.
     */
    public final void paint(Graphics graphics) {
        ResourceLoader loader;
        if ((loader = ResourceLoader.obtainInstance()).getLoadedLayers() < ResourceLoader.getLayerCount()) {
            GameScreen2.popup.paint(graphics);
            return;
        }
        if (formShown) {
            graphics.setColor(1771574);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            drawPanel(graphics);
            FormOverlay.paint(graphics);
            return;
        }
        if (splashShown) {
            loader.extrasLayer.drawCellAnimated(graphics, 0, 0, 0, 360 - loader.extrasLayer.getHeight2(0, 0), 0);
            GameScreen2.getInstance().drawSoftKeys(graphics, 0, -1);
            return;
        }
        if (submitMenuShown) {
            GameScreen2.getInstance().paintLoading(graphics);
            return;
        }
        if (offerShown) {
            GameScreen2.getInstance().paintDescription(graphics);
            return;
        }
        if (listShown) {
            GameScreen2.getInstance().paintLevelList(graphics);
            return;
        }
        if (namePromptShown) {
            GameScreen2.getInstance().paintResultText(graphics);
            return;
        }
        if (sendShown) {
            GameScreen2.getInstance().paintMenu(graphics);
            return;
        }
        if (infoShown) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 640, 360);
            Font font;
            // Info text uses the default font with a sixth of a line between lines, centred in the
            // space above the overlay image.
            int spacing = (font = Font.getFont(0, 0, 0)).getHeight() / 6;
            int total = infoLines.length * font.getHeight() + (infoLines.length - 1) * spacing;
            int y = (360 - GameScreen2.overlayImage.getHeight2(0, 0) - total) / 2;
            graphics.setColor(16777215);
            for (int i = 0; i < infoLines.length; i++) {
                graphics.drawString(infoLines[i], 320, y, 17);
                y += font.getHeight() + spacing;
            }
            GameScreen2.getInstance().drawSoftKeys(graphics, 0, -1);
            return;
        }
        // The background and HUD are drawn unless a full-panel state, a pending popup or the mode
        // 2 intro message hides the board.
        if (state != 7 && state != 4 && state != 5 && state != 10 && state != 9 && !popupPending && (mode != 2 || state != 8 || !messageShown)) {
            ResourceLoader loader1;
            int bgHeight = (loader1 = ResourceLoader.obtainInstance()).backgroundLayer.getHeight2(GameScreen2.savedToggle, 0);
            int bgX = -scrollOffset;
            int bgY = (viewHeight - bgHeight) / 2;
            loader1.backgroundLayer.drawCellAnimated(graphics, GameScreen2.savedToggle, 0, bgX, bgY, 0);
            drawHud(graphics);
        } else {
            graphics.setColor(1771574);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
        // Final summary pages, one per summaryStep as set by tickFrame.
        if (state == 9) {
            loader.extrasLayer.drawCellAnimated(graphics, 0, 0, 0, 360 - loader.extrasLayer.getHeight2(0, 0), 0);
            drawPanel(graphics);
            if (!Widget.isAnimationDone()) {
                return;
            }
            int lineHeight = textBank.getFont().getHeight();
            if (summaryStep == 0) {
                messageBox.paint(graphics);
            } else if (summaryStep == 1) {
                int gap = lineHeight / 4;
                // Centres six lines with seven quarter-line gaps inside the panel.
                int y = panelY + (panelHeight - (lineHeight * 6 + gap * 7)) / 2;
                textBank.drawString(graphics, textBank.getText(3), viewWidth / 2, y, 1);
                y += (gap << 1) + lineHeight;
                textBank.drawString(graphics, textBank.getText(52), viewWidth / 2, y, 1);
                y += gap + lineHeight;
                textBank.drawString(graphics, textBank.getText(53), viewWidth / 2, y, 8);
                textBank.drawString(graphics, Integer.toString(collected[0]), viewWidth / 2, y, 4);
                y += gap + lineHeight;
                textBank.drawString(graphics, textBank.getText(54), viewWidth / 2, y, 8);
                textBank.drawString(graphics, Integer.toString(collected[1]), viewWidth / 2, y, 4);
                y += gap + lineHeight;
                textBank.drawString(graphics, textBank.getText(55), viewWidth / 2, y, 8);
                textBank.drawString(graphics, Integer.toString(collected[2]), viewWidth / 2, y, 4);
                textBank.drawStringFixed(graphics, textBank.getText(62) + totalScore, viewWidth / 2,
                        y + ((gap << 1) + lineHeight), 1, textBank.getText(62) + 1000);
            } else if (summaryStep >= 2 && summaryStep <= 6) {
                int gap = lineHeight / 4;
                int y = panelY + (panelHeight - (lineHeight * 6 + gap * 7)) / 2;
                textBank.drawString(graphics, textBank.getText(3), viewWidth / 2, y, 1);
                y += (gap << 1) + lineHeight;
                textBank.drawString(graphics, textBank.getText(57 + summaryStep - 2), viewWidth / 2, y, 1);
                y += gap + lineHeight;
                loader.bonusLayer.drawCellAnimated(graphics, summaryStep - 2, 0, GameScreen2.getWidth() / 2 - loader.bonusLayer.getWidth2(summaryStep - 2, 0), y + (lineHeight - loader.bonusLayer.getHeight2(summaryStep - 2, 0)) / 2, 0);
                textBank.drawString(graphics, ": " + pieceCounts[summaryStep - 2], viewWidth / 2, y, 4);
                y += gap + lineHeight;
                textBank.drawString(graphics, "x" + pieceValues[summaryStep - 2], viewWidth / 2, y, 1);
                y += gap + lineHeight;
                textBank.drawStringFixed(graphics, textBank.getText(56) + Integer.toString(pieceBonus), viewWidth / 2,
                        y, 1, textBank.getText(56) + 1000);
                textBank.drawStringFixed(graphics, textBank.getText(62) + Integer.toString(totalScore), viewWidth / 2,
                        y + ((gap << 1) + lineHeight), 1, textBank.getText(62) + 1000);
            } else if (summaryStep == 7) {
                int gap = lineHeight / 4;
                int y = panelY + (panelHeight - (lineHeight * 5 + gap * 6)) / 2;
                textBank.drawStringFixed(graphics, textBank.getText(3), viewWidth / 2, y, 1, textBank.getText(3) + 7);
                y += (gap << 1) + lineHeight;
                textBank.drawStringFixed(graphics, textBank.getText(63) + levelsCleared, viewWidth / 2, y, 1,
                        textBank.getText(63) + 9);
                y += gap + lineHeight;
                textBank.drawStringFixed(graphics, textBank.getText(56) + bonusPoints, viewWidth / 2, y, 1,
                        textBank.getText(56) + 200);
                textBank.drawStringFixed(graphics, textBank.getText(62) + Integer.toString(totalScore), viewWidth / 2,
                        y + (gap * 3 + (lineHeight << 1)), 1, textBank.getText(62) + 1000);
            } else if (summaryStep == 8) {
                int gap = lineHeight / 4;
                int y = panelY + (panelHeight - (lineHeight * 5 + gap * 6)) / 2;
                textBank.drawStringFixed(graphics, textBank.getText(3), viewWidth / 2, y, 1, textBank.getText(3) + 7);
                y += (gap << 1) + lineHeight;
                String minutes = Integer.toString(totalTimeMs / 1000 / 60);
                String seconds;
                if ((seconds = Integer.toString(totalTimeMs / 1000 % 60)).length() == 1) {
                    seconds = "0" + seconds;
                }
                textBank.drawStringFixed(graphics, textBank.getText(65) + minutes + ":" + seconds,
                        viewWidth / 2, y, 1, textBank.getText(65) + "00:00");
                y += gap + lineHeight;
                textBank.drawStringFixed(graphics, textBank.getText(56) + timeBonus, viewWidth / 2, y, 1,
                        textBank.getText(56) + 1000);
                textBank.drawStringFixed(graphics, textBank.getText(62) + Integer.toString(totalScore), viewWidth / 2,
                        y + (gap * 3 + (lineHeight << 1)), 1, textBank.getText(62) + 1000);
            } else if (summaryStep >= 9) {
                messageBox.paint(graphics);
            }
            GameScreen2.getInstance().drawSoftKeys(graphics, 0, -1);
            return;
        }
        // During a fade, the board stays drawn behind an open message or tip.
        if (!popupPending && (tutorialShown || messageShown) && (state == 6 || state == 8)) {
            drawBoard(graphics);
            drawHud(graphics);
            drawCounters(graphics);
            drawHistory(graphics);
        }
        if (!tutorialShown && !messageShown && (state == 6 || state == 8)) {
            if (resumed) {
                drawBoard(graphics);
            }
            drawHud(graphics);
            drawCounters(graphics);
            drawHistory(graphics);
            // Dissolve transition made of 16x16 blocks.
            int progress;
            if (state == 6) {
                // Dissolve progress runs 0 to 16, rising over the fade-out and falling over the
                // fade-in. A block is covered when (c XOR r) + progress is at least 15, so at
                // progress 8 the blocks with c XOR r of 7 or more are filled; a value of exactly
                // 15 fills a centred half-size block.
                progress = (1000 - stateTimer << 4) / 1000;
            } else {
                progress = (stateTimer << 4) / 1000;
            }
            for (int r = 0; r < 16; r++) {
                for (int c = 0; c < 16; c++) {
                    int coverage;
                    if ((coverage = (c ^ r) + progress) >= 15) {
                        int bx = c * viewWidth / 16;
                        int by = r * viewHeight / 16;
                        int bw = (c + 1) * viewWidth / 16 - bx;
                        int bh = (r + 1) * viewHeight / 16 - by;
                        if (coverage == 15) {
                            bx += bw / 4;
                            by += bh / 4;
                            bw /= 2;
                            bh /= 2;
                        }
                        graphics.setColor(1771574);
                        graphics.fillRect(bx, by, bw, bh);
                    }
                }
            }
        }
        if (state == 0 || state == 3 || state == 1) {
            drawBoard(graphics);
            drawEffects(graphics);
            drawHud(graphics);
            drawCounters(graphics);
            drawHistory(graphics);
            if (state == 0) {
                // Combo captions are drawn at their fixed-point x shifted down to pixels.
                for (int i = 0; i < popupCodes.size(); i++) {
                    tmpX = ((Integer) popupX.elementAt(i)).intValue();
                    tmpCode = ((Integer) popupCodes.elementAt(i)).intValue();
                    int popupTop = ((Integer) popupY.elementAt(i)).intValue();
                    textBank.drawTextById(graphics, tmpCode, tmpX >> 10, popupTop, 3);
                }
                for (int i = 0; i < animIds.size(); i++) {
                    tmpX = ((Integer) animIds.elementAt(i)).intValue();
                    tmpY = ((Integer) animLife.elementAt(i)).intValue();
                    tmpCode = ((Integer) animX.elementAt(i)).intValue();
                    tmpW = ((Integer) animY.elementAt(i)).intValue();
                    loader.extrasLayer.drawCellAnimated(graphics, tmpX, tmpY, tmpCode, tmpW, 0);
                }
            }
        }
        if (state == 2 || state == 1 || state == 3) {
            drawHud(graphics);
            drawCounters(graphics);
            drawHistory(graphics);
            drawBoard(graphics);
        }
        if (state == 4 && !tutorialShown && !messageShown) {
            if (mode == 2) {
                messageBox.paint(graphics);
                return;
            }
            int lineHeight = textBank.getFont().getHeight();
            drawPanel(graphics);
            if (!Widget.isAnimationDone()) {
                return;
            }
            int y;
            // Intro panel: level, goals with their symbols and time allowed, vertically centred
            // but starting no higher than panelY.
            if ((y = panelY + (panelHeight - (lineHeight * 7 + lineHeight * 6 / 4)) / 2) < panelY) {
                y = panelY;
            }
            textBank.drawString(graphics, textBank.getText(0) + " " + level, viewWidth / 2, y, 1);
            y += lineHeight * 5 / 4;
            textBank.drawTextById(graphics, 1, viewWidth / 2, y, 1);
            y += lineHeight * 5 / 4;
            for (int i = 0; i < 3; i++) {
                String goalLine = Integer.toString(goals[i]) + " " + resourceSymbols[i];
                textBank.drawString(graphics, goalLine, GameScreen2.getWidth() / 2, y, 1);
                y += lineHeight * 5 / 4;
            }
            String timeLine;
            if (mode == 1) {
                String seconds;
                // Time allowed as m:ss, so 95 s shows 1:35.
                if ((seconds = "" + bonusTime % 60).length() == 1) {
                    seconds = "0" + seconds;
                }
                timeLine = textBank.getText(9) + " " + bonusTime / 60 + ":" + seconds;
            } else {
                String seconds;
                if ((seconds = "" + levelTimes[level] % 60).length() == 1) {
                    seconds = "0" + seconds;
                }
                timeLine = textBank.getText(9) + " " + levelTimes[level] / 60 + ":" + seconds;
            }
            textBank.drawString(graphics, timeLine, viewWidth / 2, y, 1);
            y += lineHeight * 5 / 4;
            textBank.drawTextById(graphics, 2, viewWidth / 2, y, 1);
        }
        if (state == 5) {
            int lineHeight;
            int gap = (lineHeight = textBank.getFont().getHeight()) / 4;
            drawPanel(graphics);
            if (!Widget.isAnimationDone()) {
                return;
            }
            int y;
            if ((y = panelY + (panelHeight - (lineHeight * 8 + gap * 2)) / 2) < panelY) {
                y = panelY;
            }
            textBank.drawTextById(graphics, 3, viewWidth / 2, y, 1);
            y += lineHeight + gap;
            textBank.drawString(graphics, textBank.getText(0) + " " + level, viewWidth / 2, y, 1);
            y += lineHeight + gap;
            // Results: the three gains, the total and best chain, and the time used except in mode
            // 2.
            for (int i = 0; i < 6; i++) {
                if (i < 3) {
                    textBank.drawString(graphics, textBank.getText(i + 3 + 1) + " " + roundCounts[i], viewWidth / 2, y, 1);
                } else if (i == 3) {
                    textBank.drawString(graphics, textBank.getText(7) + " " + totalCombo, viewWidth / 2, y, 1);
                } else if (i == 4) {
                    textBank.drawString(graphics, textBank.getText(8) + " " + maxCombo, viewWidth / 2, y, 1);
                } else if (mode != 2) {
                    textBank.drawString(graphics, textBank.getText(9) + " " + timeText, viewWidth / 2, y, 1);
                }
                y += lineHeight;
            }
        }
        if (state == 7 && !tutorialShown && !messageShown) {
            drawShop(graphics);
        }
        if (tutorialShown) {
            drawPanel(graphics);
            if (!Widget.isAnimationDone()) {
                return;
            }
            infoBox.paint(graphics);
        } else if (messageShown) {
            drawPanel(graphics);
            if (!Widget.isAnimationDone()) {
                return;
            }
            messageBox.paint(graphics);
        }
        GameScreen2 menu = GameScreen2.getInstance();
        if (tutorialShown) {
            menu.drawSoftKeys(graphics, 0, -1);
            return;
        }
        // Buy and quit confirmations also show a cancel soft key.
        if (messageShown) {
            if (!buyPending && !quitPending) {
                menu.drawSoftKeys(graphics, 0, -1);
                return;
            }
            menu.drawSoftKeys(graphics, 0, 1);
        } else {
            if (state == 0) {
                menu.drawSoftKeys(graphics, 7, -1);
                return;
            }
            if (state == 2) {
                menu.drawSoftKeys(graphics, 7, 6);
                return;
            }
            if (state == 4 || state == 5 || state == 9) {
                menu.drawSoftKeys(graphics, 0, -1);
                return;
            }
            if (state == 7) {
                menu.drawSoftKeys(graphics, 0, 2);
            }
        }
    }

    /**
     * Stores a better result in the high score record. Mode 0 writes piece counts and the best
     * total to slot 0. Other modes update their part of bonusValues only when it is beaten, and
     * then write all of bonusValues to slot 1. Modes marked in settingFlags store nothing.
     */
    private void saveProgress() {
        if (GameScreen2.settingFlags[mode]) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            int slot;
            if (mode == 0) {
                slot = 0;
                for (int i = 0; i < pieceCounts.length; i++) {
                    // Copies the piece counts into scoreValues, so slot 0 holds the six ints that
                    // loadHighScores reads back.
                    GameScreen2.scoreValues[i] = GameScreen2.scoreCounts[i];
                    output.writeInt(GameScreen2.scoreCounts[i]);
                }
                output.writeInt(GameScreen2.scoreValues[5]);
            } else {
                slot = 1;
                if (mode == 3) {
                    int sum = 0;
                    for (int i = 0; i < 3; i++) {
                        sum += roundCounts[i];
                    }
                    // Mode 3 keeps the best sum of one level's gains, and mode 1 keeps the level
                    // and banked sum of its best run.
                    if (sum <= GameScreen2.bonusValues[4]) {
                        return;
                    }
                    GameScreen2.bonusValues[4] = sum;
                } else if (mode == 1) {
                    int sum = 0;
                    for (int i = 0; i < collected.length; i++) {
                        sum += collected[i];
                    }
                    if (sum <= GameScreen2.bonusValues[1]) {
                        return;
                    }
                    GameScreen2.bonusValues[0] = level;
                    GameScreen2.bonusValues[1] = sum;
                } else {
                    int secs = this.elapsedSecs;
                    // Mode 2 compares the combined level and time score against the stored one.
                    if (GameScreen2.getInstance().computeBonus(level, secs) <= GameScreen2.getInstance().getBonus()) {
                        return;
                    }
                    GameScreen2.bonusValues[2] = level;
                    GameScreen2.bonusValues[3] = secs;
                }
                for (int i = 0; i < GameScreen2.bonusValues.length; i++) {
                    output.writeInt(GameScreen2.bonusValues[i]);
                }
            }
            GameCanvas.saveRecord("DiamentyHS" + slot, stream);
        } catch (Exception e) {
        } finally {
            try {
                GameCanvas.closeRecordStore();
                output.close();
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Reads slot 0 (six ints) or, for any positive slot, slot 1 (all of bonusValues). A missing or
     * short record leaves the remaining values unchanged.
     */
    public static void loadHighScores(int slot) {
        if (slot > 0) {
            slot = 1;
        }
        DataInputStream stream = GameCanvas.loadRecord("DiamentyHS" + slot);
        try {
            if (slot == 0) {
                for (int i = 0; i < 6; i++) {
                    GameScreen2.scoreValues[i] = stream.readInt();
                }
            } else {
                for (int i = 0; i < GameScreen2.bonusValues.length; i++) {
                    GameScreen2.bonusValues[i] = stream.readInt();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                GameCanvas.closeRecordStore();
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * While play runs with no panel open, resets the scroll and shows pause message 50.
     */
    public final void pause() {
        if (!tutorialShown && !messageShown && state == 0) {
            scrollOffset = 0;
            if (!messageShown && !tutorialShown && state == 0) {
                showMessageById(50);
            }
        }
    }

    /**
     * Marks the current mode as excluded from stored high scores.
     */
    public final void disableScoring() {
        GameScreen2.settingFlags[mode] = true;
    }

    /**
     * Handles touch: list selection, taps on a panel as confirm, dragging a panel's text, the shop
     * arrows and piece, and selecting and swapping tiles.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (listShown) {
            GameScreen2.handleTouchSelect(y, type);
            return;
        }
        ScrollingText box = null;
        if (tutorialShown) {
            box = infoBox;
        } else if (messageShown) {
            box = messageBox;
        }
        // A tap on the panel acts like the confirm key.
        if (Widget.isAnimationDone() && (box != null || state == 4 || state == 5) && type == 0 && Math.abs(x - GameCanvas.touchX) < 2
                && Math.abs(y - GameCanvas.touchY) < 2 && x > 320 - GameScreen2.mainMap.getWidth2(6, 0) / 2 && x < 320 + GameScreen2.mainMap.getWidth2(6, 0) / 2 && y > panelY
                && y < panelY + panelHeight) {
            GameCanvas.flagCommandKeyDown(64);
        }
        // While a panel is open, a drag scrolls its text and nothing else reacts.
        if (Widget.isAnimationDone() && box != null) {
            if (box.isScrolling()) {
                box.scrollOffset = GameScreen2.dragClamp(y, box.getY(), box.getHeight(), box.getTotalHeight(), box.scrollOffset >> 10) << 10;
            }
            return;
        }
        // Shop taps reuse drawShop's layout. A tap level with the piece picks the previous or next
        // piece by the arrows, and a tap on the piece itself asks to buy it.
        if (state == 7 && box == null && type == 0) {
            ResourceLoader loader = ResourceLoader.obtainInstance();
            int leftArrowX = 320 - maxPieceWidth() / 2 - loader.bonusLayer.getWidth2(17, 0) - GameScreen2.getAnimFrame() - 2;
            int top = Layout.shopTop - GameScreen2.mainMap.getHeight2(7, 0) + (GameScreen2.mainMap.getHeight2(7, 0) - panelHeight) / 2;
            int height = panelHeight;
            if (top < 0) {
                height += top - 3;
                top = 3;
            }
            int textHeight = wrappedPieceText.length * textBank.getFont().getHeight();
            int gap;
            if ((gap = (height - textHeight - (maxPieceHeight() + 2) - maxResourceIconHeight() - textBank.getFont().getHeight()) / 5) < 0) {
                gap = 0;
            }
            int pieceY = top + gap + (textHeight + gap);
            int pieceW = loader.bonusLayer.getWidth2(22 + selectedIdx, GameScreen2.savedToggle);
            int pieceH = loader.bonusLayer.getHeight2(22 + selectedIdx, GameScreen2.savedToggle);
            if (y > pieceY - pieceH / 2 && y < pieceY + (pieceH << 1)) {
                if (x < leftArrowX + loader.bonusLayer.getWidth2(17, 0)) {
                    selectedIdx--;
                    if (selectedIdx < 0) {
                        selectedIdx = pieceCounts.length - 1;
                    }
                    wrapPieceText();
                    return;
                }
                if (x > 320 + maxPieceWidth() / 2 + GameScreen2.getAnimFrame() + 2) {
                    selectedIdx++;
                    if (selectedIdx >= pieceCounts.length) {
                        selectedIdx = 0;
                    }
                    wrapPieceText();
                    return;
                }
            }
            if (y > pieceY && y < pieceY + pieceH && x > viewWidth / 2 - pieceW / 2 && x < viewWidth / 2 + pieceW / 2) {
                if (canAfford(selectedIdx)) {
                    buyPending = true;
                    showCancelableMessage(30, true);
                    return;
                }
                showMessageById(29);
            }
            return;
        }
        if (boardActive) {
            // Board taps map to 39-px columns and 40-px rows, clamped to the 8 by 8 visible area;
            // 8 is added to reach board rows.
            if (x > 321 - scrollOffset && x < 321 - scrollOffset + 312 && y > Layout.boardY && y < Layout.boardY + 320) {
                int col = (x - (321 - scrollOffset)) / 39;
                int row;
                if ((row = (y - Layout.boardY) / 40) > 7) {
                    row = 7;
                }
                row += 8;
                if (col > 7) {
                    col = 7;
                }
                if (selX1 != -1 && touchSelected) {
                    if (type == 0) {
                        // Tapping the selected cell again deselects it.
                        if (col == selX1 && row == selY1) {
                            selX1 = -1;
                            selY1 = -1;
                            return;
                        }
                        // The second tap picks the neighbour along the axis with the larger
                        // distance, with ties going sideways. From (3,10), a tap at (5,11) swaps
                        // with (4,10).
                        if (Math.abs(selX1 - col) >= Math.abs(selY1 - row)) {
                            if (col > selX1) {
                                selX2 = selX1 + 1;
                                selY2 = selY1;
                            } else {
                                selX2 = selX1 - 1;
                                selY2 = selY1;
                            }
                            boardActive = false;
                            setSwapMarkers();
                            return;
                        }
                        if (row > selY1) {
                            selX2 = selX1;
                            selY2 = selY1 + 1;
                        } else {
                            selX2 = selX1;
                            selY2 = selY1 - 1;
                        }
                        boardActive = false;
                        setSwapMarkers();
                        return;
                    }
                } else {
                    // A press or drag selects the touched cell and moves the cursor there; only a
                    // press arms the next tap to swap.
                    if (selX1 != col || selY1 != row) {
                        selX1 = col;
                        selY1 = row;
                        selectAnimTime = 0;
                        cursorTimerC = 0;
                        cursorX = selX1;
                        cursorY = selY1;
                    }
                    if (type == 0) {
                        touchSelected = true;
                        return;
                    }
                    touchSelected = false;
                }
                return;
            }
            // Touches outside the board clear the selection.
            selX1 = -1;
            selY1 = -1;
        }
    }

    public final void setEntries(TextEntry[] entries) {}

    /**
     * Shows text 71 for code 1 and text 72 otherwise, then waits in resultShown for confirm.
     */
    public final void showSubmitResult(int code) {
        TextBundle texts = GameScreen2.getInstance().textBundle;
        if (code == 1) {
            showMessage(texts.getText(71));
        } else {
            showMessage(texts.getText(72));
        }
        submitMenuShown = false;
        resultShown = true;
    }

    /**
     * Code 3 unlocks levels and shows the unlocked rank in text 68; any other code shows text 69.
     * The text is wrapped to 512 px for the full-screen info page.
     */
    public final void showSubmitInfo(int code) {
        GameScreen2 menu;
        TextBundle texts = (menu = GameScreen2.getInstance()).textBundle;
        String text;
        if (code == 3) {
            GameScreen2.getInstance().unlockLevels();
            String rank = texts.getText(GameScreen2.levelNameId(menu.getSelectedId()));
            text = TextBundle.replace(texts.getText(68), "<m>", rank);
        } else {
            text = texts.getText(69);
        }
        infoLines = TextBundle.wrap(text, ' ', 512, Font.getFont(0, 0, 0));
        infoShown = true;
    }

    /**
     * Opens the send screen that tickFrame serves while sendShown is set.
     */
    public final void openSendScreen() {
        sendShown = true;
        GameScreen2.getInstance().buildDescription();
    }

    /**
     * Closes the submit result and reopens the name form.
     */
    public final void closeSubmitResult() {
        resultShown = false;
        messageShown = false;
        openNameForm();
    }

    /**
     * Shows a form for the player's name, prefilled from GameEventSink or from
     * GameScreen2.playerName when that is empty. formShown keeps tickFrame and paint idle while
     * the form is up.
     */
    private void openNameForm() {
        String name;
        if ((name = GameEventSink.getInstance().getPlayerName()) == null || name.length() == 0) {
            name = GameScreen2.playerName;
        }
        String title = TextBundle.replace("" + GameScreen2.getInstance().textBundle.getText(42), "\n", "");
        Form form = new Form(title);
        TextField field = new TextField("", "", 15, TextField.ANY);
        form.append(field);
        field.setString(name);
        GameCanvas.lock();
        Display.getDisplay(midlet).setCurrent(form);
        Command okCommand = new Command("Ok", Command.OK, 0);
        Command backCommand = new Command("<-", Command.BACK, 0);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(new NameFormListener(this));
        formShown = true;
        GameCanvas.resetInputState();
    }

    /**
     * Moves from the level list to the send screen with the confirmation text.
     */
    public final void confirmList() {
        GameScreen2 menu = GameScreen2.getInstance();
        listShown = false;
        menu.closeMenu();
        menu.buildConfirmText();
        sendShown = true;
        menu.buildDescription();
    }
}
