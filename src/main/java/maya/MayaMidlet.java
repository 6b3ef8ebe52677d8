package maya;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MayaGame;

// Starts the game once and ends the MIDlet when the game's Exit asks for it.
public final class MayaMidlet extends MIDlet {
    private MayaGame game;

    protected void startApp() {
        if (game == null) {
            game = new MayaGame(this);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exitGame() {
        notifyDestroyed();
    }
}
