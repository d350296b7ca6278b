import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest {
    @Test
    public void walkingIntoTheVillagerOrPressingFireInFrontOfHimShowsHisLines() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        Emulator.hold(-4);
        Emulator.waitForState(12);
        assertEquals("村民", screen.currentName);
        assertEquals("你好，阿木！要出远门了吗？", speech());
        Emulator.press(53);
        Emulator.waitForState(12);
        assertEquals("我陪你走两步。", speech());
        finishScript();
        // he walked off one tile and the hero followed: walking into him again
        Emulator.hold(-4);
        Emulator.waitForState(12);
        finishScript();
        // standing in front of him, the fire key starts his script anew
        Emulator.press(53);
        Emulator.waitForState(12);
        assertEquals("你好，阿木！要出远门了吗？", speech());
    }

    private static void finishScript() throws Exception {
        while (GameScreen.gameState != 5 || GameScreen.screenState != 11) {
            Emulator.press(53);
        }
    }

    private static String speech() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.keyNames.length; i++) {
            text.append(GameScreen.keyNames[i]);
        }
        return text.toString();
    }
}
