/*
 * Drives the city's non-player units, held in parallel static arrays indexed by unit number.
 * setUnit marks each unit's cell in Map.collision with MAN plus its index, and L.run calls move
 * for every live unit each frame. A move reserves the target cell, steps in pixels for maxT ticks,
 * then frees the old cell.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CPU {
    static final byte tileW = 24;
    static final byte tileH = 24;
    static final byte MAN = 101; //min mark for a unit
    static final byte frames = 4;
    static final byte timeFrames = 1;
    /**
     * maxT is 12 ticks, and the dx and dy steps are tileW / 12 = 2 px per tick, so 12 ticks cover
     * exactly one 24 px tile.
     */
    static final byte maxT = tileW / 2;
    static final byte frameStart[] = {0, 4, 8, 12};
    /**
     * Direction index 0 is down, 1 left, 2 right and 3 up, and frameStart uses the same order.
     */
    static final byte dx[] = {0, -tileW / 12, tileW / 12, 0};
    static final byte dy[] = {tileH / 12, 0, 0, -tileH / 12};
    static Random r;
    static Image unitHeadImage, unitLegImage;
    static Sprite unitHeadSprite, unitLegSprite;
    static int units, textCount;
    static int px[], py[], gx[], gy[], x[], y[];
    static byte dir[], tick[], look[], frame[], frameTime[], life[], moving[];
    static byte texts[];

    /**
     * Needs CPU.units and the unit images set first. px, py, dir and look come from FC.infoCity.
     */
    static void load() {
        r = new Random();
        gx = new int[units];
        gy = new int[units];
        x = new int[units];
        y = new int[units];
        tick = new byte[units];
        frame = new byte[units];
        frameTime = new byte[units];
        life = new byte[units];
        moving = new byte[units];
        unitHeadSprite = new Sprite(unitHeadImage, tileW, tileH);
        unitLegSprite = new Sprite(unitLegImage, tileW, tileH);
        unitHeadImage = null;
        unitLegImage = null;
        System.gc();
    }

    static void setUnit() {
        for (int i = 0; i < units; i++) {
            life[i] = 1;
            // Subtracting MAN from a cell's mark gives back the unit index, which Character.talk
            // uses to pick the text.
            point(px[i], py[i], MAN + i);
            x[i] = px[i] * tileW;
            y[i] = py[i] * tileH;
        }
    }

    static void move(int i) {
        int ddir = dir[i];

        if (moving[i] == 0) {
            boolean ok = true;
            // Probe one tile ahead: dx * (tileW / 2) is ±24 px. Example: x = 48 (tile 2) moving
            // left gives (48 - 24) / 24 = tile 1.
            int gxp = (x[i] + dx[ddir] * (tileW / 2)) / tileW;
            int gyp = (y[i] + dy[ddir] * (tileH / 2)) / tileH;
            int gt = gyp * Map.w + gxp;
            if (gyp < 1 || gyp >= Map.h || gxp < 0 || gxp >= Map.w) ok = false;
            if (ok && Map.collision[gt] >= Character.block) ok = false;
            if (!ok) {
                // When blocked, the unit stays put, shifts its direction index by one at random
                // with 0 to 3 wrapping, and probes again next call.
                if (r.nextInt(2) != 0) ddir++;
                else ddir--;
                if (ddir > 3) ddir = 0;
                else if (ddir < 0) ddir = 3;
            }
            if (ok) {
                gx[i] = gxp;
                gy[i] = gyp;
                // The target is marked before moving and the old cell stays marked until arrival,
                // so a walking unit blocks both cells.
                point(gxp, gyp, MAN + i);
                moving[i] = 1;
            }
            dir[i] = (byte) ddir;
        }
        if (moving[i] == 1) {
            tick[i]++;
            x[i] += dx[ddir];
            y[i] += dy[ddir];
            if (tick[i] >= maxT) {
                tick[i] = 0;
                moving[i] = 0;
                point(px[i], py[i], 0);
                px[i] = gx[i];
                py[i] = gy[i];
            }
            animation(frameStart[ddir], timeFrames, i);
        }
    }

    static void point(int px, int py, int id) {
        Map.collision[py * Map.w + px] = (byte) id;
    }

    static void animation(int start, int time, int i) {
        // With time 1 the frame advances every second tick, and stays within the four frames from
        // start.
        frameTime[i]++;
        if (frameTime[i] > time) {
            frame[i]++;
            frameTime[i] = 0;
        }
        if (frame[i] >= start + frames || frame[i] < start) frame[i] = (byte) start;
    }

    static void clear() {
        unitHeadSprite = null;
        unitLegSprite = null;
        px = py = gx = gy = x = y = null;
        dir = tick = look = frame = frameTime = life = moving = null;
    }
}
