/*
 * Checks the pause menu on the chapter 2 map. Setup gives a sword, a bow and a herb, and fire on
 * the map opens the menu in state 10, held here as menu. The tests run in name order and share
 * this game: job16 saves into record one and keeps copies of the gold, items and flags. job17
 * quits to the title and changes those values, and job18 continues from the record and checks they
 * came back. The last test quits again and starts a new game, checking that its clock starts at
 * zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11-18: the pause menu on the chapter 2 map, saving, quitting and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Item codes passed to addItem and compared with a unit's weapon.
     */
    static final int SWORD = 0x00000000, BOW = 0x00000200, HERB = 0x03000000;
    /**
     * Filled by job16 and read by job18.
     */
    static GameScreen menu;
    static int gold;
    static Vector items;
    static byte[] flags;

    @BeforeClass
    public static void reachChapterTwo() {
        Phone.start();
        Phone.newGame();
        Phone.reachChapterTwo();
        GameScreen.addItem(SWORD);
        GameScreen.addItem(BOW);
        GameScreen.addItem(HERB);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        menu = GameCanvas.menuHelper;
    }

    /** Moves the pause menu's cursor to entry n (0-based) and opens it. */
    static void open(int n) {
        // Screen state 10 is the top menu. After fire, screenState equals the entry opened: 0
        // equip, 1 items, 2 skills, 3 map, 4 save, 5 quit.
        assertEquals(10, menu.screenState);
        while (menu.menuCursor != n) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(n, menu.screenState);
    }

    @Test
    public void job11PartyScreenChangesMember() {
        assertEquals(10, menu.screenState);
        assertEquals(3, menu.roleIndexes.length);
        assertSame(GameCanvas.units[0], menu.curRole);
        Phone.press(Phone.RIGHT);
        assertSame(GameCanvas.units[1], menu.curRole);
        Phone.press(Phone.LEFT);
        assertSame(GameCanvas.units[0], menu.curRole);
    }

    @Test
    public void job12EquipPreviewsAndRefusesAnotherMembersWeapon() {
        Creature hero = GameCanvas.units[0];
        int attack = hero.getAttackStat();
        open(0);
        // The preview bonus of 6 is the attack the sword then adds.
        assertEquals(6, menu.bonus);
        Phone.press(Phone.FIRE);
        assertEquals(7, menu.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(SWORD, hero.weapon);
        assertEquals(attack + 6, hero.getAttackStat());
        // Two more presses try an item of another member's: equipBlocked is set and the sword
        // stays.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(menu.equipBlocked);
        assertEquals(SWORD, hero.weapon);
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        assertEquals(10, menu.screenState);
    }

    @Test
    public void job13PotionHealsAMember() {
        Creature hero = GameCanvas.units[0];
        // Takes 30 HP away, so the herb's 20 HP is seen in full. The list at index 3 is empty once
        // the only herb is used.
        hero.stats[0] -= 30;
        int hp = hero.stats[0];
        open(1);
        Phone.press(Phone.FIRE);
        assertEquals(8, menu.screenState);
        Phone.press(Phone.FIRE);
        assertEquals(hp + 20, hero.stats[0]);
        assertEquals(0, menu.itemNames[3].length);
        Phone.press(Phone.BACK);
    }

    @Test
    public void job14SkillsFollowMastery() {
        open(2);
        // Each right press moves to the next member, whose skill list is 3, 1 and 4 long.
        assertEquals(3, menu.skillList[0].length);
        Phone.press(Phone.RIGHT);
        assertEquals(1, menu.skillList[1].length);
        Phone.press(Phone.RIGHT);
        assertEquals(4, menu.skillList[2].length);
        assertEquals(GameCanvas.skillTable[2][3][7], menu.skillDescs[2][1]);
        Phone.press(Phone.BACK);
    }

    @Test
    public void job15WorldMapCursorKeepsToOpenedPlaces() {
        open(3);
        // Only two places are open: right moves the cursor from 0 to 1 and then wraps it back to
        // 0.
        assertEquals(0, menu.mapCursor);
        Phone.press(Phone.RIGHT);
        assertEquals(1, menu.mapCursor);
        Phone.press(Phone.FIRE);
        assertEquals(GameScreen.locationDescs[1], menu.locationText);
        Phone.press(Phone.RIGHT);
        assertEquals(0, menu.mapCursor);
        Phone.press(Phone.BACK);
    }

    @Test
    public void job16SaveIntoRecordOne() {
        open(4);
        assertFalse(menu.slotHasData[0]);
        Phone.press(Phone.FIRE);
        // Screen state 11 asks to confirm the save. Record one then holds 2 in byte 8.
        assertEquals(11, menu.screenState);
        Phone.press(Phone.FIRE);
        assertTrue(menu.slotHasData[0]);
        assertEquals(2, GameScreen.saveData[0][8]);
        gold = GameScreen.gold;
        // clone() gives separate copies, so job17's removeAllElements and flag change leave these
        // copies whole.
        items = (Vector) Creature.pool.clone();
        flags = (byte[]) GameCanvas.scriptFlags.clone();
        Phone.press(Phone.BACK);
        assertEquals(10, menu.screenState);
    }

    @Test
    public void job17QuitToTitle() {
        open(5);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        // Changes gold, items, flag 24 and the weapon, so job18 proves the load restores them.
        GameScreen.gold = 1;
        Creature.pool.removeAllElements();
        GameCanvas.scriptFlags[24] = 0;
        GameCanvas.units[0].weapon = -1;
    }

    @Test
    public void job18ContinueLoadsTheRecord() {
        // Title item 2 opens the record list, state 18, and fire loads record one.
        Phone.choose(2);
        Phone.waitState(18);
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        assertEquals(2, GameCanvas.chapter);
        assertEquals(gold, GameScreen.gold);
        assertEquals(items, Creature.pool);
        assertEquals(flags[24], GameCanvas.scriptFlags[24]);
        assertEquals(27, GameCanvas.enemyBase);
        assertEquals(SWORD, GameCanvas.units[0].weapon);
        assertEquals(100, GameCanvas.units[0].stats[14]);
        assertEquals(-2, TileMap.objmap[GameCanvas.units[0].props[3] / 16][GameCanvas.units[0].props[2] / 16]);
    }

    @Test
    public void job18NewGameAfterContinueClocksFromZero() {
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        open(5);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
        // The time is taken on the title, before the new game starts.
        long chosen = System.currentTimeMillis();
        Phone.newGame();
        long now = System.currentTimeMillis();
        // The party screen's clock.
        assertTrue(now - GameCanvas.sceneTime + GameCanvas.saveTimestamp <= now - chosen);
    }
}
