/*
 * Shows a modal password panel for one saved character and world, then hands off to the login
 * screen and starts the server connection. The constructor builds a dimmer, wraps the content from
 * buildContent in a nine-patch Container, and slides it in from the right edge through
 * layoutPanel. The password field is prefilled from the matching saved character when its flag is
 * "always". submitPassword writes the flag and the encoded password back to that character, saves
 * the settings and connects through the PackDownloader. Every exit path goes through slideOutThen,
 * which animates the panel off to the right before running the next screen change.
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
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;

/**
 * Owns its own Stage and SpriteBatch, which are released in dispose; the stage is also made the
 * input processor as soon as the screen is built.
 */
public class PasswordScreen extends ScreenAdapter {
    final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;
    private final Callbacks callbacks;
    private final PackDownloader client;
    private Container<Table> panelContainer;
    private Actor dimmer;
    private Table contentTable;
    /**
     * Keeps the slide-in to a single run; later layoutPanel calls, such as on resize, just place
     * the panel at the centre.
     */
    private boolean slideInDone = false;

    // Scale controls
    private static float widthFactor = 0.60f;   // 60% of world width
    /**
     * Shared by every instance because they are static, so a setPanelScale call affects all later
     * layouts.
     */
    private static float heightFactor = 0.90f;  // 90% of world height

    /** Set panel scale relative to world size, clamped to 0.2..0.95. */
    public static void setPanelScale(float w, float h) {
        // Each factor is clamped to 0.2..0.95, so 1.2 becomes 0.95 and 0.1 becomes 0.2.
        widthFactor = Math.max(0.2f, Math.min(0.95f, w));
        heightFactor = Math.max(0.2f, Math.min(0.95f, h));
    }

    private final String characterName;
    private final int worldNr;

    TextField passwordField;
    TextButton savePasswordButton;
    /**
     * Mirrors the save toggle; it is loaded from the saved character in buildContent and read
     * again in submitPassword.
     */
    boolean savePassword = false;

    public PasswordScreen(MainGame game, String characterName, int worldNr, Callbacks callbacks, PackDownloader client) {
        this.game = game;
        this.characterName = characterName;
        this.worldNr = worldNr;
        this.callbacks = callbacks;
        this.client = client;

        stage = new Stage(new ScreenViewport());
        batch = new SpriteBatch();
        // The stage receives all input from here on, including the Esc/Back listener added below.
        Gdx.input.setInputProcessor(stage);

        // The dimmer is added before the panel and then sent to the back, so it stays below the
        // panel and above the menu background.
        addDimmer();

        // Build standalone panel content
        contentTable = buildContent();
        
        // Create container with panel background + center on screen
        panelContainer = new Container<>(contentTable);
        // panel background patch
        panelContainer.setBackground(new NinePatchDrawable(Assets.panelPatch));
        // Makes the content table fill the container, whose size layoutPanel sets.
        panelContainer.fill();

        // Add directly to stage root
        stage.addActor(panelContainer);

        // layout (centers) and optional slide-in animation
        layoutPanel(true);
        // The slide-in starts at the right edge and uses the slideInDone guard, so it runs only on
        // this first layout.
        Assets.playSfx(1);

        // Esc / Back handling
        stage.addListener(new InputListener(){ 
            @Override 
            public boolean keyDown(InputEvent event, int keycode){ 
                // Esc and Back follow the same path as the header back button: sound 3, slide out,
                // then character select.
                if(keycode==Input.Keys.ESCAPE || keycode==Input.Keys.BACK){ 
                    Assets.playSfx(3); 
                    slideOutThen(()-> game.setScreen(new CharacterSelectScreen2(game))); 
                    return true;
                } 
                return false; 
            }
        });
    }

