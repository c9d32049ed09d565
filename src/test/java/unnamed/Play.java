package unnamed;

import javax.microedition.lcdui.Canvas;

/** The game, started once as the host starts it, and ways to drive it through its Engine. */
final class Play {
    private static GameMain game;

    /**
     * The game is created and started once; all tests share its state and reset what they rely on.
     */
    static synchronized GameMain game() {
        if (game == null) {
            game = new GameMain();
            game.startApp();
        }
        return game;
    }

    // Starts a game on a screen as state 3 does, and waits for its first deal.
    static PokerTable start(int screen) {
        GameMain main = game();
        // Both fields change under the table's lock, so the engine never sees the screen without
        // the new state.
        synchronized (main.table) {
            main.currentScreen = screen;
            main.setScreen(10);
        }
        settle();
        return main.table;
    }

    // Presses keys: game actions (UP to GAME_D), other values as key codes.
    static void press(int[] keys) {
        Engine engine = Engine.getInstance();
        for (int i = 0; i < keys.length; i++) {
            // keyPressed takes key codes, so game actions are converted first. Other values, such
            // as KEY_POUND, go through unchanged.
            engine.keyPressed(keys[i] < Canvas.UP || keys[i] > Canvas.GAME_D ? keys[i] : engine.getKeyCode(keys[i]));
        }
        settle();
    }

    // Waits until the Engine has applied every key and run every state, or waits on a hint to be dismissed.
    static void settle() {
        PokerTable table = game().table;
        // 400 polls of 20 ms, about 8 s, before failing.
        for (int i = 0; i < 400; i++) {
            synchronized (table) {
                // A type 7 state that blocks is waiting for a key, so it counts as settled.
                if ((table.states.isEmpty() || ((SpriteSheet) table.states.elementAt(0)).getType() == 7 && table.isBlocked())
                        && game.keys.isEmpty() && PokerTable.isAnimationDone()) {
                    return;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        throw new AssertionError("the engine did not settle");
    }
}
