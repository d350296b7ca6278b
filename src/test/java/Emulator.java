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

    /** Holds a key down for ms milliseconds (the map walks while an arrow is held). */
    public static void hold(int key, long ms) throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(key);
        Thread.sleep(300);
    }

    /** From the title menu: a new game, the intro skipped, the first map's hint closed. */
    public static void newGame() throws Exception {
        waitForState(101);
        press(53);
        waitForState(10);
        // a key skips the intro only once its script has named the backgrounds
        Thread.sleep(1000);
        press(53);
        waitForState(14);
        Thread.sleep(1000);
        press(53);
        waitForState(11);
        // no random battles while a test walks
        GameMidlet.gameScreen.encounterRate = 0;
    }

    /** On the first map: walks into the villager and reads his talk through; it ends with x (a bomb). */
    public static void talkToVillager() throws Exception {
        hold(-2, 1200);
        hold(-4, 2500);
        for (int i = 0; i < 5; i++) {
            press(53);
        }
    }
}
