/*
 * Holds the game's board state and draws it. cells and bits share one index, 0 to 29: the 25 board
 * cells, then the 5 hand cells. A hand card put on the board this turn stays in its hand cell,
 * with placedAt recording where it lies, until updateHand removes it. updateBoard scores full
 * lines that hold a card marked playable, and queues state records that the Engine runs one per
 * tick from the front of states. paint draws only dirty cells into an offscreen image, copies that
 * image, and then overlays the animations, the cursor, the panels and the messages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The table that SpriteSheet.runState plays on: a 5 x 5 board (cell = row * 5 + column), the hand's
 * cells from 25 drawn as a sixth row, the deck, the score, the four panels beside the board, the
 * on-screen messages and the queue of state records. Lines 0 to 4 are the rows, 5 to 9 the columns,
 * 10 and 11 the diagonals. Card kinds are suit * 13 + rank (rank 0 the ace), 63 an empty cell.
 */
public class PokerTable {
    /**
     * 63 lies above the largest kind, 51, and still fits a shift of a 64-bit long.
     */
    public static final int EMPTY = 63;
    public static final int HAND = 25;
    public static final int HAND_SIZE = 5;
    public static final int CELL_W = 22;
    public static final int CELL_H = 28;
    public static final int PANEL_H = 16;
    // The card sprite definition: frames 0 to 51 are the card kinds, 52 an empty cell; animation 0
    // plays when a card is placed, 1 when it is taken away.
    public static final int EMPTY_FRAME = 52;
    /**
     * Flag bits in bits[cell]. DIRTY asks for a redraw, PICKED gives a cyan outline, LIT a yellow
     * one, and SCORED a small dot.
     */
    public static final int LIT = 0x80000;
    public static final int SCORED = 0x400;
    public static final int PICKED = 1;
    public static final int DIRTY = 2;
    // Points of a line by hand rank: high card, pair, two pairs, three of a kind, straight, flush,
    // full house, four of a kind, straight flush, royal flush.
    public static final int[] POINTS = {1, 2, 4, 6, 8, 10, 15, 25, 40, 60};

    /**
     * The layout values are static, set by the constructor and shared by every method.
     */
    public static int screenWidth;
    public static int topY;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int messageX;
    public static int messageY;
    public static int infoX;
    public static int infoY;
    // The tutorial's rounds: the cells each one asks to fill.
    public static int[][] levels = {{12}, {10, 11, 13, 14}, {2, 7, 17, 22}};
    // Running card animations: {SpriteSheet instance, {x, y}}.
    public static Vector sprites = new Vector();
    private static GameMain game;

    public boolean active;
    public boolean initialized;
    public boolean isDealt;
    public boolean pendingRestart;
    public boolean canRetry;
    public boolean scoreDirty;
    public boolean shownHighTip;
    public boolean shownLowTip;
    public boolean shownMidTip;
    public boolean drawn;
    public int roundIndex;
    public int roundLimit;
    public int turnMode;
    public int balance;
    public int earned;
    /**
     * The hand cell of the picked card. It starts at the first hand cell.
     */
    public int initialHand = HAND;
    /**
     * Set to the Engine while the table is on screen. The Engine and processInputQueue compare
     * against it.
     */
    public Object owner;

    public int[] cells = new int[HAND + HAND_SIZE];
    public int[] bits = new int[HAND + HAND_SIZE];
    // For each hand cell, the board cell its card lies on this turn.
    public int[] placedAt = new int[HAND_SIZE];
    public int[] deck = new int[52];
    public int deckPos;
    /**
     * The number of empty hand cells waiting for the next deal.
     */
    public int pending;
    public int score;
    public int pendingScore;
    /**
     * The line whose points settleRound will add next, or -1 for none.
     */
    public int settleLine = -1;
    public int action;
    public int cursor = 12;
    /**
     * Points of each of the 12 lines, set when the line is scored.
     */
    public int[] lineValue = new int[12];
    // Lines scored this round by hand rank, pair (index 0) to royal flush (index 8).
    public int[] handCounts = new int[9];
    /**
     * One bit per card kind placed this turn. An int would not do, since kinds reach 51.
     */
    public long playable;
    public boolean[] slotVisible = new boolean[4];
    public boolean[] slotFlag = new boolean[4];
    public boolean[] slotLocked = new boolean[4];
    public Vector states = new Vector();
    // Each message is {int[] {type, x, y, end time, kind, visible, duration}, char[][] lines}.
    public Vector messages = new Vector();
    /**
     * The background image. Cells are drawn into it through back only when dirty.
     */
    private Image buffer;
    private Graphics back;

