package maya;

import org.junit.After;

/** Each test plays its own phone, ended after the test so that the next one starts alone. */
public abstract class GameTest {
    protected Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }
}
