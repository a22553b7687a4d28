/*
 * Checks the smaller rules that JobsTest's scenarios rely on: when healing happens, one shot at a
 * time, the cap of three potions, losing the life at zero energy and the top of the help pages. As
 * in JobsTest, each test starts its own game through Phone, and endGame waits for it to end.
 */
package game;

import static game.Phone.HASH;
import static game.Phone.RIGHT;
import static game.Phone.SELECT;
import static game.Phone.UP;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    Phone phone;

    @After
    public void endGame() throws Exception {
        if (phone != null) {
            phone.end();
        }
    }

    int world(String field) throws Exception {
        return phone.num("GameWorld", field);
    }

    int bullet() throws Exception {
        // The first entry is 1 while the player's shot flies and 0 once it is gone, as the shot
        // test reads it.
        return ((short[]) phone.get("GameWorld", "bulletTable"))[0];
    }

    @Test
    public void healingNeedsAPotionAndAnEnergyBarThatIsNotFull() throws Exception {
        // Three cases: with no potion energy stays at 10; with a full bar both potions stay;
        // otherwise '#' fills energy to 48 and costs one potion (2 to 1). frames(3) gives the loop
        // time to act on each key.
        phone = Phone.play();
        phone.set("GameWorld", "potions", (byte) 0);
        phone.set("GameWorld", "energy", (byte) 10);
        phone.press(HASH);
        phone.frames(3);
        assertEquals("no potion", 10, world("energy"));

        phone.set("GameWorld", "energy", (byte) 48);
        phone.set("GameWorld", "potions", (byte) 2);
        phone.press(HASH);
        phone.frames(3);
        assertEquals("a full bar", 2, world("potions"));

        phone.set("GameWorld", "energy", (byte) 10);
        phone.press(HASH);
        phone.await("a heal", () -> world("energy") == 48);
        assertEquals(1, world("potions"));
    }

    @Test
    public void onlyOneShotFliesAtATime() throws Exception {
        phone = Phone.play();
        phone.press('5');
        phone.await("the attack's end, its shot still flying", () -> world("phase") == 0 && bullet() == 1);
        // The second '5' is pressed while the first shot still flies. phase is read before bullet,
        // so every phase checked was sampled while the shot was still flying. The loop has no
        // time-out of its own.
        phone.press('5');
        while (true) {
            int phase = world("phase");
            if (bullet() == 0) {
                break;
            }
            assertEquals("no attack while a shot flies", 0, phase);
            Thread.sleep(2);
        }
        phone.await("the held shot once the first is gone", () -> world("phase") == 2);
    }

    @Test
    public void potionsStopAtThree() throws Exception {
        phone = Phone.play();
        // With itemCount at 4 and potions already at 3, the fifth item resets the count but
        // potions stay at 3.
        phone.set("GameWorld", "itemCount", (byte) 4);
        phone.press(RIGHT);
        phone.await("a fifth item", () -> world("itemCount") == 0);
        phone.release(RIGHT);
        assertEquals(3, world("potions"));
    }

    @Test
    public void energyAtZeroEndsTheLife() throws Exception {
        phone = Phone.play();
        // One shooter hit costs 3 energy, so 3 drops to exactly 0, giving phase 4 and mode 1.
        phone.set("GameWorld", "energy", (byte) 3);
        JobsTest.hitBy(phone, JobsTest.SHOOTER, -33, 51);
        assertEquals(0, world("energy"));
        assertEquals("game over", 4, world("phase"));
        assertEquals(1, phone.num("GameCanvas", "mode"));
    }

    @Test
    public void upOnHelpsFirstPageStaysThere() throws Exception {
        phone = Phone.menu();
        phone.press('6');
        phone.await("the help item", () -> phone.num("GameCanvas", "menuIndex") == 1);
        phone.press(SELECT);
        phone.await("help", () -> phone.num("GameCanvas", "screenState") == 8);
        phone.press(UP);
        // keyState back at 0 shows the UP press was handled, so scrollOffset is checked only after
        // it could have moved.
        phone.await("the key taken", () -> phone.num("GameCanvas", "keyState") == 0);
        assertEquals(0, phone.num("GameCanvas", "scrollOffset"));
    }
}
