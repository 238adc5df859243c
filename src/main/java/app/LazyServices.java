package app;

/**
 * Contêiner simples de serviços criados sob demanda.
 */
public final class LazyServices {

    private final GameSettings context;
    private final MainGame platform;

    private PackDownloader sessionManager;
    private Callbacks connectionManager;

    public LazyServices(GameSettings context, MainGame platform) {
        this.context = context;
        this.platform = platform;
    }

    /**
     * Each service is created at most once per lifetime, under this object's lock.
     */
    public synchronized PackDownloader getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new PackDownloader(context, platform);
        }
        return sessionManager;
    }

    public synchronized Callbacks getConnectionManager() {
        if (connectionManager == null) {
            // The connection manager is built on the session manager, so creating it also creates
            // that one.
            connectionManager = new Callbacks(context, platform, getSessionManager());
        }
        return connectionManager;
    }

    /**
     * Disconnects the connection manager before the session manager. Failures are swallowed, so
     * both are attempted, and the next getters build fresh instances.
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