    /**
     * Builds a root table with three rows: header, a vertically scrolling grid, and a footer with
     * OK. As a side effect it creates passwordField and savePasswordButton, which later handlers
     * rely on.
     */
    private Table buildContent() {
        final String lang = game.getSettings().getLanguage();

        // ROOT grid
        Table root = new Table();
        root.top().left();

        // ===== Header: patch + overlay (LEFT icon | CENTER title | RIGHT spacer) =====
        Table headerTable = new Table();
        headerTable.setBackground(new NinePatchDrawable(Assets.headerPaymentsPatch));

        ImageButton back = new ImageButton(new TextureRegionDrawable(new TextureRegion(Assets.backTexture)));
        back.addListener(new ChangeListener() {
            @Override public void changed(ChangeEvent event, Actor actor) {
                Assets.playSfx(3);
                slideOutThen(()-> game.setScreen(new CharacterSelectScreen2(game)));
            }
        });

        Label title = new Label(Assets.translate(lang, "id_password"), new Label.LabelStyle(Assets.font, Color.WHITE));
        title.setAlignment(Align.center);

        float headerH = Assets.headerPaymentsPatch.getTotalHeight();
        // The empty right cell has the same size as the back button, so the title stays centred
        // between two equal cells.
        Container headerRightSpacer = new Container();
        headerRightSpacer.size(headerH, headerH);

        // symmetric overlay row
        headerTable.add(back).size(headerH, headerH).left().padLeft(-8f);
        headerTable.add(title).expandX().fillX().center();
        headerTable.add(headerRightSpacer).size(headerH, headerH).right();

        root.add(headerTable).growX().height(headerH).row();

        // ===== Content grid =====
        Table grid = new Table();
        grid.top().left();
        // Each grid row grows to the full width with 8px padding and no extra spacing.
        grid.defaults().pad(8f).space(0f).growX();

        // Character name and world
        Label nameInfo = new Label(characterName + " — " + Assets.translate(lang, "id_world") + " " + worldNr,
                new Label.LabelStyle(Assets.font, Color.WHITE));
        nameInfo.setAlignment(Align.center);
        grid.add(nameInfo).expandX().center().padBottom(6f).row();

        // Must run before the saved-data loop below, which writes into passwordField.
        addPasswordField(grid, lang);

        // Control row height
        float desiredControlH = Math.max(Assets.listItemPatch.getTotalHeight() * 0.85f, 38f);

        // Settings toggle
        savePasswordButton = LayoutUtils.createButton(Assets.translate(lang, "id_setting_never"));

        // load existing flag and saved password
        for(ConfigManager.SavedCharacter w : game.getSettings().getCharacters()){
            // Only the first character that matches both name and world number is used; with no
            // match the flag stays false and the field stays empty.
            if(w.name.equals(characterName) && w.worldNr==worldNr){
                // Any value other than "always", ignoring case, counts as not saving.
                savePassword = "always".equalsIgnoreCase(w.savePassword);
                if(savePassword && w.password!=null && !w.password.isEmpty()){
                    // Prefills only when saving is on and a stored value exists; the stored value
                    // is the Base64 form written by submitPassword.
                    passwordField.setText(LayoutUtils.decodeBase64(w.password));
                }
                break;
            }
        }
        savePasswordButton.setText(savePassword? Assets.translate(lang, "id_setting_always") : Assets.translate(lang, "id_setting_never"));
        savePasswordButton.addListener(new ChangeListener(){
            @Override public void changed(ChangeEvent e, Actor a){
                // Only flips the in-memory flag and the label; nothing is persisted until
                // submitPassword runs.
                savePassword = !savePassword;
                savePasswordButton.setText(savePassword? Assets.translate(lang, "id_setting_always") : Assets.translate(lang, "id_setting_never"));
            }
        });
        grid.add(savePasswordButton).height(desiredControlH).row();


        // Enter presses OK
        passwordField.addListener(new InputListener(){ @Override public boolean keyDown(InputEvent e, int k){ if(k==Input.Keys.ENTER || k==Input.Keys.NUMPAD_ENTER){ submitPassword(); return true;} return false; }});

        // Scrollable content area
        ScrollPane sp = new ScrollPane(grid);
        sp.setFadeScrollBars(false);
        // Horizontal scrolling is off and the vertical bar is always shown, with no overscroll
        // bounce.
        sp.setScrollingDisabled(true, false);
        sp.setForceScroll(false, true);
        sp.setOverscroll(false, false);
        sp.setFlickScroll(true);
        sp.setSmoothScrolling(true);
        sp.setTouchable(Touchable.enabled);

        root.add(sp).grow().row();

        // ===== Footer buttons =====
        Table buttonRow = new Table();
        buttonRow.top().left();
        buttonRow.defaults().pad(0f).space(0f).growX();

        TextButton okBtn = LayoutUtils.createButton(Assets.translate(lang, "id_ok"));
        okBtn.addListener(new ChangeListener(){ @Override public void changed(ChangeEvent event, Actor actor){ submitPassword(); }});

        // Right-aligned OK button with equal height
        buttonRow.add().expandX().height(desiredControlH);
        buttonRow.add(okBtn).height(desiredControlH).width(160f).right();

        root.add(buttonRow).growX().row();

        return root;
    }
    
