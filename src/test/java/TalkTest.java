import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest {
    @Test
    public void walkingIntoTheVillagerOrPressingFireInFrontOfHimShowsHisLinesAndAFriendJoins() throws Exception {
        GameScreen screen = Emulator.startNewGame();
        Emulator.hold(-4);
        Emulator.waitForState(12);
        assertEquals("村民", screen.speakerName);
        assertEquals("你好，阿木！要出远门了吗？", speech());
        Emulator.press(53);
        Emulator.waitForState(12);
        assertEquals("东边的墙后面就是野外。这些炸药给你，按＊键放下。", speech());
        Emulator.finishScript();
        // the quest text that 卷轴 shows
        assertEquals("用炸药炸开东边的墙，去野外看看。", screen.questText);
        // 小溪 joined the party and trails four steps behind the hero, who walked one tile right
        assertEquals(2, GameScreen.partyActors.size());
        Actor companion = (Actor) GameScreen.partyActors.get(1);
        assertEquals("小溪", companion.name);
        assertEquals(GameScreen.player.mapX - 16, companion.mapX);
        assertEquals(GameScreen.player.mapY, companion.mapY);
        // he walked off one tile and the hero followed: walking into him again
        Emulator.hold(-4);
        Emulator.waitForState(12);
        Emulator.finishScript();
        // standing in front of him, the fire key starts his script anew
        Emulator.press(53);
        Emulator.waitForState(12);
        assertEquals("你好，阿木！要出远门了吗？", speech());
    }

    private static String speech() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < GameScreen.speechLines.length; i++) {
            text.append(GameScreen.speechLines[i]);
        }
        return text.toString();
    }
}
