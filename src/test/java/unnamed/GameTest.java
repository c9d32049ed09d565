/*
 * Drives the whole game from outside through Play and checks the results. The first test lets the
 * engine settle, puts the table back to the menu state under the table's monitor, selects a menu
 * entry by keys, and checks that a game started and its first hand was dealt. The second checks
 * how formatLines fills numbered placeholders and breaks text at a given width. The third uses a
 * SpriteSheet built with true as a list of ten records and steps through it in several modes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class GameTest {
    @Test
    public void startShowsTheMenuAndNewGameDealsTheFirstHand() {
        GameMain game = Play.game();
        Play.settle();
        PokerTable table = game.table;
        // The fields are changed while holding the table's monitor, the same lock Play.settle
        // takes before it reads the table.
        synchronized (table) {
            // owner is cleared so that the assert after the key presses proves the new game set it
            // to the Engine.
            table.owner = null;
            game.setScreen(4);
            game.menu.setCurrent(0);
        }
        assertEquals(3, game.menu.getFrames().length);
        // Three DOWNs and FIRE from entry 0; Play.press turns game actions into key codes and
        // waits for the engine to settle.
        Play.press(new int[] {Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE});
        assertSame(Engine.getInstance(), table.owner);
        assertEquals(0, game.currentScreen);
        assertTrue(game.inPlay);
        // 1 offered the end of turn, 2 and 6 dealt a full hand and opened the table.
        assertEquals(12, table.action);
        assertEquals(1, table.roundIndex);
        // Every cell from HAND up to the end of cells must hold a card after the first deal.
        for (int cell = PokerTable.HAND; cell < table.cells.length; cell++) {
            assertTrue(table.cells[cell] != PokerTable.EMPTY);
        }
        assertTrue(table.active && table.initialized && !table.slotLocked[0]);
        assertTrue(table.findIndex(1) != -1);
    }

    @Test
    public void formatLinesFillsPlaceholdersAndWraps() {
        GameMain game = Play.game();
        SpriteSheet font = GameMain.dialogFont;
        // %0 and %1 are filled from the argument array; %2 has no argument and is left as it is.
        char[][] one = game.formatLines(font, "Deal %0 of %1, %2".toCharArray(), 500, new char[][] {"3".toCharArray(), "8".toCharArray()});
        assertEquals(1, one.length);
        assertEquals("Deal 3 of 8, %2", new String(one[0]));
        int width = font.measureText("aaa bbb".toCharArray());
        // The width is exactly that of "aaa bbb", so the first line takes both words and each
        // later word gets a line of its own.
        char[][] lines = game.formatLines(font, "aaa bbb ccc dddddddddddddddd e".toCharArray(), width, null);
        assertEquals("aaa bbb", new String(lines[0]));
        assertEquals("ccc", new String(lines[1]));
        assertEquals("dddddddddddddddd", new String(lines[2]));
        assertEquals("e", new String(lines[3]));
        for (int i = 0; i < lines.length; i++) {
            assertTrue(i == 2 || font.measureText(lines[i]) <= width);
        }
    }

    @Test
    public void listRecordModes() {
        SpriteSheet list = new SpriteSheet(true);
        list.allocate(10);
        for (int i = 0; i < 10; i++) {
            list.setFrames(i, new char[][] {{'a'}, {'b'}}, 100 + i);
        }
        // Stepping back from record 0 wraps to the last of the ten records.
        list.prevFrame();
        assertEquals(9, list.getCurrentIndex());
        assertEquals(18, list.getFrameTime());
        // Stepping forward from record 9 wraps to record 0, whose value is the 100 it was given.
        list.advanceFrame();
        assertEquals(0, list.getCurrentIndex());
        assertEquals(100, list.getCurrentValue());
        list.setState(-8);
        list.setStep(3);
        // With state -8 and step 3, ten advances end on record 7.
        for (int i = 0; i < 10; i++) {
            list.advanceFrame();
        }
        assertEquals(7, list.getCurrentIndex());
        assertEquals(14, list.getFrameTime());
        list.setState(-3);
        // setCurrent moves to record 2 but leaves getFrameTime at 14.
        list.setCurrent(2);
        assertEquals(14, list.getFrameTime());
        list.advanceFrame();
        list.advanceFrame();
        assertEquals(16, list.getFrameTime());
        for (int i = 0; i < 5; i++) {
            list.advanceFrame();
        }
        assertEquals(19, list.getFrameTime());
        // One step back from a frame time of 19 gives 18 and leaves the current record at 2.
        list.prevFrame();
        assertEquals(18, list.getFrameTime());
        assertEquals(2, list.getCurrentIndex());
    }
}
