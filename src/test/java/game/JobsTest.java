/*
 * Drives the whole game through Phone, one test per job: each test starts a fresh MIDlet with
 * Phone.start, menu or play, presses keys on the canvas, and polls the game's own fields until
 * they reach the expected values. Those fields are the canvas screen number, GameWorld's position,
 * energy and potions, and the enemies array. Checks that must hold at one instant come only after
 * an await or frames call, so the game loop has already acted on the key. endGame runs after every
 * test and waits until cMIDlet.game is null, so no game is still running when the next test
 * launches its own.
 */
package game;

import static game.Phone.DOWN;
import static game.Phone.HASH;
import static game.Phone.LEFT;
import static game.Phone.LEFT_SOFT;
import static game.Phone.RIGHT;
import static game.Phone.RIGHT_SOFT;
import static game.Phone.SELECT;
import static game.Phone.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

/** One test for each job in JOBS.md, in its order, each through the game as the phone runs it. */
public class JobsTest {
    /** Stage 0: the player starts at x 16 standing on row 6; the gap is x 640..671. */
    static final int START_X = 16, GROUND_Y = 65, BEFORE_GAP = 630;
    /** enemies[] slots 0-4 are items; 5 is a type 0 enemy at x 300, 6 a type 2 at x 480. */
    static final int SHOOTER = 5, THRUSTER = 6;

    /**
     * Set by each test; it stays null when Phone.start fails, which is why endGame checks it
     * first.
     */
    Phone phone;

    @After
    public void endGame() throws Exception {
        if (phone != null) {
            phone.end();
        }
    }

    /**
     * The canvas screen number; as the await labels read, 1 is the menu, 3 play, 8 help, 9 about,
     * 11 the ending, 14 the thank-you notice and 16 the status screen.
     */
    int state() throws Exception {
        return phone.num("GameCanvas", "screenState");
    }

    int world(String field) throws Exception {
        return phone.num("GameWorld", field);
    }

    /** Puts the player in front of a patrolling enemy, in its sight, and waits for its hit. */
    static void hitBy(Phone phone, int slot, int left, int right) throws Exception {
        // The player first goes 100 to the left of the enemy's current x, and the enemy must be
        // walking (mode 1), with aiTimer past 5, away from that x. Only then is the player placed
        // at the given offset, on the side the enemy faces. For example, a shooter at x 290 facing
        // left (dir -1) with left -33 puts the player at 257.
        int start = phone.enemy(slot, "x");
        phone.set("GameWorld", "posX", start - 100);
        phone.await("the enemy to patrol", () -> phone.enemy(slot, "mode") == 1
                && phone.enemy(slot, "aiTimer") > 5 && phone.enemy(slot, "x") != start);
        // Energy is read only after the patrol wait, so the drop awaited below is one that
        // happened after this placement.
        int energy = phone.num("GameWorld", "energy");
        phone.set("GameWorld", "posX", phone.enemy(slot, "x") + (phone.enemy(slot, "dir") == -1 ? left : right));
        phone.await("the enemy's hit", () -> phone.num("GameWorld", "energy") < energy);
    }

    /**
     * The stage map (7 rows) is already loaded while the logo shows, and logoImage is cleared to
     * null once the menu appears.
     */
    @Test
    public void startShowsLogosThenMenu() throws Exception {
        phone = Phone.start();
        phone.await("the logo splash", () -> state() == 2 && phone.get("GameCanvas", "secondLogo") != null);
        assertEquals("stage 0 loaded", 7, phone.num("LevelMap", "rows"));
        assertNotNull(phone.get("GameCanvas", "logoImage"));
        phone.await("the menu", () -> state() == 1);
        assertNull(phone.get("GameCanvas", "logoImage"));
    }

    @Test
    public void menuWrapsAndOpensTheItemShown() throws Exception {
        // LEFT on the first item wraps to index 3 and '6' on index 3 wraps to 0, so the menu has
        // four items. The left soft key then opens the item shown (index 1, help) without SELECT.
        phone = Phone.menu();
        phone.press(LEFT);
        phone.await("the last item", () -> phone.num("GameCanvas", "menuIndex") == 3);
        phone.press('6');
        phone.await("the first item", () -> phone.num("GameCanvas", "menuIndex") == 0);
        phone.press(RIGHT);
        phone.await("the second item", () -> phone.num("GameCanvas", "menuIndex") == 1);
        phone.press(LEFT_SOFT);
        phone.await("help", () -> state() == 8);
    }

