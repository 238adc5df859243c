/*
 * Menu entry that shows the text Resolution and, when its action runs, opens the resolution screen
 * built from the stored options.
 */
package app;

import java.util.List;

public class ResolutionItem extends MenuEntry {
    private final MainGame game;
    private final List<SettingsScreens.ResolutionOption> options;

    public ResolutionItem(MainGame game, List<SettingsScreens.ResolutionOption> options) {
        // The action given to super does nothing; getAction is overridden to supply the real one.
        super("Resolution", () -> {
        });
        this.game = game;
        this.options = options;
    }


    @Override
    public String getText() {
        return ("Resolution");
    }


    @Override
    public Runnable getAction() {
        return () -> game.setScreen(SettingsScreens.buildResolutionScreen(game, options));
    }
}