    /**
     * For a screen 176 wide: panelX is 5 * 22 + 6 = 116, panelWidth is 176 - 116 - 2 = 58, and
     * infoX is 162, with messageX 14 to its left.
     */
    public PokerTable(GameMain main, int width, int height) {
        game = main;
        screenWidth = width;
        topY = 14;
        panelX = 5 * CELL_W + 6;
        panelY = topY;
        panelWidth = width - panelX - 2;
        infoX = width - 14;
        infoY = 1;
        messageX = infoX - 14;
        messageY = 1;
        buffer = Image.createImage(width, height);
        back = buffer.getGraphics();
    }

    public static GameMain getGameMain() {
        return game;
    }

    public static int[] newIntArray() {
        return new int[4];
    }

    public static int[] newRect(int x, int y, int width, int height) {
        return new int[] {x, y, width, height};
    }

    // Pieces are drawn by their top-left corner, whatever their palette variant bits.
    public static int packFlags(int variant) {
        // The variant is ignored, and every piece uses the same anchor.
        return Graphics.TOP | Graphics.LEFT;
    }

    public static int colOf(int cell) {
        return cell % 5;
    }

    public static int rowOf(int cell) {
        return cell / 5;
    }

    public int colX(int col) {
        // colX(4) is 90, so the board ends at 112. rowY(5) is 14 + 140 = 154, which is the hand
        // row.
        return 2 + col * CELL_W;
    }

    public int rowY(int row) {
        return topY + row * CELL_H;
    }

    /**
     * The centre of cell 12: x = 2 + 44 + 11 = 57, y = 14 + 56 + 14 = 84.
     */
    public int cellX12() {
        return colX(2) + CELL_W / 2;
    }

    public int cellY12() {
        return rowY(2) + CELL_H / 2;
    }

    public static char[] localizedText(int id) {
        // The id must exist in the string table, because the lookup's result is converted without
        // a check.
        return GameMain.loadString(id).toCharArray();
    }

    /**
     * True when every animation reports dirty, which also covers no animations at all.
     */
    public static boolean isAnimationDone() {
        for (int i = 0; i < sprites.size(); i++) {
            if (!((SpriteSheet) ((Object[]) sprites.elementAt(i))[0]).getDirty()) {
                return false;
            }
        }
        return true;
    }

    // The cell of line l at position i.
    public static int lineCell(int line, int i) {
        if (line < 5) {
            return line * 5 + i;
        }
        if (line < 10) {
            return line - 5 + i * 5;
        }
        return line == 10 ? i * 6 : 4 + i * 4;
    }

