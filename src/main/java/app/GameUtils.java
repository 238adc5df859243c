package app;

/** The same helpers as LayoutUtils, under the name some callers use. */
public final class GameUtils extends LayoutUtils {
    private GameUtils() {
    }
}
