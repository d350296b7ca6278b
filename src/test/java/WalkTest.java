import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void theHeroWalksUntilTheWallStopsHim() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        int startY = GameScreen.player.mapY;
        Emulator.hold(-1);
        assertTrue(GameScreen.player.mapY < startY);
        // row 0 of the map is wall: the hit box stops just below it
        assertEquals(1, (GameScreen.player.mapY + GameScreen.player.hitOffsetY) / screen.cellHeight);
        assertEquals(3, GameScreen.player.direction);
    }
}