    /**
     * Adds a rounded input row holding the masked password field and an eye toggle. Focus swaps
     * both the field style and the row background.
     */
    private void addPasswordField(Table root, String lang) {
    	// Solid thin bar drawable (1x cap height), used for the cursor
    	int barH = (int) Assets.font.getCapHeight();
    	// A 1px-wide texture as tall as the font's cap height, used as the text cursor.
    	Pixmap white = new Pixmap(1, barH, Pixmap.Format.RGBA8888);
    	white.setColor(Color.WHITE); white.fill();
    	Texture whiteTex = new Texture(white);
    	white.dispose();
    	TextureRegionDrawable cursorDrw = new TextureRegionDrawable(new TextureRegion(whiteTex));

    	// Translucent white selection highlight
    	Pixmap sel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
    	// A 1x1 pixel at 35% white, stretched by the field to draw the selection.
    	sel.setColor(1f, 1f, 1f, 0.35f);
    	sel.fill();
    	Texture selTex = new Texture(sel);
    	sel.dispose();
    	TextureRegionDrawable selectionDrw = new TextureRegionDrawable(new TextureRegion(selTex));

    	// TextField styles (normal + focused variants)
    	TextFieldStyle idleStyle = new TextFieldStyle(Assets.font, Color.WHITE, cursorDrw, selectionDrw, null);
    	// The hint text is drawn in half-transparent white.
    	idleStyle.messageFontColor = new Color(1,1,1,0.5f);

    	TextFieldStyle focusedStyle = new TextFieldStyle(Assets.font, Color.WHITE, cursorDrw, selectionDrw, null);
    	focusedStyle.messageFontColor = idleStyle.messageFontColor;

    	// The field itself
    	passwordField = new TextField("", idleStyle);
    	passwordField.setMessageText(Assets.translate(lang, "id_enter_password"));
    	// The filter accepts a typed character only while the text is shorter than 10, so typing
    	// stops at 10 characters.
    	passwordField.setTextFieldFilter((tf,c)-> tf.getText().length()<10);
    	passwordField.setBlinkTime(0.5f);
    	passwordField.setPasswordCharacter('*');
    	passwordField.setPasswordMode(true);

    	// Eye toggle icon
    	TextureRegionDrawable hideIdle   = new TextureRegionDrawable(new TextureRegion(Assets.passwordhide_idle));
    	TextureRegionDrawable hideActive = new TextureRegionDrawable(new TextureRegion(Assets.passwordhide_active));
    	TextureRegionDrawable showIdle   = new TextureRegionDrawable(new TextureRegion(Assets.passwordshow_idle));
    	TextureRegionDrawable showActive = new TextureRegionDrawable(new TextureRegion(Assets.passwordshow_active));

    	ImageButton iconButton = new ImageButton(hideIdle, hideActive);
        // The icon is 45% of the header height with a 28px floor: an 80px header gives 36, and a
        // 50px header gives 28.
        float btnSize = Math.max(28f, Assets.headerPaymentsPatch.getTotalHeight() * 0.45f);
        iconButton.setSize(btnSize, btnSize);
    	iconButton.addListener(new ChangeListener(){
    		// Starts true to match the password mode set above; each click flips it and swaps both
    		// icon states to the hide or show images.
    		boolean masked=true;
    		@Override public void changed(ChangeEvent event, Actor actor){
    			masked=!masked; passwordField.setPasswordMode(masked);
    			iconButton.getStyle().imageUp   = masked?hideIdle:showIdle;
    			iconButton.getStyle().imageDown = masked?hideActive:showActive;
    		}
    	});

    	// "UserText" box with background that reacts to focus
    	Table userText = new Table();
    	userText.setBackground(new NinePatchDrawable(Assets.grid_textfield_usertext_Idle));
    	userText.defaults().pad(8f).center();
    	userText.add(this.passwordField).expandX().fillX().left();
    	userText.add(iconButton).size(btnSize, btnSize).right();

    	// Focus swaps between NORMAL and FOCUSED styles, and toggles the panel background
    	passwordField.addListener(new FocusListener(){
    		@Override
    		public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
    			passwordField.setStyle(focused ? focusedStyle : idleStyle);
    			// A new drawable is created on every focus change, picking the active or idle
    			// textfield patch.
    			userText.setBackground(new NinePatchDrawable(
    				focused ? Assets.grid_textfield_usertext_Active
    						: Assets.grid_textfield_usertext_Idle
    			));
    		}
    	});

