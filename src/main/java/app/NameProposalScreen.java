/*
 * Shows a modal panel over the menu background that lists the given name strings in a vertical
 * scroll list. Picking a name passes it to the character-creation screen through setName and
 * switches back to it. The back button and the Escape or Back key switch back without choosing.
 * The panel slides in once from the right edge while a black dimmer fades in behind it. Every exit
 * goes through transitionThen, which slides the panel out before running the screen change. The
 * stage takes input once show makes it the input processor, and layoutPanel resizes and recentres
 * the panel on each resize.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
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

import java.util.List;

public class NameProposalScreen extends ScreenAdapter implements HasStage {
    final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;

    private Container<Table> panel;
    private Actor dimmer;
    private Table content;
    /**
     * Set by the first animated layoutPanel call so the slide-in runs only once; later layouts
     * place the panel directly.
     */
    private boolean entered = false;


    /**
     * Shared by all instances as fractions of the world size; layoutPanel bounds the resulting
     * size further.
     */
    private static float widthRatio = 0.60f; 
    private static float heightRatio = 0.90f; 

    final CreateCharacterScreen listener;
    /**
     * The rows are built from this list once in buildContent; later changes to it are not shown.
     */
    private final List<String> items;

    /**
     * Both ratios are clamped to 0.2..0.95 and apply to any later layout, including the next
     * resize of an open screen.
     */
    public static void setSizeRatios(float w, float h) {
        widthRatio = Math.max(0.2f, Math.min(0.95f, w));
        heightRatio = Math.max(0.2f, Math.min(0.95f, h));
    }

    public NameProposalScreen(MainGame game, CreateCharacterScreen listener, List<String> items) {
        this.game = game;
        this.listener = listener;
        this.items = items;

        batch = new SpriteBatch();
        // ScreenViewport maps one world unit to one pixel, so sizes such as the 360x260 minimum
        // are in pixels.
        stage = new Stage(new ScreenViewport());

        // The dimmer is added before the panel so it stays underneath it.
        createDimmer();
        content = buildContent();
        panel = new Container<>(content);
        panel.setBackground(new NinePatchDrawable(Assets.panelPatch));
        panel.fill();

        stage.addActor(panel);
        // Runs after the panel is on the stage so the first layout can start the slide-in.
        layoutPanel(true);

        Assets.playSfx(1);
        // A listener on the stage root receives key events whenever no actor holds keyboard focus.
        stage.addListener(new InputListener() {
            @Override public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    Assets.playSfx(3);
                    transitionThen(() -> {
                        game.setScreen(listener);
                    });
                    return true;
                }
                return false;
            }
        });
    }

    private Table buildContent() {
        // The language setting picks the translation of the title key.
        String lang = game.getSettings().getLanguage();

        Table root = new Table();
        root.top().left();

        Table header = new Table();
        header.setBackground(new NinePatchDrawable(Assets.headerPaymentsPatch));
        float headerHeight = Assets.headerPaymentsPatch.getTotalHeight();

        ImageButton back = new ImageButton(new TextureRegionDrawable(new TextureRegion(Assets.backTexture)));
        back.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                Assets.playSfx(3);
                transitionThen(() -> game.setScreen(listener));
            }
        });

        Label title = new Label(Assets.translate(lang, "id_random_name_proposals"), new Label.LabelStyle(Assets.font, Color.WHITE));
        title.setAlignment(Align.center);

        // An empty cell the same size as the back button, so the title is centred between
        // equal-width side cells.
        Container<Actor> rightSpacer = new Container<>();
        rightSpacer.size(headerHeight, headerHeight);

        // The negative left pad pulls the back button 8 units toward the header edge.
        header.add(back).size(headerHeight, headerHeight).left().padLeft(-8f);
        header.add(title).expandX().fillX().center();
        header.add(rightSpacer).size(headerHeight, headerHeight).right();

        root.add(header).growX().height(headerHeight).row();

        Table listTable = new Table();
        listTable.top().left();
        listTable.defaults().pad(8f).space(0).growX();


        Table buttonsTable = new Table();
        buttonsTable.top().left();
        buttonsTable.defaults().growX().padTop(0).padBottom(0).space(0);

        NinePatchDrawable buttonBg = new NinePatchDrawable(Assets.listItemPatch);
        // Rows are at least 44 units tall even when the list-item patch is shorter.
        final float rowHeight = Math.max(Assets.listItemPatch.getTotalHeight(), 44f);

        for (String item : items) {
            // The same drawable is used for up, down and checked, so pressing a row gives no
            // visual change.
            TextButton.TextButtonStyle ts = new TextButton.TextButtonStyle(
                    buttonBg,     // up
                    buttonBg,     // down
                    buttonBg,     // checked
                    Assets.font
            );

            TextButton b = new TextButton(item, ts);
            b.getLabel().setAlignment(Align.center);
            b.getLabel().setColor(Color.WHITE);
            b.pad(0f);
            b.getLabelCell().pad(0f);
            b.getLabel().setWrap(false);

            b.addListener(new ChangeListener() {
                @Override public void changed(ChangeEvent event, Actor actor) {
                    Assets.playSfx(3);
                    // setName is only called when a listener exists; otherwise the switch goes to
                    // a new CharacterSelectScreen2.
                    if (NameProposalScreen.this.listener != null) {
                        NameProposalScreen.this.listener.setName(item);
                    }
                    transitionThen(() -> {
                        game.setScreen(NameProposalScreen.this.listener != null ? NameProposalScreen.this.listener : new CharacterSelectScreen2(game));
                    });
                }
            });

            buttonsTable.add(b).height(rowHeight).row();
        }

        ScrollPane scroll = new ScrollPane(buttonsTable);
        scroll.setFadeScrollBars(false);
        // Horizontal scrolling is off, the vertical bar is always shown, overscroll bounce is off
        // and flick scrolling stays on.
        scroll.setScrollingDisabled(true, false);
        scroll.setForceScroll(false, true);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(Touchable.enabled);
        listTable.add(scroll).expand().fill().row();
        root.add(listTable).grow().row();

        return root;
    }

    private void createDimmer() {
        dimmer = new Image(Assets.textfieldCursor); // a white drawable, which the colour below tints
        // The first line sets the black tint and the next resets alpha to 0, so the action fades
        // from transparent to 0.55 over 0.15 s.
        dimmer.setColor(0f, 0f, 0f, 0.55f);
        Viewport vp = stage.getViewport();
        dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.disabled);
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.15f));
        stage.addActor(dimmer);
        dimmer.toBack();
    }

    /**
     * On a 1280x720 world the panel is 768x648. On 320x240 the width is raised to 360 and then
     * capped at 304, and the height is raised to 260 and then capped at 228, so the 95% cap wins
     * over the minimum.
     */
    private void layoutPanel(boolean animateIn) {
        Viewport vp = stage.getViewport();
        float sw = vp.getWorldWidth();
        float sh = vp.getWorldHeight();

        float minW = 360f, minH = 260f;

        float chosenW = sw * widthRatio;
        float chosenH = sh * heightRatio;

        float maxW = sw * 0.95f;
        float maxH = sh * 0.95f;

        chosenW = Math.min(Math.max(chosenW, minW), maxW);
        chosenH = Math.min(Math.max(chosenH, minH), maxH);

        // Keeps the dimmer covering the whole world after a resize.
        if (dimmer != null) dimmer.setBounds(0, 0, sw, sh);

        if (panel != null) {
            // Stops any slide in progress, so a resize lands the panel at its new centre at once.
            panel.clearActions();
            panel.setSize(chosenW, chosenH);
            float targetX = (sw - chosenW) * 0.5f;
            float targetY = (sh - chosenH) * 0.5f;

            if (animateIn && !entered) {
                // The panel starts just past the right edge and keeps the target y while it
                // slides.
                panel.setPosition(sw, targetY);
                panel.addAction(Actions.moveTo(targetX, targetY, 0.30f, Interpolation.smooth));
                entered = true;
            } else {
                panel.setPosition(targetX, targetY);
            }
        }
    }

    /**
     * With no panel the callback runs at once. Otherwise the dimmer fades out over 0.2 s while the
     * panel slides off to the right over 0.30 s, and r then runs from stage.act on the render
     * thread.
     */
    void transitionThen(Runnable r) {
        if (panel == null) {
            if (r != null) r.run();
            return;
        }
        if (dimmer != null) {
            dimmer.addAction(Actions.color(new Color(0f, 0f, 0f, 0f), 0.2f));
        }
        float sw = stage.getViewport().getWorldWidth();
        float y = panel.getY();
        Assets.playSfx(2);
        panel.addAction(Actions.sequence(
                Actions.moveTo(sw, y, 0.30f, Interpolation.smooth),
                Actions.run(r)));
    }

    @Override
    public void show() {
        super.show();
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void render(float delta) {
        // Each frame clears the screen and stretches the menu background over the world before the
        // stage draws on top.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.draw(Assets.menuBackground, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        // act advances the slide and fade actions, and those can trigger a screen change through
        // Actions.run.
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // When LayoutUtils.isStageSize returns true, the viewport and panel are left unchanged.
        if (LayoutUtils.isStageSize(stage, width, height)) return;
        // Centring the camera keeps the world origin at the bottom left, which matches the
        // coordinates layoutPanel uses.
        stage.getViewport().update(width, height, true);
        layoutPanel(false);
    }

    @Override
    public void dispose() {
        // Releases the stage and batch this screen created; textures and patches from Assets are
        // not touched.
        stage.dispose();
        batch.dispose();
    }

    @Override
    public Stage getStage() {
        return stage;
    }
}