    /**
     * The poker rank of five card kinds: 0 high card, 1 pair, 2 two pairs, 3 three of a kind, 4
     * straight, 5 flush, 6 full house, 7 four of a kind, 8 straight flush, 9 royal flush.
     */
    public static int handRank(int[] kinds) {
        // The caller must pass five real kinds. updateBoard only ranks full lines.
        int[] counts = new int[13];
        boolean flush = true;
        int low = 13;
        int high = -1;
        for (int i = 0; i < 5; i++) {
            int rank = kinds[i] % 13;
            counts[rank]++;
            low = Math.min(low, rank);
            high = Math.max(high, rank);
            // Each card's suit is compared with the first card's.
            flush &= kinds[i] / 13 == kinds[0] / 13;
        }
        int pairs = 0;
        int most = 0;
        for (int i = 0; i < 13; i++) {
            pairs += counts[i] == 2 ? 1 : 0;
            most = Math.max(most, counts[i]);
        }
        // The royal needs ace, 10, jack, queen and king as distinct ranks 0, 9, 10, 11 and 12.
        // This also makes ace-high a straight, which the span test below cannot catch.
        boolean royal = counts[0] + counts[9] + counts[10] + counts[11] + counts[12] == 5 && most == 1;
        // Five distinct ranks spanning 4, such as 0 to 4 with the ace low, make a straight.
        boolean straight = most == 1 && (high - low == 4 || royal);
        if (straight && flush) {
            return royal ? 9 : 8;
        }
        if (most == 4) {
            return 7;
        }
        if (most == 3) {
            // Example: kinds 13, 0, 26, 5, 18 give ranks 0, 0, 0, 5, 5. Most is 3 and there is one
            // pair, so the hand is a full house, 6.
            return pairs == 1 ? 6 : 3;
        }
        if (flush) {
            return 5;
        }
        if (straight) {
            return 4;
        }
        // The number of pairs matches the ranks 0, 1 and 2 directly.
        return pairs;
    }

    public void pushState(SpriteSheet state) {
        // States run in the order they are pushed, one per Engine tick.
        states.addElement(state);
    }

    public void beginDraw() {
        back.setColor(0x80c080);
        back.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        back.setColor(0x204020);
        // A separator 2 pixels above the hand row, across the board's width.
        back.drawLine(0, rowY(5) - 2, colX(5), rowY(5) - 2);
        // The fill covered every cell, so all of them must be redrawn at the next paint.
        refreshRows();
    }

    public void doAction(int id) {
        action = id;
    }

    public int cellKindAt(int cell) {
        return cells[cell];
    }

    public void setCellKind(int cell, int kind) {
        cells[cell] = kind;
    }

    /**
     * hand is a cell index from 25 to 29. The result is a board cell, or EMPTY when the card is
     * still in the hand.
     */
    public int handValue(int hand) {
        return placedAt[hand - HAND];
    }

    public void setHandValue(int cell, int hand) {
        placedAt[hand - HAND] = cell;
    }

    public void createCellSprite(int cell, boolean moved) {
        // Animation 1 is for a card taken away and 0 for one placed. Both are drawn at the cell's
        // top-left corner until the Engine drops them.
        int animation = moved ? 1 : 0;
        SpriteSheet sprite = new SpriteSheet(GameMain.cardSheet, animation, true);
        sprite.startAnimation(animation, 0, 0, true);
        sprites.addElement(new Object[] {sprite, new int[] {colX(colOf(cell)), rowY(rowOf(cell))}});
    }

    // The cell is drawn into the background at the next paint.
    public void markDirtyCell(int cell) {
        bits[cell] |= DIRTY;
    }

    // Draws a cell into the background; a hand card that lies on the board leaves its cell empty.
    private void drawCell(int cell) {
        // Clearing DIRTY first means a later mark in the same frame still gets drawn.
        bits[cell] &= ~DIRTY;
        int x = colX(colOf(cell));
        int y = rowY(rowOf(cell));
        int kind = cells[cell];
        // A hand card lying on the board shows the empty frame in its hand cell.
        if (cell >= HAND && placedAt[cell - HAND] != EMPTY) {
            kind = EMPTY;
        }
        back.setColor(0x80c080);
        // Only CELL_H - 3 rows are cleared, matching the gap left between rows.
        back.fillRect(x, y, CELL_W, CELL_H - 3);
        GameMain.cardSheet.paintFrame(back, kind == EMPTY ? EMPTY_FRAME : kind, -1, x, y);
        if ((bits[cell] & (LIT | PICKED)) != 0) {
            // When a cell is both LIT and PICKED, the LIT yellow wins.
            back.setColor((bits[cell] & LIT) != 0 ? 0xffff00 : 0x00ffff);
            back.drawRect(x, y, CELL_W - 3, CELL_H - 4);
        }
        if ((bits[cell] & SCORED) != 0) {
            back.setColor(0xffc000);
            back.fillRect(x + CELL_W - 6, y + 1, 2, 2);
        }
    }

