/*
 * Shows a sliding panel over a dimmed menu background where the player types a character name and
 * a world number, then stores a new saved character and moves on to the password screen. The
 * constructor builds the dimmer and then the content table, wraps the table in a panel container
 * and slides it in from the right. layoutPanel sizes and centres the panel from the static ratios
 * on every resize. ESC, BACK and the header back button all run hidePanel, which slides the panel
 * out and only then switches to CharacterSelectScreen2. The save button runs saveCharacter, which
 * checks the input, rejects duplicates and saves before leaving.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class CharacterCreateScreen extends ScreenAdapter implements HasStage {
    final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;
    private final Callbacks gameClient;
    private final PackDownloader loginClient;

    private Container<Table> panel;
    private Actor dimmer;
    private Table content;
    /**
     * Set by the first layoutPanel call so the slide-in happens once; every later layout snaps the
     * panel to the centre instead.
     */
    private boolean animatedIn = false;


    /**
     * Static, so a value set through setSizeRatios applies to every instance and takes effect the
     * next time layoutPanel runs.
     */
    private static float widthRatio = 0.60f;

    private static float heightRatio = 0.90f;

    /** Sets the panel size as fractions of the viewport, clamped to 0.2..0.95. */
    public static void setSizeRatios(float wRatio, float hRatio) {
        // Example: setSizeRatios(1.2f, 0.1f) stores 0.95 and 0.20.
        widthRatio = Math.max(0.20f, Math.min(0.95f, wRatio));
        heightRatio = Math.max(0.20f, Math.min(0.95f, hRatio));
    }

    /**
     * Read by saveCharacter and assigned in buildContent, so they are null until the constructor
     * has built the content.
     */
    TextField nameField;
    TextField worldField;


    public CharacterCreateScreen(MainGame game, Callbacks gameClient, PackDownloader loginClient) {
        this.game = game;
        batch = new SpriteBatch();
        this.gameClient = gameClient;
        this.loginClient = loginClient;
        stage = new Stage(new ScreenViewport());
        // Input is routed to this stage here and again in show, so keys and touches reach the
        // panel as soon as it exists.
        Gdx.input.setInputProcessor(stage);

        // Build UI
        createDimmer();
        content = buildContent();

        // Panel container
        panel = new Container<>(content);
        panel.setBackground(new NinePatchDrawable(Assets.panelPatch));
        panel.fill();

        stage.addActor(panel);
        // Passing true starts the slide-in from the right edge; animatedIn then stops later
        // layouts from repeating it.
        layoutPanel(true);
        Assets.playSfx(1);

        // Close handlers (ESC / BACK)
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Both keys take the same close path as the header back button; returning true
                // marks the key as handled.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    Assets.playSfx(3);
                    hidePanel(() -> game.setScreen(new CharacterSelectScreen2(game)));
                    return true;
                }
                return false;
            }
        });
    }

    // Build panel content
    private Table buildContent() {
        final String languageCode = game.getSettings().getLanguageCode();
        Table root = new Table();
        root.top().left();

        Table header = new Table();
        header.setBackground(new NinePatchDrawable(Assets.headerPaymentsPatch));

        // The header height is the nine-patch's total height and is reused as the square size of
        // both the back button and the spacer.
        final float headerH = Assets.headerPaymentsPatch.getTotalHeight();
        ImageButton backBtn = new ImageButton(new TextureRegionDrawable(new TextureRegion(Assets.backTexture)));
        backBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Assets.playSfx(3);
                // go back to the character selection screen
                hidePanel(() -> game.setScreen(new CharacterSelectScreen2(game)));
            }
        });

        Label title = new Label(Assets.translate(languageCode, "id_add_character_header"), new Label.LabelStyle(Assets.font, Color.WHITE));
        title.setAlignment(Align.center);

        // The spacer has the back button's size, so the title, which expands between them, stays
        // centred in the header.
        Container<?> spacer = new Container<>();
        spacer.size(headerH, headerH);

        // A negative left pad pulls the back button 8 units toward the header's left edge.
        header.add(backBtn).size(headerH, headerH).left().padLeft(-8f);
        header.add(title).expandX().fillX().center();
        header.add(spacer).size(headerH, headerH).right();

        root.add(header).growX().height(headerH).row();
        // --- Fields table ---
        Table fields = new Table();
        fields.top().left();
        fields.defaults().pad(8f).space(0f).growX();

        // Each call makes a new texture, one for the cursor and one for the selection, and both
        // text field styles share them.
        TextureRegionDrawable textCursor       = createWhiteDrawable();
        TextureRegionDrawable selectionDrawable= createBlueDrawable();

        final TextField.TextFieldStyle styleIdle = new TextField.TextFieldStyle(
            Assets.font, Color.WHITE, textCursor, selectionDrawable, /*background*/ null);
        styleIdle.messageFontColor = new Color(1f,1f,1f,0.5f);

        final TextField.TextFieldStyle styleActive = new TextField.TextFieldStyle(
            Assets.font, Color.WHITE, textCursor, selectionDrawable, /*background*/ null);
        styleActive.messageFontColor = styleIdle.messageFontColor;

        // Name field
        nameField = new TextField("", styleIdle);
        nameField.setMessageText(Assets.translate(languageCode, "id_name"));
        // Accepts a letter only while the current text is shorter than 10, so at most 10 letters
        // can be typed; digits, spaces and symbols are dropped.
        nameField.setTextFieldFilter((t, ch) -> Character.isLetter(ch) && t.getText().length() < 10);
        nameField.setBlinkTime(0.5f);

        final Table nameBg = new Table();
        nameBg.setBackground(new NinePatchDrawable(Assets.grid_textfield_usertext_Idle));
        nameBg.add(nameField).expandX().fillX();

        // When the field gains or loses focus, its style and its surrounding table's nine-patch
        // switch between active and idle, so the box shows which field is being edited.
        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                nameField.setStyle(focused ? styleActive : styleIdle);
                nameBg.setBackground(new NinePatchDrawable(
                    focused ? Assets.grid_textfield_usertext_Active
                        : Assets.grid_textfield_usertext_Idle));
            }
        });

        // World field
        worldField = new TextField("", styleIdle);
        worldField.setMessageText(Assets.translate(languageCode, "id_world"));
        // Accepts digits only, up to 3 of them, so the typed world ranges from 0 to 999; an empty
        // field still reaches saveCharacter and fails parsing there.
        worldField.setTextFieldFilter((t, ch) -> Character.isDigit(ch) && t.getText().length() < 3);
        worldField.setBlinkTime(0.5f);

        final Table worldBg = new Table();
        worldBg.setBackground(new NinePatchDrawable(Assets.grid_textfield_usertext_Idle));
        worldBg.add(worldField).expandX().fillX();

        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                worldField.setStyle(focused ? styleActive : styleIdle);
                worldBg.setBackground(new NinePatchDrawable(
                    focused ? Assets.grid_textfield_usertext_Active
                        : Assets.grid_textfield_usertext_Idle));
            }
        });

        fields.add(nameBg).row();
        fields.add(worldBg).row();

        // The button row height is 85% of the list-item patch height but never below 38; for a
        // 40-unit patch, 34 is raised to 38.
        final float rowH = Math.max(Assets.listItemPatch.getTotalHeight() * 0.85f, 38f);

        final TextButton createBtn = LayoutUtils.createButton(Assets.translate(languageCode, "id_save"));
        createBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                saveCharacter();
            }
        });

        // Buttons row at the bottom
        Table buttons = new Table();
        buttons.top().left();
        buttons.defaults().pad(0f).space(0f).growX();

        // An empty expanding cell takes the free width, which pushes the 160-wide save button to
        // the right edge.
        buttons.add().expandX().height(rowH);
        buttons.add(createBtn).height(rowH).width(160f).right();

        // The fields table grows into the remaining panel height, which keeps the button row at
        // the bottom.
        root.add(fields).grow().row();
        root.add(buttons).growX().row();

        return root;
    }

    /**
     * Checks in order for a non-empty name, a world that parses, and no saved character with the
     * same name and world; each failure shows a translated popup and returns without saving
     * anything.
     */
    void saveCharacter() {
        String languageCode = game.getSettings().getLanguageCode();
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            PopupMessage.showPopup(stage, Assets.translate(languageCode, "id_name_empty"));
            return;
        }

        int world;
        try {
            // An empty field throws NumberFormatException, and the catch turns it into the
            // invalid-world popup; with the 3-digit filter, any parsed value lies in 0..999.
            world = Integer.parseInt(worldField.getText().trim());
        } catch (NumberFormatException ex) {
            PopupMessage.showPopup(stage, Assets.translate(languageCode, "id_invalid_world"));
            return;
        }

        // Check duplicates (name + world)
        for (ConfigManager.SavedCharacter existing : game.settings.getCharacters()) {
            // Names compare without regard to case, so "anna" on world 5 clashes with a saved
            // "Anna" on world 5 but not with "Anna" on world 6.
            if (existing.name.equalsIgnoreCase(name) && existing.worldNr == world) {
                PopupMessage.showPopup(stage, Assets.translate(languageCode, "id_character_already_exist"));
                return;
            }
        }

        // Create and persist
        String nameCap = LayoutUtils.capitalize(name);
        ConfigManager.SavedCharacter character =
            new ConfigManager.SavedCharacter("1.6", nameCap, "", world, 1, "0", "none", "none", "never");
        game.settings.addCharacter(character);
        // The record is written before the screen changes, so it is stored before the password
        // step begins.
        ConfigManager.save(game.settings);

        // Let user set a password before entering the world
        Assets.playSfx(3);
        // The capitalized name is handed on, not the typed one, which matches the stored record.
        game.setScreen(new PasswordScreen(game, nameCap, world, gameClient, loginClient));
    }


    /** Build a dark semi-transparent dimmer that fades in. */
    private void createDimmer() {
        dimmer = new Image(Assets.textfieldCursor); // a white drawable, which the colour below tints
        // The final tint is set first; the next lines zero its alpha and animate it back to 0.55
        // over 0.15 s.
        dimmer.setColor(0f, 0f, 0f, 0.55f); // fade target alpha
        Viewport vp = stage.getViewport();
        // Covers the whole stage world; layoutPanel resets these bounds after each viewport
        // change.
        dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        // Not touchable, so touches pass through it and are not caught by the full-screen image.
        dimmer.setTouchable(Touchable.disabled);
        // getColor returns the actor's own colour object, so this edit makes the dimmer invisible
        // while the colour action fades it in.
        dimmer.getColor().a = 0f; // start fully transparent
        dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // Keep it behind the panel
        dimmer.toBack();
    }

    // ---------- layout ----------
    private void layoutPanel(boolean first) {
        final Viewport vp = stage.getViewport();
        final float worldW = vp.getWorldWidth();
        final float worldH = vp.getWorldHeight();

        final float minW = 320f;
        final float minH = 220f;

        final float maxW = worldW * 0.95f;
        final float maxH = worldH * 0.95f;

        final float targetW = Math.min(Math.max(worldW * widthRatio, minW), maxW);
        final float targetH = Math.min(Math.max(worldH * heightRatio, minH), maxH);

        if (dimmer != null) {
            dimmer.setBounds(0, 0, worldW, worldH);
        }

        if (panel != null) {
            // Clears any running move, so a resize during the slide-in snaps straight to the new
            // centre instead of finishing the move toward the old one.
            panel.clearActions();
            panel.setSize(targetW, targetH);

            // Center target
            final float targetX = (worldW - targetW) * 0.5f;
            final float targetY = (worldH - targetH) * 0.5f;

            if (first && !animatedIn) {
                // Start off-screen right, then slide to center
                panel.setPosition(worldW, targetY);
                panel.addAction(Actions.moveTo(targetX, targetY, 0.30f, Interpolation.smooth));
                animatedIn = true;
            } else {
                // Just snap to center on resize
                panel.setPosition(targetX, targetY);
            }
        }
    }

    // ---------- close ----------
    void hidePanel(Runnable after) {
        // With no panel there is nothing to animate, so the callback runs at once.
        if (panel == null) {
            if (after != null) after.run();
            return;
        }
        // Fade out dimmer
        if (dimmer != null) {
            // The dimmer fades out in 0.20 s, which is shorter than the 0.30 s slide.
            dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.20f));
        }
        // Slide out to the right, then run callback
        final float worldW = stage.getViewport().getWorldWidth();
        // Keeping the current y makes the panel leave horizontally.
        final float curY = panel.getY();

        Assets.playSfx(2);
        // The callback runs only after the 0.30 s slide ends, so the screen changes once the panel
        // has moved past the right edge.
        panel.addAction(Actions.sequence(
            Actions.moveTo(worldW, curY, 0.30f, Interpolation.smooth),
            Actions.run(after)
        ));
    }



    @Override public void show() {
        super.show();
        Gdx.input.setInputProcessor(stage);
    }

    @Override public void render(float delta) {
        // The colour buffer is cleared, the background is stretched across the stage world with
        // the stage camera, and then the stage draws the dimmer and panel on top.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.draw(Assets.menuBackground, 0, 0,
            stage.getViewport().getWorldWidth(),
            stage.getViewport().getWorldHeight());
        batch.end();

        // act advances the slide and fade actions by delta before the frame is drawn.
        stage.act(delta);
        stage.draw();
    }

    @Override public void resize(int width, int height) {
        // Skips the update when LayoutUtils.isStageSize returns true for the new size.
        if (LayoutUtils.isStageSize(stage, width, height)) return;
        // Passing true recentres the camera so the world origin stays at the bottom-left;
        // layoutPanel(false) then resizes the panel and snaps it to the centre.
        stage.getViewport().update(width, height, true);
        layoutPanel(false);
    }

    @Override public void dispose() {
        // Frees the stage and the batch that this screen created.
        stage.dispose();
        batch.dispose();
    }


    @Override
    public Stage getStage() {
        return stage;
    }

    /** Creates a simple white TextureRegionDrawable (used as the text cursor). */
    private TextureRegionDrawable createWhiteDrawable() {
        // The cursor is one pixel wide and as tall as the font's cap height, truncated to whole
        // pixels.
        int cursorHeight = (int) Assets.font.getCapHeight();
        Pixmap pm = new Pixmap(1, cursorHeight, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        Texture tex = new Texture(pm);
        // The pixmap can be freed once the texture has been made from it.
        pm.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

    /** Creates a small light-blue TextureRegionDrawable for the text selection highlight. */
    private TextureRegionDrawable createBlueDrawable() {
        // light blue with some transparency

        Pixmap pm = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        // RGB 0.25, 0.55, 1 at 45% alpha, filled into 2x2 pixels that are stretched over the
        // selected text.
        pm.setColor(0.25f, 0.55f, 1f, 0.45f);
        pm.fill();
        Texture tex = new Texture(pm);
        pm.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }

}
