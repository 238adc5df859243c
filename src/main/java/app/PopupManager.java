/*
 * Shows one short notice at a time near the screen center: an optional item or icon image, a
 * title, optional right-aligned text, and a message that may embed small icons. All popups go into
 * one shared, input-transparent overlay Group kept in front of the stage, and showing a new one
 * removes the previous one at once. Each popup fades in, stays four seconds, fades out and removes
 * itself, while a parallel action keeps it last in drawing order every frame. Embedded icons use
 * the three-char marker that readUtf8String produces for private-use chars U+E001 to U+E018.
 */
package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.HashMap;
import java.util.Map;

public class PopupManager {

    /**
     * Only one popup is tracked. show replaces it, and the fade-out step clears it only if it is
     * still the current one.
     */
    private static Actor currentPopup;
    /**
     * Recreated whenever it is missing or belongs to a different stage.
     */
    private static Group overlay;

    private static final float FADE_DURATION = 0.05f;
    /**
     * Seconds the popup stays fully visible between the two fades, for a total life of about 4.1
     * s.
     */
    private static final float SHOW_DELAY = 4f;

    private static final float TEXT_WIDTH_RATIO = 0.35f;
    /**
     * These offsets shift the popup left and down from the exact center of the world area.
     */
    private static final float OFFSET_X = 63f;
    private static final float OFFSET_Y = 90f;

    // An inline icon is encoded as ICON_MARK_A, ICON_MARK_B, then an index char
    private static final char ICON_MARK_A = (char) 0xEE;
    private static final char ICON_MARK_B = (char) 0x80;

    /**
     * Third marker chars 0x81 through 0x98 map to indices 0 through 23 of Assets.iconRegions. Any
     * other third char leaves all three chars as plain text.
     */
    private static final Map<Character, Integer> ICON_INDEX_MAP = new HashMap<>();

    static {
        ICON_INDEX_MAP.put('\u0081', 0);
        ICON_INDEX_MAP.put('\u0082', 1);
        ICON_INDEX_MAP.put('\u0083', 2);
        ICON_INDEX_MAP.put('\u0084', 3);
        ICON_INDEX_MAP.put('\u0085', 4);
        ICON_INDEX_MAP.put('\u0086', 5);
        ICON_INDEX_MAP.put('\u0087', 6);
        ICON_INDEX_MAP.put('\u0088', 7);
        ICON_INDEX_MAP.put('\u0089', 8);
        ICON_INDEX_MAP.put('\u008A', 9);
        ICON_INDEX_MAP.put('\u008B', 10);
        ICON_INDEX_MAP.put('\u008C', 11);
        ICON_INDEX_MAP.put('\u008D', 12);
        ICON_INDEX_MAP.put('\u008E', 13);
        ICON_INDEX_MAP.put('\u008F', 14);
        ICON_INDEX_MAP.put('\u0090', 15);
        ICON_INDEX_MAP.put('\u0091', 16);
        ICON_INDEX_MAP.put('\u0092', 17);
        ICON_INDEX_MAP.put('\u0093', 18);
        ICON_INDEX_MAP.put('\u0094', 19);
        ICON_INDEX_MAP.put('\u0095', 20);
        ICON_INDEX_MAP.put('\u0096', 21);
        ICON_INDEX_MAP.put('\u0097', 22);
        ICON_INDEX_MAP.put('\u0098', 23);
    }

    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            // The old group is taken off its stage before a new one is built for the current
            // stage.
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupOverlay");
            overlay.setTransform(false);
            // Touchable.disabled lets touches fall through to whatever lies under the popups.
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        overlay.toFront();
        // Index size - 1 puts the overlay last among the root's children, so it is drawn after all
        // of them.
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    public static void show(Stage stage, int iconId, int iconType, String title, String rightText, String message, GameSettings session) {
        if (currentPopup != null) {
            currentPopup.remove();
            currentPopup = null;
        }
        ensureOverlay(stage);

        Label.LabelStyle style = new Label.LabelStyle(Assets.font, Color.WHITE);
        float lineHeight = style.font.getLineHeight();

        TextureRegion region = null;
        // Type 4 icons come from the icon loader, everything else from the item loader
        if (iconType == 4) {
            // Both lookups use frame time 0, so an animated icon shows its first frame. A missing
            // icon leaves region null, and the popup is then built without an image cell.
            TintedAnimation tinted = Assets.iconLoader.getIcon(iconId);
            if (tinted != null) region = tinted.getTintedFrame(0f);
        } else {
            LitAnimation anim = Assets.itemLoader.getItem(iconId);
            if (anim != null) region = anim.getFrame(0f);
        }

        if (region != null && region.getTexture() != null) {
            // Nearest filtering keeps the icon from blurring when it is scaled, and clamping keeps
            // edge texels from wrapping around.
            region.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            region.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        }

        float screenWidth = stage.getViewport().getWorldWidth();
        float screenHeight = stage.getViewport().getWorldHeight();
        // The message area is at least 35% of the world width: 448 units on a 1280-wide world.
        float maxTextWidth = screenWidth * TEXT_WIDTH_RATIO;

        Table outer = new Table();
        outer.setTransform(false);
        outer.setBackground(new NinePatchDrawable(Assets.grid_backdrop_smallbox));
        outer.pad(6f);
        outer.setTouchable(Touchable.disabled);

        if (region != null) {
            float defaultSize = session.getPixelSize();
            // Scales the image down to fit a square of the session pixel size, but never up; the
            // cell stays that full square either way.
            float[] dims = fitSize(region.getRegionWidth(), region.getRegionHeight(), defaultSize, defaultSize, false);

            Image icon = new Image(new TextureRegionDrawable(region));
            icon.setScaling(Scaling.stretch);
            icon.setSize(dims[0], dims[1]);

            Table container = new Table();
            container.defaults().center();
            container.add(icon).size(dims[0], dims[1]).center();

            outer.add(container).width(defaultSize).height(defaultSize).padRight(8f).expandY().center();
        }

        Table middle = new Table();
        Label header = new Label(title, style);
        header.setAlignment(Align.left);
        middle.add(header).expandX().left();

        if (rightText != null && !rightText.isEmpty()) {
            // The right text gets unlimited width, so it stays on one line beside the title.
            Table rt = buildMessageText(rightText, style, lineHeight, Float.POSITIVE_INFINITY);
            middle.add(rt).right().padRight(4f);
        }

        middle.row();

        Table body = buildMessageText(message, style, lineHeight, maxTextWidth);

        // The body spans both columns of the title row.
        middle.add(body).colspan(2).minWidth(maxTextWidth).padTop(6f).left();
        outer.add(middle).expandY().center().row();

        outer.pack();

        float defaultHeight = session.getPixelSize();
        // Keeps the popup at least as tall as the icon cell.
        if (outer.getHeight() < defaultHeight) outer.setHeight(defaultHeight);
        // A 1280 by 720 world and a 500 by 100 popup give x = (1280 - 500) / 2 - 63 = 327 and y =
        // (720 - 100) / 2 - 90 = 220.
        outer.setPosition(
                (screenWidth - outer.getWidth()) / 2f - OFFSET_X,
                (screenHeight - outer.getHeight()) / 2f - OFFSET_Y
        );

        // Starting at alpha 0 keeps the popup from appearing at full opacity for a frame before
        // fadeIn begins.
        outer.getColor().a = 0f;
        overlay.addActor(outer);
        overlay.toFront();
        outer.toFront();
        outer.setZIndex(overlay.getChildren().size - 1);
        currentPopup = outer;

        outer.addAction(Actions.parallel(
                Actions.sequence(
                        Actions.fadeIn(FADE_DURATION),
                        Actions.delay(SHOW_DELAY),
                        Actions.fadeOut(FADE_DURATION),
                        Actions.run(() -> {
                            outer.remove();
                            // A newer show may already have replaced currentPopup, so the field is
                            // cleared only if it still points at this popup.
                            if (currentPopup == outer) currentPopup = null;
                        })
                ),
                // Keep the popup on top of anything added later
                Actions.forever(Actions.run(() -> {
                    // Runs on every frame in which outer is still acted on. Once outer is removed,
                    // its actions no longer run.
                    if (overlay != null && overlay.getStage() != null) {
                        overlay.toFront();
                        overlay.setZIndex(overlay.getStage().getRoot().getChildren().size - 1);
                    }
                    if (outer.getParent() != null) {
                        outer.toFront();
                        outer.setZIndex(outer.getParent().getChildren().size - 1);
                    }
                }))
        ));
    }

