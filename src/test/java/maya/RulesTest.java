/*
 * Checks the game's rules in detail: what the map loader builds for map 0, the lock and door pair,
 * chests, the tall moving block, damage and stun, lives lost to falls and drowning, the limits of
 * paging, how a sign closes, pausing when the game is hidden, and the end after map 1.
 */
package maya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameTest {
    /**
     * The loader's slot arrays index cells as row * W + column, so 5 * W + 68 = 453 is row 5,
     * column 68.
     */
    private static final int W = 77;

    @Test
    public void loaderCountsTheMapsAndPlacesEveryElementOfMapZero() {
        phone = Phone.newGame();
        assertEquals(2, phone.num("mapCount"));
        // Doors come in pairs: door A at column 5 and door B at column 68 form pair 0, and the
        // exit door at column 72 fills both slots of the next pair.
        assertArrayEquals("door A and B are pair 0, the exit fills both slots of the last pair",
                new int[] {5 * W + 5, 5 * W + 68, 5 * W + 72, 5 * W + 72}, (int[]) phone.get("doorSlots"));
        assertArrayEquals(new int[] {10 * W + 29}, (int[]) phone.get("warpSlots"));
        assertEquals("the chest's link cell is no block", 1, phone.num("blockCount"));
        assertArrayEquals(new byte[] {1, 10}, (byte[]) phone.get("blockType"));
        assertArrayEquals("tall block stopped, lift still", new boolean[] {true, true}, (boolean[]) phone.get("blockStopped"));
        // Block entry 1 is the lift. blockVX holds its rest height of 192 and blockVY its top at
        // 96, the same ground and upper-floor heights the player's feet reach.
        assertEquals("the lift rests at the ground", 192, ((int[]) phone.get("blockVX"))[1]);
        assertEquals("and rises to the upper floor", 96, ((int[]) phone.get("blockVY"))[1]);
        // Entry 0 is the spike and entry 1 the walker. Only the walker's bossDrop is a key, of
        // item type 0, while the others hold -1.
        assertArrayEquals(new byte[] {2, 0, 4}, (byte[]) phone.get("bossType"));
        assertArrayEquals("only the walker drops a key", new byte[] {-1, 0, -1}, (byte[]) phone.get("bossDrop"));
        assertEquals("the spike hangs down to the ground", 176, ((int[]) phone.get("bossVY"))[0]);
        // The walker's key is not an item until the walker dies, so the load places seven items.
        assertEquals("sign, key, life, two ammo, health and coin; the walker's key waits", 7, phone.num("itemCount"));
        assertEquals(1, ((int[]) phone.get("floorX")).length);
    }

    @Test
    public void theLockCostsOneCoinOnceAndThePairLeadsBothWays() throws Exception {
        phone = Phone.newGame();
        phone.takeCoin();
        phone.moveTo(5, 6);
        phone.use();
        // The first pass through door A spends the coin. The later passes in both directions find
        // the lock open and cost nothing, so coinCount stays 0.
        Phone.waitUntil(8000, () -> phone.num("screen") == 1 && phone.x() == 68 * 16);
        phone.use();
        Phone.waitUntil(8000, () -> phone.num("screen") == 1 && phone.x() == 5 * 16);
        phone.use();
        Phone.waitUntil(8000, () -> phone.num("screen") == 1 && phone.x() == 68 * 16);
        assertEquals(0, phone.num("coinCount"));
    }

    @Test
    public void eachChestTakesOneKeyAndOpensOnce() throws Exception {
        phone = Phone.newGame();
        phone.openChest(25);
        // A second * at the opened chest leaves the game on screen 1. The closed chest at column
        // 32, with no key left, answers with dialog 23.
        phone.tap(Phone.STAR);
        Thread.sleep(300);
        assertEquals("an open chest does nothing", 1, phone.num("screen"));
        phone.moveTo(32, 12);
        assertEquals(23, phone.dialogOnStar());
    }

    @Test
    public void theTallBlockItsChestStartsCarriesThePlayerAndCrushesAgainstTheWall() throws Exception {
        phone = Phone.newGame();
        phone.openChest(32);
        // Opening chest 32 sets the tall block, entry 0, in motion.
        assertFalse(((boolean[]) phone.get("blockStopped"))[0]);
        phone.moveTo(33, 12);
        phone.turn(Phone.RIGHT);
        // The test waits until the block is back within x 34 * 16 + 2 = 546 and moving left, so
        // that walking right steps onto it. platformIndex 0 shows the player is riding it.
        Phone.waitUntil(15000, () -> ((int[]) phone.get("blockX"))[0] <= 34 * 16 + 2 && ((int[]) phone.get("blockVX"))[0] < 0);
        phone.holdUntil(Phone.RIGHT, 2000, () -> phone.num("platformIndex") == 0);
        int x = phone.x();
        Phone.waitUntil(3000, () -> phone.x() >= x + 40);
        // The block carries the player at least 40 px to the right, with feet at 208, one row
        // below the open ground's 192.
        assertEquals("riding on its top", 208, phone.feet());
        phone.moveTo(41, 15);
        // With the left edge at column 41 and feet at 240 (row 15), the player is caught between
        // the block and the wall and loses one of three lives.
        Phone.waitUntil(15000, () -> phone.num("lives") == 2);
    }

    @Test
    public void walkerSpikeAndShooterShotHurtAndAHitStunsForTwoSeconds() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(19, 12);
        // At column 19 the walker hits for 20 health, sets stunned and gives a non-zero knockback.
        // The stun wears off within three seconds.
        Phone.waitUntil(10000, () -> phone.num("health") == 80);
        assertTrue((Boolean) phone.get("stunned"));
        assertTrue("the walker knocks the player back", phone.num("knockback") != 0);
        Phone.waitUntil(3000, () -> !(Boolean) phone.get("stunned"));
        phone.moveTo(52, 12);
        Phone.waitUntil(10000, () -> phone.num("health") <= 60);
        // The spike takes another 20, down to 60, and a shot at column 61 takes 10, down to 50.
        // Waiting for each stun to end keeps one hit from hiding the next.
        assertEquals("the spike", 60, phone.num("health"));
        Phone.waitUntil(3000, () -> !(Boolean) phone.get("stunned"));
        phone.moveTo(61, 12);
        Phone.waitUntil(10000, () -> phone.num("health") < 60);
        assertEquals("a shot", 50, phone.num("health"));
    }

    @Test
    public void fallingOffWithTheLastLifeEndsInGameOver() throws Exception {
        phone = Phone.newGame();
        // Each pass falls through the floor at column 64. While lives remain, screen 21 leads back
        // to play. The fall that spends the last life ends on screen 11, game over, and stays
        // there.
        for (int lives = 3; lives > 0; lives--) {
            int left = lives - 1;
            phone.moveTo(63, 12);
            // The hold ends on the life loss or at x 64 * 16 = 1024, whichever comes first.
            phone.holdUntil(Phone.RIGHT, 4000, () -> phone.num("lives") == left || phone.x() >= 64 * 16);
            phone.waitScreen(left > 0 ? 21 : 11);
            assertEquals(left, phone.num("lives"));
            phone.waitScreen(left > 0 ? 1 : 11);
        }
    }

    @Test
    public void airLastsTwentyFiveSecondsThenDrowningCostsALife() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(43, 12);
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.num("state") == 6);
        long entered = System.currentTimeMillis();
        // State 15 comes when the air runs out, 24 to 27 seconds after entering the water. The
        // player then returns in state 0 with one life fewer and health at 100.
        Phone.waitUntil(30000, () -> phone.num("state") == 15);
        long air = System.currentTimeMillis() - entered;
        assertTrue("drowned after " + air + " ms", air > 24000 && air < 27000);
        Phone.waitUntil(5000, () -> phone.num("state") == 0);
        assertEquals(2, phone.num("lives"));
        assertEquals(100, phone.num("health"));
    }

    @Test
    public void helpPagesStopAtBothEndsAndASignClosesOnlyWithTheRightSoftKey() throws Exception {
        phone = Phone.titleMenu();
        phone.choose("HELP");
        phone.waitScreen(117);
        Phone.waitUntil(5000, () -> phone.num("dialogPages") > 0);
        int last = 0;
        // The loop pages forward while dialogPages is non-zero, up to nine times, and keeps the
        // last page reached. animStep is the page index.
        for (int page = 1; page < 10 && phone.num("dialogPages") != 0; page++) {
            int expected = page;
            phone.tap(Phone.DOWN);
            Phone.waitUntil(5000, () -> phone.num("animStep") == expected);
            last = page;
        }
        assertTrue("the help text fills more than one page", last >= 1);
        phone.tap(Phone.DOWN);
        Thread.sleep(200);
        assertEquals("no page after the last", last, phone.num("animStep"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
        phone.choose("NEW GAME");
        phone.waitScreen(1);
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.num("screen") == 28);
        // FIRE does not close a sign's dialog, so the screen stays at 28 until the right soft key
        // is pressed.
        phone.tap(Phone.FIRE);
        Thread.sleep(200);
        assertEquals(28, phone.num("screen"));
        phone.closeDialog();
    }

    @Test
    public void hidingTheGameDuringPlayOpensThePauseMenu() {
        phone = Phone.newGame();
        Object game = Phone.display().getCurrent();
        // Showing another Displayable and then the game again hides it, and the game answers by
        // opening the pause menu, whose first entry is RESUME.
        Phone.display().setCurrent(new javax.microedition.lcdui.Form("call"));
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) game);
        phone.waitScreen(105);
        assertEquals("RESUME", phone.labels()[0]);
    }

    @Test
    public void theExtraLifeOnTheLastMapEndsTheGame() throws Exception {
        phone = Phone.newGame();
        phone.toMap1(Phone.FIRE);
        // Column 4 with feet on row 9 of map 1 is where the extra life lies. Taking it opens
        // dialog 22, and FIRE there leads to the closing text, dialog 8 on screen 117.
        phone.moveTo(4, 9);
        phone.waitScreen(28);
        assertEquals(22, phone.num("dialogId"));
        phone.tap(Phone.FIRE);
        phone.waitScreen(117);
        assertEquals(8, phone.num("dialogId"));
    }
}
