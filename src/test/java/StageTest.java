import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {
    @Test
    public void theHighestStageIsKeptAndThePromptShowsOnlyAboveIt() throws Exception {
        final GameScreen screen = Emulator.start();
        GameMenu menu = GameScreen.gameMenu;
        Emulator.newGame();
        // the village map /t.m sets no stage: its script I stores stage 0
        assertEquals(0, menu.stageRecord[0]);

        blowTheEastWall();
        Emulator.waitForState(89);
        assertEquals(5, screen.promptKind);
        assertEquals(6, menu.stage);
        assertEquals(6, menu.stageRecord[0]);
        // confirm: the SMS is refused, the game quits to the title
        Emulator.press(53);
        Emulator.waitForState(101);
        assertTrue(org.microemu.cldc.sms.Connection.sentText.endsWith("buy,stage,the,go,on,this,game"));

        Emulator.newGame();
        blowTheEastWall();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return GameScreen.screenState == 11 && "野外".equals(screen.areaName);
            }
        });
        Thread.sleep(500);
        assertEquals(11, GameScreen.screenState);
        assertEquals(6, menu.stageRecord[0]);
        // 小溪, who joined in the villager's talk, came along
        assertEquals(2, GameScreen.partyActors.size());
        assertEquals("小溪", ((Actor) GameScreen.partyActors.get(1)).name);
    }

    /** The villager's bomb dropped at the village's east wall, inside the rectangle of script \\ (/fd.s). */
    private static void blowTheEastWall() throws Exception {
        Emulator.talkToVillager();
        Emulator.hold(-2, new Emulator.Condition() {
            public boolean met() {
                return GameScreen.player.mapY >= 6 * 16;
            }
        });
        Emulator.hold(-4);
        Emulator.press(42);
        Actor bomb = (Actor) GameScreen.entities.get(GameScreen.entities.size() - 1);
        // the fuse burns about 200 s: cut to its end
        bomb.age = GameScreen.frameDelay * 10;
    }
}
