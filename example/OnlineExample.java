/*
 * Runs each online call of SpriteSheet once, in a fixed order, after init, and prints each result
 * with the reply text the call left. It then reads the high-score stream into a SpriteSheet table,
 * prints its rows, and ends the MIDlet.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

/** The README's example: each online call of SpriteSheet against the server that the JAD names. */
public class OnlineExample extends MIDlet {
    protected void startApp() {
        SpriteSheet.init(this, "");
        StringBuffer reply = new StringBuffer();
        System.out.println("registerUser " + SpriteSheet.registerUser("ann", "secret", reply) + " " + reply);
        // The same buffer serves every call, so it is emptied before each next one.
        reply.setLength(0);
        System.out.println("lookupUserProp " + SpriteSheet.lookupUserProp("ann", reply) + " " + reply);
        reply.setLength(0);
        System.out.println("submitHighScore " + SpriteSheet.submitHighScore(7, "ann", "120", reply) + " " + reply);
        DataInputStream scores = SpriteSheet.getHighScore(7, 0, "all");
        SpriteSheet table = new SpriteSheet();
        // A null stream gives -1 rows, so the loop below prints nothing.
        int rows = scores == null ? -1 : table.readTable(scores);
        for (int i = 0; i < rows; i++) {
            System.out.println("getHighScore " + table.keys[i] + ". " + table.labels[i] + " " + table.values[i]);
        }
        System.out.println("rateGame " + SpriteSheet.rateGame(5, "fun"));
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
