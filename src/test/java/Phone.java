/*
 * Runs the game inside this JVM and works it as a player would. start launches MicroEmulator's
 * headless host on a daemon thread and waits for the title. onPhone sends each key and paint to
 * the phone's event thread, and betweenTicks makes them land outside a game tick. waitFor polls a
 * Check on the test thread every 30 ms until it holds or its time runs out. Every other wait
 * builds on it: press paints and then holds a key, step and walk move the main role tile by tile,
 * and talkTo and follow steer it round wandering units.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet guangMing in MicroEmulator's headless host, in this JVM, the way
 * the phone does, and presses keys on the game's canvas through the phone's event thread. The
 * host paints every frame itself; paint() draws one more frame into an off-screen image, so that
 * a drawing fault of the screen shown fails the test.
 */
public final class Phone {
    /**
     * UP to BACK are the negative codes the canvas gets for the direction, fire and back keys;
     * FIVE, 53, is the character code of '5'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, FIVE = 53;
    /**
     * Draws into shot, a 176 by 208 image made once the MIDlet is up.
     */
    public static Graphics screen;
    static Image shot;

    public interface Check {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the title menu (state 9). */
    public static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // The record store lives in memory, so no save is left between runs. The system
                // class loader gives the MIDlet the same classes whose static fields the tests
                // read.
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "guangMing"});
            }
        });
        // A daemon host thread lets the JVM exit when the tests end.
        host.setDaemon(true);
        host.start();
        // Waits up to 20 s for the title menu, state 9.
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.state == 9 && GameCanvas.mainMenu != null;
            }
        }, 20000);
        shot = Image.createImage(176, 208);
        screen = shot.getGraphics();
    }

    /** Runs the action on the phone's event thread, where it delivers keys and paints, and waits. */
    public static void onPhone(final Runnable action) {
        final Object done = new Object();
        // The lock is taken before callSerially, and notify needs it too. So the event thread
        // cannot notify until wait has released the lock, and no wake-up is lost. The wait gives
        // up after 5 s.
        synchronized (done) {
            guangMing.app.display.callSerially(new Runnable() {
                public void run() {
                    try {
                        action.run();
                    } finally {
                        synchronized (done) {
                            done.notify();
                        }
                    }
                }
            });
            try {
                done.wait(5000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Paints one frame, between two game ticks as serviceRepaints does on the phone. */
    public static void paint() {
        onPhone(new Runnable() {
            public void run() {
                // Waits out a tick in progress, as serviceRepaints does on the phone.
                betweenTicks();
                GameCanvas.instance.paint(screen);
            }
        });
    }

    /** Paints one frame off screen and returns its colours (RGB) at the given x, y pairs. */
    public static int[] colours(int... xy) {
        paint();
        // Each pixel is read on its own, at offset i of rgb with a scan length of 1. The mask then
        // drops the alpha byte. colours(47, 81, 21, 100) gives two values.
        int[] rgb = new int[xy.length / 2];
        for (int i = 0; i < rgb.length; i++) {
            shot.getRGB(rgb, i, 1, xy[2 * i], xy[2 * i + 1], 1, 1);
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Presses a key on the event thread, between two game ticks as a player's press lands. */
    public static void keyPressed(final int key) {
        onPhone(new Runnable() {
            public void run() {
                betweenTicks();
                GameCanvas.instance.keyPressed(key);
            }
        });
    }

    static void betweenTicks() {
        // Spins while a tick runs, for at most 2 s.
        long end = System.currentTimeMillis() + 2000;
        while (GameCanvas.instance.updating && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    public static void keyReleased(final int key) {
        onPhone(new Runnable() {
            public void run() {
                // Releases are not held back for a tick.
                GameCanvas.instance.keyReleased(key);
            }
        });
    }

    /** Paints frames until the check holds; fails after the time-out. */
    public static void waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The check runs on the test thread, between 30 ms sleeps.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                // Gives the state in the message, to show where the game stopped.
                throw new AssertionError("timed out; state " + GameCanvas.state);
            }
            sleep(30);
        }
    }

    public static void waitFor(Check check) {
        waitFor(check, 15000);
    }

    /** Waits until the game is in the given state. */
    public static void waitState(final int state) {
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.state == state;
            }
        });
    }

    /** Presses a key and holds it for the given time. */
    public static void hold(int key, long millis) {
        keyPressed(key);
        sleep(millis);
        keyReleased(key);
    }

    /** Paints the screen shown, then a short press: down for two frames, then up. */
    public static void press(int key) {
        // Painting first draws the screen shown now. A press is held 160 ms, and the 100 ms gap
        // after it keeps two presses apart.
        paint();
        hold(key, 160);
        sleep(100);
    }

    /** Moves the title menu's cursor to item n (1-based). */
    public static void select(int n) {
        // Title items are 1-based; down moves the cursor one item.
        if (GameCanvas.state != 9) {
            throw new AssertionError("not on the title: state " + GameCanvas.state);
        }
        while (GameCanvas.mainMenu.selected != n) {
            press(DOWN);
        }
    }

    /** Moves the title menu's cursor to item n (1-based) and confirms it. */
    public static void choose(int n) {
        select(n);
        press(FIRE);
    }

    /** From the title: New Game, the story scroll skipped with fire, the opening talked through. */
    public static void newGame() {
        choose(1);
        // Sub-state 6 of state 11 ends the story scroll, where fire goes on to the first dialog,
        // state 3.
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.state == 11 && GameCanvas.subState == 6;
            }
        });
        press(FIRE);
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.state == 3;
            }
        });
        // Flag 27 is raised once the opening is over.
        finishStory(27);
    }

    /** Walks from the opening to the exit of chapter 3 and through the arrival in chapter 2. */
    public static void reachChapterTwo() {
        // Column 17, row 17 is the way out of this map; flag 24 is raised once the arrival's story
        // is over.
        walkTo(17, 17);
        finishStory(24);
    }

    /** Presses fire through every dialog until the map is back with the line's flag raised. */
    public static void finishStory(final int line) {
        // Takes the flag before waiting and ends when it changes, whatever its starting value.
        final int flag = GameCanvas.scriptFlags[line];
        waitFor(new Check() {
            public boolean holds() {
                // Fire is pressed only on dialog states and at the end of the story scroll.
                if (GameCanvas.state == 3 || GameCanvas.state == 13 || GameCanvas.state == 20
                        || GameCanvas.state == 11 && GameCanvas.subState == 6) {
                    press(FIRE);
                }
                return GameCanvas.state == 2 && GameCanvas.scriptFlags[line] != flag;
            }
        }, 40000);
    }

    public static Creature hero() {
        // mainRole indexes units.
        return GameCanvas.units[GameCanvas.mainRole];
    }

    /** Holds a direction until the main role moves (or turns) once, then lets go. */
    public static void step(int key) {
        // props[2] and props[3] are the pixel x and y, and props[4] the facing; a tile is 16
        // pixels.
        final int x = hero().props[2], y = hero().props[3], facing = hero().props[4];
        keyPressed(key);
        long end = System.currentTimeMillis() + 600;
        // Waits up to 600 ms for a move or a turn.
        while (hero().props[2] == x && hero().props[3] == y && hero().props[4] == facing
                && System.currentTimeMillis() < end) {
            sleep(5);
        }
        keyReleased(key);
        paint();
    }

    /**
     * Steps in one direction until the check holds; fails if the main role stops first, unless a
     * wandering unit beside it may be in the way (then it waits up to about half a minute).
     */
    public static void walk(int key, Check until) {
        int still = 0;
        while (!until.holds()) {
            int x = hero().props[2], y = hero().props[3];
            step(key);
            // still counts the steps in a row that do not move the hero. At four, the walk fails
            // unless a unit stands beside the hero, and then it fails only past 50.
            still = hero().props[2] == x && hero().props[3] == y ? still + 1 : 0;
            if (still > 3 && (!unitBeside(-1) || still > 50)) {
                throw new AssertionError("blocked at " + x + "," + y);
            }
        }
    }

    /** Whether a unit (3 and up) other than the one named stands near the main role. */
    static boolean unitBeside(int except) {
        // Units 0 to 2 are the party, so only units from 3 up are checked, and only those placed
        // on the map.
        for (int i = 3; i < GameCanvas.units.length; i++) {
            if (i != except && GameCanvas.units[i] != null && GameCanvas.units[i].placed && Creature.isNear(hero(), GameCanvas.units[i])) {
                return true;
            }
        }
        return false;
    }

    /** Walks the main role along a row, then a column, to the given tile. */
    public static void walkTo(final int col, final int row) {
        // Moves along the row to the column first, then along the column to the row.
        walk(hero().props[2] / 16 < col ? RIGHT : LEFT, new Check() {
            public boolean holds() {
                return hero().props[2] / 16 == col;
            }
        });
        walk(hero().props[3] / 16 < row ? DOWN : UP, new Check() {
            public boolean holds() {
                return hero().props[3] / 16 == row;
            }
        });
    }

    /**
     * Follows a unit, which may wander, until the two stand near each other, and presses '5'
     * beside it, with no other unit near, until its line starts. Steps that would bring a map
     * monster beside the main role are not taken.
     */
    public static void talkTo(final int unit) {
        waitFor(new Check() {
            public boolean holds() {
                Creature other = GameCanvas.units[unit];
                // Presses '5' only when the unit is near and no other unit is. A stranger near the
                // hero could be the one who answers.
                if (GameCanvas.state == 2 && Creature.isNear(hero(), other)) {
                    if (!unitBeside(unit)) {
                        hold(FIVE, 300);
                    }
                } else if (GameCanvas.state == 2) {
                    int dx = other.props[2] - hero().props[2], dy = other.props[3] - hero().props[3];
                    // Tries the axis with the larger gap first and falls back to the other one
                    // when blocked.
                    int across = dx < 0 ? LEFT : RIGHT, along = dy < 0 ? UP : DOWN;
                    boolean wide = Math.abs(dx) > Math.abs(dy);
                    if (!follow(wide ? across : along)) {
                        follow(wide ? along : across);
                    }
                }
                // The wait ends when the map state 2 is left, as the line begins.
                return GameCanvas.state != 2;
            }
        }, 60000);
    }

    /** One step, if no map monster stands within a tile of where it leads; false if none moved. */
    static boolean follow(int key) {
        int x = hero().props[2], y = hero().props[3], facing = hero().props[4];
        // The tile the step leads to: at x 100, right gives (100 + 16) / 16 = column 7.
        int col = (x + (key == LEFT ? -16 : key == RIGHT ? 16 : 0)) / 16;
        int row = (y + (key == UP ? -16 : key == DOWN ? 16 : 0)) / 16;
        // Scans the three by three tiles round that tile, clamped to the map's edges.
        for (int r = Math.max(row - 1, 0); r <= Math.min(row + 1, TileMap.nRows - 1); r++) {
            for (int c = Math.max(col - 1, 0); c <= Math.min(col + 1, TileMap.nCols - 1); c++) {
                byte cell = TileMap.objmap[r][c];
                // Object cells of -27 and below, other than -128, count as map monsters. The step
                // is not taken, and the pause gives a wandering one time to move away.
                if (cell <= -27 && cell != -128) {
                    sleep(100);
                    return false;
                }
            }
        }
        step(key);
        // True if the hero moved or turned.
        return hero().props[2] != x || hero().props[3] != y || hero().props[4] != facing;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
