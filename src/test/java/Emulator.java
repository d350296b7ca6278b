import org.microemu.MIDletBridge;

/** Starts GameMidlet in MicroEmulator without a screen and drives it as a player would. */
public class Emulator {
    public static GameScreen start() throws Exception {
        // Record stores in memory: every test JVM starts without a save or settings.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMidlet"});
        waitFor(new Condition() {
            public boolean met() {
                return GameMidlet.gameScreen != null && GameMidlet.display.getCurrent() == GameMidlet.gameScreen;
            }
        });
        return GameMidlet.gameScreen;
    }

    public static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean met() {
                return GameScreen.screenState == state;
            }
        });
    }

    /** A key press and release through the emulator's event thread. */
    public static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(key);
        Thread.sleep(300);
    }

    public interface Condition {
        boolean met();
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenState " + GameScreen.screenState);
            }
            Thread.sleep(50);
        }
    }

    /** From the title menu: a new game, intro skipped, up to the first map with its opening text closed. */
    public static void newGame() throws Exception {
        press(53);
        Thread.sleep(1000);
        press(53);
        waitForState(14);
        pressIn(GameMidlet.gameScreen.dialog, 53);
        waitForState(11);
    }

    /** A key held down for ms milliseconds. */
    public static void hold(int key, int ms) throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(key);
        Thread.sleep(300);
    }

    /** Waits until the menu has been shown long enough to take keys (menus drop them at first). */
    public static void waitForMenu(final Menu menu) throws Exception {
        waitFor(new Condition() {
            public boolean met() {
                return menu.openTicks > 5;
            }
        });
    }

    public static void pressIn(Menu menu, int key) throws Exception {
        waitForMenu(menu);
        press(key);
    }
}
