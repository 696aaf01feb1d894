/*
 * Runs the opening cutscene from the title and checks what its commands leave on the map: the main
 * role, the masteries, an object cell, a unit's walk and the camera's pan. It then checks the
 * pause that hideNotify brings, on the map and in battle. The tests share one phone and run in
 * name order, so job26a starts on the map where job24 ends and job26b goes on from there. hide()
 * calls hideNotify on the phone's event thread, as the host does when the game is hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 24 (the opening's cutscene commands) and job 26 (pausing when the game is hidden). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /**
     * onPhone returns only once hideNotify has run, so the paused flag can be read right after.
     */
    static void hide() {
        Phone.onPhone(new Runnable() {
            public void run() {
                GameCanvas.instance.hideNotify();
            }
        });
    }

    @Test
    public void job24OpeningCutscene() {
        // Title item 1 starts a new game. State 11 is the story scroll, which fire skips, and
        // state 3 is the first dialog.
        Phone.choose(1);
        Phone.waitState(11);
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        // The opening sets effectMode 5 and makes unit 0 the main role with 100 in stats[14]. It
        // also sets unit 2's stats[16] to 100 and puts -5 in the object cell at row 5, column 12.
        assertEquals(5, GameCanvas.effectMode);
        assertEquals(0, GameCanvas.mainRole);
        assertEquals(100, GameCanvas.units[0].stats[14]);
        assertEquals(100, GameCanvas.units[2].stats[16]);
        assertEquals(-5, TileMap.objmap[5][12]);
        StoryTest.fireUntil(11);
        assertEquals(3, GameCanvas.subState);
        // The walk ends on the goal tile, and the unit wanders from there. With no direction
        // rolled for the first eight ticks after the walk, it is still on that tile when seen.
        final Creature walker = GameCanvas.units[3];
        walker.randomDir = 16;
        walker.damage = 1;
        // props[1] leaves 3 when the walk is over.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return walker.props[1] != 3;
            }
        });
        // The goal tile is column 8, row 5, and its object cell at [5][8] holds -1 once the scene
        // ends.
        assertEquals(8, walker.props[2] / 16);
        assertEquals(5, walker.props[3] / 16);
        Phone.waitState(4);
        // The camera is read between two ticks: inside one, moveCamera steps past the edge before
        // it clamps.
        final int[] farthest = new int[2];
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                // updating is read before and after the camera, and the sample is kept only if
                // neither read falls inside a tick. The largest x and y are tracked until the map
                // state 2 returns.
                boolean before = GameCanvas.instance.updating;
                int x = GameCanvas.cameraX, y = GameCanvas.cameraY;
                if (!before && !GameCanvas.instance.updating) {
                    farthest[0] = Math.max(farthest[0], x);
                    farthest[1] = Math.max(farthest[1], y);
                }
                return GameCanvas.state == 2;
            }
        });
        // The pan reached both maximums and ended at the minimum x. Unit 3 is gone, effectMode is
        // 4 and flag 27 is raised, the flag newGame waits on.
        assertEquals(GameCanvas.maxCameraX, farthest[0]);
        assertEquals(GameCanvas.maxCameraY, farthest[1]);
        assertEquals(GameCanvas.minCameraX, GameCanvas.cameraX);
        assertNull(GameCanvas.units[3]);
        assertEquals(-1, TileMap.objmap[5][8]);
        assertEquals(4, GameCanvas.effectMode);
        assertEquals(1, GameCanvas.scriptFlags[27]);
    }

    @Test
    public void job26aHiddenMapPausesUntilAKey() {
        hide();
        // On the map, hiding the game pauses it.
        assertTrue(GameCanvas.instance.paused);
        // The pause panel is light blue, with no dialog frame drawn over it.
        assertEquals(0x8FB1F5, Phone.colours(30, 60)[0]);
        int x = Phone.hero().props[2];
        // Holding right for 300 ms unpauses the game but does not move the hero: x is unchanged.
        Phone.keyPressed(Phone.RIGHT);
        Phone.sleep(300);
        Phone.keyReleased(Phone.RIGHT);
        assertFalse(GameCanvas.instance.paused);
        assertEquals(x, Phone.hero().props[2]);
        // Fire opens the pause menu, state 10. Hiding the game there does not pause it, and back
        // returns to the map.
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        hide();
        assertFalse(GameCanvas.instance.paused);
        Phone.press(Phone.BACK);
        Phone.waitState(2);
    }

    @Test
    public void job26bHiddenBattlePauses() {
        // Goes on from the map to a fresh arrival and the first fight.
        Phone.reachChapterTwo();
        Phone.walkTo(6, 9);
        Fight.walkInto(Phone.DOWN);
        // Ring item 1 is chosen and the battle waits on the target when the game is hidden.
        Fight.ring(1);
        hide();
        assertTrue(GameCanvas.instance.paused);
        int step = GameCanvas.instance.battleStep;
        // For a second the battle step does not move while paused.
        Phone.sleep(1000);
        assertEquals(step, GameCanvas.instance.battleStep);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.instance.paused);
        // target() presses only if the choice is still open, so this works whether or not the
        // unpausing fire also confirmed it.
        Fight.target();
        Fight.nextTurn();
    }
}
