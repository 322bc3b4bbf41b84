/*
 * Builds and draws the tile world and keeps the camera on the player. createMap turns Map.data
 * into a lower and an upper TiledLayer, plus a collision grid that the player and units also mark.
 * position works out the camera's limits, and move recentres the camera after each player step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class Map {
    static final int tileWidth = 24;
    static final int tileHeight = 24;
    static Image image1, image2;
    static TiledLayer layer1, layer2;
    static byte data[], collision[];
    static int offsetX, offsetY, w, h, layerCount, levelW, levelH, maxX, minX, maxY, minY;

    static void createMap() {
        int v1, v2;

        layer1 = null;
        layer2 = null;
        layer1 = new TiledLayer(w, h, image1, tileWidth, tileHeight);
        layer2 = new TiledLayer(w, h, image2, tileWidth, tileHeight);
        collision = new byte[w * h];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // Stored tiles are one below TiledLayer indexes, so -1 becomes 0, an empty cell,
                // and lower values clamp to 0.
                v1 = data[py * w + px] + 1;
                v2 = data[py * w + px + w * h] + 1;
                if (v1 < 0) v1 = 0;
                if (v2 < 0) v2 = 0;
                // Only the lower layer's tile numbers set collision; values of Character.block
                // (51) and up are walls.
                collision[py * w + px] = (byte) v1;
                layer1.setCell(px, py, v1);
                layer2.setCell(px, py, v2);
            }
        }
        data = null;
        image1 = null;
        image2 = null;
        System.gc();
    }

    static void position() {
        levelW = w * tileWidth;
        levelH = h * tileHeight;
        // A level narrower than the screen is centred and fixed, as minX equals maxX. Otherwise
        // the offset ranges from minX to 0. Example: width 240 and a 720 px level give minX =
        // -480.
        maxX = L.width > levelW ? L.width / 2 - levelW / 2 : 0;
        minX = L.width > levelW ? maxX : L.width - levelW;
        maxY = L.height > levelH ? L.height / 2 - levelH / 2 : 0;
        minY = L.height > levelH ? maxY : L.height - levelH;

        move();
    }

    static void move() {
        // Centres the player's tile: posX = 360 on a 240 px screen gives -(360 + 12 - 120) = -252,
        // inside the limits.
        offsetX = -(Character.posX + Character.tileW / 2 - L.width / 2);
        offsetY = -(Character.posY + Character.tileH / 2 - L.height / 2);
        offsetX = offsetX > 0 ? maxX : offsetX < minX ? minX : offsetX;
        offsetY = offsetY > 0 ? maxY : offsetY < minY ? minY : offsetY;
        layer1.setPosition(offsetX, offsetY);
        layer2.setPosition(offsetX, offsetY);
    }

    static void drawCity(Graphics g) {
        layer1.paint(g);

        // Order: lower layer, player legs, all unit legs, all unit heads, player head, then the
        // upper layer over everything.
        Character.legsSprite.paint(g);
        for (int i = 0; i < CPU.units; i++) {
            CPU.unitLegSprite.setPosition(CPU.x[i] + offsetX, CPU.y[i] + offsetY);
            // look shifts each unit into its own run of frames.
            CPU.unitLegSprite.setFrame(CPU.frame[i] + CPU.look[i]);
            CPU.unitLegSprite.paint(g);
        }
        for (int i = 0; i < CPU.units; i++) {
            CPU.unitHeadSprite.setPosition(CPU.x[i] + offsetX, CPU.y[i] + offsetY - tileHeight);
            CPU.unitHeadSprite.setFrame(CPU.frame[i] + CPU.look[i]);
            CPU.unitHeadSprite.paint(g);
        }
        Character.headSprite.paint(g);
        layer2.paint(g);
    }

    static void drawMap(Graphics g) {
        layer1.paint(g);
        Character.legsSprite.paint(g);
        Character.headSprite.paint(g);
        layer2.paint(g);
    }

    static void clearMap() {
        layer1 = null;
        layer2 = null;
        collision = null;
    }

    static void clear() {
        if (L.screenId == L.CITY) {
            Character.clear();
            CPU.clear();
            clearMap();
            System.gc();
            L.screenId = L.MAP;
        } else if (L.screenId == L.MAP) {
            Character.clear();
            clearMap();
            System.gc();
            L.screenId = L.CITY;
        }
    }
}
