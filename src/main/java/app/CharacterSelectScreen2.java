/*
 * Shows saved characters in a centered popup over a stretched backdrop. The left column holds a
 * scrollable character list above Play, Create and Add buttons, and the right column holds a news
 * card. Settings and language buttons sit in the top-right corner. The constructor builds the
 * widgets in a fixed order: top buttons, then content, then the dimmer, then the panel, and
 * finally layoutDialog, which slides the panel in once. selectedIndex indexes both characters and
 * rowButtons. A row click sets it and updateButtons enables Play. A confirmed delete removes the
 * entry from the stored settings and from the local list, then rebuilds only the list through
 * refreshCharacterList. A language change rebuilds the whole inner content through rebuildContent.
 * Escape or Back slides the popup out and then exits the app.
 */
package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.ArrayList;
import java.util.List;

/**
 * All sizes are in world units of a ScreenViewport, so they are effectively pixels. The ratio
 * fields are static, so a change through setSizeRatios applies to every instance the next time
 * layoutDialog runs.
 */
public class CharacterSelectScreen2 extends ScreenAdapter {
    // ===== Size & animation (outer popup) =====
    private static float widthRatio = 0.6f;
    /**
     * widthRatio and heightRatio are fractions of the viewport. Only setSizeRatios changes them,
     * and it keeps both within [0.2, 0.95].
     */
    private static float heightRatio = 0.9f;
    /**
     * MIN_W and MIN_H are floors in world units, while MAX_W and MAX_H are fractions of the
     * viewport that cap the popup size in layoutDialog.
     */
    private static final float MIN_W = 320f, MIN_H = 220f;
    private static final float MAX_W = 0.95f, MAX_H = 0.95f;

    // column ratios
    private static final float LEFT_RATIO = 0.55f;
    /**
     * The two ratios add up to 1.0. The header row and the body row both use them, so each header
     * lines up over its own pane.
     */
    private static final float RIGHT_RATIO = 0.45f;

    /**
     * Out-of-range input is clamped rather than rejected, so setSizeRatios(1.2f, 0.1f) stores 0.95
     * and 0.2. Nothing is relaid out until the next layoutDialog call, which happens on resize or
     * on a content rebuild.
     */
    public static void setSizeRatios(float widthFraction, float heightFraction) {
        widthRatio = clamp(widthFraction, 0.2f, 0.95f);
        heightRatio = clamp(heightFraction, 0.2f, 0.95f);
    }

    /**
     * If min were greater than max, the outer Math.max would make min win. Every caller here
     * passes 0.2 and 0.95.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;

    /**
     * The session and the connection manager come from the game's bridge and are passed unchanged
     * to every screen opened from here.
     */
    final PackDownloader session;
    final Callbacks gameClient;

    /**
     * This screen loads the backdrop itself, so dispose releases it, unlike the shared Assets
     * textures.
     */
    private final Texture backdrop;

    private Table panel;       // outer popup
    private Actor dimmer;      // full-screen dimmer
    private Table content;     // inner content table
    /**
     * This flag makes the slide-in happen only once. Every later layoutDialog call just centers
     * the panel.
     */
    private boolean introAnimated = false;

    // row height for character buttons
    private final float rowHeight =
        Math.max(Assets.listItemPatch.getTotalHeight(), 44f) + 16f;

    // Saved characters
    final List<ConfigManager.SavedCharacter> characters = new ArrayList<>();
    /**
     * A value of -1 means nothing is selected. Any value in [0, characters.size()) indexes
     * characters and rowButtons at the same position.
     */
    int selectedIndex = -1;
    /**
     * This list is rebuilt together with the rows, so it always holds the Button widgets of the
     * list that is currently shown.
     */
    final List<Button> rowButtons = new ArrayList<>();

    // top-right buttons
    private ImageButton menuButton;
    private ImageButton languageButton; // cycles the game language (en, de, ms, pt)
    // left column buttons
    private TextButton playButton;
    private TextButton createButton;
    private TextButton addButton;

    private Table listTable;
    private ScrollPane scrollPane;

