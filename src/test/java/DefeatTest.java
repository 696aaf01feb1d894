/*
 * Checks the rules of one battle: damage, turn order, the absorb limit and a plain attack's
 * target. startABattle sets up this battle once, with 5000 HP enemies that deal nothing, for the
 * rules tests. Those tests run in name order, and each may leave the turn at any hero, which is
 * why each one first calls heroNext. zJob21 sorts last under name order: it makes the enemies
 * strong and lets the party fall, which ends the shared battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules battles rest on (damage, turn order, the absorb threshold, a plain attack's target),
 * then job 21: defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest {
    /**
     * The first enemy of the shared battle, read by every rule test.
     */
    static Creature enemy;

    @BeforeClass
    public static void startABattle() {
        Phone.start();
        Phone.newGame();
        Phone.reachChapterTwo();
        Phone.walkTo(6, 9);
        Fight.walkInto(Phone.DOWN);
        Creature[] enemies = GameCanvas.instance.enemies;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].stats[0] = enemies[i].stats[1] = 5000;
            // With stats[6] at 0, the enemies do no harm; zJob21 raises it to 20.
            enemies[i].stats[6] = 0;
        }
        enemy = enemies[0];
    }

    /** Sets the turn gauges so that the given hero acts next. */
    static void heroNext(int hero) {
        // Sets stats[12], the turn gauge, to 499 before each turn passes. As rule2 shows, a fuller
        // gauge acts first, so the hero soon gets the turn.
        while (Fight.actor() != hero) {
            GameCanvas.units[hero].stats[12] = 499;
            Fight.attack();
        }
    }

    @Test
    public void rule1DamageIsAttackLessDefenceAtLeastOneAndScaledBySkills() {
        heroNext(0);
        Creature hero = GameCanvas.units[0];
        // A defence of 999 is above any attack, so the hit is held at the minimum of 1.
        enemy.stats[5] = 999;
        int hp = enemy.stats[0];
        Fight.attack();
        assertEquals(hp - 1, enemy.stats[0]);
        enemy.stats[5] = 3;
        heroNext(0);
        hp = enemy.stats[0];
        int mastery = hero.stats[14];
        Fight.skill(1);
        Fight.nextTurn();
        // 雷剑击 deals 150% plus a quarter of the mastery below the next skill's 30.
        assertEquals(hp - ((hero.getAttackStat() - 3) * 150 / 100 + Math.min(mastery, 30) / 4), enemy.stats[0]);
    }

    @Test
    public void rule2FullerGaugeActsFirstAndHeroesWinTies() {
        // Only unit 2 has a full gauge, so it acts next.
        GameCanvas.units[2].stats[12] = 499;
        Fight.attack();
        assertEquals(2, Fight.actor());
        // Units 0 and 1 are both at 499, and unit 0 acts.
        GameCanvas.units[0].stats[12] = 499;
        GameCanvas.units[1].stats[12] = 499;
        Fight.attack();
        assertEquals(0, Fight.actor());
    }

    @Test
    public void rule3AbsorbOnlyBelowAFifthOfMaxHp() {
        heroNext(0);
        Creature hero = GameCanvas.units[0];
        int gauge = hero.stats[13];
        // With 5000 maximum HP, this is exactly 1000. Not being below a fifth, the absorb fails:
        // the gauge is unchanged and the enemy lives.
        enemy.stats[0] = enemy.stats[1] / 5;
        Fight.ring(5);
        Fight.target();
        Fight.nextTurn();
        assertEquals(gauge, hero.stats[13]);
        assertTrue(enemy.stats[0] > 0);
    }

    @Test
    public void rule4PlainAttackAfterAnAllEnemiesSkillHitsTheOneStanding() {
        heroNext(2);
        // Hero 2 heals the last hero slot, which leaves activeIndex at 2; hero 0 acts next.
        GameCanvas.units[2].stats[2] = GameCanvas.units[2].stats[3];
        GameCanvas.units[0].stats[12] = 499;
        Fight.ring(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Fight.nextTurn();
        assertEquals(2, GameCanvas.activeIndex);
        Creature[] enemies = GameCanvas.instance.enemies;
        // All enemies but enemy 0 drop to 1 HP, so the all-enemies skill 3 fells them. The plain
        // attack that follows then has only enemy 0 to hit, and the battle goes on at step 1.
        for (int i = 1; i < enemies.length; i++) {
            enemies[i].stats[0] = 1;
        }
        // Full MP, so unit 0 can pay for skill 3.
        GameCanvas.units[0].stats[2] = GameCanvas.units[0].stats[3];
        assertEquals(0, Fight.actor());
        Fight.skill(3);
        Fight.nextTurn();
        int hp = enemy.stats[0];
        Fight.attack();
        assertTrue(enemy.stats[0] < hp);
        assertEquals(1, GameCanvas.instance.battleStep);
    }

    @Test
    public void zJob21DefeatEndsAtTheTitle() {
        // Enemies that now hit for 20, against heroes at 1 HP, end the battle at step 7, the lost
        // screen. Fire leads from there to the title.
        for (int i = 0; i < GameCanvas.instance.enemies.length; i++) {
            GameCanvas.instance.enemies[i].stats[6] = 20;
        }
        for (int i = 0; i < 3; i++) {
            GameCanvas.units[i].stats[0] = 1;
        }
        while (GameCanvas.instance.battleStep == 1) {
            Fight.attack();
        }
        assertEquals(7, GameCanvas.instance.battleStep);
        Phone.press(Phone.FIRE);
        Phone.waitState(9);
    }
}