    @Test
    public void helpPagesAndGoesBack() throws Exception {
        phone = Phone.menu();
        phone.press('6');
        phone.await("the help item", () -> phone.num("GameCanvas", "menuIndex") == 1);
        phone.press(SELECT);
        phone.await("help", () -> state() == 8);
        phone.press(DOWN);
        phone.await("page 2", () -> phone.num("GameCanvas", "scrollOffset") == 7);
        phone.press(DOWN);
        phone.await("page 3", () -> phone.num("GameCanvas", "scrollOffset") == 14);
        phone.press(UP);
        phone.await("page 2 again", () -> phone.num("GameCanvas", "scrollOffset") == 7);
        phone.press(RIGHT_SOFT);
        phone.await("the menu", () -> state() == 1);
        assertEquals(0, phone.num("GameCanvas", "scrollOffset"));
    }

    @Test
    public void aboutGoesBack() throws Exception {
        phone = Phone.menu();
        phone.press(RIGHT);
        phone.await("the second item", () -> phone.num("GameCanvas", "menuIndex") == 1);
        phone.press(RIGHT);
        phone.await("the about item", () -> phone.num("GameCanvas", "menuIndex") == 2);
        // '5' opens the item shown, as SELECT does for help.
        phone.press('5');
        phone.await("about", () -> state() == 9);
        phone.press(RIGHT_SOFT);
        phone.await("the menu", () -> state() == 1);
    }

    @Test
    public void exitThanksThenDestroysTheMidlet() throws Exception {
        phone = Phone.menu();
        phone.press(LEFT);
        phone.await("the exit item", () -> phone.num("GameCanvas", "menuIndex") == 3);
        phone.press(SELECT);
        phone.await("the thank-you notice", () -> state() == 14);
        phone.await("the loop's end", () -> state() == 13);
        // The notice is held for at least 20 exitTick ticks before the loop reaches screen 13.
        assertTrue(phone.num("GameCanvas", "exitTick") >= 20);
        phone.await("the MIDlet to be destroyed", () -> phone.get("cMIDlet", "game") == null);
    }

    @Test
    public void startGameLoadsStageZero() throws Exception {
        phone = Phone.play();
        Object images = phone.get("GameCanvas", "images");
        for (int slot : new int[] {0, 1, 2, 4}) {
            assertNotNull("image slot " + slot, Array.get(images, slot));
        }
        assertEquals(3, world("potions"));
        assertEquals(48, world("energy"));
        assertEquals(START_X, world("posX"));
        assertEquals(GROUND_Y, world("posY"));
        assertEquals(9, phone.num("GameCanvas", "entityCount"));
        assertEquals(0, phone.enemy(SHOOTER, "type"));
        assertEquals(2, phone.enemy(THRUSTER, "type"));
    }

    @Test
    public void walkScrollsAndFallsOffTheEdge() throws Exception {
        phone = Phone.play();
        phone.press(RIGHT);
        phone.await("a walk right", () -> world("posX") > 100);
        phone.release(RIGHT);
        assertEquals(0, world("phase"));
        int x = world("posX");
        // While walking right the view trails the player by 54, e.g. posX 110 gives scrollX 56.
        assertEquals(x - 54, world("scrollX"));
        // Four more frames without a change show that walking stops as soon as the key is
        // released, with no glide.
        phone.frames(4);
        assertEquals("stopped on release", x, world("posX"));
        phone.press('4');
        phone.await("a walk left", () -> world("posX") < x);
        phone.release('4');

        // From x 630, walking right reaches the gap at 640. posY then grows past GROUND_Y, since y
        // grows downwards, and phase 5 marks the fall.
        phone.set("GameWorld", "posX", BEFORE_GAP);
        phone.press(RIGHT);
        phone.await("a fall", () -> world("posY") > GROUND_Y);
        assertEquals(5, world("phase"));
    }

    @Test
    public void jumpsLandOnTheGround() throws Exception {
        phone = Phone.play();
        // Each jump starts where the last one landed. UP from 16 lands at 16, '3' from 16 lands 30
        // further right at 46, and '1' from 46 lands back at 16.
        int[][] jumps = {{UP, START_X}, {'3', START_X + 30}, {'1', START_X}};
        for (int[] jump : jumps) {
            phone.press(jump[0]);
            phone.await("the rise", () -> world("posY") < GROUND_Y);
            phone.await("the landing", () -> world("phase") == 0);
            assertEquals(GROUND_Y, world("posY"));
            assertEquals(jump[1], world("posX"));
        }
    }