    /**
     * Splits message into non-wrapping label runs and icon images placed along one table row in
     * text order. For example, Got followed by chars 0xEE 0x80 0x83 and then x2 gives a label Got,
     * the icon at index 2 and a label x2. Each icon is a defaultSize square with 2 units of space
     * after it.
     */
    private static Table buildMessageText(String message, Label.LabelStyle defaultStyle, float defaultSize, float maxWidth) {
        Table table = new Table().left().top();
        StringBuilder textBuffer = new StringBuilder();
        float totalWidth = 0f;
        int i = 0;

        while (i < message.length()) {
            // The i + 2 bound makes sure all three marker chars exist before they are read; a
            // marker cut short at the end stays as text.
            if (i + 2 < message.length()
                    && message.charAt(i) == ICON_MARK_A
                    && message.charAt(i + 1) == ICON_MARK_B
                    && ICON_INDEX_MAP.containsKey(message.charAt(i + 2))) {
                // Text gathered so far is flushed first, so labels and icons keep their order.
                if (textBuffer.length() > 0) {
                    Label seg = new Label(textBuffer.toString(), defaultStyle);
                    seg.setWrap(false);
                    table.add(seg).left();
                    totalWidth += seg.getPrefWidth();
                    textBuffer.setLength(0);
                }

                int iconIdx = ICON_INDEX_MAP.get(message.charAt(i + 2));
                TextureRegion icon = Assets.iconRegions[iconIdx];
                if (icon != null && icon.getTexture() != null) {
                    icon.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    icon.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                }

                Image img = new Image(new TextureRegionDrawable(icon));
                img.setScaling(Scaling.fit);
                table.add(img).size(defaultSize).padRight(2f).left();
                totalWidth += defaultSize + 2f;
                i += 3;
            } else {
                textBuffer.append(message.charAt(i++));
            }
        }

        // Flushes the text after the last icon, or the whole message when it has no icon.
        if (textBuffer.length() > 0) {
            Label seg = new Label(textBuffer.toString(), defaultStyle);
            seg.setWrap(false);
            table.add(seg).left();
        }
        return table;
    }

    /**
     * Scales both sides by the smaller of the two target ratios, capped at 1 unless allowUp is
     * set, then rounds each side to at least 1. For example, 64 by 32 into 48 by 48 gives scale
     * 0.75 and 48 by 24, while 32 by 32 stays 32 by 32. A zero or negative source size gives 0 by
     * 0.
     */
    private static float[] fitSize(float srcW, float srcH, float targetW, float targetH, boolean allowUp) {
        if (srcW <= 0 || srcH <= 0) return new float[]{0f, 0f};
        float s = Math.min(targetW / srcW, targetH / srcH);
        if (!allowUp) s = Math.min(1f, s);
        float w = Math.max(1f, Math.round(srcW * s));
        float h = Math.max(1f, Math.round(srcH * s));
        return new float[]{w, h};
    }
}
