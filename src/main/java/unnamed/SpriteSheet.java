/*
 * Holds loaded game data in one untyped slot array whose layout is set by the constructor used.
 * The layouts are a plain image, a sprite definition with its images, an animated instance of such
 * a definition, a bitmap font found in the shared font cache, a scrolling list of text, or a game
 * step that runState executes. Static helpers read resources either as plain files or as entries
 * of length-prefixed pack files, and can rewrite an indexed PNG's palette before decoding it. They
 * also send binary POST requests to a score and user service. init must run before any network
 * call. loadFont must fill the cache before a font sheet is built. The static PNG cursor fields
 * are shared by each palette load while it runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each accessor casts a fixed slot to the type its layout stores there, so calling an accessor on
 * a sheet built by another constructor fails with a ClassCastException or an index error rather
 * than returning a default.
 */
public final class SpriteSheet {
    /**
     * The storage filled by whichever constructor ran; its length and the type held in each index
     * depend on that constructor.
     */
    public Object[] slots;

    /**
     * Read by openConnection and openRequest for the application properties that configure the
     * service, so init has to set it first.
     */
    public static MIDlet midlet;
    /**
     * Written into every request header by openRequest; an empty string is sent until init
     * supplies a key.
     */
    public static String sessionKey = "";
    /**
     * pngBuffer, pngOffset and chunkStart form one static write cursor used by writeInt,
     * writeChunk and computeCrc while a palette constructor runs, so two palette loads cannot
     * overlap.
     */
    public static byte[] pngBuffer;
    public static int pngOffset;
    public static int chunkStart;
    public static byte[][] pngChunkTypes;
    /**
     * Built on demand by the palette constructor and set back to null when it finishes, so each
     * palette load rebuilds it together with pngChunkTypes.
     */
    public static int[] crcTable;
    /**
     * Font entries, each an Object[6] holding metrics, character set, glyph offsets, id list,
     * image and row padding; created by the first loadFont call.
     */
    private static Vector cache;

    /**
     * version, rowCount and the four parallel arrays are filled only by readTable; rowCount can be
     * smaller than the arrays, which keep stale rows past it.
     */
    public int version;
    public int rowCount;
    public String[] labels;
    public int[] values;
    public int[] keys;
    public String[] strings;

    public SpriteSheet() {
    }

    /**
     * Every other constructor chains here to size the slot array for its layout.
     */
    public SpriteSheet(int slotCount) {
        slots = new Object[slotCount];
    }

    /**
     * Wraps loadImage; when the image cannot be created the private Image constructor throws,
     * which paintFrame and loadSprite catch to leave that image slot empty.
     */
    public SpriteSheet(String resource, int paletteFlags) {
        this(loadImage(resource));
    }

    /**
     * Builds a game step for runState: slot 0 is an int[8] holding type [0], mode [1], active flag
     * [2], elapsed time [3], started marker [4], count [5], width [6] and frame time [7]; slot 1
     * is free for text set by setText.
     */
    public SpriteSheet(boolean stateMarker, boolean compactMarker) {
        this(2);
        setSlot(0, new int[8]);
    }

    /**
     * Builds a scrolling list: slot 0 is an int[10] whose [1] is the mode, [2] the current list,
     * [3] and [4] the values stored with the pivot and extra objects, [7] a flat item index and
     * [9] the step; allocate fills slots 1 to 3 and the setters fill 4 to 7.
     */
    public SpriteSheet(boolean widgetMarker) {
        this(8);
        setSlot(0, new int[10]);
    }

    private SpriteSheet(Image image) {
        this(1);
        // A failed load throws, so the caller's catch leaves that sheet null.
        if (image == null) {
            throw new IllegalArgumentException();
        }
        setSlot(0, image);
    }

    /**
     * Layout of a sprite definition: slot 0 the packed shorts, 1 the metrics, 2 image names, 3
     * per-image palette flags and 4 the image sheets, which paintFrame can fill lazily.
     */
    private SpriteSheet(short[] data, int[] params, String[] names, int[] flags, SpriteSheet[] children) {
        this(5);
        setSlot(0, data);
        setSlot(1, params);
        setSlot(2, names);
        setSlot(3, flags);
        setSlot(4, children);
    }

    public Object getSlot(int index) {
        return slots[index];
    }

    public void setSlot(int index, Object value) {
        slots[index] = value;
    }

    /**
     * Must precede any network call, because openConnection and openRequest dereference midlet.
     */
    public static void init(MIDlet app, String key) {
        midlet = app;
        sessionKey = key;
    }

    private void setIndex(int value) {
        getStateArray()[2] = value;
    }

    /**
     * Cell [2] is the current index for instances and lists, but the active flag for game steps,
     * so getIndex and isActive read the same cell.
     */
    public int getCurrentIndex() {
        return getStateArray()[2];
    }

    private int[] getStateArray() {
        return (int[]) getSlot(0);
    }

    /**
     * Cell [3] of a game step, which runState advances by the elapsed time on each call after the
     * first.
     */
    private int getPosition() {
        return ((int[]) getSlot(0))[3];
    }

    private void setMode(int value) {
        ((int[]) getSlot(0))[1] = value;
    }

    public int getMode() {
        return ((int[]) getSlot(0))[1];
    }

    /**
     * Reads the same cell [1] as getMode; setState writes it through setMode.
     */
    public int getState() {
        return ((int[]) getSlot(0))[1];
    }

    public int getType() {
        return ((int[]) getSlot(0))[0];
    }

    public int getIndex() {
        return ((int[]) getSlot(0))[2];
    }

    /**
     * True only when cell [2] holds exactly 1, as setActive(true) stores it.
     */
    public boolean isActive() {
        return ((int[]) getSlot(0))[2] == 1;
    }

    private void setActive(boolean val) {
        ((int[]) getSlot(0))[2] = val ? 1 : 0;
    }

    private int getCount() {
        return ((int[]) getSlot(0))[5];
    }

    /**
     * Cell [4] stays 0 until the end of runState's first call, so a step can tell its first run
     * from later ones.
     */
    private boolean isIdle() {
        return ((int[]) getSlot(0))[4] == 0;
    }

    private int getWidth() {
        return ((int[]) getSlot(0))[6];
    }

    /**
     * Same cell [7] as getFrameTime; runState passes it to the hint methods for game steps.
     */
    private int getNextFrameTime() {
        return ((int[]) getSlot(0))[7];
    }

    /**
     * Matches by identity, not equals, against the pivot object in slot 4 and the extra object in
     * slot 5, and returns the int stored with it; for example setPivot(obj, 12) then findSlot(obj)
     * gives 12, and an object stored in neither slot gives -1. It needs at least six slots, as the
     * list layout has.
     */
    public int findSlot(Object key) {
        int[] data = (int[]) getSlot(0);
        int idx = -1;
        if (getSlot(4) == key) {
            idx = 3;
        } else if (getSlot(5) == key) {
            idx = 4;
        }
        return idx == -1 ? -1 : data[idx];
    }

    /**
     * For font sheets slot 0 is the cache entry itself, whose first element is {lineHeight,
     * baseline, spacing, spaceWidth}.
     */
    public int getBaseline() {
        return ((int[]) ((Object[]) slots[0])[0])[1];
    }

    public int getLineHeight() {
        return ((int[]) ((Object[]) slots[0])[0])[0];
    }

    public char[][][] getFrames() {
        return (char[][][]) getSlot(1);
    }

    public short[] getFrameData() {
        return (short[]) getSlot(0);
    }

    /**
     * Frame records are 7 shorts in the frame table starting at metrics[2]: x, y, width, height,
     * nested frame, element list start and element count; this copies the first four into out.
     */
    public int[] getFrameRect(int index, int[] out) {
        if (out == null) {
            // Only an empty out is replaced with a fresh array; a caller-supplied array is filled
            // in place and returned.
            out = PokerTable.newIntArray();
        }
        if (index >= 0 && index < getFrameCount()) {
            short[] data = getFrameData();
            // For example, with the frame table at 50 and index 3, the record starts at 50 + 21 =
            // 71.
            int offset = getMetrics()[2] + index * 7;
            out[0] = data[offset + 0];
            out[1] = data[offset + 1];
            out[2] = data[offset + 2];
            out[3] = data[offset + 3];
            return out;
        }
        // An out-of-range index yields a new zero rectangle, and the array passed as out is left
        // untouched.
        return PokerTable.newRect(0, 0, 0, 0);
    }

    /**
     * A new array is always returned, whatever is passed as out. Elements are read from the list
     * of the given frame: out[0..1] are the element offset, and out[2..3] are the width and height
     * of its piece.
     */
    public int[] getFrameRectAt(int element, int frame, int[] out) {
        out = PokerTable.newIntArray();
        if (frame < 0 || frame >= getFrameCount() || element < 0) {
            return PokerTable.newRect(0, 0, 0, 0);
        }
        short[] data = getFrameData();
        int[] meta = getMetrics();
        // Field 5 of the frame record holds the element list start in the same data array.
        int frameStart = meta[2] + frame * 7 + 5;
        int baseOffset = meta[0];
        // Element records are 4 shorts: piece index, x, y and packed anchor flags, so element 2
        // begins 8 shorts past the list start.
        int subOffset = data[frameStart] + element * 4;
        out[0] = data[subOffset + 1];
        out[1] = data[subOffset + 2];
        // Piece records are 5 shorts from metrics[0]: image index, source x, source y, width and
        // height; fields 3 and 4 give the piece size.
        int extraOffset = baseOffset + data[subOffset + 0] * 5;
        out[2] = data[extraOffset + 3];
        out[3] = data[extraOffset + 4];
        return out;
    }

    /**
     * Instance layout: [0] animated, [1] set true at construction, [2] hidden, which stops paint
     * from drawing.
     */
    private boolean[] getFlags() {
        return (boolean[]) getSlot(1);
    }

    private void setDirty(boolean value) {
        getFlags()[2] = value;
    }

    public boolean getDirty() {
        return getFlags()[2];
    }