    @Test
    public void shotsHurtThenBurnAnEnemy() throws Exception {
        phone = Phone.play();
        // Each shot takes 2 health, so the first leaves 1 with mode 3 and the second leaves -1
        // with mode 4, after which the enemy turns inactive.
        for (int health : new int[] {1, -1}) {
            phone.set("GameWorld", "direction", -1);
            // Facing left (direction -1) from 30 to the enemy's right puts it in the shot's path.
            phone.set("GameWorld", "posX", phone.enemy(SHOOTER, "x") + 30);
            phone.press('5');
            phone.await("a hit", () -> phone.enemy(SHOOTER, "health") == health);
            assertEquals(health > 0 ? 3 : 4, phone.enemy(SHOOTER, "mode"));
            // The next '5' is pressed only after fireLock is clear and the player stands again
            // (phase 0).
            phone.await("the shot's end", () -> world("fireLock") == 0 && world("phase") == 0);
        }
        phone.await("the enemy burned away", () -> phone.enemy(SHOOTER, "active") == 0);
    }

    @Test
    public void enemiesPatrolShootAndThrust() throws Exception {
        phone = Phone.play();
        // A shooter hit costs 3 energy (48 to 45) and a thruster hit also costs 3 (45 to 42). Only
        // the thruster's hit is checked for the flinch phase.
        hitBy(phone, SHOOTER, -33, 51);
        assertEquals(45, world("energy"));
        hitBy(phone, THRUSTER, -21, 21);
        assertEquals(42, world("energy"));
        assertEquals("a flinch", 3, world("phase"));
        // Out of sight for more than 127 walk steps, the shooter still shoots once it sees the player.
        // The steps take about 25 s, so they are waited for in two halves, each within await's time-out.
        for (int least : new int[] {64, 128}) {
            phone.await("walk steps out of sight", () -> {
                // Set again on every poll because the enemy keeps walking, so the player stays 100
                // to its left and out of sight.
                phone.set("GameWorld", "posX", phone.enemy(SHOOTER, "x") - 100);
                int steps = phone.enemy(SHOOTER, "aiTimer");
                // A count that has passed 127 turns negative, so steps < 0 also ends the wait.
                return steps >= least || steps < 0;
            });
        }
        phone.await("a walk", () -> phone.enemy(SHOOTER, "mode") == 1);
        int energy = world("energy");
        // Same placement as hitBy's shooter offsets; twenty frames must be enough for the wrapped
        // shooter to fire.
        phone.set("GameWorld", "posX", phone.enemy(SHOOTER, "x") + (phone.enemy(SHOOTER, "dir") == -1 ? -33 : 51));
        phone.frames(20);
        assertTrue("a shot", world("energy") < energy);
    }

    @Test
    public void everyFifthItemGivesAPotionThatHeals() throws Exception {
        phone = Phone.play();
        // With potions at 0, walking right collects items: after four, potions is still 0, and the
        // fifth gives one potion and resets itemCount to 0.
        phone.set("GameWorld", "potions", (byte) 0);
        phone.press(RIGHT);
        phone.await("four items", () -> world("itemCount") == 4);
        assertEquals(0, world("potions"));
        phone.await("a potion", () -> world("potions") == 1);
        phone.release(RIGHT);
        assertEquals(0, world("itemCount"));
        phone.set("GameWorld", "posX", START_X);
        phone.set("GameWorld", "energy", (byte) 10);
        // '#' spends the potion and fills energy from 10 to 48.
        phone.press(HASH);
        phone.await("a full energy bar", () -> world("energy") == 48);
        assertEquals(0, world("potions"));
    }

    @Test
    public void statusShowsOnePotionIconEach() throws Exception {
        phone = Phone.play();
        // Two potions must draw icons at x 10 and x 30 on row 52 and none at x 50. The pixel
        // checks are awaited because the status screen may not be drawn yet.
        phone.set("GameWorld", "potions", (byte) 2);
        phone.press(RIGHT_SOFT);
        phone.await("the status screen", () -> state() == 16);
        int potion = 0x806040; // stage.png, where the potion icon is cut from
        phone.await("two potion icons", () -> Phone.pixel(10, 52) == potion && Phone.pixel(30, 52) == potion);
        assertNotEquals(potion, Phone.pixel(50, 52));
        phone.press(RIGHT_SOFT);
        phone.await("play", () -> state() == 3);
    }

