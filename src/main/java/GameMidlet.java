import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameScreen and holds the statics the game reaches it through.
 */
public class GameMidlet extends MIDlet {
    public static Display display;
    public static GameScreen gameScreen;
    private static GameMidlet midlet;

    protected void startApp() {
        // Only the first call creates the screen; a resume keeps whatever is shown.
        if (gameScreen == null) {
            midlet = this;
            display = Display.getDisplay(this);
            gameScreen = new GameScreen();
            display.setCurrent(gameScreen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Revives the party and returns to the map (state 11). */
    public static void reviveParty() {
        gameScreen.reviveUnits();
        GameScreen.screenState = GameScreen.STATE_MAP;
        display.setCurrent(gameScreen);
    }
}