    public SpriteSheet getParent() {
        return (SpriteSheet) getSlot(2);
    }

    /**
     * Reads slot 2 at the current index; in the list layout slot 2 holds the per-list limits set
     * by setFrames.
     */
    public int getCurrentValue() {
        return ((int[]) getSlot(2))[getIndex()];
    }

    private char[] getText() {
        return (char[]) getSlot(1);
    }

    public int getFrameTime() {
        return ((int[]) getSlot(0))[7];
    }

    /**
     * Counts every item in all lists, the upper bound the -3 mode of advanceFrame caps its flat
     * index against.
     */
    public int getTotalCount() {
        return countItemsUpTo(getFrames().length);
    }

    /**
     * Sums the lengths of lists 0 to upTo - 1, turning a list index into the flat index of its
     * first item; with lists of 3, 2 and 4 items, countItemsUpTo(2) is 5 and the total is 9.
     */
    private int countItemsUpTo(int upTo) {
        int total = 0;
        char[][][] frames = getFrames();
        for (int i = 0; i < upTo; i++) {
            total += frames[i].length;
        }
        return total;
    }

    /**
     * Definition metrics: [0] piece table start, [1] piece count, [2] frame table start, [3] frame
     * count, [4] animation table start, [5] animation count, [6] image count, [7] variant end, [8]
     * palette count, [9] variant width, [10] selected variant.
     */
    public int[] getMetrics() {
        return (int[]) getSlot(1);
    }

    public char[][] getLines() {
        return (char[][]) getSlot(6);
    }

    private int getFrameCount() {
        return getMetrics()[3];
    }

    public void setText(char[] value) {
        setSlot(1, value);
    }

    public void setLines(char[][] value) {
        setSlot(6, value);
    }

    /**
     * Stores a list and its limit at the same index; allocate must have sized slots 1 and 2 first.
     */
    public void setFrames(int index, char[][] value, int limit) {
        ((char[][][]) getSlot(1))[index] = value;
        ((int[]) getSlot(2))[index] = limit;
    }

    public void setTag(Object value) {
        setSlot(7, value);
    }

    /**
     * Writes cell [3], which findSlot returns for this object.
     */
    public void setPivot(Object value, int position) {
        ((int[]) getSlot(0))[3] = position;
        setSlot(4, value);
    }

    /**
     * Writes cell [4], which findSlot returns for this object.
     */
    public void setExtra(Object value, int count) {
        ((int[]) getSlot(0))[4] = count;
        setSlot(5, value);
    }

    public void setWidth(int value) {
        ((int[]) getSlot(0))[6] = value;
    }

    public void setFrameTime(int value) {
        ((int[]) getSlot(0))[7] = value;
    }

    public void setStep(int value) {
        ((int[]) getSlot(0))[9] = value;
    }

    /**
     * Shares cell [6] with setWidth, so height and width cannot be held apart in a step.
     */
    public void setHeight(int value) {
        setWidth(value);
    }

    public void setState(int value) {
        setMode(value);
    }

    public void setCount(int value) {
        ((int[]) getSlot(0))[5] = value;
    }

    /**
     * Shares cell [5] with setCount; runState reads it as the next step type for type 3.
     */
    public void setLimit(int value) {
        setCount(value);
    }

    /**
     * Writes the index array from allocate, whose entries start at -1.
     */
    public void setValueAt(int index, int value) {
        ((int[]) getSlot(3))[index] = value;
    }

    /**
     * Returns the list to its first list and first flat item without touching the mode or step.
     */
    public void reset() {
        ((int[]) getSlot(0))[2] = 0;
        ((int[]) getSlot(0))[7] = 0;
    }

    /**
     * Selects a list and, except in mode -3 where the flat index moves on its own, moves the flat
     * index to that list's first item; with lists of 3, 2 and 4, setCurrent(2) sets [7] to 5.
     */
    public void setCurrent(int value) {
        int[] data = (int[]) getSlot(0);
        data[2] = value;
        // Mode -3 moves only the flat index, so it keeps its flat position here.
        if (data[1] != -3) {
            data[7] = countItemsUpTo(data[2]);
        }
    }

    /**
     * Modes -8 and -9 stop at frames.length - step (10 lists with step 3 stop at 7). Mode -3
     * moves the flat index [7] to [7] + 1 capped at total - 1 and leaves [2] alone. Any other mode
     * wraps to list 0.
     */
    public void advanceFrame() {
        char[][][] frames = getFrames();
        int[] data = (int[]) getSlot(0);
        int current = data[2];
        int newFrame;
        if (data[1] == -8 || data[1] == -9) {
            int step = ((int[]) getSlot(0))[9];
            // Example: 10 lists with step 3 and current list 6 gives min(7, 7) = 7, and a further
            // call stays at 7.
            data[2] = Math.min(current + 1, frames.length - step);
            newFrame = countItemsUpTo(data[2]);
        } else if (data[1] == -3) {
            // The flat index moves one item at a time across list boundaries, so with 9 items in
            // all it stops at 8.
            newFrame = Math.min(getTotalCount() - 1, data[7] + 1);
        } else {
            // Example of wrapping: with 3 lists and current list 2, the list becomes 0 and the
            // flat index 0.
            if (current + 1 < frames.length) {
                data[2] = current + 1;
            } else {
                data[2] = 0;
            }
            newFrame = countItemsUpTo(data[2]);
        }
        data[7] = newFrame;
    }

    /**
     * Mirrors advanceFrame: modes -8 and -9 stop at list 0, mode -3 lowers the flat index to no
     * less than 0, and other modes wrap from list 0 to the last list.
     */
    public void prevFrame() {
        char[][][] frames = getFrames();
        int[] data = (int[]) getSlot(0);
        int current = data[2];
        int newFrame;
        if (data[1] == -8 || data[1] == -9) {
            data[2] = Math.max(current - 1, 0);
            newFrame = countItemsUpTo(data[2]);
        } else if (data[1] == -3) {
            newFrame = Math.max(0, data[7] - 1);
        } else {
            // Setting current to the list count makes the shared current - 1 below land on the
            // last list; with lists of 3, 2 and 4 that is list 2 with flat index 5.
            if (current - 1 < 0) {
                current = frames.length;
            }
            data[2] = current - 1;
            newFrame = countItemsUpTo(data[2]);
        }
        data[7] = newFrame;
    }

    /**
     * Creates the game step record runState dispatches on: the type goes into [0], mode defaults
     * to 64, and the switch sets the active flag in [2] and the final mode per type.
     */
    public static SpriteSheet forType(int type) {
        SpriteSheet sheet = new SpriteSheet(false, false);
        ((int[]) sheet.getSlot(0))[0] = type;
        // Set before the switch so that types returning early, 3 and unknown ones, still carry
        // mode 64.
        sheet.setMode(64);
        int mode;
        switch (type) {
        case 1:
        case 2:
        case 6:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
            sheet.setActive(true);
            mode = 64;
            break;
        // Type 3 returns here and skips the shared setMode below.
        case 3:
            sheet.setMode(64);
            sheet.setActive(true);
            return sheet;
        // Type 4 gets mode 16 and leaves the active flag at 0 from the new array, like type 9 does
        // explicitly.
        case 4:
            mode = 16;
            break;
        case 5:
            mode = 32;
            sheet.setActive(true);
            break;
        case 9:
            sheet.setActive(false);
            mode = 64;
            break;
        default:
            return sheet;
        }
        sheet.setMode(mode);
        return sheet;
    }

    /**
     * Builds an instance of the definition in parent: slot 0 is an int[15] holding origin [0..1],
     * placed position [3..4], frame size [5..6], animation mode [7], queued mode [8], animation
     * [9], queued animation [10], key [11], queued start key [12], key start time [13] and step
     * direction [14].
     */
    public SpriteSheet(SpriteSheet parent, int currentIndex, boolean isAnimated) {
        this(3);
        // Replaces the empty slot array with the three parts; setSlot(2, parent) must run before
        // startAnimation, which reads the parent's metrics.
        setSlot(0, new int[15]);
        setSlot(1, new boolean[4]);
        setSlot(2, parent);
        getFlags()[0] = isAnimated;
        getFlags()[1] = true;
        if (!isAnimated) {
            // -1 in [9] marks that no animation is playing; currentIndex is then a frame index
            // taken as is.
            getStateArray()[9] = -1;
            setIndex(currentIndex);
        } else {
            // Plays currentIndex as an animation from key 0 in looping mode 1, which needs a
            // parent.
            startAnimation(currentIndex, 1, 0, true);
        }
        // Places the instance at the origin and loads the current frame's offset and size into
        // cells [3..6].
        if (parent != null) {
            getStateArray()[0] = 0;
            getStateArray()[1] = 0;
            updateFrame();
        }
        // Marks the instance hidden even after startAnimation cleared the flag, so paint draws
        // nothing until a later startAnimation call clears it.
        getFlags()[2] = true;
    }

    // Loads an indexed PNG and replaces its PLTE chunk (and adds a tRNS chunk when needed) with a 4-4-4-4 palette.
    public SpriteSheet(String resource, short[] palette) {
        this(1);
        byte[] pngData = readBytes(resource);

        // Both tables are rebuilt whenever crcTable is null, which is the state after every
        // palette load.
        if (crcTable == null) {
            pngChunkTypes = new byte[][] {
                {73, 72, 68, 82}, {80, 76, 84, 69}, {116, 82, 78, 83},
                {73, 68, 65, 84}, {73, 69, 78, 68}, {8, 3, 0, 0, 0},
                {-119, 80, 78, 71, 13, 10, 26, 10}
            };
            // Standard table-driven CRC-32 with the reflected polynomial, so computeCrc can
            // process one byte per lookup.
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int val = i;
                for (int bit = 8; bit > 0; bit--) {
                    if ((val & 1) == 1) {
                        val = val >>> 1 ^ 0xedb88320;
                    } else {
                        val >>>= 1;
                    }
                }
                crcTable[i] = val;
            }
        }

