/*
 * Drives battle turns through Phone's key presses and reads whose turn it is. Each command goes
 * through ring, which fails unless the battle is at step 1, so a command given out of turn stops
 * the test at once. nextTurn is the shared wait after an action, and attack and win build on ring,
 * target and nextTurn.
 */
import static org.junit.Assert.assertEquals;

/** Test helper for battles: waits for a hero's turn and picks from the ring menu by keys. */
public final class Fight {
    /**
     * Waits until a hero may act (battle step 1), the battle is won (6) or lost (7), or left;
     * state 2000 is the image loading on the way in or out.
     */
    public static void nextTurn() {
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                int step = GameCanvas.instance.battleStep;
                // && binds before ||, so this holds when both the battle state 8 and the loading
                // state 2000 are left, or when the step is 1, 6 or 7.
                return GameCanvas.state != 8 && GameCanvas.state != 2000 || step == 1 || step == 6 || step == 7;
            }
        }, 30000);
    }

    /** The unit id of the hero whose turn it is. */
    public static int actor() {
        // During a hero's turn, targetIndex indexes partyIndex.
        return GameCanvas.partyIndex[GameCanvas.targetIndex];
    }

    /** Turns the ring menu to item n (1 攻, 2 逃, 3 技, 4 物, 5 吸) and confirms it. */
    public static void ring(int n) {
        assertEquals(1, GameCanvas.instance.battleStep);
        // Each left press turns the ring by one item.
        while (GameCanvas.battleMenu.selected != n) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
    }

    /** Confirms the target choice, when the action asks for one. */
    public static void target() {
        // Step 4 is the target choice; actions with no target skip the press.
        if (GameCanvas.instance.battleStep == 4) {
            Phone.press(Phone.FIRE);
        }
    }

    public static void attack() {
        ring(1);
        target();
        nextTurn();
    }

    /** Casts entry n (1-based) of the actor's skill list. */
    public static void skill(int n) {
        ring(3);
        // From the first entry, n - 1 down presses reach entry n.
        for (int i = 1; i < n; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        target();
    }

    /** Steps in one direction until a battle starts. */
    public static void walkInto(int key) {
        Phone.walk(key, new Phone.Check() {
            public boolean holds() {
                return GameCanvas.state == 8;
            }
        });
        // Waits on past the battle's loading, so the first hero turn is ready.
        nextTurn();
    }

    /** Attacks on every hero's turn until the battle is over. */
    public static void win() {
        // Stops at step 6 or 7, or when the battle state is left.
        while (GameCanvas.state == 8 && GameCanvas.instance.battleStep == 1) {
            attack();
        }
    }
}
