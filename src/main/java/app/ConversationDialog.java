/*
 * Shows a modal conversation window on a scene2d Stage: a header with the title and a close
 * button, a scrolling column of text lines, and a scrolling list of choice buttons that always
 * ends with a farewell button. show builds the actors under one overlay Group placed in front of
 * the stage, with a darkening backdrop that swallows touches and a dialog table that slides in
 * from the right. Choices are reported through onChoose as 1-based indices, with 0 for farewell.
 * The close button and the Back and Escape keys only call onCancel; the window leaves only when
 * dismiss slides it out, removes the overlay and then calls onHide. update refills the same title,
 * line and choice tables in place.
 */
package app;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ConversationDialog {
    /**
     * Root of everything this dialog adds to the stage. It is null before build and after dismiss
     * has finished, and dismiss uses that to tell whether there is anything to remove.
     */
    private Group overlay;
    private Actor backdrop;
    private Table dialogTable;
    private Label titleLabel;
    /**
     * lineTable and choiceTable are kept so update can refill them without rebuilding the dialog.
     */
    private Table lineTable;
    private Table choiceTable;
    private final GameSettings session;
    private final Runnable onCancel;
    private final Consumer<Integer> onChoose;
    private final Runnable onHide;

    /**
     * This is the only way to create a dialog. The callbacks may be null, and each call to them is
     * wrapped so that an exception it throws is swallowed.
     */
    public static ConversationDialog show(Stage stage, GameSettings session, String title, List<String> lines,
                                          List<String> choices, Runnable onCancel, Consumer<Integer> onChoose,
                                          Runnable onHide) {
        ConversationDialog dialog = new ConversationDialog(session, onCancel, onChoose, onHide);
        dialog.build(stage, title, lines, choices);
        return dialog;
    }

    private ConversationDialog(GameSettings session, Runnable onCancel, Consumer<Integer> onChoose, Runnable onHide) {
        this.session = session;
        this.onCancel = onCancel;
        this.onChoose = onChoose;
        this.onHide = onHide;
    }

    private void build(Stage stage, String title, List<String> lines, List<String> choices) {
        // Clears any overlay this instance still holds before building a new one.
        dismiss();

        overlay = new Group();
        overlay.setSize(stage.getWidth(), stage.getHeight());
        overlay.setTouchable(Touchable.enabled);
        stage.addActor(overlay);
        // toFront moves the overlay after every actor already on the stage, so it draws over them
        // and gets touches first.
        overlay.toFront();

        backdrop = createBackdrop(stage);
        overlay.addActor(backdrop);

        dialogTable = createDialogTable(title, lines, choices, stage);
        dialogTable.setTouchable(Touchable.enabled);
        overlay.addActor(dialogTable);

        float width = dialogTable.getWidth();
        float height = dialogTable.getHeight();
        // On a 1280 by 720 stage the dialog is 640 by 576, so it ends at x = 320, y = 72, having
        // started at x = 1280, just off the right edge.
        float targetX = (stage.getWidth() - width) * 0.5f;
        float targetY = (stage.getHeight() - height) * 0.5f;
        // Slide in from the right edge
        dialogTable.setPosition(stage.getWidth(), targetY);
        dialogTable.addAction(Actions.moveTo(targetX, targetY, 0.18f, Interpolation.smooth));

        overlay.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Returns true only for Back and Escape, so other keys keep propagating to other
                // listeners.
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) cancel();
                else return false;
                return true;
            }
        });
    }

    /**
     * Returns at once when nothing is shown. With a dialog table, it slides the table off the left
     * edge (x = minus its width) over 0.20 s, and only then removes the overlay, clears the fields
     * and calls onHide. Without a table it does these at once. Any exception, including one from
     * onHide, is swallowed.
     */
    public void dismiss() {
        if (overlay == null) return;

        try {
            if (dialogTable != null) {
                float targetX = -dialogTable.getWidth();
                float targetY = dialogTable.getY();
                dialogTable.addAction(Actions.sequence(
                        Actions.moveTo(targetX, targetY, 0.20f, Interpolation.smooth),
                        Actions.run(() -> {
                            if (overlay != null) overlay.remove();
                            overlay = null;
                            dialogTable = null;
                            backdrop = null;
                            if (onHide != null) try {
                                onHide.run();
                            } catch (Throwable ignore) {
                            }
                        })
                ));
            } else {
                overlay.remove();
                overlay = null;
                dialogTable = null;
                backdrop = null;
                if (onHide != null) try {
                    onHide.run();
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Only notifies onCancel; the window stays up until dismiss is called.
     */
    void cancel() {
        if (onCancel != null) {
            try {
                onCancel.run();
            } catch (Throwable ignore) {
            }
        }
    }

    private Actor createBackdrop(Stage stage) {
        // Uses a 1x1 white texture tinted through the Image color. One pixel stretched to the
        // stage size can then fade from transparent black to 55% black over 0.12 s.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();

        Image image = new Image(new TextureRegionDrawable(new TextureRegion(texture)));
        image.setSize(stage.getWidth(), stage.getHeight());
        image.setColor(0, 0, 0, 0f);
        image.addAction(Actions.color(new Color(0, 0, 0, 0.55f), 0.12f, Interpolation.smooth));
        image.setTouchable(Touchable.enabled);
        // Swallow touches so nothing behind the dialog reacts
        image.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning true claims the touch, so this listener also receives the touchUp and
                // drag events that follow.
                return true;
            }
        });
        return image;
    }

    private Table createDialogTable(String title, List<String> lines, List<String> choices, Stage stage) {
        float padding = 10f;
        float headerHeight = LayoutUtils.getHeaderHeight(session);
        float stageWidth = stage.getWidth();
        float stageHeight = stage.getHeight();

        // The dialog is half the stage width and 80% of its height. The lines area takes half of
        // that height and the choices a quarter, leaving the rest for the header, padding and
        // gaps.
        float dialogWidth = stageWidth * 0.5f;
        float dialogHeight = stageHeight * 0.80f;

        Table dialog = new Table();
        dialog.top();
        dialog.setBackground(new NinePatchDrawable(Assets.panelPatch));
        dialog.pad(padding);

        Table header = createHeader(title, headerHeight);

        lineTable = new Table();
        lineTable.top().center();
        if (lines != null) {
            for (String line : lines) {
                Label label = createLabel(line);
                // Lines are centered and wrapped, with a 6-unit gap below each.
                lineTable.add(label).center().growX().padBottom(6f).row();
            }
        }
        ScrollPane linesPane = new ScrollPane(lineTable);
        // Both axes may scroll, the vertical scroll bar is always shown and never fades, and
        // vertical overscroll is allowed.
        linesPane.setScrollingDisabled(false, false);
        linesPane.setFadeScrollBars(false);
        linesPane.setForceScroll(false, true);
        linesPane.setOverscroll(false, true);

        Table linesFrame = new Table();
        linesFrame.setBackground(Assets.conversation_backdrop != null
                ? new NinePatchDrawable(Assets.conversation_backdrop)
                : new NinePatchDrawable(Assets.conversation_backdrop));
        linesFrame.pad(10f);
        linesFrame.add(linesPane).grow().center().top();

        choiceTable = new Table();
        choiceTable.top().left();
        // fillChoices writes into choiceTable, so the table must exist before this call.
        fillChoices(choices);

        ScrollPane choicesPane = new ScrollPane(choiceTable);
        // Same scroll setup as the lines pane.
        choicesPane.setScrollingDisabled(false, false);
        choicesPane.setFadeScrollBars(false);
        choicesPane.setForceScroll(false, true);
        choicesPane.setOverscroll(false, true);

        float linesHeight = dialogHeight * 0.50f;
        float choicesHeight = dialogHeight * 0.25f;

        dialog.add(header).growX().height(headerHeight).row();
        dialog.add(linesFrame).growX().height(linesHeight).padTop(8f).row();
        dialog.add(choicesPane).growX().height(choicesHeight).padTop(8f).row();

        // pack lays the content out at its preferred size. setSize then fixes the final size,
        // which build reads to compute the slide positions.
        dialog.pack();
        dialog.setSize(dialogWidth, dialogHeight);
        return dialog;
    }

    private void fillChoices(List<String> choices) {
        // Clearing first lets update call this again without stacking old buttons under new ones.
        choiceTable.clearChildren();
        // A null list yields only the farewell button.
        if (choices == null) choices = new ArrayList<>();

        // Choices are reported 1-based; 0 means farewell
        for (int i = 0; i < choices.size(); i++) {
            // Copied into a final local on each pass so each lambda keeps its own id: choices
            // Trade and Quest report 1 and 2, and farewell reports 0.
            final int choiceId = i + 1;
            TextButton choiceButton = createChoiceButton(choices.get(i),
                    () -> {
                        if (onChoose != null) {
                            try {
                                onChoose.accept(choiceId);
                            } catch (Throwable ignore) {
                            }
                        }
                    });
            choiceTable.add(choiceButton).growX().padBottom(4f).row();
        }

        // The farewell label comes from Assets.translate in the session's language.
        TextButton farewell = createChoiceButton(
                Assets.translate(session.getLanguage(), "id_npc_farewell"),
                () -> {
                    if (onChoose != null) {
                        try {
                            onChoose.accept(0);
                        } catch (Throwable ignore) {
                        }
                    }
                }
        );
        choiceTable.add(farewell).growX().padBottom(0f).row();

        // Makes enclosing layouts, the scroll pane included, recompute their sizes after the
        // buttons change.
        choiceTable.invalidateHierarchy();
    }

    private Table createHeader(String title, float headerHeight) {
        Table header = new Table();
        header.setBackground(new NinePatchDrawable(Assets.headerPatch));
        float padding = 10f;

        Actor leftSpacer = new Actor();
        leftSpacer.setTouchable(Touchable.disabled);
        titleLabel = new Label(title != null ? title : "", new Label.LabelStyle(Assets.font, Color.WHITE));
        titleLabel.setAlignment(Align.center);
        ImageButton closeButton = createCloseButton(headerHeight);

        // The left spacer has the close button's size, which keeps the title cell between them
        // centered on the header. The negative pads pull both end cells 5 units outward.
        header.add(leftSpacer).size(headerHeight, headerHeight).left().padLeft(-padding / 2f);
        header.add(titleLabel).expandX().fillX().center().height(headerHeight);
        header.add(closeButton).size(headerHeight, headerHeight).right().padRight(-padding / 2f);

        // pack computes the preferred layout; setHeight then forces the header to headerHeight,
        // and validate lays it out again at that height.
        header.pack();
        header.setHeight(headerHeight);
        header.invalidateHierarchy();
        header.validate();
        return header;
    }

    private ImageButton createCloseButton(float size) {
        // Up and down share one transparent drawable, so only the icon shows. The icon becomes a
        // plain white square when Assets.closeTexture is null.
        Drawable up = createTransparentDrawable();
        TextureRegionDrawable icon = Assets.closeTexture != null
                ? new TextureRegionDrawable(new TextureRegion(Assets.closeTexture))
                : new TextureRegionDrawable(new TextureRegion(createWhiteTexture()));

        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = up;
        style.down = up;
        style.imageUp = icon;
        style.imageDown = icon;

        ImageButton button = new ImageButton(style);
        // The icon fills 90% of the square button.
        button.getImageCell().pad(0f).size(size * 0.9f, size * 0.9f);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                cancel();
            }
        });
        return button;
    }

    private static Drawable createTransparentDrawable() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0, 0, 0, 0);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return new TextureRegionDrawable(new TextureRegion(texture));
    }

    private static Texture createWhiteTexture() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }

    /**
     * Picks the font for the actual text through Assets.fontFor, so a new style is made on every
     * call. Null text becomes empty, and a null label is ignored.
     */
    private static void styleLabel(Label label, String text, Color color, boolean wrap, int align) {
        if (label == null) return;

        String safe = text == null ? "" : text;
        BitmapFont font = Assets.fontFor(safe);
        label.setStyle(new Label.LabelStyle(font, color));
        label.setText(safe);
        label.setWrap(wrap);
        label.setAlignment(align);
        label.setTouchable(Touchable.disabled);
    }

    /**
     * Refills the title, lines and choices in place without moving or re-animating the dialog.
     * Rebuilt lines are left-aligned with no gap between them, unlike the centered, 6-unit-spaced
     * rows from createDialogTable.
     */
    public void update(String title, List<String> lines, List<String> choices) {
        if (titleLabel != null) {
            styleLabel(
                    titleLabel,
                    title != null ? title : "",
                    Color.WHITE,
                    false,
                    Align.center
            );
        }

        lineTable.clearChildren();
        if (lines != null) {
            for (String line : lines) {
                Label label = createLabel(line);
                lineTable.add(label).left().growX().row();
            }
        }
        lineTable.invalidateHierarchy();

        fillChoices(choices);
    }

    private Label createLabel(String text) {
        // Null text becomes empty; lines are white, wrapped and centered.
        return LayoutUtils.createLabel(text != null ? text : "", Color.WHITE, true, Align.center);
    }

    private TextButton createChoiceButton(String text, final Runnable action) {
        String safe = text != null ? text : "";
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        // The font is chosen from the button text itself, as in styleLabel.
        style.font = Assets.fontFor(safe);

        NinePatchDrawable bg = Assets.listItemPatch != null
                ? new NinePatchDrawable(Assets.listItemPatch)
                : new NinePatchDrawable(Assets.listItemPatch);
        // The pressed state uses the active patch when there is one, and otherwise the normal
        // patch.
        NinePatchDrawable down = Assets.listItemActivePatch != null
                ? new NinePatchDrawable(Assets.listItemActivePatch)
                : bg;

        // Over and checked show the normal patch, so only pressing changes the look.
        style.up = bg;
        style.over = bg;
        style.down = down;
        style.checked = bg;

        TextButton button = new TextButton(safe, style);
        button.pad(6f, 10f, 6f, 10f);
        // With a wrapped, left-aligned label, long choices grow the button taller rather than
        // wider.
        button.getLabel().setAlignment(Align.left);
        button.getLabel().setColor(Color.WHITE);
        button.getLabel().setWrap(true);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (action != null) action.run();
            }
        });
        return button;
    }

}
