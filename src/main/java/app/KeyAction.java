/*
 * Lists the rebindable game actions, each with a display label and a libGDX default key code.
 * KeyBindings stores bindings under each constant's name(), so renaming a constant drops its saved
 * key back to the default.
 */
package app;

import com.badlogic.gdx.Input;

public enum KeyAction {
    CHAT("Chat", Input.Keys.ENTER),
    USE_SKILL_1("Use Skill Attack", Input.Keys.Q),
    USE_SKILL_2("Use Skill Defense", Input.Keys.E),
    OPEN_MINIMAP("Minimap", Input.Keys.M),
    OPEN_CHARACTER_INFO("Character Info", Input.Keys.C),
    OPEN_QUESTS("Quest Log", Input.Keys.L),
    // Atalhos de inventário (número -> key code)
    USE_INV_1("Inv Slot 1", Input.Keys.NUM_1),
    USE_INV_2("Inv Slot 2", Input.Keys.NUM_2),
    USE_INV_3("Inv Slot 3", Input.Keys.NUM_3),
    USE_INV_4("Inv Slot 4", Input.Keys.NUM_4),
    USE_INV_5("Inv Slot 5", Input.Keys.NUM_5),
    USE_INV_6("Inv Slot 6", Input.Keys.NUM_6),
    USE_INV_7("Inv Slot 7", Input.Keys.NUM_7),
    USE_INV_8("Inv Slot 8", Input.Keys.NUM_8),
    USE_INV_9("Inv Slot 9", Input.Keys.NUM_9);

    /**
     * Display label returned by getName; Enum.name() still returns the constant's name.
     */
    private final String name;
    private final int defaultKey;

    KeyAction(String name, int defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    public String getName() { return name; }
    public int getDefaultKey() { return defaultKey; }
}
