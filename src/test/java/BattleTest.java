import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /** Waits until the member's command menu (攻击 魔法 防御 物品 逃跑) is open. */
    static void waitForTurn(final GameScreen screen) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return screen.battleMenu != null && GameScreen.battleState == -1 && screen.selectedTarget == -1;
            }
        });
    }

    @Test
    public void aBattleIsWonWithASpellWhileMpLastsThenAttacksAndSoIsOneWithALoneFoe() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        Emulator.walkIntoBattle();
        waitForTurn(screen);
        Emulator.press(-4);
        Emulator.press(53); // 魔法: the spell list
        Emulator.press(53); // 恢复术 (20 MP of 30): the member is the target
        Emulator.press(53); // cast
        assertEquals(10, GameScreen.heroMp[0]);
        waitForTurn(screen);
        Emulator.press(-4);
        Emulator.press(53);
        Emulator.press(53); // 10 MP: refused
        assertTrue(GameScreen.dialogLines[0].startsWith("法力不足"));
        assertEquals(10, GameScreen.heroMp[0]);
        Emulator.press(-7);
        Emulator.press(-3); // back to 攻击
        int items = GameScreen.ownedCounts[21];
        attackUntilWon(screen);
        assertTrue(screen.expPoints[0] > 700);
        assertEquals(3, screen.levels[0]); // 升级至：3
        int total = 0;
        for (int i = 0; i < GameScreen.ownedCounts.length; i++) {
            total += GameScreen.ownedCounts[i];
        }
        assertTrue(screen.gold > 0 || total > items);

        // a lone foe: a script's z0, then D against the actor the hero walked into (the game
        // loop is held meanwhile, as while the game is hidden)
        screen.running = false;
        Thread.sleep(200);
        screen.executeCommand("z0");
        screen.contactId = screen.findEntityIdByName("村民");
        screen.executeCommand("D");
        screen.running = true;
        assertEquals(1, GameScreen.battleEnemies.length);
        int exp = screen.expPoints[0];
        attackUntilWon(screen);
        assertTrue(screen.expPoints[0] > exp);
    }

    private static void attackUntilWon(GameScreen screen) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; GameScreen.screenState == 19; ) {
            assertTrue("battle still on", System.currentTimeMillis() < end);
            if (screen.battleMenu != null || screen.selectedTarget >= 0) {
                Emulator.press(53); // 攻击, then the first living enemy
            }
            Thread.sleep(50);
        }
    }
}
