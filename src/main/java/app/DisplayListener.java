package app;

/**
 * Progress of the login flow: a status text, a progress ratio, a numbered message of the day, or
 * an error with its code.
 */
public interface DisplayListener {
    void   setLabel(String text);
    void   setLabel(float ratio);
    void   setLabelAt(int motdId, String text);
    void   setLabelColorAt(int errorCode, String message);
}
