/*
 * Checks the title and pause menus end to end: New game's level wipe and starting values, Continue
 * from the map saved in the record store, the music switch and its persistence across Exit, the
 * paged About and Help dialogs, and Exit ending the MIDlet after it saves its settings. Each test
 * starts its own emulated phone and reads the game's fields by reflection through Phone.
 */
package maya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameTest {
    @Test
    public void newGameLoadsMapZeroWithThreeLivesAndFiveShotsAfterTheLevelWipe() throws Exception {
        phone = Phone.titleMenu();
        phone.tap(Phone.FIRE);
        // Screen 23 is the level wipe shown between the menu and play. The pixel at 120,165 lies
        // near the centre of the 240 by 320 screen, where the level text is drawn in white.
        phone.waitScreen(23);
        BufferedImage wipe = phone.screen();
        assertEquals("the level text is drawn in the middle", 0xffffff, wipe.getRGB(120, 165) & 0xffffff);
        phone.waitScreen(1);
        assertEquals("0", Phone.record(1));
        assertEquals(0, phone.num("currentLevel"));
        assertEquals(3, phone.num("lives"));
        assertArrayEquals(new byte[] {5, 5, 5}, (byte[]) phone.get("ammo"));
        // The player starts with its left edge at column 4, and columns are 16 px wide, so x is
        // 64.
        assertEquals(4 * 16, phone.x());
    }

    @Test
    public void continueRestartsTheSavedMapWithFreshLivesAndAmmo() throws Exception {
        phone = Phone.newGame();
        phone.toMap1(Phone.FIRE);
        phone.tap(Phone.FIRE);
        // One shot spent in map 1 leaves ammo slot 0 at 4, so the fresh 5 asserted after Continue
        // shows a reset rather than carried values.
        Phone.waitUntil(5000, () -> ((byte[]) phone.get("ammo"))[0] == 4);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
        phone.endGame();
        // Once record 1 names a map, the title menu gains Continue as its second entry.
        assertEquals("CONTINUE", phone.labels()[1]);
        phone.choose("CONTINUE");
        Phone.waitUntil(15000, () -> phone.num("screen") == 1);
        assertEquals(1, phone.num("currentLevel"));
        assertEquals(3, phone.num("lives"));
        assertArrayEquals(new byte[] {5, 5, 5}, (byte[]) phone.get("ammo"));
    }

    @Test
    public void musicTurnsOffAndOnFromBothMenusAndExitKeepsTheChoice() throws Exception {
        phone = Phone.titleMenu();
        assertTrue((Boolean) phone.get("musicOn"));
        phone.choose("MUSIC");
        Phone.waitUntil(5000, () -> !(Boolean) phone.get("musicOn"));
        // FIRE on MUSIC, where the cursor still rests, turns the music back on. choose only steps
        // downward, so the UP taps first bring the cursor back above MUSIC.
        phone.tap(Phone.FIRE);
        Phone.waitUntil(5000, () -> (Boolean) phone.get("musicOn"));
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        phone.choose("NEW GAME");
        phone.waitScreen(1);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
        phone.choose("MUSIC");
        Phone.waitUntil(5000, () -> !(Boolean) phone.get("musicOn"));
        phone.endGame();
        phone.choose("EXIT");
        phone.awaitEnd();
        // Record 2 stores the music choice, 0 for off, and a restart in the same phone reads it
        // back.
        assertEquals("0", Phone.record(2));
        Phone next = phone.restart();
        phone = next;
        assertFalse((Boolean) next.get("musicOn"));
    }

    @Test
    public void aboutAndHelpArePagedDialogsThatTheRightSoftKeyCloses() {
        phone = Phone.titleMenu();
        phone.choose("ABOUT");
        phone.waitScreen(117);
        assertEquals(14, phone.num("dialogId"));
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
        phone.choose("HELP");
        phone.waitScreen(117);
        assertEquals(9, phone.num("dialogId"));
        // The page count is set only once the text is laid out, so the test waits for it before
        // paging. animStep follows the shown page, moving to 1 on DOWN and back to 0 on UP.
        Phone.waitUntil(5000, () -> phone.num("dialogPages") > 0);
        phone.tap(Phone.DOWN);
        Phone.waitUntil(5000, () -> phone.num("animStep") == 1);
        phone.tap(Phone.UP);
        Phone.waitUntil(5000, () -> phone.num("animStep") == 0);
        phone.tap(Phone.SOFT_RIGHT);
        phone.waitScreen(105);
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        phone = Phone.titleMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.choose("MUSIC");
        phone.choose("EXIT");
        phone.awaitEnd();
        // Exit ends the game's MIDlet, and MicroEmulator then runs another one, so the current
        // MIDlet changes and is no longer maya.MayaMidlet.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals("0", Phone.record(2));
        // Record 3 is left at 1 because sound effects were not switched off.
        assertEquals("1", Phone.record(3));
        assertNotEquals("maya.MayaMidlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