        int plteOffset = -1;
        // Scans for the four type bytes of pngChunkTypes[1]; the match marks where that chunk's
        // type field starts.
        for (int i = 0; i < pngData.length - 4; i++) {
            if (pngChunkTypes[1][0] == pngData[i]
                    && pngChunkTypes[1][1] == pngData[i + 1]
                    && pngChunkTypes[1][2] == pngData[i + 2]
                    && pngChunkTypes[1][3] == pngData[i + 3]) {
                // Steps back over the 4-byte length field, so the new chunk is written from the
                // old chunk's length onward; if no match is found this stays -1.
                plteOffset = i - 4;
                break;
            }
        }

        // The new chunks are written over the loaded bytes in place, and the array keeps the
        // length it had when read.
        pngOffset = plteOffset;
        byte[] alphas = new byte[palette.length];
        boolean hasAlpha = false;
        pngBuffer = pngData;
        // Three bytes per palette entry, so 16 entries give a 48-byte chunk.
        writeChunk(1, palette.length * 3);

        for (int i = 0; i < palette.length; i++) {
            short rgba = palette[i];
            // Each 4-bit channel times 17 spreads 0..15 over 0..255; for 0xF84C red is 8 × 17 =
            // 136, green 4 × 17 = 68, blue 12 × 17 = 204 and alpha 15 × 17 = 255.
            pngBuffer[pngOffset++] = (byte) (((rgba & 0xf00) >>> 8) * 17);
            pngBuffer[pngOffset++] = (byte) (((rgba & 0xf0) >>> 4) * 17);
            pngBuffer[pngOffset++] = (byte) ((rgba & 0xf) * 17);
            alphas[i] = (byte) (((rgba & 0xf000) >> 12) * 17);
            if (alphas[i] != 0) {
                hasAlpha = true;
            }
        }

        // Appends the CRC of the palette chunk just written.
        computeCrc();
        // When every alpha nibble is 0 no transparency chunk is written at all.
        if (!hasAlpha) {
            alphas = null;
        }

        if (alphas != null) {
            writeChunk(2, alphas.length);
            System.arraycopy(alphas, 0, pngBuffer, pngOffset, alphas.length);
            pngOffset += alphas.length;
            computeCrc();
        }

