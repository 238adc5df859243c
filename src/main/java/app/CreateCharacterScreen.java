/*
 * Builds and runs a libGDX screen where the player enters a name, a password twice and a world
 * number for a chosen vocation and gender. The constructor adds a fading dimmer, then a nine-patch
 * panel that holds a header, a scrolling row of form fields beside a portrait card, and a footer.
 * The panel is centred on the stage and slides in from the right. The back button, ESC and BACK
 * all slide the panel out through transitionTo and then open CharacterSelectScreen. Start calls
 * submit, which validates the fields, stores them in GameSettings and then either asks the
 * PackDownloader to join the world or hands host and port to the callbacks.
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
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

/**
 * Implements HasStage so that other code can reach the stage through getStage.
 */
public class CreateCharacterScreen extends ScreenAdapter implements HasStage {

    // Screen externals
    final MainGame game;
    /**
     * Owns every actor on this screen and is disposed in dispose.
     */
    private final Stage stage;
    /**
     * Used only to draw the full-screen menu background each frame, before the stage draws.
     */
    private final SpriteBatch batch;

    // Layout containers
    private Container<Table> panel;
    /**
     * Translucent black layer kept behind the panel; it fades in on creation and fades out in
     * transitionTo.
     */
    private Actor dimmer;

    // Content root
    private Table content;

    // Transition state
    private boolean enterAnimated = false;

    // Responsive tuning
    private static float widthFactor = 0.6f;
    /**
     * These factors are static, so every instance shares them and setSizeFactors affects every
     * later layout.
     */
    private static float heightFactor = 0.9f;

    // Row metrics (tunable)
    private static final float DEFAULT_ROW_HEIGHT = 40f;
    /**
     * Row metrics used when the screen is not compact; buildContent replaces them with 32 and 4 on
     * narrow screens.
     */
    private static final float DEFAULT_ROW_PAD = 3f;

    // Character selection
    private final int vocation;
    /**
     * A gender of 1 selects the male portrait and text key; any other value selects the female
     * ones.
     */
    private final int gender;

    // Callbacks
    final Callbacks callback;
    /**
     * Passed back to CharacterSelectScreen on exit, and used by submit to send a join request for
     * a different world.
     */
    final PackDownloader loginClient;

    // Form fields
    TextField nameField, passwordField, repeatPasswordField, worldField;

    private Label vocationLabel;
    /**
     * vocationLabel and vocationBox are created in buildCharacterCard and later resized by
     * fitVocationLabel.
     */
    private Table vocationBox;

    // row sizing
    private float rowHeight = DEFAULT_ROW_HEIGHT;
    private float rowPad = DEFAULT_ROW_PAD;

    /**
     * Set in buildContent before the form and card are built, because their sizes depend on it;
     * resize evaluates it again.
     */
    private boolean compact = false; // mobile/narrow UI

    // === public panel sizing ===
    public static void setSizeFactors(float w, float h) {
        // Each factor is clamped to 0.2..0.95, so 1.2 becomes 0.95 and 0.1 becomes 0.2;
        // layoutPanel then applies its own pixel limits.
        widthFactor = Math.max(0.2f, Math.min(0.95f, w));
        heightFactor = Math.max(0.2f, Math.min(0.95f, h));
    }

