package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * Gerencia as teclas personalizadas com persistência via Preferences.
 */
public class KeyBindings {

    private static final String PREFS_NAME = "jtme_keybinds";
    /**
     * Static and shared by the whole app. Filled once by loadBindings.
     */
    private static final Map<KeyAction, Integer> keyMap = new EnumMap<>(KeyAction.class);
    private static Preferences prefs;

    /** Carrega as preferências salvas. */
    public static void loadBindings() {
        // Loads only once; later calls do nothing. Needs Gdx.app to exist.
        if (prefs != null) return;
        prefs = Gdx.app.getPreferences(PREFS_NAME);
        for (KeyAction action : KeyAction.values()) {
            // Missing entries fall back to each action's default key.
            int key = prefs.getInteger(action.name(), action.getDefaultKey());
            keyMap.put(action, key);
        }
    }

    /** Garante carregamento preguiçoso. */
    private static void ensureLoaded() { if (prefs == null) loadBindings(); }

    /** Define e persiste novo mapeamento. */
    public static void setKey(KeyAction action, int keyCode) {
        ensureLoaded();
        keyMap.put(action, keyCode);
        prefs.putInteger(action.name(), keyCode);
        // Flushes on every call, so resetBindings writes once per action.
        prefs.flush();
    }

    /** Obtém a tecla de uma ação. */
    public static int getKey(KeyAction action) {
        ensureLoaded();
        return keyMap.getOrDefault(action, action.getDefaultKey());
    }

    /** Obtém o nome da tecla. */
    public static String getKeyName(KeyAction action) {
        return Input.Keys.toString(getKey(action));
    }

    /** Fica pressionada (segurada). */
    public static boolean isKeyPressed(KeyAction action) {
        ensureLoaded();
        return Gdx.input.isKeyPressed(getKey(action));
    }

    /** Pressionada exatamente neste frame. */
    public static boolean isKeyJustPressed(KeyAction action) {
        ensureLoaded();
        return Gdx.input.isKeyJustPressed(getKey(action));
    }

    /** Restaura todas as teclas ao padrão. */
    public static void resetBindings() {
        ensureLoaded();
        for (KeyAction action : KeyAction.values()) {
            setKey(action, action.getDefaultKey());
        }
    }
}
