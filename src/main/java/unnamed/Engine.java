/*
 * A full-screen canvas whose own thread drives the game, while key events only queue input. Each
 * pass takes the table's lock and does the following. It applies the queued keys. It runs the head
 * state record and drops it once runState reports it finished. It advances the card animations and
 * removes the finished ones. It then repaints and waits for the paint. paint takes the same lock
 * and draws the table while table.owner is this engine, and otherwise the menu and the best score.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and clock. Its thread ticks about every 50 ms: the queued keys, the head of
 * the table's state queue, the card animations, then a repaint.
 */
public class Engine extends Canvas implements Runnable {
    private static Engine instance;
    private final long start = System.currentTimeMillis();

    public Engine() {
        // The last engine built is the one getInstance returns, and other classes read the clock
        // through it.
        instance = this;
        setFullScreenMode(true);
    }

    public static Engine getInstance() {
        return instance;
    }

    // Milliseconds since the engine started.
    public int getTime() {
        // The cast wraps after about 24.8 days. Callers compare times by subtracting, as in end
        // time minus now, which stays correct across the wrap.
        return (int) (System.currentTimeMillis() - start);
    }

    public void run() {
        int last = getTime();
        while (true) {
            int now = getTime();
            PokerTable table = PokerTable.getGameMain().table;
            // paint locks the same table, so a frame never shows a tick half applied.
            synchronized (table) {
                GameMain.processInputQueue();
                if (!table.states.isEmpty()) {
                    SpriteSheet state = (SpriteSheet) table.states.elementAt(0);
                    // The elapsed milliseconds since the previous pass are passed on. That is
                    // about 50 plus the time spent working. Only the head of the queue runs on any
                    // pass.
                    if (state.runState(table, now - last)) {
                        table.states.removeElement(state);
                    }
                }
                // Walking backwards keeps removeElementAt(i) from skipping the next sprite.
                for (int i = PokerTable.sprites.size() - 1; i >= 0; i--) {
                    SpriteSheet sprite = (SpriteSheet) ((Object[]) PokerTable.sprites.elementAt(i))[0];
                    sprite.updateAnimation();
                    if (sprite.getDirty()) {
                        PokerTable.sprites.removeElementAt(i);
                    }
                }
            }
            last = now;
            repaint();
            // This waits for paint, which needs the table's lock. That is why the lock is released
            // above before this call.
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the game loop.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        GameMain game = PokerTable.getGameMain();
        synchronized (game.table) {
            if (game.table.owner == this) {
                game.table.paint(g);
                return;
            }
            g.setColor(0x80c080);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            char[][][] items = game.menu.getFrames();
            for (int i = 0; i < items.length; i++) {
                int anchor = Graphics.TOP | Graphics.HCENTER | (i == game.menu.getCurrentIndex() ? 0x80 : 0);
                GameMain.dialogFont.drawText(g, items[i][0], getWidth() / 2, getHeight() / 3 + i * 20, anchor);
            }
            // The high score replaces "%0" in string 304, and only the first wrapped line is
            // drawn.
            char[][] best = game.formatLines(GameMain.dialogFont, PokerTable.localizedText(304), getWidth(),
                    new char[][] {Integer.toString(game.highScore).toCharArray()});
            GameMain.dialogFont.drawText(g, best[0], getWidth() / 2, getHeight() - 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        GameMain game = PokerTable.getGameMain();
        int action = 0;
        try {
            // An invalid key code makes getGameAction throw. The action then stays 0, but the raw
            // code is still queued, so the soft keys, which are matched by code, keep working.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // The key is tagged with the screen it was pressed on, with 4 when the menu shows.
        // processInputQueue later ignores keys whose screen has changed.
        game.keys.addElement(new int[] {action, keyCode, game.table.owner == this ? game.currentScreen : 4});
    }
}
