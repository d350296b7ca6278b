/*
 * Hides the game behind another Form and shows it again, checking the state the game saves while
 * paused and the menu it opens on return. From the map it goes to the system menu (18), and from a
 * battle (19) to the resume menu (38). Each menu then leads back to the state it was opened from.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import org.junit.Test;

public class PauseTest {
    private GameScreen screen;

    /** Another screen (a call) hides the game for a while; then the game is shown again. */
    private void hideAndShow(int pausedState) throws Exception {
        // Making another displayable current stops the game loop, seen here as running turning
        // false.
        GameMidlet.display.setCurrent(new Form("call"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return !screen.running;
            }
        });
        assertEquals(pausedState, screen.pausedState);
        GameMidlet.display.setCurrent(screen);
        // Snapshot of the frame counter: more than five new frames prove the loop runs again
        // before the state is checked.
        final int frame = screen.frameCount;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return screen.frameCount > frame + 5;
            }
        });
    }

    @Test
    public void hidingOpensTheSystemMenuOnTheMapAndTheResumeMenuInBattle() throws Exception {
        screen = Emulator.startNewGame();
        hideAndShow(11);
        assertEquals(18, GameScreen.screenState);
        Emulator.pressIn(screen.pauseMenu, -7);
        assertEquals(11, GameScreen.screenState);

        Emulator.walkIntoBattle();
        assertEquals(19, GameScreen.screenState);
        hideAndShow(19);
        assertEquals(38, GameScreen.screenState);
        Emulator.pressIn(screen.resumeMenu, 53);
        assertEquals(19, GameScreen.screenState);
    }
}
