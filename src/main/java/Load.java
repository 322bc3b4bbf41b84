/*
 * Loads the PNG images each screen needs into static fields that Map, Text, Character and CPU turn
 * into layers, glyphs and sprites. IOExceptions are only printed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Load {
    static void map(String suffix) {
        try {
            // The a image feeds the lower layer drawn under sprites, and the c image the upper one
            // drawn over them.
            Map.image1 = Image.createImage("/Graphics/a" + suffix + ".png");
            Map.image2 = Image.createImage("/Graphics/c" + suffix + ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void text() {
        Image im = null;
        try {
            Text.boxImage = Image.createImage("/Graphics/r.png");
            im = Image.createImage("/Graphics/font.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cuts the font sheet into 8 x 16 glyphs row by row. A 128 px wide sheet gives 16 per row,
        // so glyph row 1, column 3 is index 19.
        int w = im.getWidth() / Text.charW;
        int h = im.getHeight() / Text.charH;
        Text.chars = new Image[w * h];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                Text.chars[i * w + j] = Image.createImage(im, j * Text.charW, i * Text.charH, Text.charW, Text.charH, Sprite.TRANS_NONE);
            }
        }
        im = null;
        System.gc();
    }

    static void units(String suffix, int mode) {
        try {
            Character.legsImage = Image.createImage("/Graphics/legs.png");
            Character.headImage = Image.createImage("/Graphics/head.png");

            // Mode 1, the overworld, loads only the player's images.
            if (mode == 0) {
                CPU.unitHeadImage = Image.createImage("/Graphics/uh" + suffix + ".png");
                CPU.unitLegImage = Image.createImage("/Graphics/ul" + suffix + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
