/*
 * Tests the title menu through one emulator session that the static setup starts once and waits to
 * reach state 101. Both tests share that screen, and each ends back in state 101, so they can run
 * in either order. The helper moves the menu selection with key presses and confirms it with key
 * 53.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.start();
        Emulator.waitForState(101);
    }

    /**
     * Steps the selection one press at a time, using -4 while it is below row and -3 while above;
     * from 0 to 2 that takes two -4 presses, then 53.
     */
    private static void choose(int row) throws Exception {
        while (screen.menuStart.getSelectedIndex() != row) {
            Emulator.press(screen.menuStart.getSelectedIndex() < row ? -4 : -3);
        }
        Emulator.press(53);
    }

    @Test
    public void startsToTheTitleMenuWithLoadDisabledWithoutASave() throws Exception {
        assertEquals(6, screen.menuStart.labels.length);
        assertEquals("新的历程", screen.menuStart.labels[0]);
        assertEquals(1, screen.menuStart.disabledItem);
        // Confirming disabled row 1 must leave the state at 101.
        choose(1);
        assertEquals(101, GameScreen.screenState);
    }

    @Test
    public void helpCreditsAndAboutShowTheirTextsUntilCancel() throws Exception {
        for (int row = 2; row <= 4; row++) {
            choose(row);
            assertEquals(102, GameScreen.screenState);
            // Rows 2 to 4 map to helpTexts 0 to 2, each wrapped to 30 pixels less than the buffer
            // width.
            assertArrayEquals(GameScreen.wrapText(GameScreen.helpTexts[row - 2], PixelCanvas.bufferWidth - 30),
                    screen.helpTextMenu.lines);
            // Returning to 101 lets the next row and the other test start from the menu.
            Emulator.press(-7);
            assertEquals(101, GameScreen.screenState);
        }
    }
}
