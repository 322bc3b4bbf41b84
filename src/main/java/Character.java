/*
 * Moves the player tile by tile on both the city and the overworld map. A held key starts a step
 * that reserves the target cell in Map.collision with 100. Each frame then moves 4 px until maxT
 * ticks cover one tile, frees the old cell and commits the new tile. Arriving on a city's border
 * or on a city's map cell sets L.clearRequest and L.loadRequest so L.run swaps screens. talk looks
 * one tile ahead for a unit's mark.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Character {
    static final byte tileW = 24;
    static final byte tileH = 24;
    static final int Layer2Block = 41;
    static final int block = 51;
    static final byte timeFrames = 1;
    static final byte frames = 4;
    /**
     * 6 ticks of tileW / 6 = 4 px steps make one 24 px tile.
     */
    static final byte maxT = tileW / 4;
    static final byte frameStart[] = {0, 4, 8, 12};
    static final byte dx[] = {0, -tileW / 6, tileW / 6, 0};
    static final byte dy[] = {tileH / 6, 0, 0, -tileH / 6};
    static final int cityStart[] = {2, 14}; // position in the city when entering it from the map
    static final int cityOnMap[] = {8, 14}; // the city's cell on the map
    static Image headImage, legsImage;
    static Sprite headSprite, legsSprite;
    static int posX, posY, gx, gy, px, py, frame, frameTime, rotation, dir, tick;
    static boolean moving;

    /**
     * Needs Map.collision built. The mark 100 is at or above block, so units treat the player's
     * cell as a wall. rotation keeps the facing across reloads.
     */
    static void createSprite() {
        headSprite = null;
        legsSprite = null;
        frame = rotation;
        moving = false;
        headSprite = new Sprite(headImage, tileW, tileH);
        legsSprite = new Sprite(legsImage, tileW, tileH);
        headSprite.setFrame(frame);
        legsSprite.setFrame(frame);
        headImage = null;
        legsImage = null;
        System.gc();
        Map.collision[py * Map.w + px] = 100; // marks the player's cell
    }

    static void setPosition(int x, int y) {
        headSprite.setPosition(x, y - tileH);
        legsSprite.setPosition(x, y);
    }

    /**
     * time is the number of frames in the block and play the extra ticks a frame is held, so with
     * play 1 each frame shows for two ticks. rotation keeps the block start so stop can show the
     * facing frame.
     */
    static void animation(int start, int time, int play) {
        frameTime++;
        if (frameTime > play) {
            frame++;
            frameTime = 0;
        }
        if (frame >= start + time || frame < start) frame = start;
        rotation = start;
        headSprite.setFrame(frame);
        legsSprite.setFrame(frame);
    }

    static void stop() {
        frameTime = 0;
        frame = rotation;
        headSprite.setFrame(frame);
        legsSprite.setFrame(frame);
    }

    static void move(int ddir) {
        if (!moving) {
            boolean ok = true;
            // Probe one tile ahead: dx * (tileW / 4) is ±24 px. Example: posX = 240 moving right
            // gives (240 + 24) / 24 = tile 11.
            int gxp = (posX + dx[ddir] * (tileW / 4)) / tileW;
            int gyp = (posY + dy[ddir] * (tileH / 4)) / tileH;
            int gt = gyp * Map.w + gxp;
            if (gyp < 1 || gyp >= Map.h || gxp < 0 || gxp >= Map.w) ok = false;
            if (ok && Map.collision[gt] >= block) ok = false;
            if (ok) {
                gx = gxp;
                gy = gyp;
                Map.collision[gy * Map.w + gx] = 100;
                moving = true;
            }
            // Facing updates even when the step is blocked, so pushing into a wall turns the
            // player in place.
            dir = ddir;
            rotation = frameStart[dir];
            headSprite.setFrame(rotation);
            legsSprite.setFrame(rotation);
        }
        if (moving) {
            tick++;
            posX += dx[dir];
            posY += dy[dir];
            if (tick >= maxT) {
                tick = 0;
                moving = false;
                Map.collision[py * Map.w + px] = 0; //free lastposition
                px = gx;
                py = gy;
                // The city's outer ring of tiles (rows 0 and 1, the last row, and the first and
                // last columns) leads out to the map.
                if ((py < 2 || py >= Map.h - 1 || px < 1 || px >= Map.w - 1) && L.screenId == L.CITY) { // change city to map
                    // dx[ddir] / 4 is -1, 0 or 1, so the player lands one tile past the city's map
                    // cell in the walking direction. Leaving city 0 to the left gives (7, 14).
                    px = cityOnMap[L.level * 2] + dx[ddir] / (tileW / 6);
                    py = cityOnMap[L.level * 2 + 1] + dy[ddir] / (tileH / 6);
                    posX = px * tileW;
                    posY = py * tileH;
                    L.clearRequest = true;
                    L.loadRequest = true;
                }
                // screenId changes only when L.run handles clearRequest, so this check cannot fire
                // in the same call as the exit above.
                if (L.screenId == L.MAP) { // change map to city
                    for (int i = 0; i < cityStart.length / 2; i++) {
                        if (cityOnMap[i * 2] == px && cityOnMap[i * 2 + 1] == py) {
                            px = cityStart[i * 2];
                            py = cityStart[i * 2 + 1];
                            posX = px * tileW;
                            posY = py * tileH;
                            L.level = i;
                            L.clearRequest = true;
                            L.loadRequest = true;
                            break;
                        }
                    }
                }
            }
            animation(frameStart[dir], frames, timeFrames);
            Map.move();
            setPosition(posX + Map.offsetX, posY + Map.offsetY);
        }
    }

    static void talk(int ddir) {
        boolean ok = true;
        int gxp = (posX + dx[ddir] * (tileW / 4)) / tileW;
        int gyp = (posY + dy[ddir] * (tileH / 4)) / tileH;
        int gt = gyp * Map.w + gxp;
        int cel = Map.collision[gt];
        if (gyp < 1 || gyp >= Map.h || gxp < 0 || gxp >= Map.w) ok = false;
        // talkReady is set only while L.keyPressed handles the fire key.
        if (ok && L.talkReady && cel >= CPU.MAN) {
            Text.textIndex = cel - CPU.MAN;
            L.showText = true;
        }
    }

    static void keys() {
        if (L.keyLeft) {
            // When several keys are held, left wins, then right, up and down.
            move(1);
        } else if (L.keyRight) {
            move(2);
        } else if (L.keyUp) {
            move(3);
        } else if (L.keyDown) {
            move(0);
        } else {
            stop();
        }
    }

    static void keys(int k) {
    }


    static void clear() {
        headSprite = null;
        legsSprite = null;
    }
}