    /**
     * The stage must exist before setupDimmer runs, because the dimmer takes its size from the
     * stage viewport. The dimmer is added before the panel so that it sits underneath it.
     */
    public CreateCharacterScreen(MainGame game, int vocation, int gender, Callbacks callback, PackDownloader loginClient) {
        this.game = game;
        this.vocation = vocation;
        this.gender = gender;
        this.callback = callback;
        this.loginClient = loginClient;

        this.batch = new SpriteBatch();
        this.stage = new Stage(new ScreenViewport());
        Gdx.input.setInputProcessor(stage);

        setupDimmer();

        // Build UI
        content = buildContent();
        panel = new Container<>(content);
        panel.setBackground(new NinePatchDrawable(Assets.panelPatch));
        panel.fill();
        stage.addActor(panel);
        // The true argument starts the one-time slide-in from the right edge.
        layoutPanel(true);

        Assets.playSfx(1);

        // ESC / Back -> return to selection
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Returning true consumes the key, so no other listener also handles the same back
                // press.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    Assets.playSfx(3);
                    transitionTo(() -> game.setScreen(new CharacterSelectScreen(game, callback, loginClient)));
                    return true;
                }
                return false;
            }
        });
    }

    private boolean isNarrowScreen() {
        // The threshold is in world units of the ScreenViewport.
        return stage.getViewport().getWorldWidth() < 620f;
    }

    private Table buildContent() {
        String lang = game.getSettings().getLanguage();
        compact = isNarrowScreen();
        // Compact rows are 32 tall with 4 of padding; otherwise the defaults of 40 and 3 apply.
        rowHeight = compact ? 32f : DEFAULT_ROW_HEIGHT;
        rowPad = compact ? 4f : DEFAULT_ROW_PAD;

        Table root = new Table();
        root.top().left();

        // ===== Header =====
        Table header = new Table();
        header.setBackground(new NinePatchDrawable(Assets.headerPaymentsPatch));
        float headerHeight = Assets.headerPaymentsPatch.getTotalHeight() * (compact ? 0.92f : 1f);

        ImageButton backBtn = new ImageButton(new TextureRegionDrawable(new TextureRegion(Assets.backTexture)));
        backBtn.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Assets.playSfx(3);
                transitionTo(() -> game.setScreen(new CharacterSelectScreen(game, callback, loginClient)));
            }
        });

        Label title = new Label(Assets.translate(lang, "id_new_game"), new Label.LabelStyle(Assets.font, Color.WHITE));
        title.setAlignment(Align.center);
        if (compact) title.setFontScale(0.92f);

        // An empty cell the same size as the back button, so the title stays centred between two
        // equal side cells.
        Container<?> right = new Container<>(); right.size(headerHeight, headerHeight);

        // The negative left pad moves the back button 8 units toward the panel edge.
        header.add(backBtn).size(headerHeight, headerHeight).left().padLeft(-8f);
        header.add(title).expandX().fillX().center();
        header.add(right).size(headerHeight, headerHeight).right();

        root.add(header).growX().height(headerHeight).row();

        // ===== Scroll area (uniform spacing) =====
        Table scrollContent = new Table();
        scrollContent.top().left();
        scrollContent.defaults().pad(compact ? 6f : 8f).space(0f).growX(); // uniform gap between cards

        // ===== Item row: fields (left) + character card (right) =====
        Table row = new Table();
        row.top().left();
        row.defaults().pad(compact ? 4f : 6f).space(0f);

        Table left = buildForm(lang);
        left.pack();
        // The form is packed first so its preferred height can set the vocation box target, which
        // keeps the card about as tall as the fields.
        float formPrefH = left.getPrefHeight();
        row.add(left).expand().fill().left();

        // compute fixed card size aligned with fields
        float portraitSize = Math.max(26f, rowHeight + rowPad * 2f); // match pad
        float paddingTopBottom = compact ? 4f : 6f;
        float gapUnderPortrait = (compact ? 4f : 6f);
        float bottomTotal = paddingTopBottom + gapUnderPortrait + paddingTopBottom;
        // Worked example, not compact: four rows of 40 + 6 pad give a form height of 184;
        // bottomTotal is 18, so the target is max(60, 184 - 46 - 18) = 120. When compact it is
        // max(44, 38.4) = 44.
        float finalVocationTargetH = compact ? Math.max(44f, rowHeight * 1.2f) : Math.max(60f, formPrefH - portraitSize - bottomTotal);

        Table characterCard = buildCharacterCard(lang, portraitSize, finalVocationTargetH);
        float cw = compact ? 0.34f : 0.38f;
        // The card takes 34% of the row width when compact and 38% otherwise; the form fills the
        // rest.
        row.add(characterCard).width(Value.percentWidth(cw, row)).top().right();

        scrollContent.add(row).expand().fill().row();

        // ===== Scrollpane =====
        ScrollPane scroll = new ScrollPane(scrollContent);
        scroll.setFadeScrollBars(false);
        // Horizontal scrolling is off, and the vertical bar is forced so the content can always be
        // dragged vertically.
        scroll.setScrollingDisabled(true, false);
        scroll.setForceScroll(false, true);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(Touchable.enabled);
        root.add(scroll).grow().row();

        // ===== Footer with "Start Game" =====
        float footerHeight = Math.max(Assets.listItemPatch.getTotalHeight() * (compact ? 0.75f : 0.85f), compact ? 34f : 38f);
        TextButton start = LayoutUtils.createButton(Assets.translate(lang, "id_start_game"));
        if (compact) start.getLabel().setFontScale(0.95f);
        start.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                submit();
            }
        });

        Table footRow = new Table();
        footRow.top().left();
        footRow.defaults().pad(0f).space(0f).growX();

        // An empty expanding cell that pushes the start button to the right edge.
        footRow.add().expandX().height(footerHeight);
        float startWidth = compact ? 176f : 200f;
        footRow.add(start).height(footerHeight).width(startWidth).right();

        root.add(footRow).growX().row();

        return root;
    }

    // ---------- Character card ----------
    private Table buildCharacterCard(String lang, float portraitSize, float finalVocationTargetH) {
        TextureRegion region;
        // Vocations 1 and 2 choose a male or female portrait by gender; every other vocation falls
        // back to the unknown texture.
        if (vocation == 1) region = (gender == 1) ? Assets.warriorMaleRegion : Assets.warriorFemaleRegion;
        else if (vocation == 2) region = (gender == 1) ? Assets.wizardMaleRegion : Assets.wizardFemaleRegion;
        // The hunter has no portrait of its own and shows the unknown picture, as on the character list.
        else if (vocation == 3) region = new TextureRegion(Assets.unknownCharacterTex);
        else region = new TextureRegion(Assets.unknownCharacterTex);

        Image img = new Image(new TextureRegionDrawable(region));
        img.setScaling(Scaling.fit);

        Table portrait = new Table();
        portrait.setBackground(new NinePatchDrawable(Assets.grid_vocation_background_idle));
        portrait.defaults().pad(0).space(0);

        Container<Image> imgHolder = new Container<>(img);
        imgHolder.fill();
        // Min, pref and max are pinned to one square size, so the image is scaled to fit a fixed
        // square.
        imgHolder.minSize(portraitSize, portraitSize).prefSize(portraitSize, portraitSize).maxSize(portraitSize, portraitSize);

        portrait.add(imgHolder).size(portraitSize, portraitSize).center().row();

        String vocKey = vocationKey(vocation, gender);
        String vocationText = Assets.translate(lang, vocKey);
        vocationLabel = new Label(vocationText, new Label.LabelStyle(Assets.font, Color.WHITE));
        vocationLabel.setAlignment(Align.center);
        vocationLabel.setWrap(true);
        vocationLabel.setEllipsis(false);
        if (compact) vocationLabel.setFontScale(0.95f);

        vocationBox = new Table();
        vocationBox.setBackground(new NinePatchDrawable(Assets.grid_backdrop_smallbox));
        vocationBox.defaults().pad(compact ? 8f : 10f).space(0f).growX();
        vocationBox.add(vocationLabel).growX().row();

        // The fit is deferred into an action, so it runs when the stage next acts instead of
        // during construction.
        vocationBox.addAction(Actions.run(() -> fitVocationLabel(finalVocationTargetH)));

        Table card = new Table();
        card.top().left();
        card.defaults().pad(compact ? 4f : 6f).space(0f).growX();
        card.add(portrait).left().row();
        card.add(vocationBox).growX().row();

        return card;
    }

    /**
     * Compact mode forces a single ellipsised line at scale 0.92 and the target height. Otherwise
     * the label wraps at scale 1 and is shrunk in steps of 0.05 while it is taller than targetH.
     * If it is still too tall at about 0.85, it falls back to one ellipsised line.
     */
    private void fitVocationLabel(float targetH) {
        if (vocationLabel == null || vocationBox == null) return;

        // The horizontal cell pad on both sides of the label (8 or 10 each), so maxW is the inner
        // box width, never below 10.
        float pad = (compact ? 8f : 10f) * 2f;
        float maxW = Math.max(10f, vocationBox.getWidth() - pad);
        float s = 1f;

        if (compact) {
            vocationLabel.setWrap(false);
            vocationLabel.setEllipsis(true);
            vocationLabel.setFontScale(0.92f);
            vocationLabel.setWidth(maxW);
            vocationLabel.invalidateHierarchy();
            vocationLabel.layout();
            vocationBox.setHeight(targetH);
        } else {
            vocationLabel.setWrap(true);
            vocationLabel.setEllipsis(false);
            vocationLabel.setFontScale(s);
            vocationLabel.setWidth(maxW);
            vocationLabel.invalidateHierarchy();
            vocationLabel.layout();

            float h = vocationLabel.getPrefHeight();
            // Runs at most three times (1, 0.95, 0.90, about 0.85), because floating-point steps
            // land near 0.85, not exactly on it.
            while (h > targetH && s > 0.85f) {
                s -= 0.05f;
                vocationLabel.setFontScale(s);
                vocationLabel.setWidth(maxW);
                vocationLabel.invalidateHierarchy();
                vocationLabel.layout();
                h = vocationLabel.getPrefHeight();
            }

            if (h > targetH) {
                vocationLabel.setWrap(false);
                vocationLabel.setEllipsis(true);
                vocationLabel.setFontScale(Math.max(0.85f, s));
                vocationLabel.setWidth(maxW);
                vocationLabel.invalidateHierarchy();
                vocationLabel.layout();
                vocationBox.setHeight(targetH);
            } else {
                // Invalidating the box lets its parent resize it to fit the wrapped label.
                vocationBox.invalidateHierarchy();
            }
        }
    }

    /**
     * Unknown vocations map to the warrior male key whatever the gender.
     */
    private String vocationKey(int vocation, int gender) {
        switch (vocation) {
            case 1:
                return (gender == 1) ? "id_warrior_male" : "id_warrior_female";
            case 2:
                return (gender == 1) ? "id_wizard_male" : "id_wizard_female";
            case 3:
                return (gender == 1) ? "id_hunter_male" : "id_hunter_female";
            default:
                return "id_warrior_male";
        }
    }

    // ---------- Form (no scroll inside) ----------
    private Table buildForm(String lang) {
        // Builds a solid white caret 2 pixels wide and as tall as the font cap height, with a
        // minimum of 2.
        Pixmap p = new Pixmap(2, Math.max(2, (int) Assets.font.getCapHeight()), Pixmap.Format.RGBA8888);
        p.setColor(Color.WHITE);
        p.fill();
        Texture caret = new Texture(p);
        // The pixmap is disposed once its pixels are uploaded to the texture.
        p.dispose();
        TextureRegionDrawable cursorTex = new TextureRegionDrawable(new TextureRegion(caret));

        Pixmap sel = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        sel.setColor(1f, 1f, 1f, 0.28f);
        sel.fill();
        Texture selTex = new Texture(sel);
        sel.dispose();
        TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(selTex));

        // Both styles share the caret and selection drawables and differ only in background; each
        // field's focus listener swaps between them.
        TextField.TextFieldStyle idleStyle = new TextField.TextFieldStyle(Assets.font, Color.WHITE, cursorTex, selection, new NinePatchDrawable(Assets.grid_textfield_usertext_Idle));
        idleStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);

        TextField.TextFieldStyle activeStyle = new TextField.TextFieldStyle(Assets.font, Color.WHITE, cursorTex, selection, new NinePatchDrawable(Assets.grid_textfield_usertext_Active));
        activeStyle.messageFontColor = idleStyle.messageFontColor;

        // -------- Name --------
        nameField = new TextField("", idleStyle);
        nameField.setMessageText(Assets.translate(lang, "id_name"));
        nameField.setBlinkTime(0.5f);

        // Pre-fill from settings
        String recentServer = game.getSettings().getFirstRecentServer();
        if (recentServer != null && !recentServer.isEmpty()) {
            nameField.setText(recentServer);
        }

        // Allow letters only and max 10
        nameField.setTextFieldFilter((tf, c) -> Character.isLetter(c) && tf.getText().length() < 10);
        nameField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                nameField.setStyle(focused ? activeStyle : idleStyle);
            }
        });

        // -------- Password --------
        passwordField = new TextField("", idleStyle);
        passwordField.setPasswordMode(true);
        passwordField.setPasswordCharacter('*');
        passwordField.setMessageText(Assets.translate(lang, "id_password"));
        passwordField.setBlinkTime(0.5f);

        // Any character is accepted here, up to 10 in total.
        passwordField.setTextFieldFilter((tf, c) -> tf.getText().length() < 10);
        passwordField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                passwordField.setStyle(focused ? activeStyle : idleStyle);
            }
        });

        // -------- Repeat Password --------
        repeatPasswordField = new TextField("", idleStyle);
        repeatPasswordField.setPasswordMode(true);
        repeatPasswordField.setPasswordCharacter('*');
        repeatPasswordField.setMessageText(Assets.translate(lang, "id_repeat_password"));
        repeatPasswordField.setBlinkTime(0.5f);

        repeatPasswordField.setTextFieldFilter((tf, c) -> tf.getText().length() < 10);
        repeatPasswordField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                repeatPasswordField.setStyle(focused ? activeStyle : idleStyle);
            }
        });

        // -------- World (digits only, 1..3) --------
        worldField = new TextField("", idleStyle);
        worldField.setMessageText(Assets.translate(lang, "id_world"));
        worldField.setBlinkTime(0.5f);

        // --- Fixed default world ---
        int defaultWorld = 200;
        if (defaultWorld != 0) {
            worldField.setText(String.valueOf(defaultWorld));
        }

        worldField.setTextFieldFilter((tf, c) -> Character.isDigit(c) && tf.getText().length() < 3);
        worldField.addListener(new FocusListener() {
            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                worldField.setStyle(focused ? activeStyle : idleStyle);
            }
        });

        Table form = new Table();
        form.top().left();
        // Use uniform rows through defaults; linear layout = clean even spacing (no scroll here)
        form.defaults().growX().height(rowHeight).pad(rowPad);
        form.add(nameField).row();
        form.add(passwordField).row();
        form.add(repeatPasswordField).row();
        form.add(worldField).row();
        return form;
    }

    // ---------- Actions ----------
    void submit() {
        String lang = game.getSettings().getLanguage();

        String name = nameField.getText().trim();
        String pass = passwordField.getText().trim();
        String repeat = repeatPasswordField.getText().trim();

        if (name.isEmpty()) {
            PopupMessage.showPopup(this.stage, Assets.translate(lang, "id_name_empty"));
            return;
        }
        if (name.length() < 3) {
            PopupMessage.showPopup(this.stage, Assets.translate(lang, "id_name_not_available"));
            return;
        }
        // At least 6 characters are needed; with the input filter, a valid password is 6 to 10
        // characters.
        if (pass.length() <= 5) {
            PopupMessage.showPopup(this.stage, "Password must be at least 6 characters long.");
            return;
        }
        if (!pass.equals(repeat)) {
            PopupMessage.showPopup(this.stage, Assets.translate(lang, "id_password_not_equal"));
            return;
        }
        int world;
        try {
            // An empty or non-numeric text makes parseInt throw, and the catch shows the
            // invalid-world popup.
            world = Integer.parseInt(worldField.getText().trim());
        } catch (Exception e) {
            // empty or invalid int
            PopupMessage.showPopup(this.stage, Assets.translate(lang, "id_invalid_world"));
            return;
        }

        // repeat equals pass at this point; the stored password is the output of
        // LayoutUtils.xorWithKey applied to it.
        String encryptedPassword = LayoutUtils.xorWithKey(repeat);
        String username = LayoutUtils.capitalize(name);

        GameSettings settings = game.getSettings();

        settings.setUsername(username);
        settings.setPassword(encryptedPassword);
        settings.setWorldNr(world);

        // A world other than the settings' game server world triggers a join request. An
        // IOException is only printed and the screen stays open. A matching world passes the
        // stored host and port to the callback.
        if (world != settings.getGameServerWorld()) {
            try {
                loginClient.sendJoinGame(world);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            callback.onCredentials(settings.getGameServerHost(), settings.getGameServerPort());
        }
    }

    // ---------- Layout + transitions ----------
    private void setupDimmer() {
        dimmer = new Image(Assets.textfieldCursor); // a white drawable, which the colour below tints
        // Black at 55% opacity; alpha is then set to 0 so the action fades it from transparent to
        // 0.55 over 0.15 seconds.
        dimmer.setColor(0f, 0f, 0f, 0.55f);
        Viewport vp = stage.getViewport();
        dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.disabled);
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // Keeps the dimmer behind the panel in draw order.
        dimmer.toBack();
    }

    /**
     * Panel size is the factor times the viewport, raised to at least 360x260 but capped at 95% of
     * the viewport. For example, a width of 1280 gives 768, 400 gives 360, and 300 gives 285,
     * because the cap wins over the minimum.
     */
    private void layoutPanel(boolean enterAnim) {
        Viewport vp = stage.getViewport();
        float vw = vp.getWorldWidth();
        float vh = vp.getWorldHeight();

        final float MIN_W = 360f, MIN_H = 260f;
        final float MAX_W_RATIO = 0.95f, MAX_H_RATIO = 0.95f;

        float w = Math.min(Math.max(vw * widthFactor, MIN_W), vw * MAX_W_RATIO);
        float h = Math.min(Math.max(vh * heightFactor, MIN_H), vh * MAX_H_RATIO);

        if (dimmer != null) dimmer.setBounds(0, 0, vw, vh);
        if (panel != null) {
            // Clearing actions means a resize during the slide-in cancels the move and snaps the
            // panel to the centre.
            panel.clearActions();
            panel.setSize(w, h);

            float targetX = (vw - w) * 0.5f;
            float targetY = (vh - h) * 0.5f;

            // The slide-in from the right happens only once; later calls place the panel directly.
            if (enterAnim && !enterAnimated) {
                panel.setPosition(vw, targetY); // enter from right
                panel.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
                enterAnimated = true;
            } else {
                panel.setPosition(targetX, targetY);
            }
        }
    }

    /**
     * Slide to right and then execute action on finish.
     */
    void transitionTo(Runnable after) {
        // With no panel, the follow-up runs at once and no animation plays.
        if (panel == null) {
            if (after != null) after.run();
            return;
        }

        if (dimmer != null)
            dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.2f));

        float vw = stage.getViewport().getWorldWidth();
        // The current y is kept so the exit slide is purely horizontal.
        float y = panel.getY();

        Assets.playSfx(2);

        // The follow-up, usually a screen change, runs only after the 0.3 second slide finishes.
        panel.addAction(Actions.sequence(
                Actions.moveTo(vw, y, 0.3f, Interpolation.smooth),
                Actions.run(after)
        ));
    }

    @Override
    public void show() {
        super.show();
        // Reclaims input in case another screen took the input processor while this one was
        // hidden.
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        // The background is stretched across the whole world area before the stage draws on top of
        // it.
        batch.draw(Assets.menuBackground, 0, 0,
                stage.getViewport().getWorldWidth(),
                stage.getViewport().getWorldHeight());
        batch.end();

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Returns early when LayoutUtils.isStageSize reports the stage already matches the new
        // size.
        if (LayoutUtils.isStageSize(stage, width, height)) return;
        stage.getViewport().update(width, height, true);
        layoutPanel(false);
        // compact is re-evaluated for the new width, but rowHeight keeps the value set when the
        // content was built.
        compact = isNarrowScreen();
        if (vocationBox != null) {
            vocationBox.addAction(Actions.run(() -> {
                // When not compact, the box's current height becomes the target, so the label is
                // fitted to the space it already has.
                float target = compact ? Math.max(44f, rowHeight * 1.2f) : vocationBox.getHeight();
                fitVocationLabel(target);
            }));
        }
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    // ---------- Public helpers / accessors ----------
    public float getPanelWidth() {
        // Before the panel has a size, this returns the width that layoutPanel would compute; 605
        // onward repeat that formula.
        if (panel != null && panel.getWidth() > 0) return panel.getWidth();
        float vw = stage.getViewport().getWorldWidth();
        final float MIN_W = 360f, MAX_W_RATIO = 0.95f;
        return Math.min(Math.max(vw * widthFactor, MIN_W), vw * MAX_W_RATIO);
    }

    public float getPanelHeight() {
        // Same fallback rule as getPanelWidth, using the height limits.
        if (panel != null && panel.getHeight() > 0) return panel.getHeight();
        float vh = stage.getViewport().getWorldHeight();
        final float MIN_H = 260f, MAX_H_RATIO = 0.95f;
        return Math.min(Math.max(vh * heightFactor, MIN_H), vh * MAX_H_RATIO);
    }

    public void setName(String name) {
        // Has no effect until buildForm has created the field.
        if (nameField != null) nameField.setText(name);
    }
}
