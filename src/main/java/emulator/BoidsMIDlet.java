/*
 * Builds a GameScreen when constructed, shows and starts it in startApp, and calls
 * GameScreen.reset on destroy.
 */
package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class BoidsMIDlet extends MIDlet{

    /**
     * Static, so each new instance's constructor overwrites it.
     */
    public static GameScreen canvas;

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
        GameScreen.reset();
    }

    public final void quit() {
        // notifyDestroyed does not call destroyApp, so cleanup runs here first.
        destroyApp(false);
        notifyDestroyed();
    }

    public BoidsMIDlet() {
        canvas = new GameScreen(this, Display.getDisplay(this));
    }
}
