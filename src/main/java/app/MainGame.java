/*
 * The libGDX game entry point. create installs the crash handler, loads settings, sizes the
 * window, prepares textures and opens the first screen, in that order. render updates music before
 * drawing the current screen, and any throwable that escapes a frame goes to
 * CrashHandler.handleCrash instead of ending the loop.
 */
package app;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;

public class MainGame extends Game {

    public LazyServices getBridge() { return bridge; }    private LoginScreen activeScreen;

    public final GameSettings settings = new GameSettings();
    /**
     * Field initialisers run in textual order, so settings already exists when the services are
     * built from it.
     */
    private final LazyServices bridge = new LazyServices(settings, this);

    @Override
    public void create() {
        CrashHandler.install(this);
        // Settings have to be loaded before the window size is read from them below.
        ConfigManager.load(settings);
        // Apply initial window resolution from settings
        try {
            Gdx.graphics.setWindowedMode(settings.getWindowWidth(), settings.getWindowHeight());
            LayoutUtils.setWindowSizeLimits(settings.getWindowWidth(), settings.getWindowHeight());
            } catch(Throwable t){
            Gdx.app.error("Jtme", "Falha ao aplicar resolução", t);
        }

        Assets.queueTextures(settings);
        Assets.setupTextures(settings);

        setScreen(new CharacterSelectScreen2(this));
        // Fixar tamanho mínimo desde o início da janela (LWJGL3)
        
        Gdx.app.postRunnable(() -> {
            try {
                // Reflection reaches the LWJGL3 window without a compile-time dependency on that
                // backend; on any other backend the lookup or the instance check fails and nothing
                // happens.
                Class<?> lwjgl3Graphics = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics");
                if (lwjgl3Graphics.isInstance(Gdx.graphics)) {
                    Object oWin = lwjgl3Graphics.getMethod("getWindow").invoke(Gdx.graphics);
                    oWin.getClass().getMethod("setVisible", boolean.class).invoke(oWin, true);
                    // Once the window is visible, the limits are set again with a fixed 640x360
                    // instead of the configured size.
                    LayoutUtils.setWindowSizeLimits(640, 360);
                }
            } catch (Throwable ignore) {}
        });
}

    @Override
    public void render() {
        try {
            AudioManager.updateMusic(Gdx.graphics.getDeltaTime());
            super.render();
        } catch (Throwable t) {
            // handleCrash posts a CrashScreen for the next frame; a throwable from that screen
            // lands here again and, as a second crash, ends the process.
            CrashHandler.handleCrash(this, Thread.currentThread(), t);
        }
    }

    // Tela ativa
    public void setActiveScreen(LoginScreen screen) { this.activeScreen = screen; }
    public LoginScreen getActiveScreen() { return activeScreen; }


    public GameSettings getSettings() { return settings; }

    /** Libera recursos compartilhados. */
    @Override
    public void dispose() {
        super.dispose();
        Assets.dispose();
    }
}
