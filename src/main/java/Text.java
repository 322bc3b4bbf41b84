/*
 * Shows dialogue in a box at the bottom of the screen. set takes a text's start row and page count
 * from CPU.texts, draw renders two rows of font glyphs from Text.letters, and next pages on until
 * the box closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Text {
    static final int charW = 8;
    static final int charH = 16;
    static final int cols = 28;
    static final int rows = 2;
    static Image chars[];
    static byte letters[]; // text chars
    static Image boxImage;
    static int textWidth, textHeight, textLayers, textIndex, pagesLeft, pos;

    /**
     * Draws two 28-char rows starting at row pos.
     */
    static void draw(Graphics g) {
        g.drawImage(boxImage, 0, L.height - boxImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // letters holds 28 chars per row, so the char is at (pos + y) * 28 + x.
                int j = y * cols + x + pos * cols;
                int n = letters[j];
                // -128 marks a blank; any other value n uses glyph n + 127, so -127 is glyph 0.
                if (n > Byte.MIN_VALUE) {
                    g.drawImage(chars[n + Byte.MAX_VALUE], charW + x * charW, L.height - boxImage.getHeight() + charH + y * charH, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    static void set() {
        pos = CPU.texts[textIndex * 2];
        pagesLeft = CPU.texts[textIndex * 2 + 1];
    }

    /**
     * pagesLeft counts pages of two rows. After the last page the box closes and pos resets.
     */
    static void next() {
        pagesLeft--;
        pos += 2;
        if (pagesLeft < 1) {
            L.talkReady = false;
            L.showText = false;
            pagesLeft = 0;
            pos = CPU.texts[textIndex * 2];
        }
    }
}
