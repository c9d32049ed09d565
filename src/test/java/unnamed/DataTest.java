/*
 * Checks SpriteSheet's loading and drawing inside the emulated device: painting frames from the
 * pack, frame rectangles, a palette variant, font measuring and anchored text, pack byte lookups
 * and animation timing. Each test first calls Play.game(), so the sheets the game loads at
 * start-up, such as GameMain.iconSheet, cardSheet and dialogFont, already exist. Drawing is
 * checked by reading an Image back: pixels copies its ARGB values, and inkColumns finds where
 * non-white pixels lie. Animations are driven by pass, which rewinds the clock kept in the
 * sprite's slot 0 instead of sleeping.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class DataTest {
    /**
     * Copies the image row by row with a scan length equal to its width, so pixel (x, y) sits at
     * index y * width + x; the asserts rely on this, as 5 * 20 + 3 is x 3, y 5 in a 20-pixel-wide
     * image.
     */
    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    // The columns holding ink (a pixel other than white) in the image.
    private static int[] inkColumns(Image image) {
        int[] rgb = pixels(image);
        int first = -1;
        int last = -1;
        for (int i = 0; i < rgb.length; i++) {
            // Masking off the alpha byte counts any non-white colour as ink, whatever its alpha.
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                int x = i % image.getWidth();
                // first starts at -1, so the first ink column found replaces it; an image without
                // ink returns {-1, -1}.
                first = first == -1 ? x : Math.min(first, x);
                last = Math.max(last, x);
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void spriteFromThePackPaintsItsFrames() {
        // The game is started once and shared by every test run through the same loader, so state
        // one test leaves behind can be seen by the next.
        Play.game();
        SpriteSheet icons = SpriteSheet.loadSprite("?01", "/icons.png", null, null, false, false, -1);
        Image image = Image.createImage(20, 20);
        // A frame that is drawn reports 1, and the pixel checked at x 3, y 5 lies inside the frame
        // placed at (3, 4).
        assertEquals(1, icons.paintFrame(image.getGraphics(), 48, -1, 3, 4));
        assertEquals(0xff3050c0, pixels(image)[5 * 20 + 3]);
        // Frame 50 reports 0 even with a null Graphics; frameRectangles shows that this frame has
        // an all-zero rectangle.
        assertEquals(0, icons.paintFrame(null, 50, -1, 0, 0));
        // Same pack entry with 0 as the last argument: frame 49 then reports 2 instead of being
        // painted.
        SpriteSheet unloaded = SpriteSheet.loadSprite("?01", "/icons.png", null, null, false, false, 0);
        assertEquals(2, unloaded.paintFrame(null, 49, -1, 0, 0));
        // With the fifth argument true, the same call on frame 49 reports 1.
        SpriteSheet lazy = SpriteSheet.loadSprite("?01", "/icons.png", null, null, true, false, 0);
        assertEquals(1, lazy.paintFrame(null, 49, -1, 0, 0));
        // A missing image file still yields 2, even with a real Graphics and the fifth argument
        // true.
        SpriteSheet missing = SpriteSheet.loadSprite("?01", "/missing.png", null, null, true, false, 0);
        assertEquals(2, missing.paintFrame(image.getGraphics(), 49, -1, 0, 0));
        // An entry the pack does not hold makes loadSprite return null, not a sheet.
        assertNull(SpriteSheet.loadSprite("?09", "/icons.png", null, null, false, false, -1));
    }

    @Test
    public void frameRectangles() {
        Play.game();
        SpriteSheet icons = GameMain.iconSheet;
        int[] out = new int[4];
        // getFrameRect fills the caller's array and returns that same array.
        assertSame(out, icons.getFrameRect(49, out));
        assertArrayEquals(new int[] {0, 0, 12, 10}, out);
        // For frame 50 a zeroed array comes back, but out keeps the previous frame's values, so
        // the result is a different array.
        assertArrayEquals(new int[] {0, 0, 0, 0}, icons.getFrameRect(50, out));
        assertArrayEquals(new int[] {0, 0, 12, 10}, out);
        assertArrayEquals(new int[] {1, 2, 10, 11}, GameMain.cardSheet.getFrameRectAt(1, 0, out));
        // Even with null passed for the output array, a zero rectangle is returned, so callers
        // need not supply one.
        assertArrayEquals(new int[] {0, 0, 0, 0}, GameMain.cardSheet.getFrameRectAt(0, 56, null));
    }

    @Test
    public void paletteVariantRecoloursTheCards() {
        Play.game();
        Image image = Image.createImage(20, 25);
        GameMain.cardSheet.paintFrame(image.getGraphics(), PokerTable.EMPTY_FRAME, -1, 0, 0);
        // Palette entry 5 of the definition is 0xf363; the file's own entry 5 is grey.
        assertEquals(0xff336633, pixels(image)[5 * 20 + 5]);
        image = Image.createImage(20, 25);
        // Frame 13 is checked for at least one pure red pixel anywhere, not at a fixed position.
        GameMain.cardSheet.paintFrame(image.getGraphics(), 13, -1, 0, 0);
        int[] rgb = pixels(image);
        boolean red = false;
        for (int i = 0; i < rgb.length; i++) {
            red |= rgb[i] == 0xffdd0000;
        }
        assertTrue(red);
    }

    @Test
    public void fontMeasuresAndDrawsWithAnchors() {
        Play.game();
        SpriteSheet font = GameMain.dialogFont;
        // Widths add per character, so "ii" must measure exactly twice "i".
        int i = font.measureText("i".toCharArray());
        assertEquals(2 * i, font.measureText("ii".toCharArray()));
        // measureTextRange(text, 1, 3) measures the three characters starting at index 1 of "xa
        // bx", which are "a b".
        assertEquals(font.measureText("a b".toCharArray()), font.measureTextRange("xa bx".toCharArray(), 1, 3));
        char[] text = "W~".toCharArray();
        int width = font.measureText(text);
        Image image = Image.createImage(100, 30);
        Graphics g = image.getGraphics();
        // A white background lets inkColumns see only the glyphs.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 100, 30);
        font.drawText(g, text, 50, 0, Graphics.TOP | Graphics.HCENTER);
        int[] ink = inkColumns(image);
        // With HCENTER at x 50 the ink must start no left of 50 - width / 2 and end before 50 +
        // width - width / 2, so an odd width puts the extra pixel on the right (width 13 gives 44
        // to 56); spanning over half the width proves something was drawn.
        assertTrue(ink[0] >= 50 - width / 2 && ink[1] < 50 + width - width / 2 && ink[1] - ink[0] > width / 2);
        image = Image.createImage(100, 30);
        g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 100, 30);
        g.setColor(0xff0000);
        // RIGHT makes x 90 the text's right edge; the extra 0x80 bit is expected to draw a row in
        // the current colour at y = line height.
        font.drawText(g, text, 90, 0, Graphics.TOP | Graphics.RIGHT | 0x80);
        ink = inkColumns(image);
        assertTrue(ink[1] < 90 && ink[0] >= 90 - width);
        int[] rgb = pixels(image);
        int line = font.getLineHeight();
        // The red row must cover exactly columns 90 - width up to 89.
        for (int x = 90 - width; x < 90; x++) {
            assertEquals(0xffff0000, rgb[line * 100 + x]);
        }
        // The row stops at the anchor, so column 90 stays uncoloured.
        assertFalse(rgb[line * 100 + 90] == 0xffff0000);
        // A font whose image file is missing leaves nothing in slot 0 of the sheet made for id 9.
        SpriteSheet.loadFont(new int[] {9}, "?02", "/missing.png");
        assertNull(new SpriteSheet(9, true).getSlot(0));
    }

    @Test
    public void packReferences() {
        Play.game();
        byte[] strings = SpriteSheet.readBytes("?03");
        assertNotNull(strings);
        // "?01?2" is expected to resolve to the same bytes as "?03".
        assertArrayEquals(strings, SpriteSheet.readBytes("?01?2"));
        // An absent entry yields null, not an empty array.
        assertNull(SpriteSheet.readBytes("?07"));
        // The pack file's length must equal 16 bytes plus the entries ?00 to ?03 laid end to end,
        // so the pack holds nothing else.
        assertEquals(SpriteSheet.readBytes("/0.pak").length, 4 * 4 + SpriteSheet.readBytes("?00").length
                + SpriteSheet.readBytes("?01").length + SpriteSheet.readBytes("?02").length + strings.length);
    }

    // Moves the animation's clock back, as if that much time had passed.
    private static void pass(SpriteSheet sprite, int time) {
        ((int[]) sprite.getSlot(0))[13] -= time;
        // The rewound start time only takes effect when updateAnimation recomputes the frame.
        sprite.updateAnimation();
    }

    @Test
    public void animationPlayModes() {
        Play.game();
        // Animation 0 shows frames 55, 54, 53 for 70 ms each; animation 1 the other way.
        SpriteSheet sprite = new SpriteSheet(GameMain.cardSheet, 0, true);
        // A newly made sprite starts dirty.
        assertTrue(sprite.getDirty());
        sprite.startAnimation(0, 0, 0, true);
        // 100 ms at 70 ms per frame is step 1 (100 / 70), the second frame, 54.
        pass(sprite, 100);
        assertEquals(54, sprite.getCurrentIndex());
        // 300 ms in all passes the 210 ms the three frames take, and the sprite is dirty again.
        pass(sprite, 200);
        assertTrue(sprite.getDirty());
        sprite.startAnimation(0, 1, 0, true);
        // In mode 1, 220 ms is 10 ms into a second 210 ms cycle, back on the first frame, 55.
        pass(sprite, 220);
        assertEquals(55, sprite.getCurrentIndex());
        sprite.startAnimation(0, 2, 0, true);
        // In mode 2, 230 ms is step 3 (230 / 70); after 55, 54, 53 the sequence turns back to 54.
        pass(sprite, 230);
        assertEquals(54, sprite.getCurrentIndex());
        // A start position of 2 shows 53 at once; 100 ms later the frame has moved to 54.
        sprite.startAnimation(0, 3, 2, true);
        assertEquals(53, sprite.getCurrentIndex());
        pass(sprite, 100);
        assertEquals(54, sprite.getCurrentIndex());
        pass(sprite, 200);
        assertTrue(sprite.getDirty());
        sprite.startAnimation(0, 0, 0, true);
        // Starting animation 1 with false as the last argument leaves the sprite not dirty, even
        // after the 1000 ms further on at the end.
        sprite.startAnimation(1, 1, 0, false);
        pass(sprite, 250);
        assertFalse(sprite.getDirty());
        // 250 ms is 40 ms into a second cycle of animation 1, whose first frame is 53.
        assertEquals(53, sprite.getCurrentIndex());
        pass(sprite, 1000);
        assertFalse(sprite.getDirty());
    }
}