    	// Ctrl+A selects all
    	this.passwordField.addListener(new InputListener(){
    		@Override
    		public boolean keyDown(InputEvent e, int keycode){
    			// Either Control key counts, so Ctrl+A selects the whole text.
    			boolean ctrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)
    						|| Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
    			if(ctrl && keycode==Input.Keys.A){
    				passwordField.selectAll();
    				return true;
    			}
    			return false;
    		}
    	});

    	// Add the styled row
    	root.add(userText).row();
    }


    /**
     * Rejects text that is empty after trimming and shows a popup. Otherwise it stores the XOR
     * form in the session settings and keeps the Base64 form on the saved character only when
     * saving is on. Then it switches to LoginScreen and sends the login and pack-index requests.
     */
    void submitPassword() {
        final String lang = game.getSettings().getLanguage();
        String pw = passwordField.getText().trim();
        if (pw.isEmpty()) { 
            PopupMessage.showPopup(stage, Assets.translate(lang, "id_password_empty")); 
            return; 
        }
        String xor = LayoutUtils.xorWithKey(pw);
        // encoded form kept with the saved character
        String b64 = savePassword ? LayoutUtils.encodeBase64(pw) : "";
        for(int i=0;i<game.getSettings().getCharacters().size();i++){
        	ConfigManager.SavedCharacter w = game.getSettings().getCharacters().get(i);
        	if(w.name.equals(characterName) && w.worldNr==worldNr){
        		// Replaces the matching entry with a new record that copies every field except the
        		// password and the "always"/"never" flag.
        		game.getSettings().getCharacters().set(i, new ConfigManager.SavedCharacter(w.version,w.name,b64,w.worldNr,w.levelNr,w.lastLogin,w.vocation,w.gender,savePassword? "always":"never"));
        		break;
        	}
        }
        // Runs even when no character matched, in which case the settings are saved unchanged.
        ConfigManager.save(game.getSettings());
        // store login data in settings
        GameSettings gs = game.getSettings();
        gs.setUsername(characterName);
        gs.setPassword(xor);
        gs.setWorldNr(worldNr);
        // Hand off to the login screen and connect
        LoginScreen ls = new LoginScreen(game, client, characterName, worldNr);
        game.setActiveScreen(ls);
        // The listener is set before connect, so the LoginScreen gets the progress events from the
        // requests below.
        client.setProgressListener(ls);
        game.setScreen(ls);
        try {
            // Connects with a 5000 timeout argument; if connect or either send throws IOException,
            // the client is disconnected and the LoginScreen stays shown.
            client.connect(gs.getServerHost(), gs.getServerPort(), 5000);
            gs.setCreatingAccount(false);
            client.sendLogin(gs.getClientVersion(), gs.getLanguage(), gs.getClientId(), gs.getVocationId());
            client.sendPackIndexRequest(gs.getPixelSize(), 1);
        } catch (IOException e){ client.disconnect(); }
    }
    
    private void addDimmer(){
    	// Fades from alpha 0 to 0.55 black over 0.15s; with touch disabled it never takes clicks
    	// meant for the panel.
    	dimmer = new Image(Assets.textfieldCursor); /* a white drawable, which the colour tints */ dimmer.setColor(0,0,0,0.55f);
    	Viewport vp = stage.getViewport(); dimmer.setBounds(0,0, vp.getWorldWidth(), vp.getWorldHeight());
    	dimmer.setTouchable(Touchable.disabled); dimmer.getColor().a=0f;
    	dimmer.addAction(Actions.color(new Color(0,0,0,0.55f), 0.15f)); stage.addActor(dimmer); dimmer.toBack();
    }
    /**
     * Sizes the panel from the scale factors and clamps it between 320x220 and 95% of the world.
     * For a 1280x720 world that gives 768x648 at (256, 36); for a 400x300 world it gives 320x270.
     */
    private void layoutPanel(boolean animateIn){
    	Viewport vp = stage.getViewport();
    	float wW=vp.getWorldWidth(), wH=vp.getWorldHeight();
    	float minW=320f, minH=220f;
    	float maxW=wW*0.95f, maxH=wH*0.95f;
    	float pw = Math.min(Math.max(wW*widthFactor, minW), maxW);
    	float ph = Math.min(Math.max(wH*heightFactor, minH), maxH);
    	if (dimmer!=null) dimmer.setBounds(0,0,wW,wH);
    	if (panelContainer!=null){ 
            // Clears running actions so a new layout overrides any slide still in motion.
            panelContainer.clearActions(); 
            panelContainer.setSize(pw,ph); 
            float x=(wW-pw)*0.5f, y=(wH-ph)*0.5f; 
            if (animateIn && !slideInDone){ 
                // Starts just off the right edge at the final height, then eases to the centre
                // over 0.30s.
                panelContainer.setPosition(wW, y); 
                panelContainer.addAction(Actions.moveTo(x, y, 0.30f, Interpolation.smooth)); 
                slideInDone=true; 
            } 
            else { 
                panelContainer.setPosition(x, y); 
            }
        }
    }
    /**
     * With no panel the callback runs at once. Otherwise the dimmer fades out over 0.20s while the
     * panel eases off to the right over 0.30s, and the callback runs only after that move ends.
     */
    void slideOutThen(Runnable after){ 
    	if (panelContainer==null){ 
            if (after!=null) after.run(); 
            return;
        }
    	if (dimmer!=null) dimmer.addAction(Actions.color(new Color(0,0,0,0f), 0.20f));
    	float wW=stage.getViewport().getWorldWidth(); 
        float y=panelContainer.getY(); 
        Assets.playSfx(2);
        panelContainer.addAction(Actions.sequence(Actions.moveTo(wW, y, 0.30f, Interpolation.smooth), Actions.run(after)));
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1); 
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Draws the menu background with the stage camera so it fills the same world area, then
        // the stage acts and draws on top.
        batch.setProjectionMatrix(stage.getCamera().combined); 
        batch.begin(); 
        batch.draw(Assets.menuBackground, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight()); 
        batch.end();
        stage.act(delta); 
        stage.draw();
    }
    
    @Override
    public void resize(int w,int h){
        // Skips the viewport update and relayout when LayoutUtils.isStageSize returns true for the
        // new size.
        if (LayoutUtils.isStageSize(stage, w, h)) return;
    	stage.getViewport().update(w,h,true); 
        // Passing false re-centres the panel at its new size without another slide-in.
        layoutPanel(false);
    }

    @Override
    public void dispose(){
    	stage.dispose(); 
        batch.dispose();
    }
}
