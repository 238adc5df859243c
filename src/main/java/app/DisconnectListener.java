package app;

/** Listener para desconexão. */
public interface DisconnectListener {
    /**
     * A single method, so it can be supplied as a lambda.
     */
    void onDisconnected();
}
