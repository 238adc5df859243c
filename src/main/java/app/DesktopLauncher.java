package app;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start. The system properties jtme.host and jtme.port point the client at another
 * login server; without them the settings' defaults stay.
 */
public class DesktopLauncher {

    public static void main(String[] args) {
        MainGame game = new MainGame();
        String host = System.getProperty("jtme.host");
        if (host != null) game.settings.setServerHost(host);
        String port = System.getProperty("jtme.port");
        if (port != null) game.settings.setServerPort(Integer.parseInt(port));

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("JTME");
        new Lwjgl3Application(game, config);
    }
}