    public void refreshRows() {
        for (int cell = 0; cell < cells.length; cell++) {
            markDirtyCell(cell);
        }
    }

    // The hand cards placed this turn leave the hand, whose empty cells wait for the next deal.
    public void updateHand() {
        // pending is recounted from scratch. For example, two cards placed into a full hand leave
        // pending at 2.
        pending = 0;
        for (int hand = HAND; hand < cells.length; hand++) {
            if (placedAt[hand - HAND] != EMPTY) {
                cells[hand] = EMPTY;
                placedAt[hand - HAND] = EMPTY;
            }
            if (cells[hand] == EMPTY) {
                pending++;
            }
            markDirtyCell(hand);
        }
    }

    /**
     * Scores each line that the turn completed (a full line holding a card placed this turn): the
     * line is lit (9), settled (10) and labelled (8). Then, when the game is over, a hint (7), and
     * state 11, which deals again or ends the game.
     */
    public void updateBoard() {
        for (int line = 0; line < 12; line++) {
            int[] kinds = new int[5];
            boolean fresh = false;
            boolean full = true;
            for (int i = 0; i < 5; i++) {
                kinds[i] = cells[lineCell(line, i)];
                // A line counts only if the turn's cards touch it. Lines that were filled earlier
                // are not scored again.
                fresh |= kinds[i] != EMPTY && (playable & 1L << kinds[i]) != 0;
                full &= kinds[i] != EMPTY;
            }
            if (!fresh || !full) {
                continue;
            }
            int rank = handRank(kinds);
            lineValue[line] = POINTS[rank];
            if (rank > 0) {
                // High card is not counted. A pair goes in index 0 and a royal flush in 8.
                handCounts[rank - 1]++;
            }
            // Each line queues its light (9), its settle (10) and its label (8), in that order, so
            // they run one after another.
            SpriteSheet light = SpriteSheet.forType(9);
            light.setCount(line);
            pushState(light);
            SpriteSheet settle = SpriteSheet.forType(10);
            settle.setCount(line);
            pushState(settle);
            SpriteSheet label = SpriteSheet.forType(8);
            label.setCount(rank);
            label.setWidth(lineCell(line, 0));
            label.setText(("+" + POINTS[rank]).toCharArray());
            pushState(label);
        }
        // Clearing playable keeps these lines from being scored again next turn.
        playable = 0;
        boolean over = isComplete() || isDealt;
        if (over) {
            turnMode = 1;
            // A full board picks hint 9, and the dealt-out case picks 10. The same number is both
            // the string id and the hint's count.
            int target = isComplete() ? 9 : 10;
            SpriteSheet hint = SpriteSheet.forType(7);
            hint.setCount(target);
            hint.setWidth(screenWidth / 2);
            hint.setText(localizedText(target));
            pushState(hint);
        }
        SpriteSheet end = SpriteSheet.forType(11);
        // State 11 learns through its width whether the game is over: 1 for over, 0 otherwise.
        end.setWidth(over ? 1 : 0);
        pushState(end);
    }

    public void markPlayable(int kind) {
        playable |= 1L << kind;
    }

    public void clearPlayable(int kind) {
        playable &= ~(1L << kind);
    }

    public void setFlagAt(int cell, boolean on) {
        bits[cell] = on ? bits[cell] | PICKED : bits[cell] & ~PICKED;
        markDirtyCell(cell);
    }

    public void applyRow(int line, int bit, boolean on, boolean settle) {
        for (int i = 0; i < 5; i++) {
            int cell = lineCell(line, i);
            // Each cell of the line is marked dirty so the change shows at the next paint.
            bits[cell] = on ? bits[cell] | bit : bits[cell] & ~bit;
            markDirtyCell(cell);
        }
        if (settle) {
            settleLine = line;
        }
    }

    public void settleRound() {
        // Adds the line's points once to pendingScore, earned and balance. Resetting to -1 makes a
        // repeat call do nothing. The score itself changes only in flushScore.
        if (settleLine != -1) {
            int value = lineValue[settleLine];
            pendingScore += value;
            earned += value;
            balance += value;
            settleLine = -1;
        }
    }

