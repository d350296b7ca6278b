import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLeadsThroughTheIntroOntoTheFirstMap() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        assertEquals(16, screen.mapWidth);
        assertSame(GameScreen.player, GameScreen.entities.get(0));
        // start.s gave a potion and a spell; town.s placed the hero on tile (2, 2)
        assertEquals(1, GameScreen.ownedCounts[21]);
        assertEquals(2, GameScreen.player.mapX / screen.cellWidth);
        assertEquals(2, GameScreen.player.mapY / screen.cellHeight);
    }
}
