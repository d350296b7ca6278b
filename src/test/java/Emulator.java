import org.microemu.MIDletBridge;

/** Starts GameMidlet in MicroEmulator without a screen and drives it as a player would. */
public class Emulator {
    public static GameScreen start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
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

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screenState " + GameScreen.screenState);
            }
            Thread.sleep(50);
        }
    }

    /** Holds a key down until the condition is met. */
    public static void hold(int key, Condition until) throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
        waitFor(until);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(key);
    }

    /** Title menu to the first map: new game, intro skipped, the first dialog closed. */
    public static GameScreen newGame() throws Exception {
        GameScreen screen = start();
        waitForState(101);
        press(53);
        waitForState(10);
        press(49);
        waitForState(14);
        Thread.sleep(800);
        press(53);
        waitForState(11);
        return screen;
    }

    /** Walks to the red tile (12,12), whose script D starts a battle; an encounter on the way does too. */
    public static void walkIntoBattle() throws Exception {
        hold(-4, new Condition() {
            public boolean met() {
                return GameScreen.screenState == 19 || GameScreen.player.mapX >= 12 * 16 - 8;
            }
        });
        hold(-2, new Condition() {
            public boolean met() {
                return GameScreen.screenState == 19;
            }
        });
    }
}
