package app;

/**
 * Label updates, either a single label or one addressed by slot index.
 */
public interface DisplayListener {
    void   setLabel(String text);
    void   setLabel(float fps);
    void   setLabelAt(int slot, String text);
    void   setLabelColorAt(int slot, String color);
}
