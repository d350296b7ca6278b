import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class GameOverPaidTest {
    @Test
    public void aPaidReviveBringsThePartyBackOnTheMap() throws Exception {
        Connection.deliveryAllowed = true;
        GameScreen screen = Emulator.startNewGame();
        GameOverTest.loseABattle();
        Emulator.press(-2);
        Emulator.press(53); // 复活
        // The code puts the map (11) back and sets the game canvas current again; MicroEmulator
        // then runs hideNotify after showNotify, which opens the system menu (18) over the map.
        Emulator.waitForState(18);
        assertEquals(11, screen.lastState);
        assertFalse(GameScreen.player.dead);
        assertEquals(1, GameScreen.heroHp[0]);
    }
}