        // Dropping the table and the buffer reference frees that memory; the decoded Image stands
        // alone in slot 0.
        crcTable = null;
        byte[] result = pngBuffer;
        pngBuffer = null;
        setSlot(0, Image.createImage(result, 0, result.length));
    }

    // Looks up a font previously registered with loadFont.
    public SpriteSheet(int fontId, boolean fontMarker) {
        // Searches every registered font's id list and uses the first entry containing fontId; the
        // cache must already exist, so loadFont has to be called first.
        this(1);
        Object[] found = null;
        int size = cache.size();
        for (int i = 0; i < size; i++) {
            Object[] entry = (Object[]) cache.elementAt(i);
            int[] ids = (int[]) entry[3];
            for (int j = 0; j < ids.length; j++) {
                if (ids[j] == fontId) {
                    found = entry;
                    break;
                }
            }
            if (found != null) {
                break;
            }
        }
        // An unregistered id leaves slot 0 null, and text methods on this sheet then fail.
        setSlot(0, found);
    }

    /**
     * Prepares count empty lists, a zero limit for each, and an index array filled with -1.
     */
    public void allocate(int count) {
        setSlot(1, new char[count][0][0]);
        setSlot(2, new int[count]);
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = -1;
        }
        setSlot(3, indices);
    }

    /**
     * Moves an animated instance forward to the engine's current time, possibly across several
     * keys in one call, and shows the frame of the key still running.
     */
    public void updateAnimation() {
        int[] state = getStateArray();
        if (getFlags()[0]) {
            int now = Engine.getInstance().getTime();
            // Animation records are two shorts, key start and key count, beginning at metrics[4];
            // keys are three shorts: frame, duration and packed flags.
            int animBase = getParent().getMetrics()[4];
            int animOffset = animBase + state[9] * 2;
            short[] frames = getParent().getFrameData();
            short frameCount = frames[animOffset + 1];
            short keyStart = frames[animOffset + 0];
            int frameIndex = state[11];
            while (true) {
                // A key ends its duration after its start in [13]; for keys of 100 ms started at
                // 1000 with the time at 1250 in looping mode, keys end at 1100 and 1200 and the
                // loop stops at the key ending at 1300, showing key 0.
                int timing = frames[keyStart + frameIndex * 3 + 1] + state[13];
                // Comparing the difference against zero keeps the test correct when the time
                // counter wraps past the int range.
                if (timing - now > 0) {
                    state[11] = frameIndex;
                    setIndex(frames[keyStart + frameIndex * 3]);
                    updateFrame();
                    return;
                }
                boolean looped = false;
                // [14] is +1, -1 or 0 as startAnimation chose for the mode.
                frameIndex += state[14];
                // Modes: 0 plays once forward and hides at the end, 1 loops forward, 2 bounces, 3
                // plays once backward and hides, 4 loops backward.
                switch (state[7]) {
                case 0:
                    if (frameIndex >= frameCount) {
                        looped = true;
                        frameIndex = frameCount - 1;
                        setDirty(true);
                    }
                    break;
                case 1:
                    if (frameIndex >= frameCount) {
                        frameIndex = 0;
                        looped = true;
                    }
                    break;
                // Bouncing reverses to -1 on reaching the last key and back to +1 on reaching key
                // 0; both turns count as a loop for the queued animation.
                case 2:
                    if (frameIndex > 0) {
                        if (frameIndex >= frameCount - 1) {
                            state[14] = -1;
                            frameIndex = frameCount - 1;
                            looped = true;
                        }
                        break;
                    }
                    frameIndex = 0;
                    state[14] = 1;
                    looped = true;
                    break;
                case 3:
                    if (frameIndex < 0) {
                        looped = true;
                        frameIndex = 0;
                        setDirty(true);
                    }
                    break;
                case 4:
                    if (frameIndex < 0) {
                        frameIndex = frameCount - 1;
                        looped = true;
                    }
                    break;
                // Unknown modes treat every step as a loop end, so a queued animation starts at
                // the first expired key.
                default:
                    looped = true;
                    break;
                }
                // A queued animation starts as soon as the current one reaches an end or wraps,
                // and only then.
                if (looped && state[10] != -1) {
                    startAnimation(state[10], state[8], state[12], true);
                    return;
                }
                // The next key starts when this one ended, not at the current time, so timing
                // stays even across late updates.
                state[13] = timing;
            }
        }
    }

    /**
     * Places the instance: position is origin plus the frame's x and y offset, and size comes from
     * fields 2 and 3 of the frame record.
     */
    private void updateFrame() {
        short[] frames = getParent().getFrameData();
        if (getParent() != null) {
            int offset = getParent().getMetrics()[2] + getCurrentIndex() * 7;
            getStateArray()[3] = getStateArray()[0] + frames[offset + 0];
            getStateArray()[4] = getStateArray()[1] + frames[offset + 1];
            getStateArray()[5] = frames[offset + 2];
            getStateArray()[6] = frames[offset + 3];
        } else {
            getStateArray()[3] = getStateArray()[0];
            getStateArray()[4] = getStateArray()[1];
        }
    }

    /**
     * With immediate set the animation starts now at key frame; otherwise index, mode and frame
     * are queued in [10], [8] and [12] and updateAnimation starts them when the running animation
     * ends or loops.
     */
    public void startAnimation(int index, int mode, int frame, boolean immediate) {
        // An index outside the parent's animation count is ignored, leaving any current animation
        // and the hidden flag as they were.
        if (index < 0 || index >= getParent().getMetrics()[5]) {
            return;
        }
        setDirty(false);
        int[] state = getStateArray();
        // An immediate start clears any queued animation and restarts timing from the current
        // time.
        if (immediate) {
            state[10] = -1;
            state[9] = index;
            state[11] = frame;
            state[13] = Engine.getInstance().getTime();
            short[] frameData = getParent().getFrameData();
            getStateArray()[7] = mode;
            // Forward modes 0 to 2 step by +1, backward modes 3 and 4 by -1, and others stay on
            // one key.
            switch (mode) {
            case 0:
            case 1:
            case 2:
                getStateArray()[14] = 1;
                break;
            case 3:
            case 4:
                getStateArray()[14] = -1;
                break;
            default:
                getStateArray()[14] = 0;
                break;
            }
            // Shows the frame of the starting key at once, without waiting for updateAnimation.
            int keyStart = frameData[getParent().getMetrics()[4] + state[9] * 2];
            setIndex(frameData[keyStart + frame * 3]);
        } else {
            state[10] = index;
            state[8] = mode;
            state[12] = frame;
        }
    }

    /**
     * Draws the parent's current frame at x, y unless the instance is hidden.
     */
    public void paint(Graphics g, int x, int y) {
        if (getParent() != null && !getDirty()) {
            getParent().paintFrame(g, getCurrentIndex(), -1, x, y);
        }
    }

    /**
     * Draws a frame's elements, each clipped to its piece, and returns a bit mask: 1 if some
     * element had its image, 2 if some image was missing. With g null it draws nothing but still
     * loads missing images.
     */
    public int paintFrame(Graphics g, int frameIndex, int direction, int x, int y) {
        int result = 0;
        short[] frameData = getFrameData();
        if (frameIndex < 0 || frameIndex >= getFrameCount()) {
            return 0;
        }
        if (direction == -1) {
            direction = frameIndex;
        }
        int[] meta = getMetrics();
        int frameStart = meta[2] + frameIndex * 7;
        // A nested frame is drawn first, so it sits under this frame's elements, and its result
        // bits are merged in.
        short shape = frameData[frameStart + 4];
        if (shape != -1) {
            result = paintFrame(g, shape, direction, x, y);
        }
        short elements = frameData[frameStart + 5];
        short numElements = frameData[frameStart + 6];
        SpriteSheet[] subSheets = (SpriteSheet[]) getSlot(4);
        String[] subNames = (String[]) getSlot(2);
        int offTable = meta[0];
        for (int i = 0; i < numElements; i++) {
            int elemStart = elements + i * 4;
            short anchor = frameData[elemStart + 3];
            int coordStart = offTable + frameData[elemStart + 0] * 5;
            short px = frameData[coordStart + 1];
            short py = frameData[coordStart + 2];
            short pw = frameData[coordStart + 3];
            short ph = frameData[coordStart + 4];
            short subIdx = frameData[coordStart + 0];
            // Variant images sit after the base images in blocks of metrics[6], block metrics[10];
            // a variant not loaded falls back to the base image.
            SpriteSheet subSheet = subSheets[subIdx + meta[10] * meta[6]];
            if (subSheet == null) {
                subSheet = subSheets[subIdx];
            }
            // Images not loaded yet are created from their stored name with the flags gathered by
            // loadSprite, then kept in the array; a failed load leaves it null and the element
            // counts as missing.
            if (subSheet == null && subNames != null) {
                int paletteFlags = ((int[]) getSlot(3))[subIdx];
                try {
                    subSheet = subSheets[subIdx] = new SpriteSheet(subNames[subIdx], paletteFlags);
                } catch (Exception e) {
                }
            }
            int flag = subSheet != null ? 1 : 2;
            result |= flag;
            int dx = frameData[elemStart + 1] + x;
            int dy = frameData[elemStart + 2] + y;
            // The current clip is saved and restored around each element so one piece's clip does
            // not restrict the next.
            if (g != null && subSheet != null) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipH = g.getClipHeight();
                int clipW = g.getClipWidth();
                g.clipRect(dx, dy, pw, ph);
                // The whole image is drawn shifted by the piece's source position, so only the
                // clipped piece shows; a piece at (32,16) sized 8 by 8, placed at (105,53), draws
                // the image at (73,37) inside a clip of (105,53,8,8).
                g.drawImage((Image) subSheet.getSlot(0), dx - px, dy - py, anchor);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
        return result;
    }

    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        layoutText(g, text, 0, text.length, x, y, anchor);
    }

    /**
     * Measuring passes a null Graphics, so layoutText only sums widths and draws nothing.
     */
    public int measureText(char[] text) {
        return layoutText(null, text, 0, text.length, 0, 0, 0);
    }

    public int measureTextRange(char[] text, int offset, int length) {
        return layoutText(null, text, offset, length, 0, 0, 0);
    }

    public void drawTextAligned(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        layoutText(g, text, offset, length, x, y, anchor);
    }

    // Draws (when g is not null) and measures a run of characters with a bitmap font; bit 0x80 adds an underline, 0x100 its shadow.
    private int layoutText(Graphics g, char[] text, int offset, int length, int x, int y, int flags) {
        // These two bits are cleared from the anchor below, so they never reach the Graphics
        // anchor tests.
        boolean underline = (flags & 0x80) != 0;
        boolean shadow = (flags & 0x100) != 0;
        int lineHeight = 0;

        Object[] data = (Object[]) slots[0];
        int[] meta = (int[]) data[0];
        int spacing = meta[2];
        int spaceWidth = meta[3];
        String charSet = (String) data[1];
        short[] offsets = (short[]) data[2];
        Image image = (Image) data[4];
        int width = 0;
        int clipY = 0;
        int anchor = flags & ~0x180;
        int imageWidth = image.getWidth();
        int clipH = 0;
        int clipX = 0;
        int clipW = 0;

        if (g != null) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            lineHeight = meta[0];

            // The mask keeps the vertical anchor bits (TOP, VCENTER, BOTTOM, BASELINE) and moves y
            // to the top of the line; TOP needs no change.
            switch (anchor & 0x72) {
            case Graphics.VCENTER:
                y -= (lineHeight - getBaseline()) / 2 + getBaseline();
                break;
            case Graphics.BOTTOM:
                y -= lineHeight;
                break;
            case Graphics.BASELINE:
                y -= getBaseline();
                break;
            default:
                break;
            }

            // The mask keeps the horizontal anchor bits (LEFT, HCENTER, RIGHT); centring and right
            // alignment measure the run first with a recursive call and shift x by half or all of
            // it.
            switch (anchor & 0xd) {
            case Graphics.HCENTER:
                x -= layoutText(null, text, offset, length, x, y, anchor) / 2;
                break;
            case Graphics.RIGHT:
                x -= layoutText(null, text, offset, length, x, y, anchor);
                break;
            default:
                break;
            }
        }

        int end = offset + length;
        while (offset < end) {
            // Characters missing from the font's character set are advanced by the space width and
            // not drawn.
            int charIndex = charSet.indexOf(text[offset], 0);
            int glyphWidth;
            if (charIndex >= 0) {
                int glyphEnd = offsets[charIndex + 1];
                // Glyphs ending on a row edge carry the row's padding.
                if (glyphEnd % imageWidth == 0) {
                    glyphEnd -= ((short[]) data[5])[(glyphEnd - 1) / imageWidth];
                }
                // Offsets are positions along the image rows laid end to end; the mask reads the
                // difference as unsigned.
                glyphWidth = glyphEnd - offsets[charIndex] & 0xffff;
            } else {
                glyphWidth = spaceWidth;
            }
            int advance;
            // A zero-width glyph also advances by the space width.
            if (glyphWidth != 0) {
                advance = glyphWidth;
                if (g != null && charIndex >= 0) {
                    g.setClip(clipX, clipY, clipW, clipH);
                    int glyphX = x + width;
                    g.clipRect(glyphX, y, glyphWidth, lineHeight);
                    // The source cell is found by splitting the linear offset: with a
                    // 128-pixel-wide image, offset 300 is column 44 of row 2, so the image is
                    // shifted left by 44 and up by two line heights.
                    g.drawImage(image, glyphX - offsets[charIndex] % imageWidth,
                            y - offsets[charIndex] / imageWidth * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                advance = spaceWidth;
            }
            offset++;
            width += advance + spacing;
        }

        // Each glyph adds its width plus spacing, so one trailing spacing is removed; widths 5 and
        // 6 with spacing 1 give 12.
        if (length > 0) {
            width -= spacing;
        }

        if (g != null) {
            g.setClip(clipX, clipY, clipW, clipH);
            if (underline) {
                int originalColor = g.getColor();
                if (shadow) {
                    // The shadow uses the inverted colour one pixel down and right, drawn before
                    // the underline so the underline lies on top.
                    g.setColor(originalColor ^ 0xffffff);
                    g.fillRect(x + 1, y + lineHeight + 1, width, 1);
                    g.setColor(originalColor);
                }
                g.fillRect(x, y + lineHeight, width, 1);
            }
        }
        return width;
    }

    /**
     * Executes one game step of the type in [0] and returns true once the step has finished and
     * false when it must run again. Steps that finish often push the next step with forType, so
     * types chain such as 0 to 1 to 2 to 6.
     */
    public boolean runState(PokerTable table, int elapsed) {
        // The elapsed time counts only from the second call, because [4] is set at the end of the
        // first; steps waiting on getPosition therefore finish on a later call.
        if (!isIdle()) {
            int position = getPosition() + elapsed;
            ((int[]) getSlot(0))[3] = position;
        }
        boolean done;
        switch (getType()) {
        case 0:
            GameMain.processInputQueue();
            if (PokerTable.getGameMain().inPlay
                    && PokerTable.getGameMain().pendingCount(PokerTable.getGameMain().currentScreen) == 0) {
                table.beginDraw();
                table.drawn = true;
                table.doAction(15);
                if (PokerTable.getGameMain().eventsEnabled) {
                    int screen = PokerTable.getGameMain().currentScreen;
                    int eventIndex = 11 + PokerTable.getGameMain().sceneOffset(screen);
                    PokerTable.getGameMain().clearEvents();
                    PokerTable.getGameMain().postEvent(eventIndex, 1);
                }
            }
            table.pushState(forType(1));
            done = true;
            break;
        case 1:
            GameMain.processInputQueue();
            if (!table.drawn) {
                table.beginDraw();
                table.drawn = true;
            }
            if (PokerTable.getGameMain().inPlay) {
                PokerTable.getGameMain().endRound();
                PokerTable.getGameMain().resetRound();
                table.doAction(12);
                if (PokerTable.getGameMain().eventsEnabled) {
                    PokerTable.getGameMain().clearEvents();
                    PokerTable.getGameMain().postEvent(10, 1);
                }
            } else {
                table.doAction(11);
                if (PokerTable.getGameMain().eventsEnabled) {
                    PokerTable.getGameMain().clearEvents();
                    PokerTable.getGameMain().postEvent(10, 1);
                }
            }
            if (PokerTable.getGameMain().inPlay && PokerTable.getGameMain().getStars() < 7
                    && !PokerTable.getGameMain().hasUnlock(1)) {
                table.addLabeledMessage(16, 259, 258, null);
                PokerTable.getGameMain().unlock(1);
            }
            done = true;
            table.pushState(forType(2));
            break;
        case 2:
            if (!table.drawn) {
                GameMain.processInputQueue();
                table.beginDraw();
                table.drawn = true;
            }
            table.pushState(forType(6));
            table.drawn = false;
            done = true;
            break;
        // Type 3 takes the next step type from [5] and the target screen from [6]; -1 ends the
        // chain, and 0 or 12 switch screens without pushing a step.
        case 3: {
            table.nextCard();
            int nextType = getCount();
            int targetScreen = getWidth();
            if (PokerTable.getGameMain().inPlay) {
                if (PokerTable.getGameMain().currentScreen != 26 && PokerTable.getGameMain().currentScreen != 27) {
                    PokerTable.getGameMain().finishGame();
                    PokerTable.getGameMain().changeState(-1);
                } else if (PokerTable.getGameMain().currentScreen == 27) {
                    int savedHigh = PokerTable.getGameMain().highScore;
                    PokerTable.getGameMain().endRound();
                    for (int i = 0; i < 9; i++) {
                        PokerTable.getGameMain().setSlotValue(i, PokerTable.getGameMain().slotTable[i][0]);
                    }
                    if (savedHigh > PokerTable.getGameMain().highScore) {
                        PokerTable.getGameMain().highScore = savedHigh;
                    }
                    PokerTable.getGameMain().changeState(-1);
                }
            }
            if (nextType != -1) {
                if (nextType != 0 && nextType != 12) {
                    PokerTable.getGameMain().currentScreen = targetScreen;
                    PokerTable.getGameMain().nextScreen = targetScreen;
                    PokerTable.getGameMain().setScreen(-1);
                    table.pushState(forType(nextType));
                } else {
                    PokerTable.getGameMain().currentScreen = targetScreen;
                    PokerTable.getGameMain().setScreen(10);
                }
            } else {
                PokerTable.getGameMain().clearEvents();
                table.owner = null;
                PokerTable.getGameMain().setScreen(4);
            }
            done = true;
            break;
        }
        case 4: {
            int cell = getCount();
            int slot = getWidth();
            int card = table.cellKindAt(slot);
            // The two branches handle counts below 25 and counts of 25 or more, each marking the
            // touched cells dirty so they are redrawn.
            if (cell < 25) {
                if (card != 63) {
                    table.createCellSprite(cell, false);
                    table.setCellKind(cell, card);
                    int previous = table.handValue(slot);
                    boolean moved;
                    if (previous != 63) {
                        table.setCellKind(previous, 63);
                        table.markDirtyCell(previous);
                        moved = true;
                    } else {
                        table.markDirtyCell(slot);
                        previous = cell;
                        moved = false;
                    }
                    table.createCellSprite(previous, moved);
                    table.markDirtyCell(cell);
                    table.setHandValue(cell, slot);
                    table.markPlayable(card);
                }
            } else {
                table.clearPlayable(card);
                table.markDirtyCell(slot);
                int previous = table.handValue(slot);
                if (previous != 63) {
                    table.setCellKind(previous, 63);
                    table.setHandValue(63, slot);
                    table.markDirtyCell(previous);
                    table.createCellSprite(previous, true);
                }
            }
            if (PokerTable.getGameMain().currentScreen == 26) {
                if (cell < 25 && table.containsCard(cell)) {
                    table.setByType(false, 3);
                }
                if (table.checkTutorial()) {
                    PokerTable.getGameMain().overlayText = GameMain.loadString(34);
                    if (table.roundIndex - 1 < PokerTable.levels.length) {
                        table.showMessageAt(4, 0);
                    }
                } else {
                    PokerTable.getGameMain().overlayText = null;
                    if (table.findIndex(4) != -1) {
                        table.removeByType(4);
                    }
                }
            }
            if (PokerTable.getGameMain().eventsEnabled) {
                PokerTable.getGameMain().clearEvents();
                PokerTable.getGameMain().postEvent(3, 1);
            }
            done = true;
            break;
        }
        case 5:
            if (PokerTable.getGameMain().currentScreen == 26 && table.roundIndex <= PokerTable.levels.length) {
                table.removeByType(4);
                PokerTable.getGameMain().overlayText = null;
            }
            table.clearSlotFlag(0);
            if (table.roundIndex >= table.roundLimit) {
                table.isDealt = true;
            }
            table.active = false;
            table.setFlagAt(table.initialHand, false);
            table.updateHand();
            table.updateBoard();
            done = true;
            break;
        case 6:
            // On the first call the step finishes at once unless the table is busy, in which case
            // it clears pending work and waits; later calls finish once allReady reports true.
            if (!isIdle()) {
                if (table.allReady()) {
                    int screen = PokerTable.getGameMain().currentScreen;
                    int round = table.roundIndex - 1;
                    if (screen == 26) {
                        if (round >= PokerTable.levels.length) {
                            PokerTable.getGameMain().overlayText = GameMain.loadString(34);
                        }
                        int cell = table.nextCell();
                        table.addMessageAt(6, table.colX(PokerTable.colOf(cell)), table.rowY(PokerTable.rowOf(cell)),
                                0, 3, PokerTable.localizedText(280));
                        if (!table.isCardEmpty(cell) || !table.containsCard(cell) || round == 0) {
                            table.setByType(false, 3);
                        }
                        if (round == 0) {
                            char[] text = PokerTable.localizedText(291);
                            table.addMessageAt(8, PokerTable.screenWidth / 2, PokerTable.topY, 0, 5, text);
                            table.setByType(false, 5);
                            table.addMessageAt(5, table.cellX12(), table.cellY12(), 0, 2,
                                    PokerTable.localizedText(279));
                            table.pendingRestart = true;
                        }
                    }
                    if (screen == 0) {
                        int[] bounds = new int[4];
                        if (round > 1) {
                            char[][] parts = {Integer.toString(round + 1).toCharArray()};
                            char[][] wrapped = PokerTable.getGameMain().formatLines(GameMain.dialogFont,
                                    PokerTable.localizedText(290), PokerTable.screenWidth << 1, parts);
                            table.addMessageAt(2, PokerTable.panelX + PokerTable.panelWidth / 2,
                                    PokerTable.panelY, 4000, 0, wrapped[0]);
                        }
                        if (round != 1) {
                            if (round == 0) {
                                GameMain.iconSheet.getFrameRect(48, bounds);
                                int cx = PokerTable.messageX + bounds[2] / 2;
                                int by = PokerTable.messageY + bounds[3];
                                table.addMessageAt(1, cx, by, 4000, 0, PokerTable.localizedText(281));
                            }
                        } else {
                            GameMain.iconSheet.getFrameRect(49, bounds);
                            int cx = PokerTable.infoX + bounds[2] / 2;
                            int by = PokerTable.infoY + bounds[3];
                            table.addMessageAt(1, cx, by, 4000, 0, PokerTable.localizedText(282));
                        }
                    }
                    if (screen == 26) {
                        if (round > 0 && round < PokerTable.levels.length) {
                            table.markSelected();
                        } else if (round == PokerTable.levels.length) {
                            table.addLabeledMessage(16, 293, 294, null);
                        }
                    } else {
                        table.unlockSlot(0);
                    }
                    done = true;
                    table.initialized = true;
                    table.active = true;
                    break;
                }
            } else {
                if (!table.isBusy()) {
                    if (table.isDealt) {
                        table.clearSlotFlag(0);
                        if (!PokerTable.getGameMain().inPlay) {
                            table.doAction(1);
                        }
                    }
                    done = true;
                    break;
                }
                table.clearPending();
                table.resetTimers();
                if (PokerTable.getGameMain().eventsEnabled) {
                    PokerTable.getGameMain().clearEvents();
                    PokerTable.getGameMain().postEvent(1, 1);
                }
            }
            done = false;
            break;
        case 7: {
            int target = getCount();
            if (!isIdle()) {
                boolean slow = PokerTable.getGameMain().isSlowMode();
                // After the first call the step waits 200 ms, or 700 ms in slow mode, and until
                // the table is not blocked, then hides slots 0 to 2 and finishes.
                if ((!slow && getPosition() > 200 || slow && getPosition() > 700) && !table.isBlocked()) {
                    for (int i = 0; i < 4; i++) {
                        if (i != 3 && table.canHideSlot(i)) {
                            table.setSlotVisible(i, false);
                            table.setSlotFlag(i);
                        }
                    }
                    int turn = table.turnMode;
                    if (turn == 2 && target == 7 || turn == 2 && target == 8
                            || turn == 1 && target == 9 || turn == 1 && target == 10) {
                        table.active = false;
                        if (PokerTable.getGameMain().inPlay) {
                            boolean bonus = false;
                            table.isDealt = true;
                            if (table.isDealt && PokerTable.getGameMain().currentScreen != 26
                                    && PokerTable.getGameMain().currentScreen != 27
                                    && (PokerTable.getGameMain().isNewGame()
                                        && (table.balance <= 0 || table.earned >= PokerTable.getGameMain().getGoalScore())
                                        || !PokerTable.getGameMain().isNewGame() && table.canRetry && table.balance <= 0)) {
                                bonus = table.tryPlay(4, 94);
                                PokerTable.getGameMain().recordScreen(4, PokerTable.getGameMain().currentScreen);
                            }
                            table.addTimerMessage(table.isComplete() || bonus, true);
                        } else {
                            table.doAction(1);
                            if (PokerTable.getGameMain().eventsEnabled) {
                                PokerTable.getGameMain().clearEvents();
                                PokerTable.getGameMain().postEvent(5, 1);
                            }
                        }
                    }
                    done = true;
                    break;
                }
            } else {
                // The first call shows slots 0 to 2 and the hint; index 3 is skipped in both
                // loops.
                for (int i = 0; i < 4; i++) {
                    if (i != 3 && table.canShowSlot(i)) {
                        table.setSlotVisible(i, true);
                        table.clearSlotFlag(i);
                    }
                }
                if (target != 19) {
                    table.showHint(target, getWidth(), getNextFrameTime(), getText());
                } else {
                    table.showDefaultHint(getWidth(), getNextFrameTime());
                }
            }
            done = false;
            break;
        }
        case 8:
            if (isIdle()) {
                int target = getCount();
                int cell = getWidth();
                table.placeLabel(target, cell, getText());
                table.focusCell(cell);
                if (PokerTable.getGameMain().inPlay) {
                    table.refreshHints();
                }
                if (PokerTable.getGameMain().eventsEnabled) {
                    PokerTable.getGameMain().clearEvents();
                    PokerTable.getGameMain().postEvent(7, 1);
                }
            }
            // The label placed on the first call stays for just over a second of accumulated time
            // before the step finishes.
            if (getPosition() > 1000) {
                done = true;
                break;
            }
            done = false;
            break;
        case 9: {
            int row = getCount();
            if (row != -1) {
                table.applyRow(row, 524288, true, false);
                table.applyRow(row, 1024, true, true);
                table.refreshRows();
                if (PokerTable.getGameMain().inPlay && PokerTable.getGameMain().currentScreen <= 1) {
                    if (!table.shownHighTip && row >= 10) {
                        table.addCountMessage(7, PokerTable.screenWidth / 2, PokerTable.topY, 4000, 0,
                                PokerTable.localizedText(284), row);
                        table.shownHighTip = true;
                    }
                    if (!table.shownLowTip && row < 5) {
                        table.addCountMessage(7, PokerTable.screenWidth / 2, PokerTable.topY, 4000, 0,
                                PokerTable.localizedText(285), row);
                        table.shownLowTip = true;
                    }
                    if (!table.shownMidTip) {
                        if (row >= 5 && row < 10) {
                            table.addCountMessage(7, PokerTable.screenWidth / 2, PokerTable.topY, 4000, 0,
                                    PokerTable.localizedText(283), row);
                            table.shownMidTip = true;
                        }
                    }
                }
            }
            if (PokerTable.getGameMain().eventsEnabled) {
                PokerTable.getGameMain().clearEvents();
                PokerTable.getGameMain().postEvent(4, 1);
            }
            done = true;
            break;
        }
        case 10: {
            int row = getCount();
            // Waits for the table animation to end and for at least one later call with positive
            // elapsed time.
            if (PokerTable.isAnimationDone() && getPosition() > 0) {
                if (row != -1) {
                    table.applyRow(row, 524288, false, false);
                }
                table.settleRound();
                table.hasPendingRemoval(7);
                done = true;
                break;
            }
            done = false;
            break;
        }
        case 11: {
            int target = getCount();
            int finish = getWidth();
            // A target of 0 runs at once; any other target waits for a later call that adds
            // elapsed time.
            if (getPosition() > 0 && target != 0 || target == 0) {
                if (finish != 0) {
                    table.flushScore();
                    int action;
                    if (!PokerTable.getGameMain().isNewGame()) {
                        if (PokerTable.getGameMain().currentScreen == 26) {
                            table.addLabeledMessage(16, 297, 298, null);
                            SpriteSheet next = forType(3);
                            int screen;
                            if (PokerTable.getGameMain().selectedCell != -1) {
                                next.setLimit(12);
                                screen = 27;
                            } else {
                                screen = 0;
                                next.setLimit(0);
                            }
                            next.setWidth(screen);
                            table.pushState(next);
                            done = true;
                            break;
                        }
                        if (PokerTable.getGameMain().currentScreen == 27) {
                            int score = table.getScore();
                            if (PokerTable.getGameMain().highScore < score) {
                                PokerTable.getGameMain().highScore = score;
                                table.scoreDirty = true;
                            }
                            table.doAction(20);
                            if (PokerTable.getGameMain().eventsEnabled) {
                                PokerTable.getGameMain().clearEvents();
                                PokerTable.getGameMain().postEvent(5, 1);
                            }
                            done = true;
                            break;
                        }
                        table.flushScore();
                        if (table.balance > 0) {
                            action = 3;
                        } else {
                            action = 2;
                        }
                    } else if (table.earned < PokerTable.getGameMain().getGoalScore()
                            && table.getScore() < PokerTable.getGameMain().getGoalLimit()) {
                        action = 14;
                    } else {
                        action = 13;
                    }
                    table.doAction(action);
                }
                if (!table.isDealt) {
                    table.pushState(forType(6));
                }
                done = true;
                break;
            }
            done = false;
            break;
        }
        case 12:
            GameMain.processInputQueue();
            table.beginDraw();
            table.drawn = true;
            if (PokerTable.getGameMain().currentScreen == 26) {
                table.addLabeledMessage(16, 296, 295, null);
            }
            if (PokerTable.getGameMain().currentScreen == 27) {
                table.addLabeledMessage(16, 299, 300, null);
            }
            table.pushState(forType(2));
            if (PokerTable.getGameMain().eventsEnabled) {
                PokerTable.getGameMain().clearEvents();
                PokerTable.getGameMain().postEvent(10, 1);
            }
            done = true;
            break;
        default:
            done = true;
            break;
        }
        // Marks the step as started so later calls accumulate time and take the non-first
        // branches.
        if (isIdle()) {
            int[] state = (int[]) getSlot(0);
            state[4] = 1;
        }
        return done;
    }

    /**
     * Pack references are read from the pack file and other names as resources; any failure gives
     * null instead of an exception.
     */
    public static Image loadImage(String key) {
        int ref = parsePakRef(key);
        if (ref == -1) {
            try {
                return Image.createImage(key);
            } catch (Exception e) {
                return null;
            }
        }
        try {
            byte[] bytes = loadPakEntry(ref);
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    // Reads a sprite definition: pieces (5 shorts each), frames (7 shorts each), frame elements (4 shorts each)
    // and animations; the low two bits of each nibble pair in the format word give the width of a field.
    public static SpriteSheet loadSprite(String definitionPath, String namesCsv,
            int[] pivots, int[] counts, boolean skipPre, boolean cacheNames, int loadMask) {
        int count;
        SpriteSheet[] loadedSheets;
        String[] names;
        DataInputStream stream;
        try {
            count = 0;
            // The name count is one more than the comma count, so "a,b,c" gives 3; a null or empty
            // list gives 0 and no image array.
            if (namesCsv != null && namesCsv.length() != 0) {
                count = 1;
                int cursor = -1;
                while (true) {
                    cursor = namesCsv.indexOf(',', cursor + 1);
                    if (cursor == -1) {
                        break;
                    }
                    count++;
                }
            }
            if (count == 0) {
                loadedSheets = null;
            } else {
                loadedSheets = new SpriteSheet[count];
            }
            names = new String[count];
            int start = 0;
            for (int i = 0; i < count; i++) {
                int commaPos = namesCsv.indexOf(',', start);
                if (commaPos == -1) {
                    commaPos = namesCsv.length();
                }
                String name = namesCsv.substring(start, commaPos).trim();
                names[i] = name;
                start = commaPos + 1;
                // Images are preloaded only when loadMask is -1; otherwise the slots stay empty
                // for the variant pass or for paintFrame to fill later.
                if (!skipPre) {
                    try {
                        if (loadMask == -1) {
                            System.gc();
                            loadedSheets[i] = new SpriteSheet(name, 255);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            stream = openStream(definitionPath);
        } catch (Exception e) {
            return null;
        }

        SpriteSheet loaded;
        try {
            // Header: total shorts as an unsigned short, the format word, and one unused byte.
            short[] data = new short[readValue(stream, 1)];
            short format = readValue(stream, 1);
            readValue(stream, 0);
            int pos = 0;
            int[] imageFlags;
            if (count != 0) {
                imageFlags = new int[count];
            } else {
                imageFlags = null;
            }
            // Each 2-bit field selects a readValue width: 0 unsigned byte, 1 unsigned short, 2
            // signed byte, 3 signed short; format 0xC000, for example, reads element coordinates
            // as signed shorts and the rest as unsigned bytes.
            int pieceSizeScale = format >>> 4 & 3;
            int countScale = format >>> 6 & 3;
            int indexScale = format >>> 0 & 3;
            short pieceCount = readValue(stream, indexScale);
            short frameCount = readValue(stream, countScale);
            int animCount = stream.readUnsignedShort();
            int pieceCoordScale = format >>> 2 & 3;
            // Piece records fill the array from index 0, as metrics[0] records.
            for (int i = 0; i < pieceCount; i++) {
                data[pos++] = readValue(stream, 0);
                data[pos++] = readValue(stream, pieceCoordScale);
                data[pos++] = readValue(stream, pieceCoordScale);
                data[pos++] = readValue(stream, pieceSizeScale);
                data[pos++] = readValue(stream, pieceSizeScale);
            }

            int elemCoordScale = format >>> 14 & 3;
            int elemCountScale = format >>> 12 & 3;
            int framePos = pos;
            // Element records are placed right after the frame table, whose size is known from the
            // frame count before any frame is read.
            int elemPos = pos + 7 * frameCount;
            int offsetScale = format >>> 8 & 3;
            int sizeScale = format >>> 10 & 3;
            for (int i = 0; i < frameCount; i++) {
                short elemCount = readValue(stream, elemCountScale);
                data[framePos] = readValue(stream, offsetScale);
                data[framePos + 1] = readValue(stream, offsetScale);
                data[framePos + 2] = readValue(stream, sizeScale);
                data[framePos + 3] = readValue(stream, sizeScale);
                data[framePos + 4] = readValue(stream, countScale);
                // The frame stores where its element records start, which getFrameRectAt and
                // paintFrame follow.
                data[framePos + 5] = (short) elemPos;
                data[framePos + 6] = elemCount;
                framePos += 7;
                for (short j = 0; j < elemCount; j++) {
                    data[elemPos] = readValue(stream, indexScale);
                    int pieceStart = data[elemPos] * 5;
                    data[elemPos + 1] = readValue(stream, elemCoordScale);
                    data[elemPos + 2] = readValue(stream, elemCoordScale);
                    short variant = readValue(stream, 0);
                    short imageIndex = data[pieceStart];
                    // The raw variant bits are ORed per image into imageFlags, and paintFrame
                    // later passes them as that image's palette flags. Piece image indices of
                    // count or more are not recorded.
                    if (imageFlags != null && imageIndex < count) {
                        imageFlags[imageIndex] |= variant;
                    }
                    // The stored flags are converted by PokerTable.packFlags and passed later as
                    // the drawImage anchor.
                    data[elemPos + 3] = (short) PokerTable.packFlags(variant);
                    elemPos += 4;
                }
            }

            int animPos = elemPos;
            // Key records follow the animation table, whose size of two shorts per animation is
            // known in advance.
            int keyPos = elemPos + 2 * animCount;
            for (int i = 0; i < animCount; i++) {
                short keyCount = readValue(stream, 1);
                data[animPos] = (short) keyPos;
                data[animPos + 1] = keyCount;
                animPos += 2;
                for (short j = 0; j < keyCount; j++) {
                    data[keyPos] = readValue(stream, countScale);
                    data[keyPos + 1] = readValue(stream, 1);
                    data[keyPos + 2] = (short) PokerTable.packFlags(readValue(stream, 0));
                    keyPos += 3;
                }
            }

            short paletteCount = 0;
            short variantWidth = 0;
            int variantEnd = 0;
            // Palette variants follow only when a signed byte equal to 2 is present.
            if (readValue(stream, 2) == 2) {
                paletteCount = readValue(stream, 2);
                variantWidth = readValue(stream, 0);
                // Each row gives, per variant, a 1-based palette index for one image, 0 meaning no
                // recoloured version.
                byte[][] variantMap = new byte[count][variantWidth];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < variantWidth; j++) {
                        variantMap[i][j] = (byte) readValue(stream, 2);
                    }
                }
                short[][] palettes = new short[paletteCount][];
                for (int i = 0; i < paletteCount; i++) {
                    short length = readValue(stream, 0);
                    palettes[i] = new short[length];
                    for (int j = 0; j < length; j++) {
                        palettes[i][j] = readValue(stream, 1);
                    }
                }
                if (!skipPre) {
                    int width = variantMap[0].length;
                    int sheetCount = loadedSheets.length;
                    // Variant j of image i goes to index j * count + i, the same layout paintFrame
                    // uses; with 3 images, image 1 in variant 1 lands at 4.
                    SpriteSheet[] expanded = new SpriteSheet[sheetCount * width];
                    for (int i = 0; i < sheetCount; i++) {
                        expanded[i] = loadedSheets[i];
                    }
                    for (int i = 0; i < sheetCount; i++) {
                        boolean useDefault = true;
                        for (int j = 0; j < width; j++) {
                            if ((loadMask & 1 << j) != 0) {
                                int palette = variantMap[i][j] - 1;
                                if (palette >= 0) {
                                    // Only variants whose bit is set in loadMask are built, each
                                    // with the palette constructor.
                                    expanded[j * sheetCount + i] = new SpriteSheet(names[i], palettes[palette]);
                                    useDefault = false;
                                }
                            }
                        }
                        // An image with no variant built is loaded plainly into its base slot
                        // instead.
                        if (useDefault) {
                            try {
                                expanded[i] = new SpriteSheet(names[i], 255);
                            } catch (Exception e) {
                            }
                        }
                    }
                    variantEnd = keyPos;
                    loadedSheets = expanded;
                } else {
                    variantEnd = keyPos;
                }
            }
            // Names and flags are kept only when requested or when images are left for paintFrame
            // to load, since lazy loading needs both.
            if (!cacheNames && !skipPre) {
                names = null;
                imageFlags = null;
            }
            // The metrics array lists the table positions and counts in the order getMetrics
            // documents, with the selected variant starting at 0.
            loaded = new SpriteSheet(data, new int[]{0, pieceCount, pos, frameCount, elemPos, animCount,
                    count, variantEnd, paletteCount, variantWidth, 0}, names, imageFlags, loadedSheets);
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception closeError) {
            }
            return null;
        } catch (Throwable t) {
            try {
                stream.close();
            } catch (Exception closeError) {
                return null;
            }
            throw t;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        return loaded;
    }

    // Registers a bitmap font under the ids in fontIds unless the first id is already registered.
    public static void loadFont(int[] fontIds, String metricsPath, String imagePath) {
        // The font cache is created on first use, before anything is looked up.
        if (cache == null) {
            cache = new Vector();
        }
        // Only the first id of each entry is compared, so fonts sharing a later id are not
        // detected.
        for (int i = 0; i < cache.size(); i++) {
            if (((int[]) ((Object[]) cache.elementAt(i))[3])[0] == fontIds[0]) {
                return;
            }
        }
        Object[] entry = null;
        System.gc();
        Image image = loadImage(imagePath);
        try {
            DataInputStream stream = openStream(metricsPath);
            short[] rowPadding;
            int lineHeight;
            int baseline;
            byte spacing;
            int spaceWidth;
            String chars;
            short[] offsets;
            try {
                // Metrics file: one skipped byte, line height, baseline and space width as
                // unsigned bytes, spacing as a signed byte, the character set as UTF, then one
                // width byte per character.
                stream.readUnsignedByte();
                lineHeight = stream.readUnsignedByte();
                baseline = stream.readUnsignedByte();
                spaceWidth = stream.readUnsignedByte();
                spacing = stream.readByte();
                chars = stream.readUTF();
                offsets = new short[chars.length() + 1];
                rowPadding = new short[image.getHeight() / lineHeight];
                int rowEnd = image.getWidth();
                // Offsets are running sums of the widths, with one more entry than characters so
                // each glyph's end is the next start.
                for (int i = 1; i < offsets.length; i++) {
                    offsets[i] = (short) (stream.readUnsignedByte() + offsets[i - 1]);
                    // A glyph that would cross the row edge starts on the next row.
                    if (offsets[i] > rowEnd) {
                        // With a 128-wide image, a previous end of 120 and a width of 10, padding
                        // is 8: the glyph moves to 128 and ends at 138, and layoutText later
                        // removes the 8 from the glyph ending at the edge.
                        short padding = (short) (rowEnd - offsets[i - 1]);
                        rowPadding[(rowEnd - 1) / image.getWidth()] = padding;
                        rowEnd += image.getWidth();
                        offsets[i] += padding;
                        offsets[i - 1] += padding;
                    }
                }
            } finally {
                stream.close();
            }
            entry = new Object[6];
            entry[5] = rowPadding;
            entry[0] = new int[]{lineHeight, baseline, spacing, spaceWidth};
            entry[1] = chars;
            entry[2] = offsets;
            entry[4] = image;
        } catch (Exception e) {
        }
        // The id list is stored last, so lookups by id can find this entry. A failed load
        // registers nothing.
        if (entry != null) {
            entry[3] = fontIds;
            cache.addElement(entry);
        }
    }

    /**
     * The server's status is returned and its message appended to rstring; -1 is returned when the
     * call fails.
     */
    public static int submitHighScore(int gameid, String name, String unvalidated, StringBuffer rstring) {
        int result = -1;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        HttpConnection connection = null;
        try {
            connection = openConnection();
            dataOutputStream = openRequest(connection, 1);
            dataOutputStream.writeUTF("addHighScore");
            dataOutputStream.writeInt(gameid);
            // Null name and text are sent as empty strings so the field count stays fixed.
            if (name == null) {
                name = "";
            }
            dataOutputStream.writeUTF(name);
            if (unvalidated == null) {
                unvalidated = "";
            }
            dataOutputStream.writeUTF(unvalidated);
            // readResponse returns null for a non-200 reply, and the exception from reading it is
            // caught, so the method returns its initial value.
            dataInputStream = readResponse(connection);
            result = dataInputStream.readInt();
            rstring.append(dataInputStream.readUTF());
        } catch (Exception e) {
            return result;
        } finally {
            closeAll(dataInputStream, dataOutputStream, connection);
        }
        return result;
    }

    /**
     * Returns the server status and appends its message to rstring, or 0 on failure.
     */
    public static int registerUser(String user, String pass, StringBuffer rstring) {
        DataOutputStream dataOutputStream = null;
        int result = 0;
        HttpConnection connection = null;
        DataInputStream dataInputStream = null;
        try {
            connection = openConnection();
            dataOutputStream = openRequest(connection, 1);
            dataOutputStream.writeUTF("REGISTERUSER");
            dataOutputStream.writeUTF(user);
            // A null pass writes no field at all, unlike the empty string used for null names
            // elsewhere.
            if (pass != null) {
                dataOutputStream.writeUTF(pass);
            }
            dataInputStream = readResponse(connection);
            result = dataInputStream.readInt();
            rstring.append(dataInputStream.readUTF());
        } catch (Exception e) {
            return result;
        } finally {
            closeAll(dataInputStream, dataOutputStream, connection);
        }
        return result;
    }

    public static int lookupUserProp(String user, StringBuffer rstring) {
        int result = 0;
        HttpConnection connection = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        try {
            connection = openConnection();
            dataOutputStream = openRequest(connection, 1);
            dataOutputStream.writeUTF("LookupUserProp");
            dataOutputStream.writeUTF(user);
            dataInputStream = readResponse(connection);
            result = dataInputStream.readInt();
            rstring.append(dataInputStream.readUTF());
        } catch (Exception e) {
            return result;
        } finally {
            closeAll(dataInputStream, dataOutputStream, connection);
        }
        return result;
    }

    /**
     * Returns the server status, or 0 on any failure; a null review is left out of the request.
     */
    public static int rateGame(int rating, String review) {
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        HttpConnection connection = null;
        int result;
        try {
            connection = openConnection();
            dataOutputStream = openRequest(connection, 1);
            dataOutputStream.writeUTF("RATEGAME");
            dataOutputStream.writeInt(rating);
            if (review != null) {
                dataOutputStream.writeUTF(review);
            }
            dataInputStream = readResponse(connection);
            result = dataInputStream.readInt();
        } catch (Exception e) {
            return 0;
        } finally {
            closeAll(dataInputStream, dataOutputStream, connection);
        }
        return result;
    }

    // Returns the open response stream positioned after the status, or null on failure. The connection
    // stays open for the stream, since a host may close its streams with it; closing the stream ends it.
    public static DataInputStream getHighScore(int gameid, int start, String mode) {
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        HttpConnection connection = null;
        DataInputStream result;
        try {
            try {
                connection = openConnection();
                dataOutputStream = openRequest(connection, 1);
                dataOutputStream.writeUTF("getHighScore");
                dataOutputStream.writeInt(gameid);
                dataOutputStream.writeInt(start);
                if (mode == null) {
                    mode = "";
                }
                dataOutputStream.writeUTF(mode);
                result = readResponse(connection);
                dataInputStream = result;
                // A negative status closes the stream and returns null, and the connection is then
                // closed below.
                if (result.readInt() < 0) {
                    result.close();
                    result = null;
                }
            } catch (Exception e) {
                closeAll(dataInputStream, dataOutputStream, connection);
                return null;
            }
        } catch (Throwable t) {
            closeAll(null, dataOutputStream, connection);
            throw t;
        }
        // The output stream is always closed; the connection only when no stream is handed back.
        closeAll(null, dataOutputStream, result == null ? connection : null);
        return result;
    }

    /**
     * The endpoint comes from an application property, trimmed; a missing property or a failed
     * open is rethrown unchecked.
     */
    public static HttpConnection openConnection() {
        try {
            return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Starts a POST with the common header every request uses: a fixed version int, user id,
     * device id, game id, session key, a zero and the caller's id; the caller then writes the
     * command and its fields.
     */
    public static DataOutputStream openRequest(HttpConnection httpconnection, int id) {
        try {
            httpconnection.setRequestMethod("POST");
            String contenttype = midlet.getAppProperty("UNITYCONTENTTYPE");
            if (contenttype != null) {
                contenttype = contenttype.trim();
                if ("NONE".equals(contenttype)) {
                    contenttype = null;
                }
            } else {
                contenttype = "*/*";
            }

            if (contenttype != null) {
                httpconnection.setRequestProperty("content-type", contenttype);
            }

            httpconnection.setRequestProperty("accept", "*/*");
            DataOutputStream dataoutputstream = new DataOutputStream(httpconnection.openOutputStream());
            // An optional property names which other property holds the user id; that property
            // must exist, or the trim throws.
            String userProperty = "UNITYUSERID";
            if (midlet.getAppProperty("UNITYUSERTAG") != null) {
                userProperty = midlet.getAppProperty("UNITYUSERTAG").trim();
            }

            dataoutputstream.writeInt(90001);
            dataoutputstream.writeUTF(midlet.getAppProperty(userProperty).trim());
            dataoutputstream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
            int gameid = -1;

            // A missing or unparseable game id is sent as -1 rather than failing the request.
            try {
                String s = midlet.getAppProperty("UNITYGAMEID");
                if (s != null) {
                    gameid = Integer.parseInt(s.trim());
                }
            } catch (Exception e) {
                gameid = -1;
            }

            dataoutputstream.writeInt(gameid);
            dataoutputstream.writeUTF(sessionKey);
            dataoutputstream.writeInt(0);
            dataoutputstream.writeInt(id);
            return dataoutputstream;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the body stream positioned after the response header, or null unless the status is
     * 200; an IOException while reading the status counts as a failed status.
     */
    public static DataInputStream readResponse(HttpConnection httpconnection) {
        try {
            int responseCode;
            try {
                responseCode = httpconnection.getResponseCode();
            } catch (IOException e) {
                responseCode = 0;
            }

            if (responseCode == 200) {
                DataInputStream dataInputStream = httpconnection.openDataInputStream();
                // Skips the response header fields (a long, an int, a string and an int) so
                // callers read their own data first.
                dataInputStream.readLong();
                dataInputStream.readInt();
                dataInputStream.readUTF();
                dataInputStream.readInt();
                return dataInputStream;
            } else {
                return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Closes whatever is not null, output first, then input, then the connection, ignoring close
     * failures so every part is attempted.
     */
    public static void closeAll(DataInputStream dataInputStream, DataOutputStream dataOutputStream, HttpConnection httpConnection) {
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (IOException e) {
            }
        }

        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e) {
            }
        }

        if (httpConnection != null) {
            try {
                httpConnection.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes big-endian at the shared cursor, as PNG lengths and CRCs require.
     */
    private static void writeInt(int value) {
        pngBuffer[pngOffset++] = (byte) (value >> 24 & 0xff);
        pngBuffer[pngOffset++] = (byte) (value >> 16 & 0xff);
        pngBuffer[pngOffset++] = (byte) (value >> 8 & 0xff);
        pngBuffer[pngOffset++] = (byte) (value & 0xff);
    }

    /**
     * Writes a chunk's length and type; chunkStart is taken after the length because the CRC
     * covers the type and data only.
     */
    private static void writeChunk(int typeIndex, int length) {
        writeInt(length);
        chunkStart = pngOffset;
        byte[] chunkType = pngChunkTypes[typeIndex];
        System.arraycopy(chunkType, 0, pngBuffer, pngOffset, chunkType.length);
        pngOffset += chunkType.length;
    }

    // Appends the CRC-32 of the chunk type and data written since chunkStart.
    private static void computeCrc() {
        byte[] buffer = pngBuffer;
        int pos = chunkStart;
        int remaining = pngOffset - chunkStart;
        // Starts from all ones and complements the result, as CRC-32 defines.
        int crc = -1;
        while (remaining-- != 0) {
            crc = crcTable[(crc ^ buffer[pos]) & 0xff] ^ crc >>> 8;
            pos++;
        }
        writeInt(~crc);
    }

    /**
     * Pack references are read fully into memory; other names are streamed from the resource.
     */
    public static DataInputStream openStream(String url) {
        int ref = parsePakRef(url);
        if (ref == -1) {
            return openResource(url);
        }
        byte[] buffer = loadPakEntry(ref);
        return new DataInputStream(new ByteArrayInputStream(buffer));
    }

    /**
     * Class.getResourceAsStream resolves relative names against the class's package, so names
     * given here are expected to start with "/".
     */
    public static DataInputStream openResource(String filename) {
        InputStream fin = filename.getClass().getResourceAsStream(filename);
        return new DataInputStream(fin);
    }

    /**
     * Reads a header (a string, an int, the version, an int, the row count) and then rows of key,
     * label, value and string; returns the row count, or -1 on a read error, and closes the stream
     * in every case.
     */
    public final int readTable(DataInputStream dis) {
        int count;
        try {
            dis.readUTF();
            dis.readInt();
            version = dis.readInt();
            dis.readInt();
            count = dis.readInt();
            // Arrays are reallocated only when the new count is larger than the previous one, so a
            // shorter table reuses them.
            if (count > rowCount) {
                keys = new int[count];
                labels = new String[count];
                values = new int[count];
                strings = new String[count];
            }
            rowCount = count;
            for (int i = 0; i < rowCount; i++) {
                keys[i] = dis.readInt();
                labels[i] = dis.readUTF();
                values[i] = dis.readInt();
                strings[i] = null;
                strings[i] = dis.readUTF();
            }
        } catch (IOException e) {
            count = -1;
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    // Reads entry (ref >>> 16) from the pack file "/<ref & 0xffff>.pak", whose entries are length-prefixed.
    private static byte[] loadPakEntry(int ref) {
        // Entries are walked one by one: each length is read, and entries before the target are
        // skipped; an index past the last entry hits end of file and yields null.
        int entryIndex = ref >>> 16;
        byte[] result = null;
        int fileNumber = ref & 0xffff;
        DataInputStream finput;
        try {
            finput = openResource("/" + fileNumber + ".pak");
        } catch (Exception e) {
            return null;
        }
        try {
            try {
                int current = -1;
                int remaining = 0;
                while (true) {
                    if (remaining <= 0) {
                        current++;
                        remaining = finput.readInt();
                        if (entryIndex == current) {
                            result = new byte[remaining];
                            finput.readFully(result);
                            break;
                        }
                    } else {
                        // skip may skip fewer bytes than asked, so the loop keeps skipping until
                        // the entry is passed.
                        remaining = (int) (remaining - finput.skip(remaining));
                    }
                }
            } finally {
                finput.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Pack references go to loadPakEntry; other resources are read whole, and null is returned
     * when opening or reading fails.
     */
    public static byte[] readBytes(String s) {
        int ref = parsePakRef(s);
        if (ref != -1) {
            return loadPakEntry(ref);
        }
        InputStream finput;
        try {
            finput = openResource(s);
        } catch (Exception e) {
            return null;
        }
        byte[] bytes = null;
        try {
            try {
                int filled = 0;
                Vector blocks = new Vector();
                byte[] buf = new byte[1024];
                int read = 0;
                // Reads into 1024-byte blocks, saving each full block; 2500 bytes end as two saved
                // blocks and 452 bytes in the last buffer.
                do {
                    filled += read;
                    if (filled == 1024) {
                        blocks.addElement(buf);
                        filled = 0;
                        buf = new byte[1024];
                    }
                    read = finput.read(buf, filled, 1024 - filled);
                } while (read > 0);
                int size = blocks.size();
                byte[] data = new byte[size * 1024 + filled];
                for (int i = 0; i < size; i++) {
                    System.arraycopy((byte[]) blocks.elementAt(i), 0, data, i * 1024, 1024);
                }
                if (filled > 0) {
                    System.arraycopy(buf, 0, data, size * 1024, filled);
                }
                bytes = data;
            } finally {
                finput.close();
            }
        } catch (Exception e) {
        }
        return bytes;
    }

    // "?<pak digit><entry>[?<entry offset>]" names an entry of a pack file; anything else is a plain resource.
    private static int parsePakRef(String url) {
        // "?312" gives pack 3, entry 12, so the result is 3 | 12 << 16 = 786435; "?312?4" adds 4
        // for entry 16. Only one digit names the pack.
        if (url.charAt(0) == '?') {
            int pakFile = url.charAt(1) - '0';
            int pos = url.lastIndexOf('?');
            if (pos == 0) {
                pos = url.length();
            }
            int entry = Integer.parseInt(url.substring(2, pos));
            if (pos + 1 < url.length()) {
                entry += Integer.parseInt(url.substring(pos + 1));
            }
            return pakFile | entry << 16;
        }
        return -1;
    }

    /**
     * Reads one value of the width selected by a 2-bit format field; unsigned bytes and shorts are
     * returned as is, so an unsigned short above 32767 becomes negative in the short.
     */
    public static short readValue(DataInputStream dataInputStream, int type) throws IOException {
        switch (type) {
            case 0:
                return (short) dataInputStream.readUnsignedByte();
            case 1:
                return (short) dataInputStream.readUnsignedShort();
            case 2:
                return dataInputStream.readByte();
            case 3:
                return dataInputStream.readShort();
            default:
                return 0;
        }
    }

    /**
     * The cast to the type variable is erased at run time, so any Throwable, checked ones
     * included, is rethrown unchanged; the RuntimeException return type lets callers write throw
     * sneakyThrow(t) to end a path.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
