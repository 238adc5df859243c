/*
 * Runs the login progress screen for one character and world, receiving updates through the
 * DisplayListener callbacks and switching the panel between a progress view (status, bar, Cancel)
 * and a message view (news text, OK). The constructor builds a dimmed backdrop and a nine-patch
 * panel, then slides the panel in from the right edge. Callbacks post their widget changes with
 * Gdx.app.postRunnable so they take effect on the render thread. Escape, Back, the back arrow and
 * Cancel disconnect the client and slide the panel out before switching to character selection; OK
 * records the shown message and calls resumeJoin on the client.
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
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public class LoginScreen extends ScreenAdapter implements DisplayListener
{
    final MainGame game;
    
    private final Stage stage;
    private final SpriteBatch batch;
    private Container<Table> panel;
    private Actor backdrop;
    private Table content;
    /**
     * Set once the entry slide has started, so later layout passes place the panel directly
     * instead of replaying the slide.
     */
    private boolean slidIn = false;
    /**
     * Static, so a value set through setPanelScale is shared by every LoginScreen and is applied
     * on each one's next updateLayout.
     */
    private static float widthRatio = 0.60f;
    private static float heightRatio  = 0.90f;
    /**
     * Clamps each ratio to 0.2..0.95; for example setPanelScale(1.2f, 0.1f) stores 0.95 and 0.2.
     */
    public static void setPanelScale(float w, float h) {
		widthRatio = Math.max(0.2f, Math.min(0.95f, w));
		heightRatio = Math.max(0.2f, Math.min(0.95f, h));
	}
    
    final PackDownloader loginClient;
    private final String characterName;
    private final int worldNumber;
    
    ProgressBar progressBar;
    Label statusLabel;
    Label newsLabel;
    TextButton cancelButton;
    TextButton okButton;
	/**
	 * Index from the latest showMotd call, stored even when the message is not shown; the OK
	 * handler saves it with the text.
	 */
	int newsId = 0;

    
    public LoginScreen(MainGame game, PackDownloader loginClient, String characterName, int worldNumber)
    {
    	this.game = game;
    	this.loginClient = loginClient;
    	this.characterName = characterName;
    	this.worldNumber = worldNumber;
    	
    	// A ScreenViewport maps one world unit to one pixel, so the minimum panel sizes in
    	// updateLayout are pixel sizes.
    	this.stage = new Stage(new ScreenViewport());
    	this.batch = new SpriteBatch();
    	
    	Gdx.input.setInputProcessor(stage);
    	
        createBackdrop();
        
        content = buildContent();
        
        panel = new Container<Table>(content);
        panel.setBackground(new NinePatchDrawable(Assets.panelPatch));
        panel.fill();
        stage.addActor(panel);
        
        // The backdrop and panel must exist before this call, because updateLayout sizes both and
        // starts the slide-in.
        updateLayout(true);

		Assets.playSfx(1);
        
		// Escape and the Android Back key do what the back arrow does; returning true consumes the
		// key so other listeners do not see it.
		stage.addListener(new InputListener() 
        {
            @Override
            public boolean keyDown(InputEvent event, int keycode) 
            {
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) 
                {
		    		Assets.playSfx(3);
                    if (loginClient != null) loginClient.disconnect();
                    transitionTo(() -> game.setScreen(new CharacterSelectScreen2(game)));
                    return true;
                }
                return false;
            }
        });
    }
    
    private Table buildContent() 
    {
    	String lang = game.getSettings().getLanguage();
    	Table root = new Table();
    	root.top().left();

    	// Header
		Table header = new Table();
		header.setBackground(new NinePatchDrawable(Assets.headerPaymentsPatch));
		// The header patch height sets the square size of the back button and the right spacer, so
		// the title sits centred between two equal cells.
		float headerH = Assets.headerPaymentsPatch.getTotalHeight();
		ImageButton backBtn = new ImageButton(new TextureRegionDrawable(new TextureRegion(Assets.backTexture)));
		backBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
		    	Assets.playSfx(3);
		        if (loginClient != null) loginClient.disconnect();
		        transitionTo(() -> game.setScreen(new CharacterSelectScreen2(game)));
			}
		});

		Label title = new Label(Assets.translate(lang, "id_login"), new Label.LabelStyle(Assets.font, Color.WHITE));
		title.setAlignment(Align.center);

		com.badlogic.gdx.scenes.scene2d.ui.Container<Actor> rightSpacer = new com.badlogic.gdx.scenes.scene2d.ui.Container<>();
		rightSpacer.size(headerH, headerH);

		// The negative pad moves the back button 8 units left, past the patch's left padding.
		header.add(backBtn).size(headerH, headerH).left().padLeft(-8f);
		header.add(title).expandX().fillX().center();
		header.add(rightSpacer).size(headerH, headerH).right();
		root.add(header).growX().height(headerH).row();

        String worldNrRaw = Assets.translate(lang, "id_on_world_worldnr_u");
        // Falls back to built-in text when the translation is null; with world 12 the label reads
        // the character name followed by "on world 12".
        String worldNrText = (worldNrRaw != null ? worldNrRaw : "on world %u").replace("%u", Integer.toString(worldNumber));

        Label worldLabel = new Label(characterName + " " + worldNrText, new Label.LabelStyle(Assets.font, Color.WHITE));
        worldLabel.setAlignment(Align.center);

        // Character name and world under header
        Table worldRow = new Table();
        worldRow.top().left();
        worldRow.defaults().pad(8f).space(0f).growX();
        worldRow.add(worldLabel).expandX().fillX().center().row();
        root.add(worldRow).growX().row();

        // Status/Progress area
        Table mainTable = new Table();
        mainTable.top().left();
        mainTable.defaults().pad(8f).space(0f).growX();

        statusLabel = new Label("", new Label.LabelStyle(Assets.font, Color.WHITE));
        statusLabel.setWrap(true);
        statusLabel.setAlignment(Align.center);
        newsLabel = new Label("", new Label.LabelStyle(Assets.font, Color.WHITE));
        newsLabel.setWrap(true);
        newsLabel.setAlignment(Align.center);
        newsLabel.setVisible(false);

        // Status and news share one stacked cell; visibility decides which is seen, and the cell
        // takes the size of the larger label.
        Stack status = new Stack();
        status.add(statusLabel);
        status.add(newsLabel);
        mainTable.add(status).expandX().fillX().row();

        ProgressBar.ProgressBarStyle pbStyle = new ProgressBar.ProgressBarStyle();
        pbStyle.background = new NinePatchDrawable(Assets.grid_statusbar_loading_backdrop);
        pbStyle.knobBefore = new NinePatchDrawable(Assets.grid_statusbar_loading);
        // Range 0 to 1 matches the ratio passed to setProgress.
        progressBar = new ProgressBar(0f, 1f, 0.01f, false, pbStyle);
        progressBar.setValue(0f);
        // Animating over 0.2 seconds smooths jumps between progress reports instead of snapping
        // the bar.
        progressBar.setAnimateDuration(0.2f);
        mainTable.add(progressBar).expandX().fillX().row();

        // Wrap progress/status in ScrollPane that scrolls when needed
        com.badlogic.gdx.scenes.scene2d.ui.ScrollPane scroll = new com.badlogic.gdx.scenes.scene2d.ui.ScrollPane(mainTable);
        scroll.setFadeScrollBars(false);
        // Horizontal scrolling is off so the wrapped labels wrap at the pane width; vertical
        // scrolling is forced on even when the content fits.
        scroll.setScrollingDisabled(true, false);
        scroll.setForceScroll(false, true);
        scroll.setOverscroll(false, false);
        scroll.setFlickScroll(true);
        scroll.setSmoothScrolling(true);
        scroll.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
        root.add(scroll).grow().row();

        // Bottom buttons: Cancel (left), spacer, OK (right)
        float btnHeight = Math.max(Assets.listItemPatch.getTotalHeight() * 0.85f, 38f);

        cancelButton = LayoutUtils.createButton(Assets.translate(lang, "id_cancel"));
        cancelButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Cancel triggers disconnect and show character selection
                if (loginClient != null) loginClient.disconnect();
                transitionTo(() -> game.setScreen(new CharacterSelectScreen2(game)));
            }
        });
        okButton = LayoutUtils.createButton(Assets.translate(lang, "id_ok"));
        okButton.addListener(
        		new ChangeListener() 
        		{
					@Override
					public void changed(ChangeEvent event, Actor actor) 
					{
						// OK records the shown code and text, restores the progress view, then
						// resumes the join that showMotd paused.
						ConfigManager.setLastNews(game.getSettings(), newsId, newsLabel.getText().toString());
						newsLabel.setVisible(false);
						okButton.setVisible(false);
				        progressBar.setVisible(true);
				        cancelButton.setVisible(true);
				        statusLabel.setVisible(true);
				        if ( loginClient != null )
				        {
				        	loginClient.resumeJoin();
				        }
					}
				});
        // OK stays hidden until showMotd shows a message.
        okButton.setVisible(false);
        
        Table bottom = new Table();
        bottom.top().left();
        bottom.defaults().pad(0f).space(0f).growX();
        bottom.add(cancelButton).height(btnHeight).left();
        // An empty expanding cell pushes OK to the right edge and keeps Cancel on the left.
        bottom.add().expandX().height(btnHeight);
        bottom.add(okButton).height(btnHeight).width(160).right();

        root.add(bottom).growX().row();
        
        return root;
    }
 
	@Override
	public void setLabel(String text) 
	{
		// Goes through setStatusText so the change is posted to the render thread.
		setStatusText(text);
	}

	@Override
	public void setProgress(float ratio) 
	{
        // Each progress report restores the progress view, hiding any message and its OK button;
        // ProgressBar clamps the value to the 0..1 range set in buildContent.
        Gdx.app.postRunnable(() -> {
        	progressBar.setValue(ratio);    
	        newsLabel.setVisible(false);
	        okButton.setVisible(false);
	        progressBar.setVisible(true);
	        cancelButton.setVisible(true);
	        statusLabel.setVisible(true);
        });
	}

	@Override
	public void showMotd(int index, String text)
	{
        // newsId is kept so the OK handler can record which message was acknowledged. When
        // isNewerNews rejects the index, nothing is shown and the join resumes at once.
        Gdx.app.postRunnable(() -> {
        	// Assigned before the check, so newsId holds the latest index whether or not the
        	// message is shown.
        	newsId  = index;
	        if ( ConfigManager.isNewerNews(index) )
	        {
	        	// A null message is shown as empty text rather than passed to the label.
	        	newsLabel.setText(text != null ? text : "");
	        	newsLabel.setVisible(true);
	        	okButton.setVisible(true);
	        	progressBar.setVisible(false);
	            cancelButton.setVisible(false);
	            statusLabel.setVisible(false);
	        }
	        else if ( loginClient != null )
	        {
	        	loginClient.resumeJoin();
	        }
        });
	}

	@Override
	public void showError(int index, String text)
	{
        Gdx.app.postRunnable(() -> {
        	statusLabel.setText(text != null ? text : "");
	        statusLabel.setVisible(true);
	        cancelButton.setVisible(true);
	        progressBar.setVisible(false);
	        newsLabel.setVisible(false);
	        okButton.setVisible(false);
	        
	        // Runs inside the posted runnable, so the error is stored after the widgets are
	        // updated, on the render thread.
	        ConfigManager.setLastError(index, text);
        });
	}
	
    public void setStatusText(String text) 
    {
        Gdx.app.postRunnable(() -> {
            // Only the status label changes; the bar, buttons and news label keep their current
            // visibility.
            statusLabel.setText(text);
            statusLabel.setVisible(true);
        });
    }
    

    private void createBackdrop() {
        backdrop = new Image(Assets.textfieldCursor); // a white drawable, which the colour below tints
        backdrop.setColor(0, 0, 0, 0.55f);
        Viewport vp = stage.getViewport();
        backdrop.setBounds(0, 0, vp.getWorldWidth(), vp.getWorldHeight());
        backdrop.setTouchable(Touchable.disabled);
        // The target tint was set above; alpha is then zeroed so the colour action fades the
        // backdrop from clear to 0.55 over 0.15 seconds.
        backdrop.getColor().a = 0f;
        backdrop.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.15f));
        stage.addActor(backdrop);
        // Keeps the backdrop under the panel so the panel is drawn over the dimming.
        backdrop.toBack();
    }
    
    private void updateLayout(boolean animateEntry) {
        Viewport vp = stage.getViewport();
        float sw = vp.getWorldWidth();
        float sh = vp.getWorldHeight();
        float minW = 320f, minH = 220f;
        float maxW = sw * 0.95f, maxH = sh * 0.95f;
        // Each side is at least its minimum and at most 95% of the screen, with the cap winning:
        // on a 1000x600 screen with default ratios, w = 600 and h = 540, centred at (200, 30); at
        // 300 wide, 320 is cut to 285.
        float w = Math.min(Math.max(sw * widthRatio, minW), maxW);
        float h = Math.min(Math.max(sh * heightRatio, minH), maxH);
        if (backdrop != null) backdrop.setBounds(0, 0, sw, sh);
        if (panel != null) {
            // Stops any running move so the size and position set below do not fight an active
            // slide.
            panel.clearActions();
            panel.setSize(w, h);
            float targetX = (sw - w) * 0.5f;
            float targetY = (sh - h) * 0.5f;
            if (animateEntry && !slidIn) {
                // Starts just off the right edge at the final height, so the panel moves only
                // horizontally over 0.3 seconds.
                panel.setPosition(sw, targetY);
                panel.addAction(Actions.moveTo(targetX, targetY, 0.30f, Interpolation.smooth));
                slidIn = true;
            } else {
                panel.setPosition(targetX, targetY);
            }
        }
    }

    void transitionTo(Runnable afterClose) {
        // With no panel to animate, the follow-up runs at once.
        if (panel == null) {
            if (afterClose != null) afterClose.run();
            return;
        }
        if (backdrop != null) {
            // Fades the dimming out over 0.2 seconds while the panel slides away.
            backdrop.addAction(Actions.color(new Color(0, 0, 0, 0f), 0.2f));
        }
        float sw = stage.getViewport().getWorldWidth();
        float y = panel.getY();
		Assets.playSfx(2);
        // The follow-up runs only after the 0.3 second slide, so the screen change happens once
        // the panel is off screen.
        panel.addAction(Actions.sequence(
                Actions.moveTo(sw, y, 0.30f, Interpolation.smooth),
                Actions.run(afterClose)
        ));
    }

	@Override
	public void show() 
	{
		super.show();
		// Sets the input processor again when the screen is shown, so the stage receives input
		// once more.
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public void render(float delta) 
	{
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
        // Draw background
		batch.setProjectionMatrix(stage.getCamera().combined);
		batch.begin();
		batch.draw(Assets.menuBackground, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
		batch.end();
		
		// Acting before drawing advances the slide and fade actions for this frame before it is
		// rendered.
		stage.act(delta);
		stage.draw();
	}

	@Override
	public void resize(int width, int height) 
	{
		// Returns early when LayoutUtils.isStageSize reports a match, avoiding a viewport update
		// and layout pass.
		if (LayoutUtils.isStageSize(stage, width, height)) return;
		stage.getViewport().update(width, height, true);
		// Passing false places the panel directly, so a resize never replays the entry slide.
		updateLayout(false);
	}

	@Override
	public void dispose() 
	{
		// Frees only the stage and batch this screen created; the static Assets resources are not
		// touched here.
		stage.dispose();
        batch.dispose();
	}


}
