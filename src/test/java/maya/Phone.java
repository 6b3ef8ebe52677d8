package maya;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the real MIDlet in MicroEmulator's headless phone and drives it as its keys do. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    final Object game;
    private final Thread thread;

    private Phone(Object game) {
        this.game = game;
        thread = get("gameThread");
    }

    static Phone start() {
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "240", "320", "maya.MayaMidlet"});
        return current(null);
    }

    /** Waits until the phone shows a game other than the one given, and drives that one. */
    private static Phone current(Object old) {
        Object[] found = new Object[1];
        waitUntil(10000, () -> {
            found[0] = display() == null ? null : display().getCurrent();
            return found[0] != null && found[0] != old && found[0].getClass().getName().equals("unnamed.MayaGame");
        });
        return new Phone(found[0]);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses a key, waits until the game has taken it, and lets it go. */
    void tap(int key) {
        press(key);
        try {
            waitUntil(3000, () -> !(Boolean) get("keyHeld"));
        } finally {
            release(key);
        }
    }

    /** Presses left or right until the player faces that way, and returns x as the turn happened. */
    int turn(int key) {
        int[] at = new int[1];
        press(key);
        try {
            waitUntil(1000, () -> {
                at[0] = x();
                return num("facing") == (key == RIGHT ? 10 : 0);
            });
        } finally {
            release(key);
        }
        return at[0];
    }

    /** Holds a key down for the given time once the game has seen it. */
    void hold(int key, long millis) throws InterruptedException {
        press(key);
        Thread.sleep(millis);
        release(key);
    }

    /** Sends the press as MicroEmulator's input does and waits until the game has taken it. */
    void press(int key) {
        display().keyPressed(key);
        settle();
    }

    void release(int key) {
        display().keyReleased(key);
        settle();
    }

    /** Waits until the phone's event queue has run what was put on it before. */
    private static void settle() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(3, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("the phone took no key for 3 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet, passes the splash logos and the title, and chooses New game. */
    static Phone newGame() {
        Phone phone = start();
        waitUntil(15000, () -> phone.num("screen") == 115);
        phone.tap(FIRE);
        waitUntil(5000, () -> phone.num("screen") == 105);
        phone.tap(FIRE);
        waitUntil(10000, () -> phone.num("screen") == 1);
        return phone;
    }

    /** Starts the MIDlet and waits for the title menu. */
    static Phone titleMenu() {
        Phone phone = start();
        waitUntil(15000, () -> phone.num("screen") == 115);
        phone.tap(FIRE);
        phone.waitScreen(105);
        return phone;
    }

    /** Starts the MIDlet again in the same phone, with the same record store, as a player does after Exit. */
    Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return current(game);
    }

    void waitScreen(int screen) {
        waitUntil(15000, () -> num("screen") == screen);
    }

    /** The menu's labels, once the menu has been built. */
    String[] labels() {
        waitUntil(5000, () -> get("menuLabels") != null);
        return get("menuLabels");
    }

    /** Moves the menu cursor down to the entry and chooses it. */
    void choose(String label) {
        for (int i = 0; i < 8 && !label.equals(labels()[num("menuIndex")]); i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Chooses End game in the pause menu and goes on past the game-over screen to the title menu. */
    void endGame() {
        choose("END GAME");
        waitScreen(11);
        tap(FIRE);
        waitScreen(115);
        tap(FIRE);
        waitScreen(105);
    }

    /**
     * Presses * until the game leaves play. A press that comes while a tick has the player moving
     * does nothing, and a player presses again.
     */
    void use() {
        waitUntil(5000, () -> {
            tap(STAR);
            return num("screen") != 1;
        });
    }

    /** Presses * and waits for the dialog that it opens. */
    int dialogOnStar() {
        use();
        waitScreen(28);
        return num("dialogId");
    }

    /** Picks up the coin at 73,11 of map 0. */
    void takeCoin() throws Exception {
        moveTo(70, 12);
        holdUntil(RIGHT, 3000, () -> num("coinCount") == 1);
    }

    /** Closes a dialog of the play with the right soft key. */
    void closeDialog() {
        tap(SOFT_RIGHT);
        waitScreen(1);
    }

    /** Picks up the key at 7,11 of map 0 and opens the chest in column col, waiting out its camera. */
    void openChest(int col) throws Exception {
        moveTo(7, 12);
        waitUntil(5000, () -> num("keyCount") == 1);
        moveTo(col, 12);
        use();
        waitScreen(10);
        waitUntil(15000, () -> num("screen") == 1);
    }

    /** Reads a record of the record store "Maya". */
    static String record(int id) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Maya", false);
        try {
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    /** Uses the exit door of map 0, closes the map's dialog with closeKey and waits until map 1 is loaded. */
    void toMap1(int closeKey) throws Exception {
        moveTo(72, 6);
        use();
        waitScreen(28);
        tap(closeKey);
        waitUntil(15000, () -> num("screen") == 1 && num("currentLevel") == 1);
    }

    /** Holds a key until the condition holds. */
    void holdUntil(int key, long millis, BooleanSupplier condition) {
        press(key);
        try {
            waitUntil(millis, condition);
        } finally {
            release(key);
        }
    }

    int x() {
        return num("playerX");
    }

    /** The y of the player's feet in pixels. */
    int feet() {
        return (num("playerY") >> 12) + 30;
    }

    /**
     * Puts the player on the ground with the left edge at column col and the feet on top of row
     * feetRow, while the pause menu holds the game, then resumes.
     */
    void moveTo(int col, int feetRow) throws Exception {
        tap(SOFT_RIGHT);
        waitUntil(5000, () -> num("screen") == 105);
        set("playerX", col * 16);
        set("playerY", (feetRow * 16 - 30) << 12);
        set("velocityY", 0);
        set("respawnX", col * 16);
        set("respawnY", (feetRow * 16 - 30) << 12);
        java.lang.reflect.Method redraw = game.getClass().getDeclaredMethod("redrawView");
        redraw.setAccessible(true);
        redraw.invoke(game);
        tap(FIRE);
        waitUntil(5000, () -> num("screen") != 105);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        try {
            Field field = game.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) {
        try {
            Field field = game.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ends the game thread as Exit does, so that the next start finds the phone alone. */
    void stop() {
        set("running", false);
        awaitEnd();
    }

    /** Waits until the game thread has ended, and with it the MIDlet. */
    void awaitEnd() {
        try {
            thread.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thread.isAlive()) {
            throw new AssertionError("the game thread did not end");
        }
    }

    BufferedImage screen() throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object component = ((org.microemu.EmulatorContext) context.get(instance.get(null))).getDisplayComponent();
        return (BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) component).getDisplayImage()).getImage();
    }
}
