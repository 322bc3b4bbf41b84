/*
 * Runs one game in a windowless MicroEmulator and checks it through JUnit. startMidlet boots the
 * MIDlet and waits for city 0, then tests press keys by calling L's handlers directly and poll the
 * game's static fields with waitFor. place, step, turn and press each change input or position and
 * then wait for the game thread to react. job5 leaves the player on the world map, and job6 starts
 * from there. rule3 stops the game loop, so it must stay last by name.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One game, started by its MIDlet in MicroEmulator with no window, driven through L's key
 * handlers. The game's state is static, so the tests run in name order and share it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Key codes handed straight to L's key handlers; the tests rely on them meaning the four
     * directions and select.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static L game;

    @BeforeClass
    public static void startMidlet() {
        // Starts the emulator with a large device profile, an in-memory record store and the
        // system class loader, naming Game as the MIDlet class.
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
                "--rms", "memory", "--appclassloader", "system", "Game"});
        // The MIDlet and its current screen appear asynchronously, so the cast waits until an L is
        // shown.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof L);
        game = (L) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // Startup counts as done only once the city screen is up and no load is pending, so no
        // test reads a half-loaded map.
        waitFor(() -> L.screenId == L.CITY && !L.loadRequest);
    }

    /**
     * Polls about every millisecond and fails with "timed out" once 5000 ms pass with the
     * condition still false.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(1);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows unchecked so the helpers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    /** Puts the player on a tile of the current screen and reloads it, units back at their start. */
    static void place(int x, int y, int dir) {
        Character.px = x;
        Character.py = y;
        // Tile and pixel positions must agree, for example tile 24 at 24-pixel tiles gives posX
        // 576.
        Character.posX = x * Character.tileW;
        Character.posY = y * Character.tileH;
        Character.dir = dir;
        // Closing any open text lets keys move the player again.
        L.showText = false;
        // The game thread reloads the screen and clears this flag when done, which the wait below
        // observes.
        L.loadRequest = true;
        waitFor(() -> !L.loadRequest);
    }

    /** Holds a direction key until a step starts, then waits for the step to end. */
    static void step(int key) {
        game.keyPressed(key);
        // Releasing only after moving is set ensures the press was seen, and releasing before the
        // step ends keeps a second step from starting.
        waitFor(() -> Character.moving);
        game.keyReleased(key);
        waitFor(() -> !Character.moving);
    }

    /** Holds a direction key into a blocked tile until the player turns. */
    static void turn(int key, int dir) {
        game.keyPressed(key);
        // A blocked tile never sets moving, so this waits on the facing direction instead.
        waitFor(() -> Character.dir == dir);
        game.keyReleased(key);
    }

    static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /**
     * Each unit i sits in the row-major collision grid, index py * w + px, as MAN + i.
     */
    static void assertUnitsMarked() {
        for (int i = 0; i < CPU.units; i++) {
            assertEquals(CPU.MAN + i, Map.collision[CPU.py[i] * Map.w + CPU.px[i]]);
        }
    }

    @Test
    public void job1StartLoadsCityZero() {
        assertEquals(0, L.level);
        assertEquals(256, Text.chars.length);
        assertEquals(24, Character.px);
        assertEquals(6, Character.py);
        // 100 marks the player's own cell in the collision grid.
        assertEquals(100, Map.collision[6 * Map.w + 24]);
        assertEquals(4, CPU.units);
        assertUnitsMarked();
    }

    @Test
    public void job2WalkOneTileAndBlockedTurn() {
        place(24, 6, 0);
        int offsetX = Map.offsetX;
        step(LEFT);
        assertEquals(23, Character.px);
        assertEquals(6, Character.py);
        assertEquals(23 * 24, Character.posX);
        assertEquals(6 * 24, Character.posY);
        // One step left moves the camera 24 pixels right, so the sprite's screen x stays posX plus
        // offsetX.
        assertEquals(offsetX + 24, Map.offsetX);
        assertEquals(Character.posX + Map.offsetX, Character.legsSprite.getX());
        assertEquals(100, Map.collision[6 * Map.w + 23]);
        // The cell left behind drops below block, so it is walkable again.
        assertTrue(Map.collision[6 * Map.w + 24] < Character.block);
        step(UP);
        step(UP);
        // (22, 4) is a house wall: the step does not start, but the player faces it.
        turn(LEFT, 1);
        // Gives a step time to start, in case the turn had also moved the player.
        sleep(100);
        assertFalse(Character.moving);
        assertEquals(23, Character.px);
        assertEquals(4, Character.py);
    }

    @Test
    public void job3UnitsWanderOnFloorAndFreezeDuringText() {
        // Unit 3 starts at (24, 15) facing up, toward the player.
        place(24, 13, 0);
        // Snapshots of the start cells, taken as copies so later moves do not change them.
        int[] startX = CPU.px.clone(), startY = CPU.py.clone();
        boolean moved = false;
        // Each round lets units move for 250 ms, then opens text; after 70 ms for the game to
        // notice, unit pixel positions must stay fixed for the next 100 ms.
        for (int round = 0; round < 20; round++) {
            L.showText = false;
            sleep(250);
            L.showText = true;
            sleep(70);
            int[] x = CPU.x.clone(), y = CPU.y.clone();
            sleep(100);
            assertArrayEquals(x, CPU.x);
            assertArrayEquals(y, CPU.y);
            assertEquals(100, Map.collision[Character.py * Map.w + Character.px]);
            for (int i = 0; i < CPU.units; i++) {
                // A unit holds its cell and, while stepping, the one it steps to.
                int[][] cells = {{CPU.px[i], CPU.py[i]}, {CPU.gx[i], CPU.gy[i]}};
                // With moving at 0 only the unit's own cell is checked, and at 1 the target cell
                // too.
                for (int j = 0; j < CPU.moving[i] + 1; j++) {
                    int cx = cells[j][0], cy = cells[j][1];
                    assertTrue(Map.layer1.getCell(cx, cy) < Character.block);
                    assertEquals(CPU.MAN + i, Map.collision[cy * Map.w + cx]);
                }
                moved |= CPU.px[i] != startX[i] || CPU.py[i] != startY[i];
            }
        }
        L.showText = false;
        assertTrue(moved);
    }

    @Test
    public void job4TalkOpensPagesAndCloses() {
        // Unit 2 starts at (4, 10); the player stands right of it, facing down at nobody.
        place(5, 10, 0);
        // Facing down at an empty tile, select opens nothing.
        press(SELECT);
        assertFalse(L.showText);
        // Unit 2's cell is occupied, so pressing left only turns the player and x stays 5.
        turn(LEFT, 1);
        assertEquals(5, Character.px);
        press(SELECT);
        assertTrue(L.showText);
        assertEquals(2, Text.textIndex);
        // texts holds a start line and a page count for each unit, so unit 2's pair is at indices
        // 4 and 5. Each select moves two lines, showing start, start + 2 and start + 4, and the
        // fourth select closes.
        int start = CPU.texts[4];
        assertEquals(start, Text.pos);
        assertEquals(3, CPU.texts[5]);
        press(SELECT);
        assertEquals(start + 2, Text.pos);
        press(SELECT);
        assertTrue(L.showText);
        assertEquals(start + 4, Text.pos);
        press(SELECT);
        assertFalse(L.showText);
    }

    @Test
    public void job5LeaveCityToWorldMap() {
        place(2, 14, 0);
        step(LEFT);
        step(LEFT);
        waitFor(() -> L.screenId == L.MAP && !L.loadRequest);
        // The player lands one tile left of the city on the map, so the single step right in job6
        // re-enters it.
        assertEquals(Character.cityOnMap[0] - 1, Character.px);
        assertEquals(Character.cityOnMap[1], Character.py);
        assertEquals(Character.px * 24, Character.posX);
        // The city's own map cell has a nonzero tile on layer 2.
        assertTrue(Map.layer2.getCell(Character.cityOnMap[0], Character.cityOnMap[1]) > 0);
        assertEquals(100, Map.collision[Character.py * Map.w + Character.px]);
    }

    @Test
    public void job6EnterCityFromWorldMap() {
        // Relies on job5 having left the player on the map.
        assertEquals(L.MAP, L.screenId);
        step(RIGHT);
        waitFor(() -> L.screenId == L.CITY && !L.loadRequest);
        assertEquals(0, L.level);
        assertEquals(Character.cityStart[0], Character.px);
        assertEquals(Character.cityStart[1], Character.py);
        assertEquals(100, Map.collision[Character.py * Map.w + Character.px]);
        assertEquals(4, CPU.units);
        assertUnitsMarked();
    }

    @Test
    public void rule1RleCountsOneTo256() {
        // Bytes come in count-value pairs, with the count read unsigned plus one: 0 gives one 5,
        // 255 gives 256 sevens and 2 gives three -128s, 260 bytes in all.
        byte[] out = RLE.decode(new byte[]{0, 5, (byte) 255, 7, 2, -128});
        assertEquals(1 + 256 + 3, out.length);
        assertEquals(5, out[0]);
        assertEquals(7, out[1]);
        assertEquals(7, out[256]);
        assertEquals(-128, out[257]);
        assertEquals(-128, out[259]);
    }

    @Test
    public void rule2ShippedFilesReadWhole() {
        // City 0 is loaded, so reading its files again changes nothing the game uses.
        FC fc = new FC();
        fc.load("/Levels/Map 0");
        // Two layers of w * h bytes each.
        assertEquals(Map.w * Map.h * 2, Map.data.length);
        assertEquals(2, Map.layerCount);
        fc.loadText("/Text/Text 0");
        assertEquals(Text.cols, Text.textWidth);
        assertEquals(Text.textWidth * Text.textHeight * Text.textLayers, Text.letters.length);
        // A text byte is the character code less 127.
        assertEquals('W', (char) (Text.letters[0] + 127));
        assertEquals(2 * CPU.units, CPU.textCount);
        for (int i = 0; i < CPU.units; i++) {
            assertTrue(CPU.texts[i * 2 + 1] > 0);
            // A unit's text runs from texts[2i] over texts[2i+1] pages of two lines, and must end
            // within textHeight lines.
            assertTrue(CPU.texts[i * 2] + 2 * CPU.texts[i * 2 + 1] <= Text.textHeight);
        }
    }

    @Test
    public void rule3CameraCentresNarrowLevelsAndClampsWideOnes() throws InterruptedException {
        // Stopping the loop and joining its thread keeps it from overwriting the fields set below;
        // the game stays stopped afterwards.
        game.running = false;
        game.thread.join();
        // 9 tiles are 216 pixels, narrower and lower than the 240x320 screen.
        Map.w = 9;
        Map.h = 9;
        Character.posX = Character.posY = 0;
        Map.position();
        // A level smaller than the screen is centred: 120 - 9 * 24 / 2 = 12 and 160 - 108 = 52,
        // and move keeps that wherever the player is.
        assertEquals(120 - 108, Map.offsetX);
        assertEquals(160 - 108, Map.offsetY);
        Character.posX = Character.posY = 8 * 24;
        Map.move();
        assertEquals(120 - 108, Map.offsetX);
        assertEquals(160 - 108, Map.offsetY);

        Map.w = 30;
        Map.h = 20;
        Character.posX = Character.posY = 0;
        Map.position();
        // At the top-left corner of a wide level the offset clamps at 0 rather than centring the
        // player.
        assertEquals(0, Map.offsetX);
        assertEquals(0, Map.offsetY);
        Character.posX = 29 * 24;
        Character.posY = 19 * 24;
        Map.move();
        // At the far corner it clamps to screen minus level size: 240 - 720 = -480 and 320 - 480 =
        // -160.
        assertEquals(240 - 720, Map.offsetX);
        assertEquals(320 - 480, Map.offsetY);
        assertEquals(Map.offsetX, Map.layer1.getX());
        Character.posX = 360;
        Character.posY = 240;
        Map.move();
        // Between the clamps, the player tile's centre sits at the screen centre: -(360 + 12 -
        // 120) = -252.
        assertEquals(-(360 + 12 - 120), Map.offsetX);
        assertEquals(-(240 + 12 - 160), Map.offsetY);
    }
}
