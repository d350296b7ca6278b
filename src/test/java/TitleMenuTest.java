import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void startsToTheTitleMenuWithLoadDisabledWithoutASave() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitForState(101);
        assertEquals(6, screen.menuStart.labels.length);
        assertEquals("新的历程", screen.menuStart.labels[0]);
        assertEquals(1, screen.menuStart.disabledItem);
    }
}
