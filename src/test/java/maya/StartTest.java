/*
 * Checks the start-up sequence: two splash logos, then the title, then the title menu with its six
 * entries after a key press.
 */
package maya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void twoSplashLogosThenTitleThenMenuOnAnyKey() {
        phone = Phone.start();
        List<Integer> logos = new ArrayList<>();
        // While screen 114 is shown, menuIndex tells which logo is up. Each distinct value is
        // recorded once until the title, screen 115, appears, so the list must read 0 then 1.
        Phone.waitUntil(15000, () -> {
            int logo = phone.num("menuIndex");
            if (phone.num("screen") == 114 && !logos.contains(logo)) {
                logos.add(logo);
            }
            return phone.num("screen") == 115;
        });
        assertEquals(List.of(0, 1), logos);
        phone.tap(Phone.FIRE);
        Phone.waitUntil(5000, () -> phone.num("screen") == 105);
        assertArrayEquals(new String[] {"NEW GAME", "MUSIC", "SOUND EFFECTS", "ABOUT", "HELP", "EXIT"},
                phone.labels());
    }
}
