package app;

/** IDs de som da interface — diálogos, botões, toggles. */
public final class UiSounds {

    /**
     * AudioManager exempts all four of these ids from throttling.
     */
    public static final int DIALOG_IN = 1;
    public static final int DIALOG_OUT = 2;
    public static final int BUTTON = 3;
    public static final int TOGGLE = 4;

    private UiSounds() {}
}
