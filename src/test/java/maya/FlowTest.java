/*
 * Drives whole-game flows through the emulated phone: the pause menu opened with the right soft
 * key, ending a game through game-over back to the title menu, and closing the exit door's dialog
 * so that map 1 loads and the closing text follows.
 */
package maya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlowTest extends GameTest {
    @Test
    public void pauseMenuHoldsThePlayAndResumeShiftsTheTimers() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(43, 12);
        // Column 43 of map 0 leads into water. State 6 is the swimming state, and waterTime is the
        // air timer read below.
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.num("state") == 6);
        long air = (Long) phone.get("waterTime");
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
        assertArrayEquals(new String[] {"RESUME", "MUSIC", "SOUND EFFECTS", "ABOUT", "END GAME"}, phone.labels());
        int feet = phone.feet();
        Thread.sleep(1000);
        assertEquals("nothing moves while paused", feet, phone.feet());
        phone.choose("ABOUT");
        phone.waitScreen(117);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
        phone.choose("RESUME");
        phone.waitScreen(1);
        // waterTime moves forward by at least the second spent paused, so the pause does not use
        // up air.
        assertTrue("the air timer moved on by the pause", (Long) phone.get("waterTime") - air >= 1000);
    }

    @Test
    public void endGameShowsGameOverAndAnyKeyReturnsToTheTitle() {
        phone = Phone.newGame();
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
        phone.choose("END GAME");
        phone.waitScreen(11);
        assertEquals(0, phone.num("lives"));
        phone.tap(Phone.FIRE);
        phone.waitScreen(115);
        phone.tap(Phone.FIRE);
        phone.waitScreen(105);
        assertEquals("NEW GAME", phone.labels()[0]);
    }

    @Test
    public void exitDoorsClosedWithTheRightSoftKeyLeadToMapOneAndThenToTheClosingText() throws Exception {
        phone = Phone.newGame();
        phone.toMap1(Phone.SOFT_RIGHT);
        assertEquals("the exit door's dialog", 22, phone.num("dialogId"));
        // Record 1 of the store "Maya" names the map to continue from, and it reads 1 once map 1
        // has loaded.
        assertEquals("1", Phone.record(1));
        phone.moveTo(13, 12);
        // Map 1's exit door opens dialog 22 again. Closing it with the right soft key leads to
        // screen 117 showing dialog 8.
        assertEquals(22, phone.dialogOnStar());
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(117);
        assertEquals(8, phone.num("dialogId"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
    }
}
