package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * A dialog that can display a message with OK/Cancel buttons.
 * It is closed by clicking one of the buttons.
 */
public class ConfirmDialog extends ScreenAdapter {
    private final MainGame game;
    private final Stage stage;
    private final SpriteBatch batch;
    private final Container<Table> panel;
    private boolean closing;
    
    /**
     * Creates a new confirm dialog.
     * @param game The game instance
     * @param title Dialog title
     * @param message Dialog message
     * @param onOk Runnable to execute when OK is clicked (can be null)
     * @param onCancel Runnable to execute when Cancel is clicked (can be null)
     * @param showCancel Whether to show the cancel button
     */
    public ConfirmDialog(MainGame game, String title, String message, 
                        Runnable onOk, Runnable onCancel, boolean showCancel) {
        this.game = game;
        batch = new SpriteBatch();
        stage = new Stage(new ScreenViewport());
        // Takes over input as soon as the dialog is built, so the screen shown before it stops
        // receiving events.
        Gdx.input.setInputProcessor(stage);

        // Calculate padding based on list item height
        final float pad = Assets.listItemPatch.getTotalHeight() * 0.2f;
        final float headerHeight = Assets.headerPatch.getTotalHeight();
        final float btnHeight = Assets.button_default_idle.getTotalHeight();

        // Create content table
        Table table = buildContent(title, message, onOk, onCancel, showCancel, pad, headerHeight, btnHeight);
        
        // Calculate required size
        table.pack();
        
        // Ensure header meets minimum height
        table.getCell(table.getChildren().get(0)).height(headerHeight);
        
        // Ensure buttons meet minimum height if present
        if (table.getChildren().size > 2) {
            // The root holds a header, a scroll pane and, only when a button was added, a button
            // row. A count above two therefore means the last child is the button row. Its height
            // is the button plus padding above and below, e.g. 40 + 2 * 8 = 56.
            table.getCell(table.getChildren().peek()).height(btnHeight + pad * 2f);
        }
        
        // Finalize layout
        table.pack();
        
        // Calculate panel size
        float panelWidth = table.getPrefWidth() * 2f; // Double the width
        // Width is twice the packed content width, e.g. 250 becomes 500; height adds a fixed 30 on
        // top of the packed height.
        float panelHeight = table.getPrefHeight() + 30f; // Add some extra height
        
        // Position panel in the center of the screen
        Viewport viewport = stage.getViewport();
        // Starting at the full world width places the panel's left edge just past the right side
        // of the view.
        float startX = viewport.getWorldWidth();
        float targetX = (viewport.getWorldWidth() - panelWidth) / 2f;
        float targetY = (viewport.getWorldHeight() - panelHeight) / 2f;
        
        // Create panel container
        panel = new Container<>(table);
        panel.setSize(panelWidth, panelHeight);
        panel.setPosition(startX, targetY); // Start off-screen to the right
        panel.setBackground(new NinePatchDrawable(Assets.panelPatch));
        // Makes the content table stretch to the panel size instead of keeping its packed size.
        panel.fill();
        
        // Play menu open sound
        Assets.playSfx(1);
        
        // Animate panel sliding in from right
        panel.addAction(Actions.moveTo(targetX, targetY, 0.3f, Interpolation.smooth));
        
        stage.addActor(panel);
    }
    
    /**
     * Creates a confirmation dialog with OK and Cancel buttons
     */
    public ConfirmDialog(MainGame game, String title, String message, 
                        Runnable onOk, Runnable onCancel) {
        this(game, title, message, onOk, onCancel, true);
    }
    
    /**
     * Creates a message dialog with only an OK button
     */
    public ConfirmDialog(MainGame game, String title, String message, Runnable onOk) {
        this(game, title, message, onOk, null, false);
    }
    
