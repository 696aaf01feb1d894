/*
 * Drives the logo and title menu through the `Phone` helpers, with tests run in name order. The
 * `zz` prefix keeps the exit test last, because it stops the game loop and clears `guangMing.app`
 * for every test after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-4: the logo, the title menu, help, about and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void logoThenTitleMenu() {
        // By the time this runs, the logo started at least 3000 ms ago.
        assertTrue(System.currentTimeMillis() - GameCanvas.instance.logoStartTime >= 3000);
        assertEquals(5, GameCanvas.mainMenu.items.length);
        assertEquals("新游戏", GameCanvas.mainMenu.items[0]);
        assertEquals("退出", GameCanvas.mainMenu.items[4]);
        Phone.paint();
        // The selection starts at 1, and DOWN then UP gives 2 then 1. `choose` and `select` take
        // the same numbering, so 5 is the last entry.
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.mainMenu.selected);
        Phone.press(Phone.UP);
        assertEquals(1, GameCanvas.mainMenu.selected);
    }

    @Test
    public void helpAndBack() {
        Phone.choose(3);
        Phone.waitState(15);
        Phone.paint();
        Phone.press(Phone.BACK);
        Phone.waitState(9);
    }

    @Test
    public void aboutAndBack() {
        Phone.choose(4);
        Phone.waitState(16);
        Phone.paint();
        Phone.press(Phone.BACK);
        Phone.waitState(9);
    }

    @Test
    public void zzExitEndsTheLoopAndDestroysTheMidlet() {
        // Fire goes straight to `keyPressed`, and the test then waits until the midlet has cleared
        // `guangMing.app`.
        Phone.select(5);
        Phone.keyPressed(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return guangMing.app == null;
            }
        });
        assertFalse(GameCanvas.instance.running);
        assertNull(guangMing.app);
    }
}
