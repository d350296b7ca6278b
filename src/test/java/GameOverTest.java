import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class GameOverTest {
    /** The party does nothing until it falls: 战斗失败, the game-over text (89), then 排名/复活 (88). */
    static void loseABattle() throws Exception {
        Emulator.walkIntoBattle();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return GameScreen.screenState == 89;
            }
        }, 45000);
        Emulator.press(53);
        Emulator.waitForState(88);
        Thread.sleep(800); // the menu takes keys after five paints
    }

    @Test
    public void anUnpaidRankEndsAtTheTitleMenu() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        loseABattle();
        assertEquals("排名", screen.rankReviveMenu.labels[0]);
        Emulator.press(53);
        Emulator.waitForState(101);
        assertEquals("sms://" + screen.service_code, Connection.sentAddress);
    }
}