    @Test
    public void quitDialogMovesClosesAndQuits() throws Exception {
        phone = Phone.play();
        // The dialog has two answers, at dialogY 55 and 85. RIGHT or '6' moves to the second
        // answer and LEFT back to the first. The left soft key picks the answer shown: the second
        // closes the dialog and the first quits to the menu. The right soft key always closes it,
        // leaving play (screen 3) running.
        phone.press(LEFT_SOFT);
        phone.await("the dialog", () -> phone.num("GameCanvas", "dialogState") == 1);
        phone.press(RIGHT);
        phone.await("the second answer", () -> phone.num("GameCanvas", "dialogY") == 85);
        phone.press(LEFT_SOFT);
        phone.await("closed by its second answer", () -> phone.num("GameCanvas", "dialogState") == 0);
        phone.press(LEFT_SOFT);
        phone.await("the dialog", () -> phone.num("GameCanvas", "dialogState") == 1);
        phone.press(RIGHT_SOFT);
        phone.await("closed by the right soft key", () -> phone.num("GameCanvas", "dialogState") == 0);
        assertEquals(3, state());
        phone.press(LEFT_SOFT);
        phone.await("the dialog", () -> phone.num("GameCanvas", "dialogState") == 1);
        phone.press('6');
        phone.await("the second answer", () -> phone.num("GameCanvas", "dialogY") == 85);
        phone.press(LEFT);
        phone.await("the first answer", () -> phone.num("GameCanvas", "dialogY") == 55);
        phone.press(LEFT_SOFT);
        phone.await("the menu", () -> state() == 1);
    }

    @Test
    public void fallOffTheMapEndsTheLifeAndRetryReloads() throws Exception {
        phone = Phone.play();
        // Energy starts at 20 so that the retry can show it back at 48.
        phone.set("GameWorld", "energy", (byte) 20);
        phone.set("GameWorld", "posX", BEFORE_GAP);
        phone.press(RIGHT);
        // Falling through the gap sets mode 1 (game over); the right soft key then retries and
        // reloads stage 0 at START_X on the ground with full energy.
        phone.await("game over", () -> phone.num("GameCanvas", "mode") == 1);
        phone.release(RIGHT);
        phone.press(RIGHT_SOFT);
        phone.await("the stage again", () -> world("posX") == START_X && phone.num("GameCanvas", "mode") == 0
                && state() == 3);
        assertEquals(48, world("energy"));
        assertEquals(GROUND_Y, world("posY"));
    }

    @Test
    public void stageEndsLeadThroughAllFourToTheEnding() throws Exception {
        phone = Phone.play();
        for (int stage = 1; stage <= 4; stage++) {
            // At x 1230, walking right reaches the stage end. stageIndex becomes stage % 4, so the
            // fourth end wraps to 0, and the ending (11) and then the menu follow.
            phone.set("GameWorld", "posX", 1230);
            phone.press(RIGHT);
            int next = stage;
            phone.await("the next stage", () -> phone.num("GameCanvas", "stageIndex") == next % 4);
            phone.release(RIGHT);
            if (stage < 4) {
                phone.await("play", () -> state() == 3 && world("posX") < 100);
                // The shooter's x differs per stage (308, 316 and 324 for stages 1 to 3), which
                // shows each stage loads its own enemies.
                assertEquals("stage's own enemies", 300 + 8 * stage, phone.enemy(SHOOTER, "x"));
            }
        }
        phone.await("the ending", () -> state() == 11);
        phone.await("the menu", () -> state() == 1);
    }

    @Test
    public void pauseStopsTheLoopAndOpensTheDialog() throws Exception {
        phone = Phone.play();
        // hideNotify opens the dialog at once and stops the loop. The 100 ms sleep lets a frame in
        // flight finish before lastFrameTime is sampled, and 500 ms without a change means no
        // frames ran.
        phone.call("hideNotify");
        assertEquals(1, phone.num("GameCanvas", "dialogState"));
        Thread.sleep(100);
        Object frame = phone.get("GameCanvas", "lastFrameTime");
        Thread.sleep(500);
        assertEquals("no frames while paused", frame, phone.get("GameCanvas", "lastFrameTime"));
        // After showNotify frames run again, but the dialog stays open until the player answers
        // it.
        phone.call("showNotify");
        phone.frames(2);
        assertEquals(1, phone.num("GameCanvas", "dialogState"));
    }
}
