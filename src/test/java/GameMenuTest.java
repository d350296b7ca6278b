/*
 * Starts one new game for the whole class and reaches each icon of the map's category menu (state
 * 16): equipment, items, skills, scroll and system. open presses -6 only when the map is showing,
 * then steps the cursor one icon at a time before pressing fire. After each test, up to ten
 * presses of -7 lead back to the map (state 11). The game itself is not reset, so items, HP and
 * party changes carry over from one test to the next.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameMenuTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Emulator.startNewGame();
    }

    /** -6 on the map, then the icon in the given place (人物 物品 技能 卷轴 系统). */
    private static void open(int icon) throws Exception {
        // Skipped when a previous step has already left the category menu open, as the item and
        // scroll tests do.
        if (GameScreen.screenState == 11) {
            Emulator.press(-6);
        }
        assertEquals(16, GameScreen.screenState);
        // Right when the cursor is before the wanted icon, left otherwise; pressIn waits until the
        // menu takes keys before each step.
        while (screen.categoryMenu.getSelectedIndex() != icon) {
            Emulator.pressIn(screen.categoryMenu, screen.categoryMenu.getSelectedIndex() < icon ? -4 : -3);
        }
        Emulator.pressIn(screen.categoryMenu, 53);
    }

    /**
     * The popup's last line holds the result message of the last equip attempt.
     */
    private static String lastLine(Menu menu) {
        return menu.lines[menu.lines.length - 1];
    }

    @After
    public void backToTheMap() throws Exception {
        // Stops as soon as the map is back, so a test that already ended there costs no presses.
        for (int i = 0; i < 10 && GameScreen.screenState != 11; i++) {
            Emulator.press(-7);
        }
    }

    @Test
    public void equipmentTakesOwnedPiecesAndTheirBonusOnlyAtTheRequiredLevel() throws Exception {
        GameScreen.ownedCounts[0] = 1; // 布甲: armour, level 1, defence +3
        GameScreen.ownedCounts[1] = 1; // 皮甲: armour, level 3, defence +6
        int defence = screen.heroDefense[0];
        open(0);
        assertEquals(20, GameScreen.screenState);
        // The first -4 puts 布甲 (index 0) in the armour slot; the hero is above level 1, so defence
        // rises by 3.
        Emulator.pressIn(screen.equipMenu, -4);
        assertEquals(0, GameScreen.equipSlots[0][0]);
        assertEquals(defence + 3, screen.heroDefense[0]);
        assertEquals("装备使用成功", lastLine(screen.equipPopup));
        // The next -4 moves the slot to 皮甲 (index 1); it needs level 3, so no bonus applies and
        // defence goes back to its starting value instead of defence + 6.
        Emulator.pressIn(screen.equipPopup, -4);
        assertEquals(1, GameScreen.equipSlots[0][0]);
        assertEquals("the hero is level 2", defence, screen.heroDefense[0]);
        assertEquals("装备使用失败", lastLine(screen.equipPopup));
    }

    @Test
    public void aPotionRestoresHpAndAnEmptyBagSaysSo() throws Exception {
        // Starting at 10 HP makes the potion's effect visible: 10 + 50 = 60.
        GameScreen.heroHp[0] = 10;
        open(1);
        assertEquals(23, GameScreen.screenState);
        Emulator.pressIn(screen.itemGridMenu, 53);
        assertEquals(22, GameScreen.screenState);
        Emulator.pressIn(screen.heroPicker, 53);
        assertEquals("草药 restores 50", 60, GameScreen.heroHp[0]);
        assertEquals(0, GameScreen.ownedCounts[21]);
        Emulator.pressIn(screen.itemGridMenu, -7);
        // The only potion is used up, so the item icon now shows a timed dialog (14) instead of
        // the grid, then the category menu (16) returns.
        open(1);
        assertEquals(14, GameScreen.screenState);
        assertEquals("没有任何物品", GameScreen.dialogLines[0]);
        Emulator.waitForState(16);
    }

    @Test
    public void skillsListTheLearntSpellsWithTheirDescription() throws Exception {
        open(2);
        assertEquals(37, GameScreen.screenState);
        assertEquals(GameScreen.spellList[0], screen.skillListMenu.lines[0]);
        Emulator.pressIn(screen.skillListMenu, 53);
        assertEquals(14, GameScreen.screenState);
        // The description is wrapped to the buffer width less 40 pixels, and its first line is
        // what the dialog shows.
        assertEquals(GameScreen.wrapText(GameScreen.skillDescs[0], PixelCanvas.bufferWidth - 40)[0], GameScreen.dialogLines[0]);
        Emulator.pressIn(screen.dialog, 53);
        assertEquals(37, GameScreen.screenState);
        // 小溪 joins as the villager's script has her, with no spell learnt: her list is empty
        screen.executeCommand("<1,d,2,2,true,false,,");
        Emulator.pressIn(screen.skillListMenu, -6);
        // With her list empty, fire opens no description and the screen stays in the skill list
        // (37).
        Emulator.pressIn(screen.skillListMenu, 53);
        assertEquals(37, GameScreen.screenState);
        Emulator.pressIn(screen.skillListMenu, -7);
        assertEquals(16, GameScreen.screenState);
        // the menu's band is one colour over every block it fills
        assertEquals(GameScreen.shotPixels[0], GameScreen.shotPixels[99]);
    }

    @Test
    public void scrollShowsTheQuestTextAndSystemOpensTheSystemMenu() throws Exception {
        screen.questText = "去找村长"; // as script r sets it
        open(3);
        // The scroll icon shows questText as the first dialog line and then returns to the
        // category menu.
        assertEquals("去找村长", GameScreen.dialogLines[0]);
        Emulator.waitForState(16);
        open(4);
        // The system icon opens the pause menu (18), and -7 closes it back to the category menu.
        assertEquals(18, GameScreen.screenState);
        Emulator.pressIn(screen.pauseMenu, -7);
        assertEquals(16, GameScreen.screenState);
    }
}