    // Removes the expired messages of a type (-1 for every type) and says whether there were any.
    public boolean hasPendingRemoval(int type) {
        boolean removed = false;
        int now = Engine.getInstance().getTime();
        for (int i = messages.size() - 1; i >= 0; i--) {
            int[] data = (int[]) ((Object[]) messages.elementAt(i))[0];
            // Only timed messages, whose duration is non-zero, can expire. Untimed ones stay until
            // they are dismissed.
            if ((type == -1 || data[0] == type) && data[6] != 0 && data[3] - now <= 0) {
                messages.removeElementAt(i);
                removed = true;
            }
        }
        return removed;
    }

    private void addLines(int type, int x, int y, int time, int kind, char[][] lines) {
        int now = Engine.getInstance().getTime();
        // The message starts visible. The duration is kept so resetTimers can restart the
        // countdown.
        messages.addElement(new Object[] {new int[] {type, x, y, now + time, kind, 1, time}, lines});
    }

    private char[][] wrap(char[] text, char[] part) {
        // Wraps 12 pixels narrower than the screen, and puts part in place of "%0".
        return game.formatLines(GameMain.dialogFont, text, screenWidth - 12, part == null ? null : new char[][] {part});
    }

    public void addMessageAt(int type, int x, int y, int time, int kind, char[] text) {
        addLines(type, x, y, time, kind, wrap(text, null));
    }

    public void addCountMessage(int type, int x, int y, int time, int kind, char[] text, int count) {
        addLines(type, x, y, time, kind, wrap(text, Integer.toString(count).toCharArray()));
    }

    public void addLabeledMessage(int type, int titleId, int textId, char[] extra) {
        char[][] title = wrap(localizedText(titleId), null);
        char[][] text = wrap(localizedText(textId), extra);
        // The title's lines come first, then the text's lines. The duration is 0, so the message
        // blocks until fire is pressed.
        char[][] lines = new char[title.length + text.length][];
        System.arraycopy(title, 0, lines, 0, title.length);
        System.arraycopy(text, 0, lines, title.length, text.length);
        addLines(type, screenWidth / 2, topY + CELL_H, 0, 1, lines);
    }

    public void addTimerMessage(boolean won, boolean last) {
        // The last message is untimed and waits for fire. Any other disappears after 4 seconds.
        addMessageAt(11, screenWidth / 2, topY + 2 * CELL_H, last ? 0 : 4000, 1, localizedText(won ? 16 : 17));
    }

    // Points at a panel with its label, and unlocks it.
    public void showMessageAt(int type, int slot) {
        // Placed one panel height below the panel's top. Kind 3 never blocks input.
        addMessageAt(type, panelX + panelWidth / 2, panelY + (slot + 1) * PANEL_H, 0, 3, localizedText(286 + slot));
        slotLocked[slot] = false;
    }

    public void setByType(boolean visible, int kind) {
        for (int i = 0; i < messages.size(); i++) {
            int[] data = (int[]) ((Object[]) messages.elementAt(i))[0];
            if (data[4] == kind) {
                data[5] = visible ? 1 : 0;
            }
        }
    }

    public void removeByType(int type) {
        // The scan restarts from the front after each removal, because the indexes shift.
        for (int i = findIndex(type); i != -1; i = findIndex(type)) {
            messages.removeElementAt(i);
        }
    }

    public int findIndex(int type) {
        for (int i = 0; i < messages.size(); i++) {
            if (((int[]) ((Object[]) messages.elementAt(i))[0])[0] == type) {
                return i;
            }
        }
        return -1;
    }

    public void placeLabel(int target, int cell, char[] text) {
        // Centred on the cell and placed at the top of the row below it. It shows for 1 second.
        addLines(3, colX(colOf(cell)) + CELL_W / 2, rowY(rowOf(cell) + 1), 1000, 3, wrap(localizedText(320 + target), text));
    }

    public void showHint(int target, int x, int time, char[] text) {
        addLines(target, x, topY + 2 * CELL_H, time, 1, wrap(text, null));
    }

