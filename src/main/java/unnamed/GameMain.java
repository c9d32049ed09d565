package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it loads the game's data, starts the Engine, and holds the menu, the game screens,
 * the strings, the sounds and the scores. Screens: 4 the menu, 0 a game, 26 the tutorial, 27 the
 * challenge.
 */
public class GameMain extends MIDlet {
    public static final int FONT_ID = 1;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    // The menu's choices, in the order of their strings 301 to 303.
    public static final int[] SCREENS = {0, 26, 27};

    public static SpriteSheet dialogFont;
    public static SpriteSheet iconSheet;
    public static SpriteSheet cardSheet;
    public static Random random = new Random();
    private static Hashtable strings;

    public boolean inPlay;
    public boolean eventsEnabled = true;
    public int currentScreen;
    public int nextScreen;
    public int highScore;
    public int selectedCell = -1;
    public int savedState = -1;
    public int unlocks;
    // For each game screen (by sceneOffset), a bit for each result it reached.
    public int[] reached = new int[3];
    // Nine score slots, one per scoring hand rank: [i][0] saved when the challenge began, [i][1] now.
    public int[][] slotTable = new int[9][2];
    public String overlayText;
    public PokerTable table;
    public SpriteSheet menu;
    // Keys queued by the Engine: {game action, key code, screen pressed on}.
    public Vector keys = new Vector();
    private Player player;

    protected void startApp() {
        // startApp runs again after a pause. A table means everything is loaded and the thread is
        // running, so nothing is repeated.
        if (table != null) {
            return;
        }
        SpriteSheet.init(this, "");
        // The font must be loaded before dialogFont is built on FONT_ID.
        SpriteSheet.loadFont(new int[] {FONT_ID}, "?02", "/font.png");
        dialogFont = new SpriteSheet(FONT_ID, true);
        iconSheet = SpriteSheet.loadSprite("?01", "/icons.png", null, null, false, false, -1);
        cardSheet = SpriteSheet.loadSprite("?00", "/cards.png", null, null, false, false, 1);
        Engine engine = new Engine();
        // The table needs the Engine's size, and it must exist before the thread starts, because
        // run() reads getGameMain().table at once.
        table = new PokerTable(this, engine.getWidth(), engine.getHeight());
        readScores();
        menu = new SpriteSheet(true);
        menu.allocate(SCREENS.length);
        for (int i = 0; i < SCREENS.length; i++) {
            // Each item's frame holds its string and its value is the screen it starts, read back
            // by getCurrentValue.
            menu.setFrames(i, new char[][] {PokerTable.localizedText(301 + i)}, SCREENS[i]);
        }
        Display.getDisplay(this).setCurrent(engine);
        new Thread(engine).start();
        setScreen(4);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        clearEvents();
    }

    /**
     * Applies the queued keys to the screen they were pressed on. On the menu: up, down and fire.
     * On the table: fire dismisses a message first; then arrows move the cursor, fire picks a hand
     * card (taking it back when it lies on the board) or places the picked one on an empty cell,
     * the left soft key or # ends the turn, the right soft key or * leaves for the menu.
     */
    public static void processInputQueue() {
        GameMain game = PokerTable.getGameMain();
        PokerTable table = game.table;
        while (!game.keys.isEmpty()) {
            int[] key = (int[]) game.keys.elementAt(0);
            game.keys.removeElementAt(0);
            int action = key[0];
            int code = key[1];
            int cursor = table.cursor;
            int queued = table.states.size();
            // Menu keys act only while no screen owns the table.
            if (key[2] == 4 && table.owner == null) {
                if (action == Canvas.UP) {
                    game.menu.prevFrame();
                } else if (action == Canvas.DOWN) {
                    game.menu.advanceFrame();
                } else if (action == Canvas.FIRE) {
                    game.currentScreen = game.menu.getCurrentValue();
                    // currentScreen is set first because setScreen(10) and resetRound read it.
                    game.setScreen(10);
                }
            } else if (key[2] != game.currentScreen || table.owner == null) {
                // Keys pressed on another screen, or while the table has no owner, are dropped.
                continue;
            } else if (action == Canvas.FIRE && table.isBlocked()) {
                table.messages.removeElementAt(table.blockingIndex());
                // After a restart is requested, dismissing the blocking message shows every
                // remaining message again.
                if (table.pendingRestart) {
                    for (int i = 0; i < table.messages.size(); i++) {
                        ((int[]) ((Object[]) table.messages.elementAt(i))[0])[5] = 1;
                    }
                    table.pendingRestart = false;
                }
            } else if (code == SOFT_RIGHT || code == Canvas.KEY_STAR
                    || code == SOFT_LEFT && !table.active && table.isDealt && table.states.isEmpty()) {
                SpriteSheet leave = SpriteSheet.forType(3);
                leave.setLimit(-1);
                table.pushState(leave);
            } else if (!table.active) {
                continue;
            } else if (code == SOFT_LEFT || code == Canvas.KEY_POUND) {
                // The flag keeps a second press from queueing state 5 again, and a locked panel 0
                // ignores the key.
                if (!table.slotLocked[0] && !table.slotFlag[0]) {
                    table.setSlotFlag(0);
                    table.pushState(SpriteSheet.forType(5));
                }
            } else if (action == Canvas.LEFT && PokerTable.colOf(cursor) > 0 || action == Canvas.RIGHT && PokerTable.colOf(cursor) < 4) {
                table.focusCell(cursor + (action == Canvas.LEFT ? -1 : 1));
            } else if (action == Canvas.UP && cursor >= 5 || action == Canvas.DOWN && cursor < PokerTable.HAND) {
                table.focusCell(cursor + (action == Canvas.UP ? -5 : 5));
            } else if (action == Canvas.FIRE && cursor >= PokerTable.HAND && table.cellKindAt(cursor) != PokerTable.EMPTY) {
                // initialHand starts at HAND, so the first pick clears a flag on cell 25, which
                // holds none.
                table.setFlagAt(table.initialHand, false);
                table.initialHand = cursor;
                table.setFlagAt(cursor, true);
                if (table.handValue(cursor) != PokerTable.EMPTY) {
                    SpriteSheet back = SpriteSheet.forType(4);
                    back.setLimit(cursor);
                    back.setWidth(cursor);
                    table.pushState(back);
                }
            } else if (action == Canvas.FIRE && cursor < PokerTable.HAND && table.cellKindAt(cursor) == PokerTable.EMPTY) {
                SpriteSheet place = SpriteSheet.forType(4);
                place.setLimit(cursor);
                place.setWidth(table.initialHand);
                table.pushState(place);
            }
            // The keys after one that queued a state wait for the next tick, when the state has run.
            if (table.states.size() > queued) {
                return;
            }
        }
    }

