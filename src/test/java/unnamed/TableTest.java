/*
 * Plays the game through PokerTable and checks the board afterwards: moving a card with keys,
 * scoring a completed line, dealing, the end of the game, leaving to the menu, the tutorial's
 * messages, hand ranking, the shuffled deck and message expiry. A test changes table fields under
 * the table's monitor, then pushes a state with push or presses keys, and Play.settle waits until
 * the engine has handled them. Card numbers follow the existing comments: 13 per suit, so 13 + n
 * is card n of the next suit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class TableTest {
    /**
     * Marks a cell that holds no card.
     */
    private static final int E = PokerTable.EMPTY;

    // A new game on the screen, its first deal done and its messages dismissed.
    private static PokerTable table(int screen) {
        // Play.start waits for the first deal; its messages are cleared so later findIndex checks
        // see only new ones.
        PokerTable table = Play.start(screen);
        synchronized (table) {
            table.messages.removeAllElements();
        }
        return table;
    }

    private static void push(PokerTable table, int type, int count, int width) {
        synchronized (table) {
            SpriteSheet state = SpriteSheet.forType(type);
            state.setCount(count);
            state.setWidth(width);
            // The state is pushed under the monitor, but settle runs only after the lock is
            // released so that the engine can take it.
            table.pushState(state);
        }
        Play.settle();
    }

    @Test
    public void placeMoveAndTakeBack() {
        PokerTable table = table(0);
        int card = table.cells[26];
        // From cell 12, down three times reaches the hand at 27; left and fire pick 26; up places it
        // (a second fire in the same tick finds the cell taken).
        Play.press(new int[] {Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.FIRE, Canvas.UP, Canvas.FIRE, Canvas.FIRE});
        // initialHand records the hand cell the card was picked from.
        assertEquals(26, table.initialHand);
        assertEquals(card, table.cells[21]);
        // handValue(26) gives the cell where the card from hand cell 26 now lies, and the card's
        // bit is set in playable.
        assertEquals(21, table.handValue(26));
        assertTrue((table.playable & 1L << card) != 0);
        // LEFT and FIRE move the placed card one cell left, from 21 to 20.
        Play.press(new int[] {Canvas.LEFT, Canvas.FIRE});
        assertEquals(E, table.cells[21]);
        assertEquals(card, table.cells[20]);
        assertEquals(20, table.handValue(26));
        // Returning the card to its hand cell clears its placement and empties playable.
        Play.press(new int[] {Canvas.DOWN, Canvas.RIGHT, Canvas.FIRE});
        assertEquals(E, table.cells[20]);
        assertEquals(E, table.handValue(26));
        assertEquals(card, table.cells[26]);
        assertEquals(0, table.playable);
    }

    @Test
    public void endingATurnScoresTheLineItCompleted() {
        PokerTable table = table(0);
        synchronized (table) {
            // Spades ace, 3, 5 and 7 on row 0 and the spade 10 in the hand: a flush.
            for (int i = 0; i < 4; i++) {
                // Cards 0, 2, 4 and 6 are the spades named above.
                table.cells[i] = 2 * i;
            }
            table.cells[25] = 9;
        }
        int balance = table.balance;
        push(table, 4, 4, 25);
        Play.press(new int[] {GameMain.SOFT_LEFT});
        assertEquals(PokerTable.POINTS[5], table.earned);
        assertEquals(1, table.handCounts[4]);
        for (int i = 0; i < 5; i++) {
            // Each of the five line cells must be marked SCORED with LIT cleared.
            assertEquals(PokerTable.SCORED, table.bits[i] & (PokerTable.SCORED | PokerTable.LIT));
        }
        assertTrue(table.findIndex(3) != -1);
        // The next deal refilled the hand's one empty cell.
        assertEquals(2, table.roundIndex);
        assertTrue(table.cells[25] != E);
        // The balance rises by the flush's points less one.
        assertEquals(balance + PokerTable.POINTS[5] - 1, table.balance);
        assertTrue(table.active);
        assertFalse(table.slotFlag[0]);
    }

    @Test
    public void aDealFillsTheEmptyHandCellsAndNamesTheRound() {
        PokerTable table = table(0);
        synchronized (table) {
            table.roundIndex = 2;
            table.cells[27] = E;
            table.cells[29] = E;
            // pending must match the two emptied hand cells.
            table.pending = 2;
        }
        // The next card is read before the deal, so the first emptied cell, 27, must receive it.
        int next = table.deck[table.deckPos];
        push(table, 6, 0, 0);
        assertEquals(next, table.cells[27]);
        assertTrue(table.cells[29] != E);
        assertEquals(3, table.roundIndex);
        // A message is an Object[] whose second element holds the text lines; the type 2 message
        // names the new round, 3.
        char[][] lines = (char[][]) ((Object[]) table.messages.elementAt(table.findIndex(2)))[1];
        assertEquals("Deal 3", new String(lines[0]));
        synchronized (table) {
            // With deckPos at 51 only one card is left, so clearPending fills cell 27, leaves 29
            // empty and ends at 52.
            table.deckPos = 51;
            table.cells[27] = E;
            table.cells[29] = E;
            table.pending = 2;
            table.clearPending();
            assertEquals(52, table.deckPos);
            assertTrue(table.cells[27] != E && table.cells[29] == E);
            table.pending = 1;
            // Even with one cell still pending, the table does not report busy once the deck is
            // used up.
            assertFalse(table.isBusy());
        }
    }

    @Test
    public void theLastTurnEndsTheGame() {
        GameMain game = Play.game();
        PokerTable table = table(0);
        synchronized (table) {
            for (int cell = 0; cell < 24; cell++) {
                // Cards 51 down to 28 fill the 24 board cells, each card once.
                table.cells[cell] = 51 - cell;
            }
        }
        push(table, 4, 24, 25);
        // KEY_POUND lies outside UP to GAME_D, so Play.press sends it as a raw key code.
        Play.press(new int[] {Canvas.KEY_POUND});
        synchronized (table) {
            // The board is full: the hint waits to be dismissed.
            assertEquals(9, ((int[]) ((Object[]) table.messages.lastElement())[0])[0]);
            assertTrue(table.isBlocked());
        }
        Play.press(new int[] {Canvas.FIRE});
        assertTrue(table.isDealt);
        assertFalse(table.active);
        assertEquals(1, table.roundIndex);
        assertEquals(table.earned, table.getScore());
        // The expected action is 14 when both the earned points and the score fall below the goal
        // values, otherwise 13.
        assertEquals(table.earned < game.getGoalScore() && table.getScore() < game.getGoalLimit() ? 14 : 13, table.action);
        assertEquals(11, ((int[]) ((Object[]) table.messages.lastElement())[0])[0]);
        Play.press(new int[] {Canvas.FIRE, GameMain.SOFT_LEFT});
        assertNull(table.owner);
        assertFalse(game.inPlay);
        assertTrue(game.highScore >= table.earned);
    }

    @Test
    public void leavingMidGameGoesBackToTheMenu() {
        GameMain game = Play.game();
        PokerTable table = table(0);
        Play.press(new int[] {GameMain.SOFT_RIGHT});
        assertNull(table.owner);
        assertFalse(game.inPlay);
        // Leaving clears the saved state and every message.
        assertEquals(-1, game.savedState);
        assertEquals(0, table.messages.size());
        // Keys pressed on the menu start the menu's choice, not the table's.
        Play.press(new int[] {Canvas.DOWN, Canvas.FIRE});
        // DOWN and FIRE on the menu start screen 26, the one theTutorialGuidesTheFirstRound uses.
        assertEquals(26, game.currentScreen);
        assertTrue(game.inPlay);
    }

    @Test
    public void theTutorialGuidesTheFirstRound() {
        GameMain game = Play.game();
        PokerTable table = Play.start(26);
        // Type 16 is shown at the start and type 8 stays hidden until FIRE dismisses 16.
        assertTrue(table.findIndex(16) != -1);
        assertEquals(0, visible(table, 8));
        assertEquals(1, visible(table, 5));
        assertEquals(0, visible(table, 6));
        assertTrue(table.slotLocked[0]);
        Play.press(new int[] {Canvas.FIRE});
        assertEquals(-1, table.findIndex(16));
        assertEquals(1, visible(table, 8));
        assertEquals(1, visible(table, 6));
        push(table, 4, 12, 25);
        assertEquals(0, visible(table, 6));
        assertEquals(GameMain.loadString(34), game.overlayText);
        assertTrue(table.findIndex(4) != -1);
        assertFalse(table.slotLocked[0]);
        push(table, 4, 25, 25);
        assertNull(game.overlayText);
        assertEquals(-1, table.findIndex(4));
        // The round after the last level is free.
        synchronized (table) {
            table.messages.removeAllElements();
            // Setting the round to levels.length makes the next deal the round after the last
            // level.
            table.roundIndex = PokerTable.levels.length;
            table.cells[25] = E;
            table.pending = 1;
        }
        push(table, 6, 0, 0);
        assertTrue(table.findIndex(16) != -1);
        assertEquals(GameMain.loadString(34), game.overlayText);
        assertEquals(0, visible(table, 6));
    }

    // 1 when the first message of the type is shown, 0 when hidden, -1 when there is none.
    private static int visible(PokerTable table, int type) {
        int i = table.findIndex(type);
        // The message's first element is an int[] whose element 5 holds the shown flag.
        return i == -1 ? -1 : ((int[]) ((Object[]) table.messages.elementAt(i))[0])[5];
    }

    private static int rank(int[] kinds) {
        return PokerTable.handRank(kinds);
    }

    @Test
    public void lineScoring() {
        assertEquals(9, rank(new int[] {0, 9, 10, 11, 12}));
        assertEquals(8, rank(new int[] {13 + 1, 13 + 2, 13 + 3, 13 + 4, 13 + 5}));
        assertEquals(7, rank(new int[] {4, 17, 30, 43, 0}));
        assertEquals(6, rank(new int[] {4, 17, 30, 1, 14}));
        assertEquals(5, rank(new int[] {0, 2, 9, 11, 12}));
        assertEquals(4, rank(new int[] {0, 14, 2, 3, 17}));
        // 10, J, Q and K of one suit with the next suit's ace (13) still rank 4.
        assertEquals(4, rank(new int[] {9, 10, 11, 12, 13}));
        assertEquals(3, rank(new int[] {4, 17, 30, 1, 15}));
        assertEquals(2, rank(new int[] {4, 17, 1, 14, 8}));
        assertEquals(1, rank(new int[] {4, 17, 1, 15, 8}));
        assertEquals(0, rank(new int[] {0, 14, 2, 3, 18}));
        assertEquals(0, rank(new int[] {1, 15, 3, 4, 13 + 12}));
    }

    @Test
    public void theDeckHoldsEachCardOnce() {
        GameMain game = Play.game();
        synchronized (game.table) {
            game.resetRound();
            long seen = 0;
            for (int i = 0; i < 52; i++) {
                // Each card sets one bit of the 52-bit mask.
                seen |= 1L << game.table.deck[i];
            }
            // 52 entries setting all 52 bits proves that no card appears twice.
            assertEquals((1L << 52) - 1, seen);
            // resetRound leaves a full hand, HAND_SIZE cells, waiting to be dealt.
            assertEquals(PokerTable.HAND_SIZE, game.table.pending);
        }
    }

    @Test
    public void messagesExpireOrWaitToBeDismissed() throws InterruptedException {
        PokerTable table = table(0);
        synchronized (table) {
            table.addMessageAt(7, 10, 10, 1, 0, "a".toCharArray());
            table.addMessageAt(6, 10, 10, 0, 3, "b".toCharArray());
            assertFalse(table.isBlocked());
            table.addMessageAt(5, 10, 10, 0, 2, "c".toCharArray());
            // Only the message added with a last argument of 2 makes the table blocked.
            assertTrue(table.isBlocked());
            Thread.sleep(5);
            assertFalse(table.hasPendingRemoval(6));
            // 5 ms later the type 7 message is due for removal; the check consumes it, so a second
            // call reports false.
            assertTrue(table.hasPendingRemoval(7));
            assertFalse(table.hasPendingRemoval(7));
            // Two of the three messages remain after the type 7 message is removed.
            assertEquals(2, table.messages.size());
        }
    }
}
