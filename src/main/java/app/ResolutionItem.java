package app;

import java.util.List;

public class ResolutionItem extends MenuEntry {
    private final MainGame game;
    private final List<SettingsScreens.ResolutionOption> characters;

    public ResolutionItem(MainGame game, List<SettingsScreens.ResolutionOption> characters) {
        super("Resolution", () -> {
        });
        this.game = game;
        this.characters = characters;
    }


    @Override
    public String getText() {
        return ("Resolution");
    }


    /**
     * Overrides the empty action given to super; each call builds a new resolution screen from the
     * stored list.
     */
    @Override
    public Runnable getAction() {
        return () -> game.setScreen(SettingsScreens.buildResolutionScreen(game, characters));
    }
}
