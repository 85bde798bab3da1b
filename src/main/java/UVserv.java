/*
 * Starts the app by running constructorMainApp and then startMainApp, and ends it through
 * notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;

public class UVserv extends MIDlet {
    public void startApp() { constructorMainApp(); startMainApp(); }
    public void pauseApp() { pauseMainApp(); }
    public void destroyApp(boolean unconditional) { notifyDestroyed(); }
    public void startMainApp() {}
    public void constructorMainApp() {}
    public void pauseMainApp() {}
}
