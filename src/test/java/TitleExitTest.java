import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameScreen screen = Emulator.start();
        Emulator.waitForState(101);
        for (int i = 0; i < 5; i++) {
            Emulator.press(-2);
        }
        assertEquals("退出游戏", screen.menuStart.labels[screen.menuStart.getSelectedIndex()]);
        Emulator.press(53);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
            }
        });
    }
}