    /**
     * Builds the dialog content
     */
    private Table buildContent(String title, String message, 
                             Runnable onOk, Runnable onCancel, boolean showCancel,
                             float pad, float headerHeight, float btnHeight) {
        Table root = new Table();
        root.top().left();
        // These defaults apply to every cell added to the root afterwards, including the header
        // and button rows.
        root.defaults().pad(pad).growX();
        
        // Header
        Table header = new Table();
        header.setBackground(new NinePatchDrawable(Assets.headerPatch));
        Label headerLabel = new Label(title, 
            new Label.LabelStyle(Assets.font, Color.WHITE));
        headerLabel.setAlignment(Align.center);
        header.add(headerLabel).expandX().center();
        
        root.add(header).growX().row();
        
        // Message text
        Label messageLabel = new Label(message, 
            new Label.LabelStyle(Assets.font, Color.WHITE));
        messageLabel.setWrap(true);
        messageLabel.setAlignment(Align.center);
        // At this point the root only holds the header row, so its preferred width comes from the
        // title. Example: 150 * 1.7 = 255, and 255 / 300 = 0.85. Results are kept between 0.7 and
        // 1.0.
        messageLabel.setFontScale(clampFontScale((root.getPrefWidth() * 1.7f)));
        ScrollPane sp = new ScrollPane(messageLabel);
        sp.setFadeScrollBars(false);
        root.add(sp).expand().fill().row();
        
        // Buttons (only if we have at least one button to show)
        if (onOk != null || (showCancel && onCancel != null)) {
            Table buttons = new Table();
            buttons.defaults().pad(pad);
            
            if (showCancel && onCancel != null) {
                TextButton cancel = LayoutUtils.createButton(Assets.translate(game.getSettings().getLanguageCode(),"id_cancel"));
                cancel.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        Assets.playSfx(3);
                        close(onCancel);
                    }
                });
                buttons.add(cancel).prefHeight(btnHeight).left();
            }
            
            // Add spacer to push buttons to the right
            buttons.add().expandX();
            
            if (onOk != null) {
                TextButton ok = LayoutUtils.createButton(Assets.translate(game.getSettings().getLanguageCode(),"id_ok"));
                ok.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        Assets.playSfx(3);
                        close(onOk);
                    }
                });
                buttons.add(ok).prefHeight(btnHeight).right();
            }
            
            root.add(buttons).growX().row();
        }
        
        return root;
    }
    
    /**
     * Clamps the font scale to reasonable bounds
     */
    private float clampFontScale(float width) {
        // Scale font based on dialog width, with reasonable min/max
        return Math.max(0.7f, Math.min(width / 300f, 1.0f));
    }
    
    /**
     * Closes the dialog with an optional callback
     */
    void close(Runnable onComplete) {
        // Repeated clicks during the slide-out are ignored. A null callback returns before setting
        // the flag, so the dialog stays open and can still be closed.
        if (closing || onComplete == null) return;
        closing = true;

        // Calculate end position (off-screen to the right)
        float endX = stage.getViewport().getWorldWidth();
        float currentY = panel.getY();

        // Play close sound
        Assets.playSfx(2);
        
        // Animate panel sliding out to the right
        panel.addAction(Actions.sequence(
            Actions.moveTo(endX, currentY, 0.3f, Interpolation.smooth),
            Actions.run(onComplete)
        ));
    }

    
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
        // Draw background over the stage's world, which follows the window's size
        batch.setProjectionMatrix(stage.getViewport().getCamera().combined);
        batch.begin();
        batch.draw(Assets.menuBackground, 0, 0, 
            stage.getViewport().getWorldWidth(), 
            stage.getViewport().getWorldHeight());
        batch.end();
        
        // Update and draw UI
        stage.act(delta);
        stage.draw();
    }
    
    @Override
    public void resize(int width, int height) {
        if (LayoutUtils.isStageSize(stage, width, height)) return;
        // A new size centres the panel again, unless it is sliding out.
        stage.getViewport().update(width, height, true);
        if (!closing) {
            panel.clearActions();
            panel.setPosition((stage.getWidth() - panel.getWidth()) / 2f, (stage.getHeight() - panel.getHeight()) / 2f);
        }
    }
    
    @Override
    public void dispose() {
        // The dialog owns its stage and batch and releases both here.
        stage.dispose();
        batch.dispose();
    }
}