    /**
     * The order of steps matters here. characters must be filled before buildContent, because the
     * list rows and updateButtons read it. The panel must exist before layoutDialog(true) can
     * position and animate it.
     */
    public CharacterSelectScreen2(MainGame game) {
        this.game = game;

        this.stage = new Stage(new ScreenViewport());
        this.batch = new SpriteBatch();

        this.session = game.getBridge().getSessionManager();
        this.gameClient = game.getBridge().getConnectionManager();
        // This registers the connection manager as the session's login listener before any later
        // screen uses the pair.
        this.session.setLoginListener(this.gameClient);

        // The stage receives all input, including the key events that the Escape/Back listener
        // below handles.
        Gdx.input.setInputProcessor(stage);

        // This is a local copy of the stored list, and deletions remove the same index from both
        // lists.
        characters.addAll(game.settings.getCharacters());

        // backdrop texture
        this.backdrop = new Texture(Gdx.files.internal("pack1/backdrop_menuscreen_125.png"));
        this.backdrop.setFilter(
            Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        // top buttons
        initTopButtons();

        // buildContent also assigns listTable, scrollPane and the three column buttons as a side
        // effect.
        this.content = buildContent();

        // dimmer
        createDimmer();

        // outer popup table (NinePatch background)
        panel = new Table();
        NinePatchDrawable bg = new NinePatchDrawable(Assets.panelPatch);
        panel.setBackground(bg);
        // pad based on panel patch corners
        panel.pad(
            Assets.panelPatch.getTopHeight(), Assets.panelPatch.getLeftWidth(),
            Assets.panelPatch.getBottomHeight(), Assets.panelPatch.getRightWidth()
        );
        // The content fills the panel inside the padding, which matches the borders of the
        // nine-patch.
        panel.add(content).grow();

        stage.addActor(panel);
        // Passing true makes this first layout start the panel at the right edge and slide it to
        // the center.
        layoutDialog(true);
        Assets.playSfx(1);

        // This listener sits on the stage itself, so it sees key events however focus lies inside
        // the popup.
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown (InputEvent event, int keyCode) {
                boolean isEscape = keyCode == com.badlogic.gdx.Input.Keys.ESCAPE;
                boolean isBack   = keyCode == com.badlogic.gdx.Input.Keys.BACK;

                if (isEscape || isBack) {
                    // Slide the dialog out, then exit the game
                    animateOut(Gdx.app::exit);
                    // Returning true marks the key as consumed. Returning false below lets other
                    // listeners see the key.
                    return true; // handled
                }
                return false;
            }
        });

    }

    // ================= TOP BUTTONS =================
    private void initTopButtons() {
        // Settings
        menuButton = new ImageButton(new TextureRegionDrawable(Assets.settings_idle));
        // The raw listener receives every event. Only touch-down events, as judged by
        // SettingsScreens.isTouchDown, open the options screen.
        menuButton.addListener(ev -> {
            if (SettingsScreens.isTouchDown(ev)) {
                Assets.playSfx(3);
                game.setScreen(SettingsScreens.buildOptionsScreen(game));
                return true;
            }
            return false;
        });

        // --- language button ---
        final String[] langs = {"en", "de", "ms", "pt"};
        String curr = game.settings.getLanguage();
        // Any language string other than de, ms or pt shows the English flag, including a null
        // one.
        Texture flag = "de".equals(curr) ? Assets.flagDe :
            "ms".equals(curr) ? Assets.flagMs :
                "pt".equals(curr) ? Assets.flagPt :
                    Assets.flagEn; // default en

        languageButton = new ImageButton(new TextureRegionDrawable(new TextureRegion(flag)));
        languageButton.setSize(menuButton.getWidth(), menuButton.getHeight());
        languageButton.addListener(ev -> {
            if (!SettingsScreens.isTouchDown(ev)) return false;

            String now = game.settings.getLanguage();
            // indexOf returns -1 for an unknown language, and (-1 + 1) % 4 = 0 selects "en". From
            // "pt" (index 3), (3 + 1) % 4 = 0 also wraps back to "en".
            int idx = java.util.Arrays.asList(langs).indexOf(now);
            String next = langs[(idx + 1) % langs.length];

            game.settings.setLanguage(next);

            // update flag art
            Texture newFlag = "de".equals(next) ? Assets.flagDe :
                "ms".equals(next) ? Assets.flagMs :
                    "pt".equals(next) ? Assets.flagPt :
                        Assets.flagEn;
            TextureRegionDrawable nd = new TextureRegionDrawable(new TextureRegion(newFlag));
            // The style of the existing button is changed in place. The top buttons are not
            // rebuilt by rebuildContent, so the flag has to be swapped here by hand.
            ImageButton.ImageButtonStyle st = languageButton.getStyle();
            st.imageUp = nd; st.imageDown = nd;

            Assets.playSfx(3);
            // This runs after setLanguage, so buildContent reads the new language for every label.
            rebuildContent(); // translate UI
            return true;
        });

        stage.addActor(menuButton);
        stage.addActor(languageButton);
        layoutTopButtons();
    }

    /**
     * This anchors both buttons to the top-right corner, with the language button left of the
     * settings button. For an 800x600 world with 64x64 buttons, settings lands at (716, 516) and
     * language at (642, 516).
     */
    private void layoutTopButtons() {
        Viewport vp = stage.getViewport();
        final float w = vp.getWorldWidth();
        final float h = vp.getWorldHeight();
        final float pad = 20f, gap = 10f;

        float bw = menuButton.getPrefWidth();
        float bh = menuButton.getPrefHeight();

        menuButton.setSize(bw, bh);
        languageButton.setSize(bw, bh);

        menuButton.setPosition(w - bw - pad, h - bh - pad);
        languageButton.setPosition(menuButton.getX() - gap - bw, menuButton.getY());
    }

    // ================= INNER CONTENT =================
    private Table buildContent() {
        // The language is read once here, and every label built in this pass uses it.
        String lang = game.settings.getLanguage();

        Table root = new Table();
        root.top().left();

        // ----- [HEADER ROW] -----
        Table header = new Table();
        header.top().left();
        header.defaults().pad(0f).space(0f);

        // LEFT header
        Table leftHeader = new Table();
        leftHeader.setBackground(new NinePatchDrawable(Assets.headerPaymentsPatch));
        Label.LabelStyle leftHStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        Label leftTitle = new Label(Assets.translate(lang, "id_new_game_vocation"), leftHStyle);
        leftTitle.setAlignment(Align.center);
        leftHeader.add(leftTitle).grow().center();

        // RIGHT header
        Table rightHeader = new Table();
        rightHeader.setBackground(new NinePatchDrawable(Assets.headerPaymentsPatch));
        Label.LabelStyle rightHStyle = new Label.LabelStyle(Assets.font, Color.WHITE);
        Label rightTitle = new Label(
            (Assets.translate(lang, "id_news") != null)
                ? Assets.translate(lang, "id_news")
                : "Server News",
            rightHStyle
        );
        rightTitle.setAlignment(Align.center);
        rightHeader.add(rightTitle).grow().center();

        // Each width is a percentage of the header table itself. minWidth(0) lets a cell shrink
        // below the preferred width of its label, so a long title cannot push the row wider than
        // the popup.
        header.add(leftHeader)
            .width(Value.percentWidth(LEFT_RATIO, header))
            .minWidth(0) // <-- allow shrinking
            .height(Assets.headerPaymentsPatch.getTotalHeight());
        header.add(rightHeader)
            .width(Value.percentWidth(RIGHT_RATIO, header))
            .minWidth(0) // <-- allow shrinking
            .height(Assets.headerPaymentsPatch.getTotalHeight());

        // growX stretches the header across the root, which is what gives the percentage widths a
        // real base.
        root.add(header).growX().row();

        // ----- [BODY ROW: two panes] -----
        Table body = new Table();
        body.top().left();
        // These defaults apply to both panes, so each one stretches to the full body height.
        body.defaults().pad(0f).space(0f).growY().minWidth(0); // <-- allow shrinking

        // LEFT pane content (list panel sits inside a ScrollPane, with Play/Create/Add below)
        listTable = new Table();
        listTable.top().left();
        listTable.defaults().pad(0f).space(0f).growX();

        // rowButtons is cleared before the rows are built again, so stale buttons from an earlier
        // build never remain in the list.
        rowButtons.clear();
        scrollPane = new ScrollPane(buildCharacterList());
        // The scroll bars stay visible, and only vertical scrolling is allowed, with no bounce.
        // The same settings are repeated in refreshCharacterList, so the two list panes behave
        // alike.
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setForceScroll(false, true);
        scrollPane.setOverscroll(false, false);
        scrollPane.setFlickScroll(true);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setTouchable(Touchable.enabled);

        // Pin the list to the top
        listTable.add(scrollPane).grow().minWidth(0).row(); // <-- allow shrinking

        // the buttons below the list
        Table listButtonsTable = new Table();
        listButtonsTable.top();
        listButtonsTable.defaults().pad(0f).space(0f).growX();

        // Buttons are 85% of the list-item patch height but never less than 38. A patch height of
        // 40 gives 34, which is raised to 38.
        float btnHeight = Math.max(Assets.listItemPatch.getTotalHeight() * 0.85f, 38f);

        String playTxt = Assets.translate(lang, "id_start_game");
        // If id_start_game translates to null or an empty string, the label falls back to the
        // id_play key.
        if (playTxt == null || playTxt.isEmpty()) playTxt = Assets.translate(lang, "id_play");
        playButton = LayoutUtils.createButton(playTxt);
        playButton.getLabel().setEllipsis(true);
        playButton.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent e, Actor a) {
                // Play does nothing without a valid selection, even if the disabled state is
                // bypassed.
                if (selectedIndex < 0 || selectedIndex >= characters.size())
                    return;

                Assets.playSfx(3);
                ConfigManager.SavedCharacter sel = characters.get(selectedIndex);

                // The password screen receives the selected name and world number, together with
                // the same connection manager and session.
                game.setScreen(new PasswordScreen(
                    game, sel.name, sel.worldNr, gameClient, session
                ));
            }
        });

        // The English phrase itself is used as the translation key. A null or empty result falls
        // back to the fixed literal below.
        String createTxt = Assets.translate(lang, "Create Character");
        if (createTxt == null || createTxt.isEmpty()) createTxt = "Criar personagem";
        createButton = LayoutUtils.createButton(createTxt);
        createButton.getLabel().setEllipsis(true);
        createButton.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent e, Actor a) {
                Assets.playSfx(3);
                game.setScreen(new CharacterSelectScreen(game, gameClient, session));
            }
        });

        String addTxt = Assets.translate(lang, "id_add_character_name");
        if (addTxt == null || addTxt.isEmpty()) addTxt = "Adicionar existente?";
        addButton = LayoutUtils.createButton(addTxt);
        addButton.getLabel().setEllipsis(true);
        addButton.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent e, Actor a) {
                Assets.playSfx(3);
                game.setScreen(new CharacterCreateScreen(game, gameClient, session));
            }
        });

        listButtonsTable.add(playButton).height(btnHeight).row();
        listButtonsTable.add(createButton).height(btnHeight).row();
        listButtonsTable.add(addButton).height(btnHeight).row();

        int numButtons = 3;
        if (numButtons >= 4) {
            // 4+ buttons → use a ScrollPane
            ScrollPane buttonsScroll = new ScrollPane(listButtonsTable);
            buttonsScroll.setFadeScrollBars(false);        // keep visible
            buttonsScroll.setScrollingDisabled(true, false); // vertical-only scroll
            buttonsScroll.setForceScroll(true, true);      // force scroll bars
            buttonsScroll.setOverscroll(false, false);     // no bounce
            buttonsScroll.setFlickScroll(true);          // touch flick friendly
            buttonsScroll.setSmoothScrolling(true);        // smooth drag
            buttonsScroll.setTouchable(Touchable.enabled); // ensure touch input works

            // Fill full width below the list; fixed height of two buttons
            listTable.add(buttonsScroll)
                .growX()
                .minWidth(0)
                .height((btnHeight * 2f) + 2f)
                .row();
        } else {
            // The button table takes its natural height directly under the list, so the list
            // cell's grow takes all the remaining vertical space.
            listTable.add(listButtonsTable).growX().minWidth(0).row();
        }




        // RIGHT pane (server news)
        Table rightPane = buildNewsPanel();

        // Place the panes under the headers
        body.add(listTable).width(Value.percentWidth(LEFT_RATIO, body)).minWidth(0).growY(); // <-- allow shrinking
        // Both pane widths are fractions of the body, which uses the same ratios as the header
        // row, so the columns stay aligned.
        body.add(rightPane).width(Value.percentWidth(RIGHT_RATIO, body)).minWidth(0).growY(); // <-- allow shrinking

        root.add(body).grow().row();

        // This runs at the end of every build, so a rebuilt Play button immediately matches the
        // current selection.
        updateButtons();
        return root;
    }

    /** News card shown in the right column. */
    private Table buildNewsPanel() {
        // The card repeats the popup's panel patch and pads by its border sizes, so the news text
        // never overlaps the frame.
        Table card = new Table();
        card.setBackground(new NinePatchDrawable(Assets.panelPatch));
        card.top().left();
        card.defaults().pad(0f).space(0f).growX();

        // Pad inside card to respect panelPatch
        card.pad(
            Assets.panelPatch.getTopHeight(), Assets.panelPatch.getLeftWidth(),
            Assets.panelPatch.getBottomHeight(), Assets.panelPatch.getRightWidth()
        );

        // Inner content that grows + scrolls
        Table content = new Table();
        content.top().left();
        // let rows grow and allow shrinking inside scrollpane
        content.defaults().pad(0f).space(0f).expandX().fillX();

        // --- get last stored news text ---
        String savedNews = ConfigManager.getLastNewsText();
        // Null, empty or whitespace-only stored text falls back to the fixed greeting.
        if (savedNews == null || savedNews.trim().isEmpty()) {
            savedNews = "Welcome To JTME";
        }

        // --- list panel style for this card ---
        Table newsItemTable = new Table();
        newsItemTable.setBackground(new NinePatchDrawable(Assets.listItemPatch));
        newsItemTable.top().left();
        newsItemTable.defaults().pad(0f).space(0f).expandX().fillX();
        // inner padding for text
        newsItemTable.pad(
            Assets.listItemPatch.getTopHeight(), Assets.listItemPatch.getLeftWidth(),
            Assets.listItemPatch.getBottomHeight(), Assets.listItemPatch.getRightWidth()
        );


        // A null or empty translation of id_news falls back to the literal title.
        String newsLabelText = Assets.translate(game.settings.getLanguage(), "id_news");
        if (newsLabelText == null || newsLabelText.isEmpty()) {
            newsLabelText = "Server News";
        }

        Label newsLabelTitle = new Label(
            newsLabelText,
            new Label.LabelStyle(Assets.font, new Color(1, 1, 1, 0.85f))
        );
        newsLabelTitle.setAlignment(Align.left);
        newsLabelTitle.setEllipsis(true);

        Label newsLabel = new Label(
            savedNews,
            new Label.LabelStyle(Assets.font, Color.WHITE)
        );
        newsLabel.setWrap(true);
        // With wrap enabled and no height limit, long news grows the content table downward. The
        // surrounding scroll pane then scrolls it vertically.
        newsLabel.setAlignment(Align.topLeft | Align.left);

        // fill in content
        newsItemTable.add(newsLabelTitle).left().padBottom(6f).growX().row();
        newsItemTable.add(newsLabel).expandX().fillX().left().row();

        // add into main content
        content.add(newsItemTable).expandX().fillX().pad(8f).row();

        // --- SCROLLPANE around that content ---
        ScrollPane newsScroll = new ScrollPane(content);
        // The setup is vertical-only with visible bars and no overscroll, matching the character
        // list.
        newsScroll.setFadeScrollBars(false);
        newsScroll.setScrollingDisabled(true, false); // only vertical scrolling
        newsScroll.setForceScroll(false, true);       // force vertical scroll bar
        newsScroll.setOverscroll(false, false);
        newsScroll.setFlickScroll(true);
        newsScroll.setSmoothScrolling(true);
        newsScroll.setTouchable(Touchable.enabled);

        // add scrollpane into card
        card.add(newsScroll).expand().fill().minWidth(0).row();

        // The card grows with its cell in the body, and the scroll pane fills the card.
        return card;
    }

    /**
     * The returned table becomes the scroll pane's widget. Its height is the number of rows times
     * rowHeight.
     */
    private Table buildCharacterList() {
        Table characterTable = new Table();
        characterTable.top();
        characterTable.defaults().growX().pad(0f).space(0f);

        // Rows are appended in characters order, so rowButtons.get(i) always belongs to
        // characters.get(i). The click handler relies on this.
        rowButtons.clear();

        // === If user has no saved characters ===
        if (characters.isEmpty()) {

            // With no characters, a single message card takes one row height. rowButtons stays
            // empty, and Play stays disabled.
            Table card = buildNoCharactersMessage();

            characterTable.add(card).growX().height(rowHeight).row();
            return characterTable;
        }

        // === Normal character list ===
        for (int i = 0; i < characters.size(); i++) {
            // The index i is captured by the row's click and delete handlers. Because every delete
            // rebuilds the list, these indices stay in step with characters.
            Actor row = buildCharacterRow(characters.get(i), i);
            characterTable.add(row)
                .growX()
                .minWidth(0)
                .height(rowHeight)
                .row();
        }

        return characterTable;
    }

    /**
     * The row is built as a checkable Button with an avatar on the left, the name and world text
     * in the middle, and a delete button on the right.
     */
    private Actor buildCharacterRow(final ConfigManager.SavedCharacter sc, final int index) {
        // This restores the highlight for the current selection when the list or the whole content
        // is rebuilt.
        boolean checked = (index == selectedIndex);

        Button.ButtonStyle btnStyle = new Button.ButtonStyle();
        btnStyle.up = new NinePatchDrawable(Assets.listItemPatch);
        // Pressing a row looks the same as idle. Only the checked state switches to the
        // highlighted patch.
        btnStyle.down = btnStyle.up;
        btnStyle.checked = new NinePatchDrawable(Assets.listItemhighlightedPatch);

        Button row = new Button(btnStyle);
        row.pad(8f);
        row.setChecked(checked);

        // ===== avatar slot =====
        float avatarSize = Math.max(32f, rowHeight - row.getPadTop() - row.getPadBottom());
        // avatarSize, computed above, is rowHeight minus the 8f top and bottom pads, with a floor
        // of 32. A rowHeight of 60 gives 44.
        TextureRegionDrawable avatarDrawable = new TextureRegionDrawable(getCharacterRegion(sc.vocation, sc.gender));

        Image avatarImg = new Image(avatarDrawable);
        Container<Image> avatarContainer = new Container<>(avatarImg);
        avatarContainer.size(avatarSize, avatarSize);
        row.add(avatarContainer).size(avatarSize, avatarSize).padRight(10f).left();
        // ======================

        String lang = game.settings.getLanguage();
        String worldFormat = Assets.translate(lang, "id_world_worldnr");
        // The translated format's %u placeholder receives the world number. A format such as
        // "World %u" with worldNr 7 becomes "World 7".
        String worldText = worldFormat.replace("%u", Integer.toString(sc.worldNr));

        Label name = new Label(sc.name, new Label.LabelStyle(Assets.font, Color.WHITE));
        // Ellipsis together with minWidth(0) on the cells lets long names be cut off instead of
        // widening the row.
        name.setEllipsis(true);

        Label sub = new Label(worldText, new Label.LabelStyle(Assets.font, new Color(1, 1, 1, 0.85f)));
        sub.setEllipsis(true);

        Table text = new Table();
        text.add(name).left().growX().minWidth(0).row();
        text.add(sub).left().growX().minWidth(0);

        row.add(text).expandX().fillX().minWidth(0).left();

        // ----- delete button -----
        ImageButton.ImageButtonStyle st = new ImageButton.ImageButtonStyle();
        st.up = new TextureRegionDrawable(new TextureRegion(Assets.button_delete));
        st.down = new TextureRegionDrawable(new TextureRegion(Assets.button_delete_active));

        ImageButton del = new ImageButton(st);
        del.addListener(new InputListener() {
            @Override public boolean touchDown (InputEvent e, float x, float y, int pointer, int button) {
                // Stopping the event keeps it from reaching the row's ClickListener, so tapping
                // delete does not also select the row.
                e.stop();
                Assets.playSfx(3);
                // The removal runs only when the settings screen calls this callback. It removes
                // the same index from the stored list and from characters, so both lists must be in
                // the same order.
                game.setScreen(SettingsScreens.buildDeleteConfirm(game, () -> {
                    game.settings.getCharacters().remove(index);
                    ConfigManager.save(game.settings);  // persist deletion
                    characters.remove(index);

                    // This adjusts the selection after a delete. With 3 selected, deleting 1 gives
                    // 2, deleting 3 gives -1, and deleting 4 leaves 3.
                    if (selectedIndex == index)
                        selectedIndex = -1;

                    if (selectedIndex > index)
                        selectedIndex--;

                    // Rebuilding the rows re-captures every index against the shortened list.
                    refreshCharacterList();
                }));

                return true;
            }
        });

        // make delete button size relative to row
        float delSize = Math.min(avatarSize, 40f);
        // The delete icon matches the avatar but is never larger than 40. An avatarSize of 44
        // gives 40, and 32 gives 32.
        row.add(del).size(delSize, delSize).right().padLeft(4f);

        // Button's own click handling toggles checked first. This loop then sets every row
        // explicitly, so clicking the already selected row keeps it highlighted and exactly one
        // row is checked.
        row.addListener(new ClickListener() {
            @Override public void clicked (InputEvent event, float x, float y) {
                selectedIndex = index;
                Assets.playSfx(3);
                for (int i = 0; i < rowButtons.size(); i++) {
                    rowButtons.get(i).setChecked(i == selectedIndex);
                }

                updateButtons();
            }
        });

        rowButtons.add(row);
        return row;
    }

    /**
     * This message card appears only when the characters list is empty.
     */
    private Table buildNoCharactersMessage() {
        Table card = new Table();
        card.setBackground(new NinePatchDrawable(Assets.listItemPatch));
        card.pad(10f);

        Label msg = new Label(
            Assets.translate(game.settings.getLanguage(), "id_no_characters_yet"),
            new Label.LabelStyle(Assets.font, Color.WHITE)
        );
        msg.setAlignment(Align.center);
        msg.setWrap(true);

        card.add(msg).growX().center();
        return card;
    }

    /**
     * Null values become "none" and match no branch. Matching ignores case, so "Warrior" is
     * treated as "warrior". Any gender other than "female" gets the male region, and every other
     * vocation gets a new region over the shared unknown texture.
     */
    private TextureRegion getCharacterRegion(String vocationRaw, String genderRaw) {
        String vocation = (vocationRaw == null) ? "none" : vocationRaw.toLowerCase();
        String gender = (genderRaw == null) ? "none" : genderRaw.toLowerCase();

        if (vocation.equals("warrior")) {
            return gender.equals("female") ? Assets.warriorFemaleRegion : Assets.warriorMaleRegion;
        } else if (vocation.equals("wizard")) {
            return gender.equals("female") ? Assets.wizardFemaleRegion : Assets.wizardMaleRegion;
        } else if (vocation.equals("archer")) {
            // archer has no own region; uses the unknown picture
            return new TextureRegion(Assets.unknownCharacterTex);
        }

        // unknown vocation row uses unknown picture
        return new TextureRegion(Assets.unknownCharacterTex);
    }

    // ================= DIMMER / LAYOUT / ANIM =================
    private void createDimmer() {
        dimmer = new Image(Assets.textfieldCursor); // a white drawable, which the colour below tints
        dimmer.setColor(0, 0, 0, 0.55f);
        Viewport vp = stage.getViewport();
        dimmer.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        dimmer.setTouchable(Touchable.disabled);
        // The alpha is reset to 0 after the tint is set, so the color action fades the dimmer from
        // transparent to 0.55 over 0.15 seconds.
        dimmer.getColor().a = 0f;
        dimmer.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(dimmer);
        // toBack puts the dimmer behind the top buttons already on the stage. The panel is added
        // later, so it draws above the dimmer.
        dimmer.toBack();
    }

    /**
     * This sizes and centers the popup and stretches the dimmer over the world. It also re-anchors
     * the top buttons. On the first call with true, it starts the slide-in.
     */
    private void layoutDialog(boolean animateInIfFirst) {
        Viewport vp = stage.getViewport();
        final float ww = vp.getWorldWidth(), wh = vp.getWorldHeight();

        // the upper limit wins when the minimum does not fit
        float w = Math.min(Math.max(ww * widthRatio, MIN_W), ww * MAX_W);
        // For a world height of 200, max(180, 220) = 220, which is then capped at 190.
        float h = Math.min(Math.max(wh * heightRatio, MIN_H), wh * MAX_H);

        if (dimmer != null)
            dimmer.setBounds(0, 0, ww, wh);

        if (panel != null) {
            // Clearing actions first means a resize during the slide-in snaps the panel to its
            // final place instead of finishing the old move.
            panel.clearActions();
            panel.setSize(w, h);

            float centeredX = (ww - w) * 0.5f;
            float centeredY = (wh - h) * 0.5f;

            if (animateInIfFirst && !introAnimated) {
                // The panel starts just off the right edge at its final height and moves left to
                // the center over 0.3 seconds.
                panel.setPosition(ww, centeredY);
                panel.addAction(Actions.moveTo(centeredX, centeredY, 0.3f));
                introAnimated = true;
            } else {
                panel.setPosition(centeredX, centeredY);
            }

            // This forces the new size to lay out the table immediately rather than on the next
            // draw.
            panel.invalidateHierarchy();
            panel.validate();
        }

        // The top buttons are re-anchored on every layout because their position depends on the
        // world size.
        layoutTopButtons();
    }

    /** Re-create scrollPane contents (keeps the same cell) */
    void refreshCharacterList() {

        // Both fields are null until buildContent has run.
        if (listTable == null || scrollPane == null)
            return;

        // find the cell we want to preserve (the one that holds the scrollPane)
        int idx = listTable.getCells().indexOf(listTable.getCell(scrollPane), true);

        // remove the actor from the hierarchy
        scrollPane.remove();

        // rebuild content
        rowButtons.clear();
        // The new pane is configured exactly like the one created in buildContent.
        ScrollPane newSp = new ScrollPane(buildCharacterList());
        newSp.setFadeScrollBars(false);
        newSp.setScrollingDisabled(true, false);
        newSp.setForceScroll(false, true);
        newSp.setOverscroll(false, false);
        newSp.setFlickScroll(true);
        newSp.setSmoothScrolling(true);
        newSp.setTouchable(Touchable.enabled);


        // re-add actor and set it as the cell's actor
        listTable.addActorAt(0, newSp); // ensure actor is in hierarchy
        // Reusing the same cell keeps the list above the buttons and keeps its grow settings. The
        // cell is found by the identity of the old scrollPane, which is why the field is updated
        // right after.
        listTable.getCells().get(idx).setActor(newSp).grow().minWidth(0);
        scrollPane = newSp;

        updateButtons();
    }

    /**
     * The whole inner content is re-created inside the existing panel, which keeps its size,
     * position and background.
     */
    private void rebuildContent() {
        if (panel == null)
            return;

        // The selection and characters survive a rebuild; only the widgets are re-created.
        content.remove();
        // buildContent also replaces listTable, scrollPane and the button fields, so later
        // refreshes act on the new widgets.
        content = buildContent();
        // clearChildren removes the old cells as well as the actors, so only the new content
        // occupies the panel.
        panel.clearChildren();
        panel.add(content).grow();
        updateButtons();
        // Since introAnimated is already set, this just recenters the panel without animating.
        layoutDialog(false);
    }

    /** Enable/disable Play depending on selection */
    void updateButtons() {
        // Play is enabled only for an index in [0, characters.size()). At 0.55 alpha it also looks
        // disabled.
        boolean enabled = selectedIndex >= 0 && selectedIndex < characters.size();

        // Before the first buildContent there is no Play button, so this guard keeps the method
        // harmless to call early.
        if (playButton != null) {
            playButton.setDisabled(!enabled);
            playButton.getColor().a = enabled ? 1f : 0.55f;
        }
    }

    /**
     * This slides the panel off the right edge while the dimmer fades out. The callback runs after
     * the 0.3 second move, or immediately if there is no panel.
     */
    void animateOut(Runnable after) {
        if (panel == null) {
            if (after != null)
                after.run();
            return;
        }

        if (dimmer != null) {
            // The dimmer fade is 0.2 seconds, so it finishes before the 0.3 second panel slide
            // ends.
            dimmer.addAction(Actions.color(new Color(0, 0, 0, 0f), 0.20f));
        }

        // The target is the right edge of the world at the panel's current height, the same spot
        // the slide-in started from.
        float targetX = stage.getViewport().getWorldWidth();
        float targetY = panel.getY();

        Assets.playSfx(2);

        // The sequence makes the callback, such as exiting the app, wait until the slide has
        // finished.
        panel.addAction(Actions.sequence(
            Actions.moveTo(targetX, targetY, 0.3f),
            Actions.run(after)
        ));
    }

    // ================= SCREEN LIFE =================
    @Override public void render(float delta) {
        // This clears to black, then draws the backdrop stretched over the whole world before the
        // stage, so every widget appears on top of it.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Drawing with the stage camera puts the backdrop in the same world coordinates as the UI.
        batch.setProjectionMatrix(stage.getCamera().combined);
        batch.begin();
        batch.draw(backdrop, 0, 0,
            stage.getViewport().getWorldWidth(),
            stage.getViewport().getWorldHeight());
        batch.end();

        // act runs the slide, fade and scroll actions before draw shows their current state.
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The method returns early when LayoutUtils.isStageSize reports that the stage already
        // matches this size, so no relayout happens.
        if (LayoutUtils.isStageSize(stage, width, height)) return;
        // Passing true centers the camera, which keeps world (0, 0) at the bottom-left corner that
        // the layout math assumes.
        stage.getViewport().update(width, height, true);
        layoutDialog(false);
    }

    @Override public void dispose() {
        // Shared Assets are not disposed here
        stage.dispose();
        batch.dispose();
        backdrop.dispose();
    }
}