    public void showDefaultHint(int x, int time) {
        showHint(19, x, time, localizedText(19));
    }

    public void refreshHints() {
        hasPendingRemoval(-1);
    }

    public void focusCell(int cell) {
        cursor = cell;
    }

    public boolean canShowSlot(int slot) {
        return !slotVisible[slot];
    }

    public boolean canHideSlot(int slot) {
        return slotVisible[slot];
    }

    public void setSlotVisible(int slot, boolean visible) {
        slotVisible[slot] = visible;
    }

    public void setSlotFlag(int slot) {
        slotFlag[slot] = true;
    }

    public void clearSlotFlag(int slot) {
        slotFlag[slot] = false;
    }

    public void unlockSlot(int slot) {
        slotLocked[slot] = false;
    }

    public boolean isBusy() {
        // True while cards are owed and the deck still has some.
        return pending > 0 && deckPos < deck.length;
    }

    // Deals the deck's next cards into the empty hand cells; each card dealt costs 1 of the balance.
    public void clearPending() {
        // Dealing stops when the deck runs out, yet pending is still zeroed. Five cards dealt take
        // the balance from 40 to 35.
        for (int hand = HAND; hand < cells.length && deckPos < deck.length; hand++) {
            if (cells[hand] == EMPTY) {
                cells[hand] = deck[deckPos++];
                balance--;
                markDirtyCell(hand);
                createCellSprite(hand, false);
            }
        }
        pending = 0;
        // Each deal advances roundIndex, so the first deal makes level() use levels[0].
        roundIndex++;
    }

    public void resetTimers() {
        int now = Engine.getInstance().getTime();
        for (int i = 0; i < messages.size(); i++) {
            int[] data = (int[]) ((Object[]) messages.elementAt(i))[0];
            // Untimed messages get an end time too, but paint and hasPendingRemoval ignore it
            // while their duration is 0.
            data[3] = now + data[6];
        }
    }

    public boolean allReady() {
        return pending == 0 && isAnimationDone();
    }

    // Leaving the table stops the card animations.
    public void nextCard() {
        sprites.removeAllElements();
    }

    private int[] level() {
        int round = roundIndex - 1;
        // Before the first deal, or after the last level, the list is empty and nextCell falls
        // back to scanning the board.
        return round >= 0 && round < levels.length ? levels[round] : new int[0];
    }

    public boolean containsCard(int cell) {
        int[] level = level();
        for (int i = 0; i < level.length; i++) {
            if (level[i] == cell) {
                return true;
            }
        }
        return false;
    }

    public boolean isCardEmpty(int cell) {
        return cells[cell] == EMPTY;
    }

    // The first empty cell of the round's level; once those are filled, of the board; 12 when full.
    public int nextCell() {
        int[] level = level();
        // In round 2 the level is {10, 11, 13, 14}. With cell 10 filled, the result is 11.
        for (int i = 0; i < level.length; i++) {
            if (cells[level[i]] == EMPTY) {
                return level[i];
            }
        }
        for (int cell = 0; cell < HAND; cell++) {
            if (cells[cell] == EMPTY) {
                return cell;
            }
        }
        return 12;
    }

    public boolean checkTutorial() {
        // True once the next cell lies outside the round's level, which means the level's cells
        // are filled.
        return !containsCard(nextCell());
    }

    public void markSelected() {
        game.selectedCell = nextCell();
        focusCell(game.selectedCell);
    }

    // The index of the first shown message that waits to be dismissed, or -1.
    public int blockingIndex() {
        for (int i = 0; i < messages.size(); i++) {
            int[] data = (int[]) ((Object[]) messages.elementAt(i))[0];
            // A message blocks when it is shown, untimed, and not kind 3.
            if (data[5] == 1 && data[6] == 0 && data[4] != 3) {
                return i;
            }
        }
        return -1;
    }

    public boolean isBlocked() {
        return blockingIndex() != -1;
    }

