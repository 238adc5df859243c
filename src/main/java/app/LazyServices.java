/*
 * Creates a PackDownloader and a Callbacks on first request and keeps them until disposeServices.
 * All three methods lock the same instance, so concurrent first calls build only one of each.
 * Callbacks receives the session object, so asking for it also creates the PackDownloader.
 */
package app;

/**
 * Contêiner simples de serviços criados sob demanda.
 */
public final class LazyServices {

    private final GameSettings settings;
    private final MainGame game;

    private PackDownloader sessionManager;
    private Callbacks connectionManager;

    public LazyServices(GameSettings settings, MainGame game) {
        this.settings = settings;
        this.game = game;
    }

    public synchronized PackDownloader getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new PackDownloader(settings, game);
        }
        return sessionManager;
    }

    public synchronized Callbacks getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new Callbacks(settings, game, getSessionManager());
        }
        return connectionManager;
    }

    /**
     * Each disconnect has its own try so a failure in the first still lets the second run. Both
     * references are then dropped, so the next getter call builds fresh instances.
     */
    public synchronized void disposeServices() {
        try {
            if (connectionManager != null) connectionManager.disconnect();
        } catch (Throwable ignored) {
        }

        try {
            if (sessionManager != null) sessionManager.disconnect();
        } catch (Throwable ignored) {
        }

        connectionManager = null;
        sessionManager = null;
    }
}
