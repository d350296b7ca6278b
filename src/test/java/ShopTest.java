/*
 * Opens the shop from the map: # gives prompt kind 4 (state 89), and 1 opens the shop panel (39).
 * The second item is bought twice. The first purchase, with SMS delivery off, sends the message
 * but adds nothing. The second, with delivery allowed, adds 皮甲 and shows a timed dialog before the
 * map returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    @Test
    public void aPurchaseAddsTheItemOnlyWhenTheSmsIsDelivered() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.newGame();
        Emulator.press(35);
        assertEquals(89, GameScreen.screenState);
        assertEquals(4, screen.promptKind);
        Emulator.press(49);
        assertEquals(39, GameScreen.screenState);
        assertEquals("布甲", screen.shopPanel.labels[0]);
        // Waits for the panel to take keys; -4 then moves to the second item, 皮甲 (index 1).
        Thread.sleep(300);
        Emulator.press(-4);
        Emulator.press(53);
        assertTrue(org.microemu.cldc.sms.Connection.sentText.indexOf("Cuprum-Corselet") > 0);
        // Undelivered, the purchase leaves the count at 0 and the shop open.
        assertEquals(0, screen.ownedCounts[1]);
        assertEquals(39, GameScreen.screenState);
        Emulator.press(-7);
        assertEquals(11, GameScreen.screenState);

        Emulator.press(35);
        Emulator.press(49);
        Thread.sleep(300);
        Emulator.press(-4);
        // Set just before fire, so only this purchase is delivered.
        org.microemu.cldc.sms.Connection.deliveryAllowed = true;
        Emulator.press(53);
        assertEquals(1, screen.ownedCounts[1]);
        assertEquals(14, GameScreen.screenState);
        assertEquals("得到：皮甲", screen.dialogLines[0]);
        Emulator.waitForState(11);
    }
}
