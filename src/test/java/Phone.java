import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet guangMing in MicroEmulator's headless host, in this JVM, the way
 * the phone does, presses keys on the game's canvas and paints frames into an off-screen image
 * as the phone's display would (the headless host paints nothing by itself).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, FIVE = 53;
    public static Graphics screen;

    public interface Check {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the title menu (state 9). */
    public static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "guangMing"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Check() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.state == 9 && GameCanvas.mainMenu != null;
            }
        }, 20000);
        screen = Image.createImage(176, 208).getGraphics();
    }

    /** Paints one frame between two game ticks, as serviceRepaints does on the phone. */
    public static void paint() {
        long end = System.currentTimeMillis() + 2000;
        while (GameCanvas.instance.updating && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        GameCanvas.instance.paint(screen);
    }

    /** Paints frames until the check holds; fails after the time-out. */
    public static void waitFor(Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + GameCanvas.state);
            }
            if (screen != null) {
                paint();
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

    /** Presses a key and holds it for the given time, painting meanwhile. */
    public static void hold(int key, long millis) {
        GameCanvas.instance.keyPressed(key);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            paint();
            sleep(30);
        }
        GameCanvas.instance.keyReleased(key);
        paint();
    }

    /** A short press: down for two frames, then up. */
    public static void press(int key) {
        hold(key, 160);
        sleep(100);
        paint();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
