package jtme.game.ui;

import app.Assets;
import app.KeyAction;
import app.KeyBindings;
import app.LayoutUtils;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * Modal "press a key" panel, shown on the given stage as soon as it is constructed. The next key
 * pressed becomes the action's binding and onDone runs; Esc closes it without a change.
 */
public class KeybindDialog {
  private final Stage stage;
  private final Table overlay;

  public KeybindDialog(Stage stage, KeyAction action, Runnable onDone) {
    this.stage = stage;

    Table panel = new Table();
    panel.setBackground(new NinePatchDrawable(Assets.panelPatch));
    panel.pad(20f);
    panel.add(LayoutUtils.createLabel("Press a key for " + action.getName(), Color.WHITE, false, Align.center)).row();
    panel.add(LayoutUtils.createLabel("Esc to cancel", Color.LIGHT_GRAY, false, Align.center)).padTop(8f);

    // The overlay covers the whole stage and takes every touch, so the list below stays inert.
    overlay = new Table();
    overlay.setFillParent(true);
    overlay.setTouchable(Touchable.enabled);
    overlay.add(panel);
    overlay.addListener(new InputListener() {
      @Override
      public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        return true;
      }

      @Override
      public boolean keyDown(InputEvent event, int keycode) {
        close();
        if (keycode != Input.Keys.ESCAPE) {
          KeyBindings.setKey(action, keycode);
          onDone.run();
        }
        return true;
      }
    });

    stage.addActor(overlay);
    stage.setKeyboardFocus(overlay);
  }

  public void close() {
    overlay.remove();
  }
}
