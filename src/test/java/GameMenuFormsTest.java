/*
 * Drives the game menu's forms through the emulator: the exit question reached from the title
 * menu, the name form, and that exit form's quit command. Each step waits for a Form with a given
 * title to become current, hands one command to that form's listener on the event thread, and
 * checks which displayable or screen state follows. The steps must run in this order, because the
 * rank command leaves a stage record and returns to the game, while the final command ends with
 * the current MIDlet no longer being GameMidlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class GameMenuFormsTest {
    @Test
    public void theFormsRankReviveAndQuit() throws Exception {
        GameScreen screen = Emulator.start();
        final GameMenu menu = GameScreen.gameMenu;
        exitRow();
        Form exit = form("是否退出游戏？");
        // The rank command on the exit form sends the display back to the game screen.
        command(menu.rankCommand, exit);
        shown(screen);
        // no record yet: saveStage stores stage 1
        assertEquals(1, menu.stageRecord[0]);

        // Five presses up bring the title cursor back from the exit row to the first row, which is
        // the one newGame picks with fire.
        for (int i = 0; i < 5; i++) {
            Emulator.press(-1);
        }
        Emulator.newGame();
        // nothing in the game shows the name form
        GameMidlet.display.callSerially(new Runnable() {
            // Queued with callSerially, so the form is shown from the event thread, as the command
            // helper below does.
            public void run() {
                menu.showNameForm();
            }
        });
        Form name = form("游戏结束");
        // On the name form this command leads back to the game screen, with the map (state 11)
        // still running.
        command(menu.reviveOrExitCommand, name);
        shown(screen);
        assertEquals(11, GameScreen.screenState);

        // system menu 返回主菜单, then 退出游戏 and 取消
        Emulator.press(-7);
        // Gives the system menu time before the first of the three presses down.
        Thread.sleep(300);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-2);
        }
        Emulator.press(53);
        exitRow();
        exit = form("是否退出游戏？");
        // The same command on the exit form quits, so the test can only wait for GameMidlet to
        // stop being the current MIDlet.
        command(menu.reviveOrExitCommand, exit);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
            }
        });
    }

    /**
     * Expects the title cursor on its first row: five presses down reach the exit row, and fire
     * opens the exit form.
     */
    private static void exitRow() throws Exception {
        Emulator.waitForState(101);
        for (int i = 0; i < 5; i++) {
            Emulator.press(-2);
        }
        Emulator.press(53);
    }

    private static void shown(final Displayable displayable) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return GameMidlet.display.getCurrent() == displayable;
            }
        });
    }

    /**
     * Polls until the current displayable is a Form with this exact title, then returns it for use
     * with command.
     */
    private static Form form(final String title) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                Displayable d = GameMidlet.display.getCurrent();
                return d instanceof Form && title.equals(d.getTitle());
            }
        });
        return (Form) GameMidlet.display.getCurrent();
    }

    /** The command as the phone's soft key hands it to the form's listener, on the event thread. */
    private static void command(final Command command, final Displayable form) throws Exception {
        GameMidlet.display.callSerially(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(command, form);
            }
        });
        // callSerially returns before the runnable has run, so the pause lets the command and the
        // screen change it starts finish.
        Thread.sleep(300);
    }
}
