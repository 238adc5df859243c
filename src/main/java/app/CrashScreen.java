/*
 * Shows a crash report inside the running libGDX app in place of the game screen. show builds a
 * scene2d stage at the configured window size. Its skin is made from one-pixel solid-colour
 * textures, so it needs no asset files. The report sits in a vertical scroll pane with Copy and
 * Close buttons; Ctrl+C and Escape do the same through a stage key listener. render only clears
 * and draws the stage, and dispose frees the stage, the skin and the four textures it created.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane.ScrollPaneStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

/** Tela de erro padrão do jogo. Mostra detalhes do crash sem voltar ao gameplay. */
public final class CrashScreen extends ScreenAdapter {
    private final MainGame game;
    /**
     * Never null after construction; read by the copy button and the Ctrl+C handler.
     */
    final String details;

    private Stage stage;
    private Skin skin;
    /**
     * The one-pixel textures behind the skin drawables, kept so dispose can free them.
     */
    private Texture bgK, panelK, btnUpK, btnDownK;

    public CrashScreen(MainGame game, String details) {
        this.game = game;
        // A null report becomes placeholder text, so the Label and the clipboard always get a
        // string.
        this.details = details == null ? "(no crash details)" : details;
    }

    @Override
    public void show() {
        int vw = game.getSettings().getWindowWidth();
        int vh = game.getSettings().getWindowHeight();
        // Scaling.none makes world units match the configured window size instead of stretching to
        // the real window; with the default 640x360, the card sizes below are computed from those
        // numbers.
        ScalingViewport vp = new ScalingViewport(Scaling.none, vw, vh);
        stage = new Stage(vp);
        // The stage takes over all input, so the previous screen's processor no longer receives
        // events.
        Gdx.input.setInputProcessor(stage);

        // Has to run before the tables below, which look up drawables and styles by name in the
        // skin.
        loadSkin();

        Table root = new Table();
        root.setFillParent(true);
        root.setBackground(skin.getDrawable("bg"));
        root.pad(24f);
        stage.addActor(root);

        Table card = new Table();
        card.setBackground(skin.getDrawable("panel"));
        card.pad(16f);

        Label title = new Label("An unexpected error occurred", skin, "title");
        title.setAlignment(Align.left);

        Label hint = new Label("Copy the details below and send them to support/dev.", skin, "hint");
        hint.setAlignment(Align.left);

        Label body = new Label(details, skin, "content");
        body.setWrap(true);
        body.setAlignment(Align.topLeft);
        ScrollPane sc = new ScrollPane(body, skin);
        sc.setFadeScrollBars(false);
        // Horizontal scrolling is off so the wrapped label fits the pane width; only vertical
        // scrolling remains.
        sc.setScrollingDisabled(true, false);
        sc.setOverscroll(false, false);

        TextButton copyBtn = new TextButton("Copy", skin, "btn");
        TextButton closeBtn = new TextButton("Close", skin, "btn");

        copyBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                try { Gdx.app.getClipboard().setContents(details); } catch (Throwable ignored) {}
            }
        });
        closeBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                try { Gdx.app.exit(); } catch (Throwable ignored) {}
            }
        });

        Table buttons = new Table();
        buttons.add(copyBtn).height(42).width(160).padRight(12);
        buttons.add(closeBtn).height(42).width(160);

        float W = stage.getWidth();
        float H = stage.getHeight();
        // Card size is clamped to the stage: at 640x360 the pane is min(920, 560) = 560 wide and
        // min(560, 140) = 140 high, where H - 220 leaves room for the title, hint, buttons and
        // padding.
        float cardW = Math.min(920f, W - 80f);
        float cardH = Math.min(560f, H - 220f);

        card.add(title).growX().left().row();
        card.add(hint).growX().left().padTop(6).row();
        // Fixed width and height make the scroll pane, not the card, absorb a long report.
        card.add(sc).width(cardW).height(cardH).padTop(12).growX().row();
        card.add(buttons).padTop(12).left();

        root.add(card).center();

        // ClickListener is used only for its keyDown hook; with no keyboard focus set, the stage
        // sends key events to its root, where this listener sits.
        stage.addListener(new ClickListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Either Control key counts; returning true marks the key event as handled.
                boolean ctrl = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
                if (ctrl && keycode == Keys.C) { try { Gdx.app.getClipboard().setContents(details); } catch (Throwable ignored) {} return true; }
                if (keycode == Keys.ESCAPE) { try { Gdx.app.exit(); } catch (Throwable ignored) {} return true; }
                return false;
            }
        });
    }

    private void loadSkin() {
        skin = new Skin();
        bgK = solid(Color.BLACK);
        panelK = solid(new Color(0.95f, 0.95f, 0.95f, 1f));
        btnUpK = solid(new Color(0.2f, 0.2f, 0.2f, 1f));
        btnDownK = solid(new Color(0.12f, 0.12f, 0.12f, 1f));
        skin.add("bg", new TextureRegionDrawable(bgK), Drawable.class);
        skin.add("panel", new TextureRegionDrawable(panelK), Drawable.class);
        skin.add("btnUp", new TextureRegionDrawable(btnUpK), Drawable.class);
        skin.add("btnDown", new TextureRegionDrawable(btnDownK), Drawable.class);

        // Falls back to libGDX's built-in font so the screen can still draw text when Assets.font
        // is null.
        BitmapFont font = Assets.font != null ? Assets.font : new BitmapFont();
        skin.add("font", font);
        skin.add("title", new LabelStyle(font, Color.BLACK));
        skin.add("hint", new LabelStyle(font, new Color(0.15f, 0.15f, 0.15f, 1f)));
        skin.add("content", new LabelStyle(font, Color.BLACK));

        ScrollPaneStyle sps = new ScrollPaneStyle();
        sps.background = skin.getDrawable("panel");
        // Registered as default because the ScrollPane(body, skin) constructor looks up the style
        // of that name.
        skin.add("default", sps, ScrollPaneStyle.class);

        TextButtonStyle bs = new TextButtonStyle();
        bs.up = skin.getDrawable("btnUp");
        bs.down = skin.getDrawable("btnDown");
        bs.font = font;
        bs.fontColor = Color.WHITE;
        skin.add("btn", bs);
    }

    /**
     * Fills a 1x1 RGBA8888 pixmap with one colour and uploads it; the pixmap is freed at once and
     * the texture is left for the caller to dispose. A TextureRegionDrawable stretches it to any
     * size.
     */
    private static Texture solid(Color c) { Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888); p.setColor(c); p.fill(); Texture t = new Texture(p); p.dispose(); return t; }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1f);
        Gdx.gl.glClear(com.badlogic.gdx.graphics.GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    /**
     * true recentres the camera so the layout stays in place after a resize.
     */
    @Override public void resize(int width, int height) { stage.getViewport().update(width, height, true); }

    @Override
    public void dispose() {
        // Each release is guarded on its own so one failure does not stop the rest; the null
        // checks cover dispose before show.
        try { if (stage != null) stage.dispose(); } catch (Throwable ignored) {}
        try { if (skin != null) skin.dispose(); } catch (Throwable ignored) {}
        try { if (bgK != null) bgK.dispose(); } catch (Throwable ignored) {}
        try { if (panelK != null) panelK.dispose(); } catch (Throwable ignored) {}
        try { if (btnUpK != null) btnUpK.dispose(); } catch (Throwable ignored) {}
        try { if (btnDownK != null) btnDownK.dispose(); } catch (Throwable ignored) {}
    }
}
