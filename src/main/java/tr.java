import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one game canvas, which opens the splash and the main menu first.
 */
public final class tr extends MIDlet {
    static tr instance;
    static GameCanvas game;

    protected final void startApp() {
        if (game != null) {
            Display.getDisplay(this).setCurrent(game);
            return;
        }
        instance = this;
        // MicroEmulator calls showNotify before it makes a displayable current, and the canvas
        // repaints from there, so something has to be current first.
        Display.getDisplay(this).setCurrent(new Form(""));
        game = new GameCanvas();
        GameCanvas.menuActive = true;
        game.start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Saves the settings and ends the MIDlet.
     */
    static final void quit() {
        Settings.save();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
