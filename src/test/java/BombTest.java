import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombTest {
    @Test
    public void aBombIsDroppedExplodesAndPushesTheHeroBackThenNoneAreLeft() throws Exception {
        final GameScreen screen = Emulator.start();
        Emulator.newGame();
        // before script x, * drops nothing (hero and villager only)
        Emulator.press(42);
        assertEquals(2, GameScreen.entities.size());
        Emulator.talkToVillager();
        assertEquals(1, screen.bombsUnlocked);
        assertEquals(1, screen.ownedCounts[29]);

        Emulator.press(42);
        final Actor bomb = (Actor) GameScreen.entities.get(GameScreen.entities.size() - 1);
        assertEquals(20, bomb.typeId);
        assertEquals(0, screen.ownedCounts[29]);
        Emulator.press(42);
        assertEquals(14, GameScreen.screenState);
        assertEquals("该死！炸弹放光了！", screen.dialogLines[0]);
        Emulator.waitForState(11);

        int x = GameScreen.player.mapX;
        int y = GameScreen.player.mapY;
        // the fuse burns frameDelay * 10 ticks of every other frame, about 200 s: cut to its end
        bomb.age = GameScreen.frameDelay * 10;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return GameScreen.entities.get(GameScreen.entities.size() - 1) != bomb;
            }
        });
        Thread.sleep(1000);
        // pushed back, away from the villager he faces
        assertTrue(GameScreen.player.mapX < x);
        assertEquals(y, GameScreen.player.mapY);
        // outside the rectangle of script \\ nothing runs: still in the village
        assertEquals(11, GameScreen.screenState);
        assertEquals("小村", screen.areaName);
    }
}
