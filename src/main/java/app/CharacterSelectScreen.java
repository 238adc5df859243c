/*
 * Shows a picker of vocation and gender tiles inside a panel that slides in over a dimmed menu
 * background, then opens the login connection and moves on to the character-creation screen. The
 * constructor fills the option list, adds the dimmer and the panel content, and slides the panel
 * in from the right edge; resize re-centres it without animation. Tile clicks write selectedIndex
 * and the description label, which confirmSelection reads. The back button, Escape and the
 * hardware back key all go through slideOutThen, which animates the panel away before switching
 * screens. The panel ratios are static, so setPanelRatios affects every instance that lays out
 * afterwards.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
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
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static app.Assets.*;

public class CharacterSelectScreen extends ScreenAdapter implements HasStage {
    final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;

    // Passed on to CreateCharacterScreen
    private final Callbacks gameClient;
    /**
     * Besides being passed on, confirmSelection uses it directly to connect and send the login
     * requests before the hand-off.
     */
    private final PackDownloader loginClient;

    // Dimmer and panel
    private Container<Table> panel;
    private Actor dimmer;
    /**
     * Set once the slide-in has been started, so later layouts, such as after a resize, place the
     * panel directly instead of sliding it in again.
     */
    private boolean introShown = false;
    private Table content;

    // Panel size ratios relative to the viewport
    private static float widthRatio = 0.6f;
    private static float heightRatio = 0.9f;

    /**
     * Clamps each ratio into 0.2 to 0.95, so 1.2 becomes 0.95 and 0.1 becomes 0.2; the new values
     * are only picked up the next time layoutPanel runs.
     */
    public static void setPanelRatios(float width, float height) {
        widthRatio = Math.max(0.2f, Math.min(0.95f, width));
        heightRatio = Math.max(0.2f, Math.min(0.95f, height));
    }

    public CharacterSelectScreen(MainGame game, Callbacks gameClient, PackDownloader loginClient) {
        this.game = game;
        this.gameClient = gameClient;
        this.loginClient = loginClient;

        batch = new SpriteBatch();
        stage = new Stage(new ScreenViewport());
        // The stage takes input right away; show sets it again whenever the screen becomes
        // current.
        Gdx.input.setInputProcessor(stage);

        // Order matters: the option list must be filled before buildContent, which makes one tile
        // per option and reads entry 0 for the first description, and layoutPanel needs the panel
        // already built and added in order to slide it in.
        populateVocations();
        createDimmer();
        content = buildContent();
        panel = new Container<>(content);
        panel.setBackground(new NinePatchDrawable(panelPatch));
        panel.fill();
        // The padding equals the nine-patch borders, so the content sits inside the frame rather
        // than over it.
        panel.pad(panelPatch.getTopHeight(), panelPatch.getLeftWidth(),
                panelPatch.getBottomHeight(), panelPatch.getRightWidth());
        stage.addActor(panel);
        layoutPanel(true);

        playSfx(1);

        // Listener for back (handle both Desktop and Android hardware back)
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Returning true marks the key as handled so it goes no further.
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    playSfx(3);
                    slideOutThen(() -> game.setScreen(new CharacterSelectScreen2(game)));
                    return true;
                }
                return false;
            }
        });
    }

    // Vocations and gender
    static class VocationOption {
        final int vocation; // 1 = Warrior, 2 = Wizard
        final int gender;  // 1 = Male, 2 = Female
        final TextureRegion region;
        final String description; // translation key for description
        VocationOption(int v, int g, TextureRegion r, String d) { vocation = v; gender = g; region = r; description = d; }
    }

    /**
     * Kept in the same order as vocationButtons: button i is built from entry i, so one
     * selectedIndex addresses both lists.
     */
    private final List<VocationOption> vocations = new ArrayList<>();

    private void populateVocations() {
        vocations.clear();
        vocations.add(new VocationOption(1,1,warriorMaleRegion,"id_warrior_description"));
        vocations.add(new VocationOption(1,2,warriorFemaleRegion,"id_warrior_description"));
        vocations.add(new VocationOption(2,1,wizardMaleRegion,"id_wizard_description"));
        vocations.add(new VocationOption(2,2,wizardFemaleRegion,"id_wizard_description"));
    }

    final List<ImageButton> vocationButtons = new ArrayList<>();
    /**
     * -1 means nothing is selected, which confirmSelection rejects; buildVocationGrid sets it to 0
     * whenever at least one tile exists.
     */
    int selectedIndex = -1;
    Label descriptionLabel;

    private Table buildContent() {
        // The language is read once: every label here is translated at build time and the tile
        // listener keeps this value, so a later language change only shows once the screen is
        // rebuilt.
        String savedLang = game.getSettings().getLanguage();

        Table panelTable = new Table();
        panelTable.top().left();

        // Header row: back button (left), title (center via expand), reserved right space
        Table headerRow = new Table();
        headerRow.setBackground(new NinePatchDrawable(headerPaymentsPatch));

        // Match header sizes/offsets
        float backSize = headerPaymentsPatch.getTotalHeight();

        // The back button is a square as tall as the header patch.
        ImageButton backButton = new ImageButton(new TextureRegionDrawable(new TextureRegion(backTexture)));
        backButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                playSfx(3);
                slideOutThen(() -> game.setScreen(new CharacterSelectScreen2(game)));
            }
        });

        Label title = new Label(translate(savedLang, "id_new_game_vocation"), new Label.LabelStyle(font, Color.WHITE));
        title.setAlignment(Align.center);

        // The empty spacer is the same width as the back button, so the expanding title stays
        // centred between two equal side cells.
        Container<Label> rightSpacer = new Container<>();
        rightSpacer.size(backSize, backSize);

        headerRow.add(backButton).size(backSize, backSize).left().padLeft(-8f);
        headerRow.add(title).expandX().fillX().center();
        headerRow.add(rightSpacer).size(backSize, backSize).right();

        panelTable.add(headerRow).growX().height(backSize).row();

        Table center = new Table();
        center.top().left();
        center.defaults().pad(8).space(0).growX();

        // Horizontal scrollable grid of vocations using vocation_background
        ScrollPane vocPane = buildVocationGrid(savedLang);
        // Reserve height for grid
        float gridHeight = grid_vocation_background_idle.getTotalWidth() * 2.5f + 16f;
        // Uses the same tile size as buildVocationGrid; for a patch 40 wide the tile is 100 and
        // the reserved row height is 116.
        center.add(vocPane).growX().height(gridHeight).row();

        // Description
        descriptionLabel = new Label(translate(savedLang, vocations.get(0).description),
                new Label.LabelStyle(font, Color.WHITE));
        // The label starts with the first option's text, which matches the tile highlighted by
        // default.
        descriptionLabel.setAlignment(Align.left);
        descriptionLabel.setWrap(true);
        Table descriptionContainer = new Table();
        descriptionContainer.setBackground(new NinePatchDrawable(grid_backdrop_smallbox));
        descriptionContainer.add(descriptionLabel).growX().pad(10).minHeight(72);
        center.add(descriptionContainer).growX().row();

        ScrollPane centerScroll = new ScrollPane(center);
        centerScroll.setFadeScrollBars(false);
        // This outer pane scrolls only vertically; the tile grid inside scrolls only horizontally,
        // so the two do not fight over a drag.
        centerScroll.setScrollingDisabled(true, false);
        centerScroll.setForceScroll(false, true);
        centerScroll.setOverscroll(false, false);
        centerScroll.setFlickScroll(true);
        centerScroll.setSmoothScrolling(true);
        centerScroll.setTouchable(Touchable.enabled);

        panelTable.add(centerScroll).grow().row();

        // Footer
        float buttonHeight = Math.max(listItemPatch.getTotalHeight() * 0.85f, 38f);
        final TextButton okButton = LayoutUtils.createButton(translate(savedLang, "id_ok"));
        okButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                confirmSelection();
            }
        });

        Table footer = new Table();
        footer.top().left();
        footer.defaults().pad(0).space(0).growX();
        // The empty expanding cell pushes the OK button to the right edge of the footer.
        footer.add().expandX().height(buttonHeight);
        footer.add(okButton).height(buttonHeight).width(160).right();
        panelTable.add(footer).growX().row();

        return panelTable;
    }

    /**
     * Builds one tile per option; the idle and active drawables are shared, and each click resets
     * every tile to idle before marking the clicked one active, so exactly one tile is highlighted
     * at a time.
     */
    private ScrollPane buildVocationGrid(String savedLang) {
        vocationButtons.clear();
        // For a patch 40 wide, each tile is 100 square with 10 of padding on each side.
        float tileSize = grid_vocation_background_idle.getTotalWidth() * 2.5f;
        float tilePad = tileSize * 0.1f;
        NinePatchDrawable bgIdle = new NinePatchDrawable(grid_vocation_background_idle);
        NinePatchDrawable bgActive = new NinePatchDrawable(grid_vocation_background_active);

        Table content = new Table();
        content.top().left();
        content.defaults().size(tileSize, tileSize).pad(tilePad);

        for (int i = 0; i < vocations.size(); i++) {
            final int index = i;
            final VocationOption opt = vocations.get(i);
            // Each button gets its own style object because the listener changes style fields in
            // place; a shared style would highlight every tile at once.
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.up = bgIdle;
            style.down = bgIdle;
            style.imageUp = new TextureRegionDrawable(opt.region);
            style.imageDown = style.imageUp;
            ImageButton btn = new ImageButton(style);
            vocationButtons.add(btn);
            btn.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    for (ImageButton b : vocationButtons) {
                        b.getStyle().up = bgIdle;
                        b.getStyle().down = bgIdle;
                    }
                    ImageButton self = (ImageButton) actor;
                    self.getStyle().up = bgActive;
                    self.getStyle().down = bgActive;
                    selectedIndex = index;
                    Assets.playSfx(3);
                    // Falls back to the warrior text when an option has no description key; all
                    // four entries set here do have one.
                    String descKey = (opt.description != null) ? opt.description : "id_warrior_description";
                    descriptionLabel.setText(Assets.translate(savedLang, descKey));
                }
            });
            content.add(btn);
        }
        // highlight default
        if (!vocationButtons.isEmpty()) {
            vocationButtons.get(0).getStyle().up = bgActive;
            vocationButtons.get(0).getStyle().down = bgActive;
            selectedIndex = 0;
        }

        // Empty expanding cells on both sides center the grid
        Table scrollRow = new Table();
        scrollRow.top().left();
        scrollRow.add().expandX().fillX();
        scrollRow.add(content);
        scrollRow.add().expandX().fillX();

        ScrollPane scroll = new ScrollPane(scrollRow);
        scroll.setFadeScrollBars(false);
        // Only horizontal scrolling is allowed, and it is forced on, so the row can be dragged
        // even when all tiles fit.
        scroll.setScrollingDisabled(false, true);
        scroll.setForceScroll(true, false);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(Touchable.enabled);
        return scroll;
    }

    /**
     * Validates the selection, writes creating-account, vocation and gender into the settings,
     * then connects and sends the login, pack index and join requests in order on the calling
     * thread; only after all of these succeed is the create screen scheduled.
     */
    void confirmSelection() {
        if (selectedIndex < 0 || selectedIndex >= vocations.size()) {
            PopupMessage.showPopup(stage, translate(game.getSettings().getLanguage(), "id_select_vocation_first"));
            return;
        }
        VocationOption opt = vocations.get(selectedIndex);
        Assets.playSfx(3);

        // Connect entirely from the settings object and push to create screen
        int vocation = opt.vocation; // 1 warrior, 2 wizard
        int gender = opt.gender;     // 1 male, 2 female

        GameSettings settings = game.getSettings();
        // These settings are written before connecting, so they stay set even when the connection
        // then fails and the user remains here.
        settings.setCreatingAccount(true);
        settings.setVocationId(vocation);
        // The gender goes through the map-height setting and is read back by getGenderId when the
        // create screen is built.
        settings.setGenderId(gender);

        try {
            // If connect or any send throws, the connection is closed and the user stays on
            // this screen, told that the login server could not be reached.
            loginClient.connect(settings.getServerHost(), settings.getServerPort(), 5000);
            loginClient.sendLogin(settings.getClientVersion(), settings.getLanguage(), settings.getClientId(), settings
                    .getVocationId());
            // As a login does: the packs first (the game world needs them), the news for the world joined.
            settings.setWorldNr(settings.getGameServerWorld());
            loginClient.sendPackIndexRequest(settings.getPixelSize(), 1);
            loginClient.sendJoinGame(settings.getGameServerWorld());
        } catch (IOException e) {
            loginClient.disconnect();
            PopupMessage.showPopup(stage, translate(settings.getLanguage(), "id_connection_to_login_server_failed"));
            return;
        }

        // postRunnable defers the screen switch to a later frame, outside the stage event dispatch
        // that called this method; vocation and gender are read back from the settings.
        Gdx.app.postRunnable(() -> game.setScreen(new CreateCharacterScreen(game,
                settings.getVocationId(),
                settings.getGenderId(),
                gameClient,
                loginClient)));
    }
    private void createDimmer() {
        dimmer = new Image(Assets.textfieldCursor); // a white drawable, which the colour below tints
        dimmer.setColor(0f, 0f, 0f, 0.55f);
        Viewport viewport = stage.getViewport();
        dimmer.setBounds(0, 0, viewport.getWorldWidth(), viewport.getWorldHeight());
        dimmer.setTouchable(Touchable.disabled);
        // setColor above fixed the tint as black; zeroing alpha afterwards makes the action fade
        // it from transparent to 0.55 over 0.15 seconds.
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // toBack keeps the dimmer beneath the panel, even though it was added first.
        dimmer.toBack();
    }

    /**
     * Sizes the panel as a ratio of the viewport, at least 320 by 220 but at most 95 percent of
     * each side, with the cap winning. At 1280 by 720 with the default ratios this gives 768 by
     * 648; at 300 wide the minimum of 320 is capped to 285.
     */
    private void layoutPanel(boolean animate) {
        com.badlogic.gdx.utils.viewport.Viewport viewport = stage.getViewport();
        float vw = viewport.getWorldWidth();
        float vh = viewport.getWorldHeight();
        float minW = 320f, minH = 220f, maxW = vw * 0.95f, maxH = vh * 0.95f;
        float pw = Math.min(Math.max(vw * CharacterSelectScreen.widthRatio, minW), maxW);
        float ph = Math.min(Math.max(vh * CharacterSelectScreen.heightRatio, minH), maxH);
        if (dimmer != null) dimmer.setBounds(0, 0, vw, vh);
        if (panel != null) {
            panel.setClip(true);
            // Cancels a slide-in still running, so its moveTo cannot override the position set
            // here after a resize.
            panel.clearActions();
            panel.setSize(pw, ph);
            float targetX = (vw - pw) * 0.5f;
            float targetY = (vh - ph) * 0.5f;
            if (animate && !introShown) {
                // Starts at x equal to the viewport width, just off the right edge, and slides to
                // the centre in 0.3 seconds.
                panel.setPosition(vw, targetY);
                panel.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
                introShown = true;
            } else {
                panel.setPosition(targetX, targetY);
            }
        }
    }

    /**
     * Fades the dimmer to transparent, moves the panel to the right edge over 0.3 seconds, then
     * runs the action; with no panel the action runs at once.
     */
    void slideOutThen(Runnable action) {
        if (panel == null) { if (action != null) action.run(); return; }
        if (dimmer != null) dimmer.addAction(Actions.color(new Color(0,0,0,0), 0.2f));
        float w = stage.getViewport().getWorldWidth();
        float targetX = w;
        float y = panel.getY();
        Assets.playSfx(2);
        panel.addAction(Actions.sequence(Actions.moveTo(targetX, y, 0.30f, com.badlogic.gdx.math.Interpolation.smooth), Actions.run(action)));
    }

    @Override
    public void show() {
        super.show();
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(float delta) {
        // The background is drawn stretched to the world size before the stage, so the dimmer and
        // the panel are drawn over it.
        com.badlogic.gdx.Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.draw(menuBackground, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Nothing is relaid out when LayoutUtils.isStageSize returns true for the new size.
        if (LayoutUtils.isStageSize(stage, width, height)) return;
        // Passing true re-centres the camera, keeping the origin at the bottom-left corner that
        // layoutPanel positions from.
        stage.getViewport().update(width, height, true);
        // Passing false places the panel directly instead of sliding it in again.
        layoutPanel(false);
    }

    @Override
    public void dispose() {
        // The screen created both the stage and the batch, so it disposes both.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public Stage getStage() { return stage; }
}
