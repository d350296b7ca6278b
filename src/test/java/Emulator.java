import org.microemu.MIDletBridge;

/** Starts GameMidlet in MicroEmulator without a screen and drives it as a player would. */
public class Emulator {
    public static GameScreen start() throws Exception {
        if (GameMidlet.gameScreen == null) {
            // Record stores in memory: every test JVM starts without a save or settings.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMidlet"});
        }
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

    /** Starts the game and plays a new game up to the first map. */
    public static GameScreen startNewGame() throws Exception {
        GameScreen screen = start();
        newGame();
        return screen;
    }

    /** Waits for a timed dialog (state 14) to take keys, and closes it with one. */
    public static void closeDialog() throws Exception {
        waitForState(14);
        pressIn(GameMidlet.gameScreen.dialog, 53);
    }

    /** A key press and release through the emulator's event thread. */
    public static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    /** Holds a key until the hero stops moving or the screen leaves the map. */
    public static void hold(int key) throws Exception {
        display().keyPressed(key);
        int x = -1;
        int y = -1;
        while (GameScreen.screenState == 11 && (GameScreen.player.mapX != x || GameScreen.player.mapY != y)) {
            x = GameScreen.player.mapX;
            y = GameScreen.player.mapY;
            Thread.sleep(400);
        }
        display().keyReleased(key);
        Thread.sleep(200);
    }

    static org.microemu.DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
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

    /** From the title menu: a new game, intro skipped, until the player controls the hero on the first map. */
    public static void newGame() throws Exception {
        waitForState(101);
        press(53);
        waitFor(new Condition() {
            public boolean met() {
                return GameScreen.screenState == 10 && !GameScreen.busy;
            }
        });
        press(53);
        // town.s ends with a timed dialog that waits for a key.
        closeDialog();
        waitFor(new Condition() {
            public boolean met() {
                return GameScreen.screenState == 11 && GameScreen.scriptStatus == 5;
            }
        });
        // no random battles while a test walks
        GameMidlet.gameScreen.encounterRate = 0;
    }

    /** A key held down for ms milliseconds. */
    public static void hold(int key, int ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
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
        display().keyPressed(key);
        waitFor(until);
        display().keyReleased(key);
    }

    /** Walks down past the save tile's row, right, then down onto the red tile (12,12), whose script D starts
     * a battle; an encounter on the way does too. */
    public static void walkIntoBattle() throws Exception {
        hold(-2, new Condition() {
            public boolean met() {
                return GameScreen.screenState == 19 || GameScreen.player.mapY >= 4 * 16;
            }
        });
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

    /** On the first map: walks into the villager and reads his talk through; it gives a bomb (script x). */
    public static void talkToVillager() throws Exception {
        hold(-4);
        finishScript();
    }

    /** Presses the fire key until the running script has ended and the map takes keys again. */
    public static void finishScript() throws Exception {
        while (GameScreen.scriptStatus != 5 || GameScreen.screenState != 11) {
            press(53);
        }
    }
}
