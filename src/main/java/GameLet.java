/*
 * Starts the application: the constructor records the instance and builds Images, which reads the
 * image index. startApp creates the canvas with the phone configuration on first start and shows
 * that same canvas on every later start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameLet extends MIDlet {
    public static GameLet instance;
    public static GameConfig phoneResource = new GameConfig("/phone.stp");
    public static GameCanvas canvas;

    public GameLet() {
        GameLet.instance = this;
        new Images();
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(final boolean unconditional) {
    }

    @Override
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(phoneResource);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

}
