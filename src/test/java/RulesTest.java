/*
 * Checks the movement, placement, script-trigger and drawing rules against the game's static state
 * once the phone has been started. `map` rebuilds `TileMap.objmap` for a scenario, and `walker`
 * loads unit 5 and sets it walking toward a goal tile. The tests then drive `Creature.update`, or
 * call the private `GameCanvas` methods `runCommands` and `checkCondition` through reflection.
 * Map, unit and script fields are static, so each test sets the map, units and script arrays it
 * reads instead of relying on earlier tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules cutscenes rest on: the path search of walking units, placing a unit again, the script
 * triggers and drawing an animation frame.
 */
public class RulesTest {
    /**
     * Runs once for the class, before the tests use `GameCanvas.instance`, `GameCanvas.images` and
     * `Phone.screen`.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /** An open map of the given size in tiles, with the listed {row, col} cells walled. */
    static void map(int size, int[][] walls) {
        // Rows come first, so cells are indexed [row][col] everywhere below.
        TileMap.objmap = new byte[size][size];
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                // In these tests -1 is an open cell, and 3, set below, is a wall that a walking
                // unit must never stand on.
                TileMap.objmap[r][c] = -1;
            }
        }
        for (int i = 0; i < walls.length; i++) {
            TileMap.objmap[walls[i][0]][walls[i][1]] = 3;
        }
        // Each tile is 16 pixels, so a size of 10 gives a 160-pixel map.
        TileMap.mapPixelWidth = TileMap.mapPixelHeight = size * 16;
    }

    /**
     * Unit 5 standing at a tile, sent walking to another, as the M command does. Its wander
     * timer is mid-count on a roll that stands, so the pass that ends the walk takes no step.
     */
    static Creature walker(int col, int row, int goalCol, int goalRow) {
        Creature unit = new Creature();
        // The x and y land in the middle of the tile: col 3 gives 3*16+8 = 56. The tests read back
        // x from `props[2]` and y from `props[3]`.
        unit.load(new int[] {5, 0, col * 16 + 8, row * 16 + 8, 0, 0, 0}, 1);
        unit.randomDir = 16;
        unit.damage = 1;
        TileMap.objmap[row][col] = -7;
        // The goal column goes in `props[5]` and the goal row in `props[6]`, where the walk reads
        // them on every update.
        unit.props[5] = goalCol;
        unit.props[6] = goalRow;
        // State 3 is the walking state. The loops below read it back from `props[1]` and stop when
        // it drops to 0.
        unit.setState(3, -1);
        return unit;
    }

    @Test
    public void pathGoesAroundAWallAndStopsWhereNoneIs() {
        // A wall fills column 5 from row 2 to row 6, between the start (col 3, row 4) and the goal
        // (col 7, row 4), so the path must go round it through row 1 or row 7.
        map(10, new int[][] {{2, 5}, {3, 5}, {4, 5}, {5, 5}, {6, 5}});
        Creature unit = walker(3, 4, 7, 4);
        for (int i = 0; i < 200 && unit.props[1] == 3; i++) {
            unit.update(0, 16, 16);
            assertTrue(TileMap.objmap[unit.props[3] / 16][unit.props[2] / 16] != 3);
        }
        assertEquals(0, unit.props[1]);
        assertEquals(7, unit.props[2] / 16);
        assertEquals(4, unit.props[3] / 16);

        // Walls on all four sides of the goal (col 7, row 4) leave no path, so the unit keeps
        // state 3 and never leaves x = 56.
        map(10, new int[][] {{4, 6}, {4, 8}, {3, 7}, {5, 7}});
        unit = walker(3, 4, 7, 4);
        for (int i = 0; i < 20; i++) {
            unit.update(0, 16, 16);
        }
        assertEquals(3, unit.props[1]);
        assertEquals(3 * 16 + 8, unit.props[2]);
    }

    @Test
    public void searchBeyondFortyNodesWaitsForTheNextCall() {
        // A 40-tile open map with the goal 28 tiles away on both axes needs more than forty search
        // nodes. After one call the unit is still walking and still on its start pixel, 2*16+8 =
        // 40.
        map(40, new int[0][]);
        Creature unit = walker(2, 2, 30, 30);
        unit.update(0, 16, 16);
        assertEquals(3, unit.props[1]);
        assertEquals(2 * 16 + 8, unit.props[2]);
        assertEquals(2 * 16 + 8, unit.props[3]);
        // Moving the goal to four tiles right on the same row gives a short search, so the next
        // update moves x past 40.
        unit.props[5] = 6;
        unit.props[6] = 2;
        unit.update(0, 16, 16);
        assertTrue(unit.props[2] > 2 * 16 + 8);
    }

    @Test
    public void placingAHeroAgainClearsItsOldTile() throws Exception {
        map(10, new int[0][]);
        GameCanvas.units[0] = new Creature();
        // Loading unit 0 marks its tile with -2, which the first assertion confirms before the
        // command runs.
        GameCanvas.units[0].load(new int[] {0, 0, 2 * 16 + 8, 2 * 16 + 8, 0, 0, 0}, 0);
        assertEquals(-2, TileMap.objmap[2][2]);
        // After `runCommands` executes this line, the hero's -2 marker is at [5][5] and its old
        // cell is back to open (-1).
        GameCanvas.commandLine = "A000505100#";
        Method run = GameCanvas.class.getDeclaredMethod("runCommands");
        run.setAccessible(true);
        run.invoke(GameCanvas.instance);
        assertEquals(-1, TileMap.objmap[2][2]);
        assertEquals(-2, TileMap.objmap[5][5]);
    }

    @Test
    public void anEmptyAnimationFrameDrawsNothing() {
        // The frame holds a single empty innermost array, and the test passes if drawing it
        // returns without throwing.
        guangMing.drawAnimFrame(Phone.screen, GameCanvas.images, 0, 0, 0, 0, 0, new short[][][][] {{{{}}}});
    }

    static boolean trigger(String line) throws Exception {
        GameCanvas.scripts[150] = line + "@A00";
        Method check = GameCanvas.class.getDeclaredMethod("checkCondition", int.class);
        check.setAccessible(true);
        return ((Boolean) check.invoke(GameCanvas.instance, new Object[] {new Integer(150)})).booleanValue();
    }

    @Test
    public void triggerTokens() throws Exception {
        GameCanvas.scripts = new String[160];
        GameCanvas.scriptFlags = new byte[160];
        // With flag 5 at 2, "E052" holds and "E053" does not. "E05f" holds for flag 5, but "E06f"
        // fails for flag 6, which is still 0.
        GameCanvas.scriptFlags[5] = 2;
        assertTrue(trigger("E052"));
        assertFalse(trigger("E053"));
        assertTrue(trigger("E05f"));
        assertFalse(trigger("E06f"));

        // "K0f" holds only while a key is held and `keyCode` is 15. `keyHeld` is cleared
        // afterwards so that later tokens do not see it.
        GameCanvas.instance.keyHeld = true;
        GameCanvas.keyCode = 15;
        assertTrue(trigger("K0f"));
        GameCanvas.keyCode = 5;
        assertFalse(trigger("K0f"));
        GameCanvas.instance.keyHeld = false;

        TileMap.tileWidth = TileMap.tileHeight = 16;
        GameCanvas.units[0] = new Creature();
        // The hero stands at pixel (100, 100). The first area token covers it and the second does
        // not, and `C2` behaves the same way.
        GameCanvas.units[0].load(new int[] {0, 0, 100, 100, 0, 0, 0}, 1);
        assertTrue(trigger("C000060060064064"));
        assertFalse(trigger("C000070070080080"));
        assertTrue(trigger("C20006060606"));
        assertFalse(trigger("C20001010101"));
        assertFalse(trigger("C10003"));
        // "C10003" fails while unit 3 has not been loaded here. It holds with unit 3 at x 116, 16
        // pixels right of the hero, and fails again at x 120.
        GameCanvas.units[3] = new Creature();
        GameCanvas.units[3].load(new int[] {3, 0, 116, 100, 0, 0, 0}, 1);
        assertTrue(trigger("C10003"));
        GameCanvas.units[3].props[2] = 120;
        assertFalse(trigger("C10003"));

        // "N7" holds only while `effectMode` is not 7, and the mode is reset to 0 for the tokens
        // that follow.
        GameCanvas.effectMode = 0;
        assertTrue(trigger("N7"));
        GameCanvas.effectMode = 7;
        assertFalse(trigger("N7"));
        GameCanvas.effectMode = 0;

        // A fresh pool holding one of item 7 makes "H7001" hold and "H7002" fail. With gold at
        // 500, "Hf1f4" (hex 1f4 = 500) holds and "Hf1f5" (501) fails.
        Creature.pool = new Vector();
        GameScreen.addItem(0x07000000);
        assertTrue(trigger("H7001"));
        assertFalse(trigger("H7002"));
        GameScreen.gold = 500;
        assertTrue(trigger("Hf1f4"));
        assertFalse(trigger("Hf1f5"));

        // With 5 steps counted, "T00000005" holds and "T00000006" does not.
        GameCanvas.stepCount = 5;
        assertTrue(trigger("T00000005"));
        assertFalse(trigger("T00000006"));

        assertTrue(trigger("E052&E05f"));
        assertFalse(trigger("E053&E052"));
        assertTrue(trigger("E053|E052"));
        // Left to right, no precedence: '&' stops at the first false, '|' at the first true.
        assertFalse(trigger("E053&E052|E052"));
        assertTrue(trigger("E052|E053&E053"));
    }
}
