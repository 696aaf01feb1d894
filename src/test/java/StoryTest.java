/*
 * Plays the story from New Game onward through the `Phone` helpers. Name ordering runs the step
 * tests in sequence, and each one starts from the state the previous step left. `GameCanvas`,
 * `GameScreen.gold` and `Creature.pool` are static and carry over between steps, so a step run
 * alone does not begin where it expects. `owned` reads item counts from the pool so the gifts and
 * shop trades can be checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5-10 and 23, played in order through the shipped story: New Game, walking, the exit to
 * chapter 2, talking, the choice, gifts and the shops.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /**
     * Each pool entry is an Integer with the item in the upper 24 bits and the count in the low 8.
     * For example, 0x07000001 matches item 0x07000000 with a count of 1. The first match is
     * returned, and 0 is returned when the item is absent.
     */
    static int owned(int item) {
        for (int i = 0; i < Creature.pool.size(); i++) {
            int packed = ((Integer) Creature.pool.elementAt(i)).intValue();
            if ((packed & -256) == item) {
                return packed & 255;
            }
        }
        return 0;
    }

    @Test
    public void step1Job05NewGamePutsThePartyOnTheMap() {
        Phone.newGame();
        // New Game opens on chapter 3 with unit 0 as the main role. All three party members have
        // `stats[15]` at 1, but only unit 0 is placed, marked -2 at row 8, col 5.
        assertEquals(3, GameCanvas.chapter);
        assertEquals(0, GameCanvas.mainRole);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, GameCanvas.units[i].stats[15]);
        }
        assertTrue(GameCanvas.units[0].placed);
        assertEquals(-2, TileMap.objmap[8][5]);
        assertFalse(GameCanvas.units[1].placed);
        assertEquals(1, GameCanvas.scriptFlags[27]);
    }

    @Test
    public void step2Job06WalkTurnsMovesAndPushes() {
        Creature hero = Phone.hero();
        int x = hero.props[2];
        // A single press to the right only turns the hero to facing 1, and x stays the same.
        Phone.step(Phone.RIGHT);
        assertEquals(1, hero.props[4]);
        assertEquals(x, hero.props[2]);
        int camera = GameCanvas.cameraX;
        Phone.walk(Phone.RIGHT, new Phone.Check() {
            public boolean holds() {
                return Phone.hero().props[2] > 150;
            }
        });
        // The camera is compared after a paint, once the hero has passed x 150.
        Phone.paint();
        assertTrue(GameCanvas.cameraX > camera);
        // The walk up uses a check that never holds, so the row is asserted only if `Phone.walk`
        // gives up with an `AssertionError`. The hero must then be on tile row 1.
        try {
            Phone.walk(Phone.UP, new Phone.Check() {
                public boolean holds() {
                    return false;
                }
            });
        } catch (AssertionError stopped) {
            assertEquals(1, hero.props[3] / 16);
        }
        // From (5, 12) the hero walks right until cell [12][8] holds 14. Cell [12][7] must then
        // not be 14, meaning the pushed object moved on rather than staying behind.
        Phone.walkTo(5, 12);
        Phone.walk(Phone.RIGHT, new Phone.Check() {
            public boolean holds() {
                return TileMap.objmap[12][8] == 14;
            }
        });
        assertNotEquals(14, TileMap.objmap[12][7]);
    }

    @Test
    public void step3Job23ExitLoadsChapterTwo() {
        // Reaching chapter 2 sets flag 28 and marks unit 6's tile with -8. It also sets
        // `enemyBase` to 27 and `effectMode` to 7.
        Phone.reachChapterTwo();
        assertEquals(2, GameCanvas.chapter);
        assertEquals(1, GameCanvas.scriptFlags[28]);
        Creature talker = GameCanvas.units[6];
        assertEquals(-8, TileMap.objmap[talker.props[3] / 16][talker.props[2] / 16]);
        assertEquals(27, GameCanvas.enemyBase);
        assertEquals(7, GameCanvas.effectMode);
    }

    /** Presses fire through dialog pages until the state is reached. */
    static void fireUntil(final int state) {
        // `waitFor` repeats the check. Fire is pressed only while state 3 is showing, so no press
        // is sent once another state takes over.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                if (GameCanvas.state == 3) {
                    Phone.press(Phone.FIRE);
                }
                return GameCanvas.state == state;
            }
        });
    }

    @Test
    public void step4Job07TalkShowsTheLinesInOrder() {
        // The talker wanders from its place on the map, and the main role follows it.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                // The check waits, with a limit of 30000, until unit 6 leaves the centre of tile
                // (5, 5) at pixel (88, 88).
                return GameCanvas.units[6].props[2] != 5 * 16 + 8 || GameCanvas.units[6].props[3] != 5 * 16 + 8;
            }
        }, 30000);
        Phone.talkTo(6);
        GameCanvas game = GameCanvas.instance;
        assertEquals(3, GameCanvas.state);
        assertEquals(3, GameCanvas.dialogIndex);
        // The face of each dialog line is the speaker, and its text starts with that speaker's
        // name and a full-width colon.
        byte[] speakers = {6, 0, 6, 6, 0};
        assertEquals(speakers.length, game.dialogLines.length);
        for (int i = 0; i < speakers.length; i++) {
            assertEquals(speakers[i], game.dialogFaces[i]);
            assertTrue(game.dialogLines[i].startsWith(GameCanvas.speakerNames[speakers[i]] + "\uff1a"));
        }
        // Each fire press advances `scriptIndex` by one, so it reads 0, 1 and 2 before the press.
        for (int i = 0; i < 3; i++) {
            assertEquals(i, game.scriptIndex);
            Phone.press(Phone.FIRE);
        }
        fireUntil(19);
        assertEquals(2, GameCanvas.dialogMenu.items.length);
    }

    @Test
    public void step5Job08WrongThenRightAnswer() {
        int gold = GameScreen.gold;
        // DOWN picks the second choice. It leaves flags 17 and 18 at 0 and takes 50 gold. The
        // second talk keeps the first choice, which sets flag 17 to 14 and gives one of item 7.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.finishStory(19);
        assertEquals(0, GameCanvas.scriptFlags[17]);
        assertEquals(0, GameCanvas.scriptFlags[18]);
        assertEquals(gold - 50, GameScreen.gold);
        Phone.talkTo(6);
        fireUntil(19);
        Phone.press(Phone.FIRE);
        Phone.finishStory(18);
        assertEquals(14, GameCanvas.scriptFlags[17]);
        assertEquals(1, owned(0x07000000));
    }

    @Test
    public void step6Job09HeldItemIsTakenForGold() {
        int gold = GameScreen.gold;
        // By state 20 the item 7 received in step 5 is gone. The next fire reaches state 13 with
        // 500 more gold, and the last fire returns to the map (state 2) with chapter 2 recorded as
        // visited.
        Phone.talkTo(24);
        fireUntil(20);
        Phone.paint();
        assertEquals(0, owned(0x07000000));
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        Phone.paint();
        assertEquals(gold + 500, GameScreen.gold);
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertTrue(GameCanvas.visitedChapters.contains(new Byte((byte) 2)));
    }

    @Test
    public void step7Job10ShopsBuyAndSell() {
        Phone.talkTo(4);
        fireUntil(17);
        GameScreen shop = GameCanvas.menuHelper;
        int gold = GameScreen.gold;
        // Two presses buy item 0 for 400. With gold cut to 100, the next press sets
        // `cannotAfford`, and the press after it changes neither the gold nor the count.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(gold - 400, GameScreen.gold);
        assertEquals(1, owned(0));
        GameScreen.gold = 100;
        Phone.press(Phone.FIRE);
        assertTrue(shop.cannotAfford);
        Phone.press(Phone.FIRE);
        assertEquals(100, GameScreen.gold);
        assertEquals(1, owned(0));
        // RIGHT switches to selling. Selling item 0 raises gold from 100 to 300, half the 400
        // price, and empties the pool. A further press on the empty pool sets `sellBlocked`.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(300, GameScreen.gold);
        assertEquals(0, Creature.pool.size());
        Phone.press(Phone.FIRE);
        assertTrue(shop.sellBlocked);
        Phone.press(Phone.FIRE);
        assertEquals(300, GameScreen.gold);
        Phone.press(Phone.BACK);
        Phone.waitState(2);
        // The second shop sells item 3 for 100, taking gold from 300 to 200.
        Phone.talkTo(5);
        fireUntil(17);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(200, GameScreen.gold);
        assertEquals(1, owned(0x03000000));
        Phone.press(Phone.BACK);
        Phone.waitState(2);
    }
}
