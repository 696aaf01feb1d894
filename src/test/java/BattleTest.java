/*
 * Plays battles on the chapter 2 map through Phone and Fight. The tests share one game, started
 * once in reachChapterTwo, and run in name order, so each one begins where the last left the party
 * and the map. job19 wins an ordinary fight and checks its enemies, the ring menu's drawing,
 * damage and rewards. job20 tries every battle command and a flight, job22 wins the boss fight and
 * the story after it, and job25 ends the game and checks that a new game starts afresh. A hero
 * whose props[1] is 14 or more counts as downed, as the revive checks read it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 19, 20 and 22 on the chapter 2 field: monsters, the battle commands and the boss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Runs once for the class, and every test after it depends on the game it leaves, so no test
     * here can run alone.
     */
    @BeforeClass
    public static void reachChapterTwo() {
        Phone.start();
        Phone.newGame();
        Phone.reachChapterTwo();
    }

    /**
     * Reads the field on each call, so callers see the enemies of the battle that is running now.
     */
    static Creature[] enemies() {
        return GameCanvas.instance.enemies;
    }

    @Test
    public void job19WonBattleGivesRewardsAndLevels() {
        // From column 6, row 9, stepping down starts the first fight. The view span is noted first
        // so it can be checked after the battle.
        Phone.walkTo(6, 9);
        int spanX = TileMap.maxViewX, spanY = TileMap.maxViewY;
        Fight.walkInto(Phone.DOWN);
        // bossId holds 255 in this ordinary fight; job22 reads 0 in the boss fight.
        assertEquals(255, GameCanvas.bossId);
        for (int i = 0; i < enemies().length; i++) {
            // Every enemy of this fight has props[0] 27 and stats[1], its maximum HP, 54.
            assertEquals(27, enemies()[i].props[0]);
            assertEquals(54, enemies()[i].stats[1]);
        }
        // The ring menu shows the item picked in its first slot and the next item in the second.
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF};
        for (int i = 0; i < 5; i++) {
            GameCanvas.swordFrames[i] = Image.createImage(16, 16);
            Graphics g = GameCanvas.swordFrames[i].getGraphics();
            g.setColor(colours[i]);
            g.fillRect(0, 0, 16, 16);
        }
        // selected is 1-based, so picked is the frame index drawn first. With selected 2, picked
        // is 1: slot 0 is green and slot 1 is blue. With selected 5, slot 1 wraps to colours[0],
        // red.
        Phone.press(Phone.LEFT);
        int picked = GameCanvas.battleMenu.selected - 1;
        // Paints a fresh frame and samples the two slot points (47, 81) and (21, 100).
        int[] slots = Phone.colours(47, 81, 21, 100);
        assertEquals(colours[picked], slots[0]);
        assertEquals(colours[(picked + 1) % 5], slots[1]);
        Creature enemy = enemies()[0];
        Creature hero = GameCanvas.units[Fight.actor()];
        int hp = enemy.stats[0];
        Fight.attack();
        // Damage is the hero's attack less the enemy's defence in stats[5]. An attack of 20
        // against a defence of 5 takes 15 HP.
        assertEquals(hp - (hero.getAttackStat() - enemy.stats[5]), enemy.stats[0]);
        int gold = GameScreen.gold;
        int level = GameCanvas.units[0].stats[11];
        int count = enemies().length;
        // Attacks on each hero turn until the fight is won.
        Fight.win();
        // Battle step 6 is the won screen.
        assertEquals(6, GameCanvas.instance.battleStep);
        // rewards[count] is 16 per enemy, so three enemies give 48. rewards[count + 1] is the gold
        // added.
        assertEquals(16 * count, GameCanvas.rewards[count]);
        assertEquals(gold + GameCanvas.rewards[count + 1], GameScreen.gold);
        // The level in stats[11] rises only for unit 0 still standing, with props[1] below 14.
        if (GameCanvas.units[0].props[1] < 14) {
            assertEquals(level + 1, GameCanvas.units[0].stats[11]);
        }
        // Fire leaves the won screen, and state 2 is the map again. The fight's cell at row 16,
        // column 6 is then -1, and the view span is as it was.
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertEquals(-1, TileMap.objmap[16][6]);
        assertEquals(spanX, TileMap.maxViewX);
        assertEquals(spanY, TileMap.maxViewY);
    }

    @Test
    public void job20BattleCommands() {
        // One herb, the same code PauseTest names HERB, for the item command.
        GameScreen.addItem(0x03000000);
        Phone.walkTo(9, 15);
        Fight.walkInto(Phone.RIGHT);
        // The enemies never act here, so each command's effect is read before another's.
        for (int i = 0; i < enemies().length; i++) {
            // 5000 HP keeps every enemy alive through all the commands tried below.
            enemies()[i].stats[0] = enemies()[i].stats[1] = 5000;
            enemies()[i].stats[6] = 0;
        }
        // Each flag marks a command already checked. The turn order decides which hero acts, so
        // the loop keeps taking turns until every flag is set.
        boolean shortMp = false, one = false, all = false, strike = false, heal = false, item = false;
        boolean downed = false, revived = false;
        while (!revived || !(shortMp && one && all && strike && heal && item)) {
            // Before each turn, the standing heroes get full HP and MP back, and no command fails
            // for lack of either. Unit 1 is skipped once downed, so the revive can be seen.
            for (int i = 0; i < 3; i++) {
                Creature member = GameCanvas.units[i];
                if (member.props[1] < 14 && !(downed && i == 1)) {
                    member.stats[0] = member.stats[1];
                    member.stats[2] = member.stats[3];
                }
            }
            Creature hero = GameCanvas.units[Fight.actor()];
            // With MP at 0, skill 1 is refused. Step 10 shows this, and fire returns to step 1
            // with the same hero still to act.
            if (Fight.actor() == 0 && !shortMp) {
                hero.stats[2] = 0;
                Fight.skill(1);
                assertEquals(10, GameCanvas.instance.battleStep);
                Phone.press(Phone.FIRE);
                assertEquals(1, GameCanvas.instance.battleStep);
                shortMp = true;
            } else if (Fight.actor() == 0 && !one) {
                int hp = enemies()[0].stats[0];
                Fight.skill(1);
                Fight.nextTurn();
                // Skill 1 costs 5 MP and hurts enemy 0.
                assertEquals(hero.stats[3] - 5, hero.stats[2]);
                assertTrue(enemies()[0].stats[0] < hp);
                one = true;
            } else if (Fight.actor() == 0 && !all) {
                int hp = enemies()[enemies().length - 1].stats[0];
                Fight.skill(3);
                Fight.nextTurn();
                // Skill 3 costs 20 MP and reaches the last enemy too.
                assertEquals(hero.stats[3] - 20, hero.stats[2]);
                assertTrue(enemies()[enemies().length - 1].stats[0] < hp);
                all = true;
            } else if (Fight.actor() == 0 && !strike) {
                // A full gauge lets ring item 5 (吸) strike. It empties the gauge in stats[13] and
                // adds one to the count in stats[16].
                hero.stats[13] = 100;
                int strikes = hero.stats[16];
                int hp = enemies()[0].stats[0];
                Fight.ring(5);
                Fight.target();
                Fight.nextTurn();
                assertEquals(0, hero.stats[13]);
                assertEquals(strikes + 1, hero.stats[16]);
                assertTrue(enemies()[0].stats[0] < hp);
                strike = true;
            } else if (Fight.actor() == 2 && !heal) {
                // The first party member drops to 1 HP, so unit 2's skill 2 is seen to heal it.
                GameCanvas.units[GameCanvas.partyIndex[0]].stats[0] = 1;
                Fight.skill(2);
                Fight.nextTurn();
                assertTrue(GameCanvas.units[GameCanvas.partyIndex[0]].stats[0] > 1);
                heal = true;
            } else if (Fight.actor() == 2 && !downed) {
                // Unit 1 is set to 0 HP, and after the next turn its props[1] shows it downed.
                GameCanvas.units[1].stats[0] = 0;
                downed = true;
                Fight.attack();
                assertTrue(GameCanvas.units[1].props[1] >= 14);
            } else if (Fight.actor() == 2 && downed && !revived) {
                // Unit 2's skill 4 brings unit 1 back with some HP.
                Fight.skill(4);
                Fight.nextTurn();
                assertTrue(GameCanvas.units[1].props[1] < 14 && GameCanvas.units[1].stats[0] > 0);
                revived = true;
            } else if (!item) {
                Creature first = GameCanvas.units[GameCanvas.partyIndex[0]];
                // Takes 30 HP away, so the herb's 20 fits under the maximum. Ring item 4 (物) opens
                // the items, and fire takes the first one. After use, none of the herb is left.
                first.stats[0] -= 30;
                int hp = first.stats[0];
                Fight.ring(4);
                Phone.press(Phone.FIRE);
                Fight.target();
                Fight.nextTurn();
                assertEquals(hp + 20, first.stats[0]);
                assertEquals(0, StoryTest.owned(0x03000000));
                item = true;
            } else {
                // Any other hero's turn is passed with a plain attack.
                Fight.attack();
            }
        }
        // Attacks until unit 0 is standing and acting.
        while (GameCanvas.units[0].props[1] >= 14 || Fight.actor() != 0) {
            Fight.attack();
        }
        Creature target = enemies()[0];
        // At 7 HP, absorbing takes the enemy to 0 and adds exactly 7 to unit 0's gauge. 7 is well
        // below a fifth of 5000, the limit DefeatTest checks.
        target.stats[0] = 7;
        int gauge = GameCanvas.units[0].stats[13];
        Fight.ring(5);
        Fight.target();
        Fight.nextTurn();
        assertEquals(gauge + 7, GameCanvas.units[0].stats[13]);
        assertEquals(0, target.stats[0]);
        // Ends the fight: fire on a won screen, else flight through ring item 2, until the battle
        // state 8 is left.
        while (GameCanvas.state == 8) {
            if (GameCanvas.instance.battleStep == 6) {
                Phone.press(Phone.FIRE);
            } else {
                Fight.ring(2);
            }
            Fight.nextTurn();
        }
    }

    @Test
    public void job20FleeFromThePenMonster() {
        // Keeps the hero's column and walks down to row 17.
        Phone.walkTo(Phone.hero().props[2] / 16, 17);
        // The pen's monster, the first of the object layer, wanders but never down: the main role
        // goes along row 17 to its column and up, following it sideways, until they touch.
        final Creature monster = (Creature) GameCanvas.mapCreatures.elementAt(0);
        // Its walk runs through all four frames of the animation.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return monster.frame > 1;
            }
        });
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                // Steps only on the map, state 2, so no key lands during the swap into battle.
                if (GameCanvas.state == 2) {
                    // dx is the column gap; 0 means the monster is straight ahead, so the hero
                    // steps up.
                    int dx = monster.props[2] / 16 - Phone.hero().props[2] / 16;
                    Phone.step(dx < 0 ? Phone.LEFT : dx > 0 ? Phone.RIGHT : Phone.UP);
                }
                return GameCanvas.state == 8;
            }
        }, 30000);
        Fight.nextTurn();
        // Flees until the battle is left.
        while (GameCanvas.state == 8) {
            Fight.ring(2);
            Fight.nextTurn();
        }
        Phone.waitState(2);
        // After fleeing, the cell under unit 0 holds -2, as it does after a continue in PauseTest.
        assertTrue(TileMap.objmap[GameCanvas.units[0].props[3] / 16][GameCanvas.units[0].props[2] / 16] == -2);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameCanvas.effectMode == 0;
            }
        });
    }

    @Test
    public void job22BossFightThenTheStoryGoesOn() {
        // Walks to column 16 and then down until the map state 2 is left.
        Phone.walkTo(16, Phone.hero().props[3] / 16);
        Phone.walk(Phone.DOWN, new Phone.Check() {
            public boolean holds() {
                return GameCanvas.state != 2;
            }
        });
        StoryTest.fireUntil(8);
        // bossId 0 marks the boss fight.
        assertEquals(0, GameCanvas.bossId);
        Fight.nextTurn();
        // The boss has props[0] 28.
        assertEquals(28, enemies()[0].props[0]);
        // Flight is refused here: the battle goes to step 9 and then back to a hero's turn.
        Fight.ring(2);
        assertEquals(9, GameCanvas.instance.battleStep);
        Fight.nextTurn();
        Fight.win();
        Phone.press(Phone.FIRE);
        StoryTest.fireUntil(8);
        Fight.nextTurn();
        Fight.win();
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                if (GameCanvas.state == 3 && GameCanvas.dialogIndex == 12) {
                    Phone.press(Phone.FIRE);
                }
                return GameCanvas.scriptFlags[25] == 1;
            }
        });
        // After these fights, unit 0's MP in stats[2] is back at its maximum in stats[3].
        assertEquals(GameCanvas.units[0].stats[3], GameCanvas.units[0].stats[2]);
        StoryTest.fireUntil(3);
        assertEquals(13, GameCanvas.dialogIndex);
    }

    @Test
    public void job25EndingCreditsThenTitleAndAFreshGame() {
        StoryTest.fireUntil(11);
        // The credits run through sub-state 5 and end at 6.
        assertEquals(5, GameCanvas.subState);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameCanvas.subState == 6;
            }
        });
        // The first six images are freed once the credits end.
        for (int i = 0; i < 6; i++) {
            assertNull(GameCanvas.images[i]);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        Phone.newGame();
        // The new game starts again at chapter 3, level 1, with no weapon (-1), 4000 gold, an
        // empty pool and flag 25 cleared. Nothing is carried over from the game just finished.
        assertEquals(3, GameCanvas.chapter);
        assertEquals(1, GameCanvas.units[0].stats[11]);
        assertEquals(-1, GameCanvas.units[0].weapon);
        assertEquals(4000, GameScreen.gold);
        assertEquals(0, Creature.pool.size());
        assertEquals(0, GameCanvas.scriptFlags[25]);
    }
}
