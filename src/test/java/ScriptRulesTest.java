/*
 * Checks the script rules, first on the item tile at (2, 5) by walking onto it twice, then through
 * executeCommand and testLogic called directly. The direct part covers assignments with * and %,
 * && and || conditions with their comparison signs, and random values from the [ command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptRulesTest {
    @Test
    public void theItemTileGivesItsPotionOnceThenJumpsToItsEmptyLabel() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        // down onto the tile at (2, 5): ch.s tests give, sets it and gives item 21
        Emulator.hold(-2);
        Emulator.closeDialog();
        assertEquals(2, GameScreen.ownedCounts[21]);
        assertEquals(1, screen.getVariableValue("give"));
        // Up, then down again, re-enters the tile: give is now 1, so the script jumps to its empty
        // label and the count stays at 2.
        Emulator.hold(-1);
        Emulator.hold(-2);
        Emulator.waitForState(14);
        assertEquals("这里已经空了。", GameScreen.dialogLines[0]);
        assertEquals(2, GameScreen.ownedCounts[21]);
    }

    @Test
    public void assignmentsConditionsAndRandomValues() throws Exception {
        GameScreen screen = Emulator.start();
        // Commands starting with 8 assign: s = 5, then gs = 5 * 3 = 15, then del = 15 % 4 = 3.
        screen.executeCommand("8s=5");
        screen.executeCommand("8gs=s*3");
        screen.executeCommand("8del=gs%4");
        // gs is read back as GS, so variable names match regardless of case.
        assertEquals(15, screen.getVariableValue("GS"));
        assertEquals(3, screen.getVariableValue("del"));
        // a remainder by a variable holding 0 stores 0, as a division by 0 does
        screen.executeCommand("8del=0");
        screen.executeCommand("8del=gs%del");
        assertEquals(0, screen.getVariableValue("del"));
        assertTrue(screen.testLogic("s=5 && gs>10"));
        assertFalse(screen.testLogic("s=4 && gs>10"));
        // s=4 is false, so gs]15 must hold with gs at exactly 15.
        assertTrue(screen.testLogic("s=4 || gs]15"));
        // Both sides are false: s is 5, and gs (15) fails [14.
        assertFalse(screen.testLogic("s!5 || gs[14"));
        for (int i = 0; i < 20; i++) {
            // Twenty draws, each of which must fall in 0 to 2 for a limit of 3.
            screen.executeCommand("[ping,3");
            assertTrue(screen.getVariableValue("ping") >= 0 && screen.getVariableValue("ping") < 3);
        }
        // an unknown name reads as 0 and takes no random value
        screen.executeCommand("[nosuch,3");
        assertTrue(screen.testLogic("nosuch=0"));
    }
}
