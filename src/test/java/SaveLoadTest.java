import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveLoadTest {
    private GameScreen screen;

    private void chooseInSystemMenu(int row) throws Exception {
        Emulator.press(-7);
        assertEquals(18, GameScreen.screenState);
        for (int i = 0; i < row; i++) {
            Emulator.pressIn(screen.pauseMenu, -2);
        }
        Emulator.pressIn(screen.pauseMenu, 53);
    }

    /** Changes what a save keeps, as playing on would. */
    private void playOn() throws Exception {
        // a load runs the village's script, which turns random battles on again
        screen.encounterRate = 0;
        Emulator.hold(-2, 600);
        screen.gold = 0;
        GameScreen.ownedCounts[21] = 7;
    }

    /** The loaded map shows its opening text; the saved values are back. */
    private void loadedBack(int x, int y) throws Exception {
        Emulator.waitForState(14);
        assertEquals(x, GameScreen.player.mapX);
        assertEquals(y, GameScreen.player.mapY);
        assertEquals(120, screen.gold);
        assertEquals(1, GameScreen.ownedCounts[21]);
        Emulator.pressIn(screen.dialog, 53);
        Emulator.waitForState(11);
    }

    @Test
    public void aSaveComesBackThroughContinueAndTheTitleMenu() throws Exception {
        screen = Emulator.startNewGame();

        chooseInSystemMenu(1);
        assertEquals("没有记录", screen.pauseMenu.labels[1]);
        assertEquals("continue is disabled without a save", 18, GameScreen.screenState);
        Emulator.press(-7);

        screen.gold = 120;
        Emulator.hold(-4, 600);
        int x = GameScreen.player.mapX;
        int y = GameScreen.player.mapY;
        chooseInSystemMenu(0);
        assertEquals("游戏已保存", GameScreen.dialogLines[0]);
        RecordStore store = RecordStore.openRecordStore("S1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Emulator.waitForState(11);

        playOn();
        chooseInSystemMenu(1);
        loadedBack(x, y);

        playOn();
        chooseInSystemMenu(3);
        Emulator.waitForState(101);
        assertEquals(-1, screen.menuStart.disabledItem);
        Emulator.press(-2);
        Emulator.press(53);
        loadedBack(x, y);

        // an unreadable record: continue goes back to the title, and the next save replaces it
        RecordStore.deleteRecordStore("S1");
        store = RecordStore.openRecordStore("S1", true);
        store.addRecord(new byte[] {0, 2, 0, 0}, 0, 4);
        store.closeRecordStore();
        chooseInSystemMenu(1);
        Emulator.newGame();
        chooseInSystemMenu(0);
        assertEquals("游戏已保存", GameScreen.dialogLines[0]);
        store = RecordStore.openRecordStore("S1", false);
        assertTrue(store.getRecordSize(1) > 4);
        store.closeRecordStore();

        // 小溪, who joined in the villager's talk, is in the party that a save brings back
        Emulator.waitForState(11);
        Emulator.talkToVillager();
        chooseInSystemMenu(0);
        Emulator.waitForState(11);
        chooseInSystemMenu(1);
        Emulator.closeDialog();
        Emulator.waitForState(11);
        assertEquals(2, GameScreen.partyActors.size());
        assertEquals("小溪", ((Actor) GameScreen.partyActors.get(1)).name);
    }
}
