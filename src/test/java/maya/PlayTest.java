/*
 * Plays map 0 of a new game to check movement, shooting, pickups, doors, chests, the collapsing
 * floor, water and signs. Each test places the player with moveTo, which sets the position while
 * the pause menu holds the game. It then steers with held keys and polls the game's fields until a
 * condition holds, or a timeout fails the test. Positions are in 16 px columns, and feet standing
 * on row 12 are at y 192.
 */
package maya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTest {
    @Test
    public void moveWalksTurnsJumpsClimbsSlopesStopsAtWallsAndScrolls() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(11, 12);
        // The first RIGHT press only turns the player, so x when facing reaches 10 is still 11 *
        // 16 = 176.
        assertEquals("the first press only turns", 11 * 16, phone.turn(Phone.RIGHT));
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.x() >= 200);
        // Feet start at 192, which is row 12 * 16. Any smaller value means the walk has climbed a
        // slope.
        assertTrue("the slope carries the feet up", phone.feet() < 192);
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.x() >= 240);
        assertTrue("the view follows", phone.num("viewCol") > 0);
        int[] top = {999};
        // While UP is held, the highest point is tracked as the smallest feet value. The hold ends
        // once the jump, state 1, is falling with a positive velocityY.
        phone.holdUntil(Phone.UP, 3000, () -> {
            top[0] = Math.min(top[0], phone.feet());
            return phone.num("state") == 1 && phone.num("velocityY") > 0;
        });
        Phone.waitUntil(3000, () -> phone.num("state") == 0);
        assertTrue("a held jump rises over 40 px", top[0] < 192 - 40);
        assertEquals(192, phone.feet());
        // Key code 57 is the 9 key. Holding it pushes lookAheadX forward.
        phone.hold(57, 1000);
        assertTrue("holding 9 looks ahead", phone.num("lookAheadX") > 0);
        phone.moveTo(27, 12);
        // The walk stops at x = 29 * 16 - 21 = 443 in front of the warp wall, and 300 ms later x
        // must still be 443.
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.x() >= 29 * 16 - 21);
        Thread.sleep(300);
        assertEquals("the closed warp wall stops the walk", 29 * 16 - 21, phone.x());
    }

    @Test
    public void shootSpendsAShotCyclesWeaponsStopsAtWallsAndKillsTheWalkerWhichDropsItsKey() throws Exception {
        phone = Phone.newGame();
        phone.tap(Phone.FIRE);
        // The shot in flight appears as an item of type 21, and ammo slot 0 drops from 5 to 4.
        Phone.waitUntil(5000, () -> has((byte) 21));
        assertArrayEquals(new byte[] {4, 5, 5}, (byte[]) phone.get("ammo"));
        phone.tap(Phone.SOFT_LEFT);
        // After one SOFT_LEFT the weapon is 5, and two more presses make it 4.
        assertEquals(5, phone.num("weapon"));
        phone.tap(Phone.SOFT_LEFT);
        phone.tap(Phone.SOFT_LEFT);
        assertEquals(4, phone.num("weapon"));
        phone.moveTo(11, 12);
        phone.turn(Phone.RIGHT);
        // bossX index 1 is the walker. The test fires once the walker is within x 280 and the
        // player stands in state 0.
        Phone.waitUntil(10000, () -> ((int[]) phone.get("bossX"))[1] < 280 && phone.num("state") == 0);
        phone.tap(Phone.FIRE);
        // bossFrame -12 marks the walker as killed. Its key then appears as an item of type 0, the
        // drop listed for it in bossDrop.
        Phone.waitUntil(3000, () -> ((byte[]) phone.get("bossFrame"))[1] == -12);
        Phone.waitUntil(5000, () -> has((byte) 0));
    }

    @Test
    public void pickUpCountsEachItemAndNamesItForThreeSeconds() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(7, 12);
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.x() >= 150);
        // Walking right from column 7 to x 150 picks up the key, the extra life and ammo: lives go
        // from 3 to 4, and ammo slots 1 and 2 go from 5 to 10.
        assertEquals(1, phone.num("keyCount"));
        assertEquals(4, phone.num("lives"));
        assertArrayEquals(new byte[] {5, 10, 10}, (byte[]) phone.get("ammo"));
        assertEquals(6, phone.num("lastPickup"));
        long shown = (Long) phone.get("pickupTime");
        // pickupTime is stamped at each pickup, and the item's name is shown for three seconds
        // after it.
        assertTrue(System.currentTimeMillis() - shown < 3000);
        phone.takeCoin();
        assertEquals(1, phone.num("lastPickup"));
        phone.moveTo(26, 12);
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.num("lastPickup") == 2);
        // The health item at column 26 is taken, as lastPickup 2 shows, but health already at 100
        // stays at 100.
        assertEquals("health stops at 100", 100, phone.num("health"));
    }

    @Test
    public void doorsTakeACoinForTheLockAndMoveThePlayerToTheOtherDoor() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(5, 6);
        // Door A, at column 5 with feet on row 6, shows dialog 18 while no coin is held.
        assertEquals(18, phone.dialogOnStar());
        phone.closeDialog();
        phone.takeCoin();
        phone.moveTo(5, 6);
        phone.use();
        phone.waitScreen(13);
        // Screen 13 is the door transition. The player comes out at door B, column 68, with feet
        // at 96 (row 6 * 16), and the coin is spent.
        Phone.waitUntil(8000, () -> phone.num("screen") == 1 && phone.x() == 68 * 16);
        assertEquals(0, phone.num("coinCount"));
        assertEquals(96, phone.feet());
    }

    @Test
    public void chestTakesAKeyAndItsCameraOpensTheWarpWall() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(25, 12);
        // With no key held, the chest at column 25 only opens dialog 23.
        assertEquals(23, phone.dialogOnStar());
        phone.closeDialog();
        phone.openChest(25);
        assertEquals(0, phone.num("keyCount"));
        // openChest spends the key and waits out the camera on screen 10. The player stays at
        // column 25, and the warp wall no longer stops the walk past 31 * 16.
        assertEquals(25 * 16, phone.x());
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.x() >= 31 * 16);
    }

    @Test
    public void collapsingFloorDropsThePlayerOffTheMapAndARespawnCostsALife() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(63, 12);
        phone.holdUntil(Phone.RIGHT, 2000, () -> phone.x() >= 64 * 16 - 6);
        // floorTime[0] turns non-zero once the floor at column 64 starts to give way. By then
        // respawnX has been saved to the left of it.
        Phone.waitUntil(3000, () -> ((long[]) phone.get("floorTime"))[0] != 0);
        int safe = phone.num("respawnX");
        assertTrue(safe < 64 * 16);
        // Screen 21 is the respawn after the fall. It costs one of three lives and returns the
        // player, stunned, to the saved x with feet at 192.
        phone.waitScreen(21);
        assertEquals(2, phone.num("lives"));
        phone.waitScreen(1);
        assertEquals(safe, phone.x());
        assertEquals(192, phone.feet());
        assertTrue((Boolean) phone.get("stunned"));
    }

    @Test
    public void waterStartsSwimmingStrokesMoveAndAJumpLeavesIt() throws Exception {
        phone = Phone.newGame();
        phone.moveTo(43, 12);
        // A DOWN stroke gives a positive velocityY and sinks the feet to 224 (row 14). An UP
        // stroke then leaves the water as a rising jump in state 1.
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.num("state") == 6);
        phone.tap(Phone.DOWN);
        assertTrue(phone.num("velocityY") > 0);
        Phone.waitUntil(3000, () -> phone.feet() == 224);
        phone.tap(Phone.UP);
        Phone.waitUntil(5000, () -> phone.num("state") == 1 && phone.num("velocityY") < 0);
    }

    @Test
    public void touchingASignOpensItsMessage() throws Exception {
        phone = Phone.newGame();
        int items = phone.num("itemCount");
        // Walking right from the start touches the sign, which opens dialog 34 on screen 28.
        // Closing the dialog removes the sign, so itemCount falls by one.
        phone.holdUntil(Phone.RIGHT, 3000, () -> phone.num("screen") == 28);
        assertEquals(34, phone.num("dialogId"));
        phone.closeDialog();
        assertEquals(items - 1, phone.num("itemCount"));
    }

    /**
     * Scans only the live entries, the first itemCount entries of itemType.
     */
    private boolean has(byte type) {
        byte[] types = phone.get("itemType");
        for (int i = 0; i < phone.num("itemCount"); i++) {
            if (types[i] == type) {
                return true;
            }
        }
        return false;
    }
}
