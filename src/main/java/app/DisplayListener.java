package app;

/**
 * Progress of the login flow: a status text, a progress ratio, a numbered message of the day, or
 * an error with its code.
 */
public interface DisplayListener {
    void   setLabel(String text);
    void   setProgress(float ratio);
    void   showMotd(int motdId, String text);
    void   showError(int errorCode, String message);
}