    public boolean isComplete() {
        for (int cell = 0; cell < HAND; cell++) {
            if (cells[cell] == EMPTY) {
                return false;
            }
        }
        return true;
    }

    // A bonus chance of chance in range.
    public boolean tryPlay(int chance, int range) {
        // nextInt gives 0 to range - 1, so chance 1 with range 4 succeeds one time in four. range
        // must be positive.
        return GameMain.random.nextInt(range) < chance;
    }

    public void flushScore() {
        score += pendingScore;
        pendingScore = 0;
    }

    public int getScore() {
        return score;
    }

    public void paint(Graphics g) {
        SpriteSheet font = GameMain.dialogFont;
        // Only the cells marked dirty since the last paint are redrawn into the background.
        for (int cell = 0; cell < cells.length; cell++) {
            if ((bits[cell] & DIRTY) != 0) {
                drawCell(cell);
            }
        }
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < sprites.size(); i++) {
            Object[] sprite = (Object[]) sprites.elementAt(i);
            ((SpriteSheet) sprite[0]).paint(g, ((int[]) sprite[1])[0], ((int[]) sprite[1])[1]);
        }
        g.setColor(0x0000ff);
        // Two rectangles give the cursor a double blue outline.
        g.drawRect(colX(colOf(cursor)) - 1, rowY(rowOf(cursor)) - 1, CELL_W - 1, CELL_H - 2);
        g.drawRect(colX(colOf(cursor)) - 2, rowY(rowOf(cursor)) - 2, CELL_W + 1, CELL_H);
        GameMain.iconSheet.paintFrame(g, 48, -1, messageX, messageY);
        GameMain.iconSheet.paintFrame(g, 49, -1, infoX, infoY);
        // The panels show 0, earned, balance, and rounds left. For example, a limit of 8 at round
        // 3 leaves 5.
        int[] values = {0, earned, balance, roundLimit - roundIndex};
        for (int slot = 0; slot < 4; slot++) {
            if (slotVisible[slot]) {
                int y = panelY + slot * PANEL_H;
                // A flagged panel is yellow, a locked one grey, and the rest light grey.
                g.setColor(slotFlag[slot] ? 0xffff80 : slotLocked[slot] ? 0x909090 : 0xe0e0e0);
                g.fillRect(panelX, y, panelWidth, PANEL_H - 2);
                char[] text = wrap(localizedText(286 + slot), Integer.toString(values[slot]).toCharArray())[0];
                font.drawText(g, text, panelX + 2, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        int bottom = rowY(6);
        if (game.overlayText != null) {
            font.drawText(g, game.overlayText.toCharArray(), screenWidth / 2, bottom, Graphics.TOP | Graphics.HCENTER);
        }
        // The action's string is drawn with the score in place of "%0".
        if (action != 0) {
            char[] label = wrap(localizedText(action), Integer.toString(score).toCharArray())[0];
            font.drawText(g, label, 2, bottom + PANEL_H, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < messages.size(); i++) {
            Object[] message = (Object[]) messages.elementAt(i);
            int[] data = (int[]) message[0];
            char[][] lines = (char[][]) message[1];
            // A message is drawn when it is visible and either untimed or not yet expired.
            if (data[5] == 1 && (data[6] == 0 || data[3] - Engine.getInstance().getTime() > 0)) {
                int width = 0;
                for (int j = 0; j < lines.length; j++) {
                    width = Math.max(width, font.measureText(lines[j]));
                }
                int height = lines.length * font.getLineHeight();
                // The box is centred on data[1] but kept on screen. Width 60 at x 10 gives 10 - 30
                // - 2 = -22, which is raised to 2.
                int x = Math.max(2, Math.min(data[1] - width / 2 - 2, screenWidth - width - 6));
                g.setColor(data[4] == 3 ? 0xffffc0 : 0xffffff);
                g.fillRect(x, data[2], width + 4, height + 4);
                g.setColor(0);
                g.drawRect(x, data[2], width + 4, height + 4);
                for (int j = 0; j < lines.length; j++) {
                    font.drawText(g, lines[j], x + 2, data[2] + 2 + j * font.getLineHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
