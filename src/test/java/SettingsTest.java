/*
 * Opens the settings screen (75) once through the system menu and checks its sliders, the
 * key-release timing when leaving it, and the sound switch. Tests run in name order, so the sound
 * test, which restarts the MIDlet, comes after the two others, which share the open settings menu.
 * Slider values are the static alphaLevel and redLevel, with packedColor built from red. The sound
 * flag is written to record store "ST" and read back when startApp makes a new screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The sound test restarts the game, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static GameScreen screen;

    @BeforeClass
    public static void openSettings() throws Exception {
        screen = Emulator.startNewGame();
        // -7 opens the system menu, two presses down reach the settings row, and fire opens it.
        Emulator.press(-7);
        Emulator.pressIn(screen.pauseMenu, -2);
        Emulator.pressIn(screen.pauseMenu, -2);
        Emulator.pressIn(screen.pauseMenu, 53);
        assertEquals(75, GameScreen.screenState);
        Emulator.waitForMenu(screen.settingsMenu);
    }

    /**
     * Presses down (-2) while the cursor is above the row and up (-1) while below; pressIn waits
     * for the menu to take keys each time.
     */
    private static void select(int row) throws Exception {
        while (screen.settingsMenu.getSelectedIndex() != row) {
            Emulator.pressIn(screen.settingsMenu, screen.settingsMenu.getSelectedIndex() < row ? -2 : -1);
        }
    }

    @Test
    public void heldKeysChangeThePanelColourAndDefaultsRestoreIt() throws Exception {
        select(0);
        // Held long enough for alpha to reach its cap of 255.
        Emulator.hold(-4, 2500);
        assertEquals("alpha stops at 255", 255, GameScreen.alphaLevel);
        select(1);
        Emulator.hold(-4, 500);
        int red = GameScreen.redLevel;
        // Red moves 8 per frame, so any held time leaves a multiple of 8.
        assertEquals("8 a frame", 0, red % 8);
        // Opaque alpha with red in bits 16 to 23: for red 40 the value is 0xFF280000.
        assertEquals(0xFF000000 | red << 16, GameScreen.packedColor);
        Emulator.hold(-3, 1500);
        assertEquals("red stops at 0", 0, GameScreen.redLevel);
        // Row 5 restores the defaults, which set alpha back to 133.
        select(5);
        Emulator.press(53);
        assertEquals(133, GameScreen.alphaLevel);
    }

    @Test
    public void leavingRightAfterASliderMovesLetsTheGamePlayOn() throws Exception {
        // The right key goes down and stays down while -7 leaves the settings.
        Emulator.display().keyPressed(-4);
        Thread.sleep(300);
        // the slider key's release comes after F2 has left the settings
        Emulator.press(-7);
        Emulator.display().keyReleased(-4);
        assertEquals(18, GameScreen.screenState);
        Emulator.pressIn(screen.pauseMenu, 53);
        assertEquals(75, GameScreen.screenState);
        // Leaves the settings menu open and ready for the next test.
        Emulator.waitForMenu(screen.settingsMenu);
    }

    @Test
    public void soundOffIsKeptInTheStoreAndReadAtTheNextStart() throws Exception {
        // Row 4 is the sound switch; fire turns it off.
        select(4);
        Emulator.press(53);
        assertEquals("音效：关", screen.settingsMenu.lines[4]);
        RecordStore store = RecordStore.openRecordStore("ST", false);
        // Record 1 of "ST" holds the two flag bytes, the second now 1.
        assertArrayEquals(new byte[] {0, 1}, store.getRecord(1));
        store.closeRecordStore();

        // A new start: the settings as the class begins with them, and a new screen as startApp makes it.
        GameScreen.flagSettings = new byte[2];
        GameMidlet.gameScreen = null;
        ((GameMidlet) MIDletBridge.getCurrentMIDlet()).startApp();
        // startApp reads the stored bytes back into the reset flags.
        assertArrayEquals(new byte[] {0, 1}, GameScreen.flagSettings);
    }
}
