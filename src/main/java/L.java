/*
 * Hosts the game: a full-screen canvas whose own thread runs the loop at about 30 frames per
 * second. Each pass updates the player and, in the city, the units, then repaints and sleeps out
 * the rest of the 33 ms. It then handles the clear and load requests that swap between city and
 * map. Key events set the direction flags read by Character.keys, and the fire key in the city
 * opens or pages the text box. The static flags are shared with Character, Map and Text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class L extends Canvas implements Runnable {
    /**
     * screenId 0 means no screen yet; the first load picks CITY.
     */
    static final int MENU = 4, CITY = 5, MAP = 6, BATTLE = 7;
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static int width, height, screenId, level, fontHeight;
    static boolean keyLeft, keyRight, keyUp, keyDown;
    static boolean loadRequest, clearRequest, rmsSave, rmsLoad, showText, talkReady;
    static boolean musicOn, createMusic, volume, killMusic, play, stop;
    volatile Thread thread;
    final long frameTime = 33; //33ms. ~30 frames per second.
    FC fc;
    int lastKey;
    boolean running;

    public void run() {
        long startTime;
        while (running) {
            startTime = System.currentTimeMillis();
            if (!loadRequest) {
                if (screenId == CITY || screenId == MAP) {
                    // Keys are read only between steps. Once moving, the player keeps its stored
                    // direction until the tile is reached.
                    if (!Character.moving && !showText) Character.keys();
                    if (Character.moving && !showText) Character.move(Character.dir);
                }
                if (screenId == CITY && !showText) {
                    for (int i = 0; i < CPU.units; i++) {
                        if (CPU.life[i] > 0) CPU.move(i);
                    }
                }
            }
            repaint();
            // startTime now holds the work time, so 10 ms of work sleeps 23 ms.
            startTime = System.currentTimeMillis() - startTime;
            if (startTime < frameTime) {
                try {
                    Thread.sleep(frameTime - startTime);
                } catch (InterruptedException e) {
                    System.out.println(e.toString());
                }
            }

            // Map.clear flips screenId, so the load below builds the other screen.
            if (clearRequest) {
                Map.clear();
                loadRequest = true;
                clearRequest = false;
            }
            if (loadRequest) {
                if (screenId == 0) screenId = CITY;
                if (screenId == CITY) {
                    // Order matters: map data and images before createMap, which builds
                    // Map.collision; the player and units mark Map.collision afterwards; infoCity
                    // before CPU.load; position needs w and h.
                    fc.load("/Levels/Map " + level);
                    fc.loadText("/Text/Text " + level);
                    Load.map("_" + level);
                    Load.units("_" + level, 0);
                    Map.createMap();
                    Character.createSprite();

                    fc.infoCity("/Levels/Info " + level);
                    CPU.load();
                    CPU.setUnit();

                    Map.position();
                    Character.setPosition(Character.posX + Map.offsetX, Character.posY + Map.offsetY);

                } else if (screenId == MAP) {
                    // The overworld uses fixed resources, and mode 1 loads no unit images, so no
                    // unit data is set up there.
                    fc.load("/Levels/Map 999");
                    Load.map("_999");
                    Load.units("_0", 1);
                    Map.createMap();
                    Character.createSprite();

                    Map.position();
                    Character.setPosition(Character.posX + Map.offsetX, Character.posY + Map.offsetY);
                }

                // Cleared last, so neither the update nor paint touches the world while it is
                // rebuilt.
                loadRequest = false;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        if (rmsLoad || rmsSave || loadRequest) {
            g.setColor(0xafafaf);
            g.drawString("Loading...", width / 2, height - fontHeight, Graphics.HCENTER | Graphics.TOP);
        }
        if (!loadRequest) {
            if (screenId == CITY) {
                Map.drawCity(g);
                if (showText) Text.draw(g);
            } else if (screenId == MAP) {
                Map.drawMap(g);
            }
        }
    }

    protected void keyPressed(int k) {
        lastKey = k;
        // -5 is accepted as fire alongside KEY_NUM5.
        if (screenId == CITY && (lastKey == KEY_NUM5 || lastKey == -5)) {
            if (showText) {
                Text.next();
            } else {
                // talkReady is true only around talk. If talk found a unit it set showText, and
                // Text.set then loads that unit's start row and page count.
                talkReady = true;
                Character.talk(Character.dir);
                if (showText) Text.set();
                talkReady = false;
            }
        }
        if (!loadRequest && !showText) {
            keys(k, true);
            Character.keys(lastKey);
        }
    }

    protected void keyReleased(int k) {
        // Releases always clear the flag, even when the press was ignored during loading or text,
        // so no direction stays held.
        lastKey = 0;
        keys(k, false);
    }

    protected void keys(int k, boolean key) {
        // getGameAction maps device key codes to the four directions; other actions are ignored.
        int action = getGameAction(k);
        switch (action) {
            case UP:
                keyUp = key;
                break;
            case DOWN:
                keyDown = key;
                break;
            case LEFT:
                keyLeft = key;
                break;
            case RIGHT:
                keyRight = key;
                break;
        }
    }

    public L() {
        setFullScreenMode(true);
        width = this.getWidth();
        height = this.getHeight();
        fontHeight = font.getHeight() + 2;
        fc = new FC();
        level = 0;
        Load.text();
        // The game starts at tile (24, 6), and pixel positions are the tile times 24.
        Character.px = 24;
        Character.py = 6;
        Character.posX = Character.px * Character.tileW;
        Character.posY = Character.py * Character.tileH;
        loadRequest = true;
        running = true;
        thread = new Thread(this);
        thread.start();
    }
}