    // The string table is pack entry 3: a count, then an id and a UTF string for each.
    public static String loadString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            // The table is cached before reading, so a failed read is not retried; ids it lacks
            // return null.
            DataInputStream in = SpriteSheet.openStream("?03");
            try {
                // On a read error the strings read so far stay available.
                for (int count = in.readUnsignedShort(); count > 0; count--) {
                    strings.put(new Integer(in.readUnsignedShort()), in.readUTF());
                }
                in.close();
            } catch (IOException e) {
            }
        }
        return (String) strings.get(new Integer(id));
    }

    /**
     * -1 shows the table, 4 the menu; 10 starts a game on currentScreen: a new round on the
     * table, state 0 for a game or 12 for the tutorial and the challenge, and shows the table.
     */
    public void setScreen(int screen) {
        // The menu clears the messages but leaves the queued states and the owner as they were.
        if (screen == 4) {
            inPlay = false;
            overlayText = null;
            table.messages.removeAllElements();
            return;
        }
        if (screen == 10) {
            resetRound();
            table.states.removeAllElements();
            overlayText = null;
            inPlay = true;
            selectedCell = -1;
            if (currentScreen == 27) {
                // The challenge keeps the slot values it began with in column 0.
                for (int i = 0; i < 9; i++) {
                    slotTable[i][0] = slotTable[i][1];
                }
            }
            table.pushState(SpriteSheet.forType(currentScreen == 0 ? 0 : 12));
        }
        // Every screen but the menu hands the table to the Engine, which then paints it and routes
        // its keys.
        table.owner = Engine.getInstance();
    }

    public int pendingCount(int screen) {
        int count = 0;
        for (int i = 0; i < keys.size(); i++) {
            if (((int[]) keys.elementAt(i))[2] == screen) {
                count++;
            }
        }
        return count;
    }

    public void clearEvents() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void postEvent(int id, int loops) {
        try {
            // The sound is the resource "/<id>.wav". Any failure leaves no player and plays
            // nothing.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public int sceneOffset(int screen) {
        return screen == 26 ? 1 : screen == 27 ? 2 : 0;
    }

    // Records the table's finished round: its score against the best, its scored hands into the slots.
    public void endRound() {
        if (table.score > highScore) {
            highScore = table.score;
            table.scoreDirty = true;
        }
        for (int i = 0; i < 9; i++) {
            if (table.handCounts[i] != 0) {
                // The counts are cleared once added, so a second endRound does not add them again.
                setSlotValue(i, slotTable[i][1] + table.handCounts[i]);
                table.handCounts[i] = 0;
                table.scoreDirty = true;
            }
        }
    }

    // A new round: a shuffled deck, an empty board and hand, counters reset, the first deal pending.
    public void resetRound() {
        PokerTable t = table;
        // An inside-out shuffle builds a random order of 0 to 51 whatever the deck held. Each step
        // reads only an entry already written (j <= i), or its own, which is then replaced. With i
        // = 2 and j = 0, deck[2] takes deck[0], and deck[0] becomes 2.
        for (int i = 0; i < t.deck.length; i++) {
            int j = random.nextInt(i + 1);
            t.deck[i] = t.deck[j];
            t.deck[j] = i;
        }
        for (int cell = 0; cell < t.cells.length; cell++) {
            t.cells[cell] = PokerTable.EMPTY;
            t.bits[cell] = 0;
        }
        for (int i = 0; i < PokerTable.HAND_SIZE; i++) {
            t.placedAt[i] = PokerTable.EMPTY;
        }
        for (int i = 0; i < 4; i++) {
            t.slotVisible[i] = true;
            t.slotFlag[i] = false;
            t.slotLocked[i] = true;
        }
        t.deckPos = 0;
        t.pending = PokerTable.HAND_SIZE;
        t.roundIndex = 0;
        // The tutorial has one round per level plus one, 4 with three levels; other games have 8.
        t.roundLimit = currentScreen == 26 ? PokerTable.levels.length + 1 : 8;
        t.score = 0;
        t.pendingScore = 0;
        t.earned = 0;
        t.balance = 40;
        t.playable = 0;
        t.turnMode = 0;
        t.action = 0;
        // HAND as the pick means no hand card is picked yet.
        t.initialHand = PokerTable.HAND;
        t.cursor = 12;
        t.active = false;
        t.isDealt = false;
        t.drawn = false;
        // Only a game from the menu's first choice starts without a retry.
        t.canRetry = !isNewGame();
        t.shownHighTip = false;
        t.shownLowTip = false;
        t.shownMidTip = false;
        PokerTable.sprites.removeAllElements();
    }

    // The player's rating: how many of the nine scoring hands were ever made.
    public int getStars() {
        int stars = 0;
        for (int i = 0; i < 9; i++) {
            stars += slotTable[i][1] > 0 ? 1 : 0;
        }
        return stars;
    }

    public boolean hasUnlock(int flag) {
        // flag must lie in 0 to 31, one bit of the int.
        return (unlocks & 1 << flag) != 0;
    }

    public void unlock(int flag) {
        unlocks |= 1 << flag;
        table.scoreDirty = true;
    }

    public void finishGame() {
        endRound();
        inPlay = false;
    }

    // Sets the saved game state and writes the scores to the record store when either changed.
    public void changeState(int state) {
        // The store is written only when the state or the scores changed.
        if (state == savedState && !table.scoreDirty) {
            return;
        }
        savedState = state;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record is 15 ints: state, best score, unlocks, the nine slots and the three
            // reached masks. readScores reads them in the same order, so both must change
            // together.
            out.writeInt(savedState);
            out.writeInt(highScore);
            out.writeInt(unlocks);
            for (int i = 0; i < 9; i++) {
                out.writeInt(slotTable[i][1]);
            }
            for (int i = 0; i < reached.length; i++) {
                out.writeInt(reached[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            // The store keeps one record, which MIDP numbers 1 when it is first added.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            // Cleared only after a successful write. A failure leaves the scores marked as
            // changed, so the next call writes them again.
            table.scoreDirty = false;
        } catch (Exception e) {
        }
    }

    private void readScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            // A short or unreadable record keeps the values read so far and the defaults for the
            // rest.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                savedState = in.readInt();
                highScore = in.readInt();
                unlocks = in.readInt();
                for (int i = 0; i < 9; i++) {
                    slotTable[i][1] = in.readInt();
                }
                for (int i = 0; i < reached.length; i++) {
                    reached[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void setSlotValue(int slot, int value) {
        slotTable[slot][1] = value;
    }

    // The tutorial plays slowly.
    public boolean isSlowMode() {
        return currentScreen == 26;
    }

    // A game from the menu's first choice plays for a goal; the others for their balance.
    public boolean isNewGame() {
        return currentScreen == 0;
    }

    public int getGoalScore() {
        // With 3 stars the goal is 60 and the limit 120.
        return 30 + 10 * getStars();
    }

    public int getGoalLimit() {
        return 2 * getGoalScore();
    }

    public void recordScreen(int what, int screen) {
        // what must lie in 0 to 31.
        reached[sceneOffset(screen)] |= 1 << what;
        table.scoreDirty = true;
    }

    /**
     * Puts parts[d] in place of each "%d" of the text, then breaks it at spaces into lines no
     * wider than width, measured with font. A word wider than width stays on a line of its own.
     */
    public char[][] formatLines(SpriteSheet font, char[] text, int width, char[][] parts) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length; i++) {
            // Only one digit follows %, so at most ten parts. A % at the end, or one whose digit
            // has no part, is copied as it is.
            int part = i + 1 < text.length && text[i] == '%' ? text[i + 1] - '0' : -1;
            if (parts != null && part >= 0 && part < parts.length) {
                buffer.append(parts[part]);
                i++;
            } else {
                buffer.append(text[i]);
            }
        }
        char[] all = buffer.toString().toCharArray();
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        // end is the last space seen. When the text from start to this space is too wide, the line
        // breaks at end. With "ab cd ef", where "ab cd" fits and the whole does not, the lines are
        // "ab cd" and "ef".
        for (int i = 0; i <= all.length; i++) {
            if (i == all.length || all[i] == ' ') {
                // The end > start test keeps a first word wider than width from being broken; it
                // stays whole on its line.
                if (end > start && font.measureTextRange(all, start, i - start) > width) {
                    lines.addElement(new String(all, start, end - start).toCharArray());
                    start = end + 1;
                }
                end = i;
            }
        }
        // The remainder is always added, so an empty text gives one empty line.
        lines.addElement(new String(all, start, all.length - start).toCharArray());
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}
